/*
 * Holds the product search filter, covering class, companies, qg and encap ids, minimum, maximum
 * and typical parameter values and the sort choice, and turns it into request parameters. The
 * constructor seeds the starting class and company. parseFilterData then builds the option node
 * lists from server JSON, and the select and deselect methods change the id lists, the maps and
 * the node flags together. Index-based selectors index into the lists from the latest parse, so
 * they must follow it. toRequestParams joins each selection into a string and uses the count of
 * held products as the paging offset. Each reset method returns one group to its starting state.
 */
package unnamed;

import com.zenritor.bigdata.android.model.entity.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filter state for the product search. Every selection is held twice, as ids or values in the
 * lists and maps and as the selected flag on the matching CodeNode, and each select, deselect and
 * reset method updates both so they stay in step.
 */
public class ProductFilter {
	private String searchKey;
	private String className;
	/**
	 * The starting class and company are kept apart from the live values so the reset methods can
	 * restore them instead of emptying the selection.
	 */
	private String initClassCode;
	private String initClassName;
	private String initCompanyId;
	private String classCode;

	private ArrayList<String> companyIds;
	private ArrayList<String> qgIds;
	private ArrayList<String> encapIds;
	
	/**
	 * Keyed by paraId as a string. The minimum and maximum maps hold one value per id because
	 * those groups are single choice. paramValues holds a list per id because typical values are
	 * multi choice.
	 */
	private HashMap<String, String> minParamValues;
	private HashMap<String, String> maxParamValues;
	private HashMap<String, ArrayList<String>> paramValues;
	
	/**
	 * toRequestParams sends the first entry whose order is not DEFAULT, and toggleSort leaves at
	 * most one such entry.
	 */
	private List<SortSpec> sortItems;
	private List<JSONObject> products;
	private List<CodeNode> classItems;
	private List<CodeNode> companyItems;
	private List<CodeNode> qgItems;
	private List<CodeNode> encapItems;
	private List<CodeNode> paramItems;
	private List<CodeNode> minParamItems;
	private List<CodeNode> maxParamItems;
	
	public ProductFilter(String classCode, String className, String companyId, String searchKey) {
		this.initClassCode = classCode;
		this.initClassName = className;
		this.initCompanyId = companyId;
		this.searchKey = searchKey;
		
		this.classCode = classCode;
		this.className = className;
		
		companyIds = new ArrayList<String>();
		// A null or empty company id starts the filter with no company chosen.
		if (companyId != null && !"".equals(companyId)) {
			companyIds.add(companyId);
		}
		qgIds = new ArrayList<String>();
		encapIds = new ArrayList<String>();
		
		minParamValues = new HashMap<String, String>();
		maxParamValues = new HashMap<String, String>();
		paramValues = new HashMap<String, ArrayList<String>>();
		
		sortItems = new ArrayList<SortSpec>();
		sortItems.add(new SortSpec("companyName", "生产厂家"));
		sortItems.add(new SortSpec("typeDescription", "规格型号"));
		
		products = new ArrayList<JSONObject>();
		classItems = new ArrayList<CodeNode>();
		companyItems = new ArrayList<CodeNode>();
		qgItems = new ArrayList<CodeNode>();
		encapItems = new ArrayList<CodeNode>();
		paramItems = new ArrayList<CodeNode>();
		minParamItems = new ArrayList<CodeNode>();
		maxParamItems = new ArrayList<CodeNode>();
	}
	
	public void resetQgSelection() {
		qgIds.clear();
		clearSelection(qgItems);
	}
	
	/**
	 * Restores the starting company instead of leaving none. Its node is flagged only if it is
	 * among the loaded companyItems, but the id is sent either way.
	 */
	public void resetCompanySelection() {
		companyIds.clear();
		clearSelection(companyItems);
		
		if (initCompanyId != null && !"".equals(initCompanyId)) {
			companyIds.add(initCompanyId);
			for (CodeNode node : companyItems) {
				if (node.getCode().equals(initCompanyId)) {
					node.setSelected(true);
					break;
				}
			}
		}
		
	}
	
	/**
	 * Clears every class flag. parseFilterData re-flags the node whose code equals the restored
	 * classCode.
	 */
	public void resetClassSelection() {
		classCode = initClassCode;
		className = initClassName;
		clearSelection(classItems);
	}
	
	public void resetEncapSelection() {
		encapIds.clear();
		clearSelection(encapItems);
	}

	public void resetParamSelection() {
		minParamValues.clear();
		maxParamValues.clear();
		paramValues.clear();
		clearSelection(minParamItems);
		clearSelection(maxParamItems);
		clearSelection(paramItems);
	}
	
	private void clearSelection(List<CodeNode> nodes) {
		if (nodes != null && nodes.size() > 0) {
			for (CodeNode node : nodes) {
				node.setSelected(false);
				clearSelection(node.getChildren());
			}
		}
	}
	
	public HashMap<String, String> toRequestParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("searchKey", searchKey);
		params.put("classCode", classCode);
		// The lists become comma-joined ids. The maps become key:value pairs, e.g. {"12":"5"}
		// gives "12:5". The typical values become key:values joined by '#', e.g. {"7":["a","b"]}
		// gives "7:a#b".
		params.put("companyIds", joinList(companyIds));
		params.put("qg", joinList(qgIds));
		params.put("codeEnCap", joinList(encapIds));
		params.put("minParamValue", joinMap(minParamValues));
		params.put("maxParamValue", joinMap(maxParamValues));
		params.put("paramValue", joinParamMap(paramValues));
		
		// With every sort at DEFAULT, no sort or order key is put at all.
		for (SortSpec sort : sortItems) {
			if (sort.getSortOrder() != State.DEFAULT) {
				params.put("sort", sort.getName());
				params.put("order", sort.getOrderText());
				break;
			}
		}

		params.put("posStart", "" + (products == null ? 0 : products.size()));
		return params;
	}
	
	public String joinList(ArrayList<String> list) {
		if (list != null && list.size() > 0) {
			StringBuffer buffer = new StringBuffer();
			for (String ls : list) {
				buffer.append(ls);
				buffer.append(",");
			}
			return buffer.substring(0, buffer.length() - 1).toString();
		}
		return "";
	}
	
	/**
	 * HashMap iteration order is unspecified, so {"3":"10","5":"2"} may give "3:10,5:2" or
	 * "5:2,3:10".
	 */
	public String joinMap(HashMap<String, String> map) {
		if (map != null && !map.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			for (String key : map.keySet()) {
				builder.append(key);
				builder.append(":");				
				builder.append(map.get(key));
				builder.append(",");
			}
			return builder.substring(0, builder.length() - 1).toString();
		}
		return "";
	}
	
	/**
	 * Each value gets a trailing '#', and the group's last '#' becomes ','. The final ',' is then
	 * trimmed: {"7":["a","b"]} builds "7:a#b#", then "7:a#b,", then "7:a#b". This relies on each
	 * list being non-empty, which deselectParamValue keeps by dropping a key whose list empties.
	 */
	public String joinParamMap(HashMap<String, ArrayList<String>> paramMap) {
		if (paramMap != null && !paramMap.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			for (String key : paramMap.keySet()) {
				builder.append(key);
				builder.append(":");				
				for (String value : paramMap.get(key)) {
					builder.append(value).append("#");
				}
				builder.replace(builder.length() - 1, builder.length(), ",");
			}
			return builder.substring(0, builder.length() - 1).toString();
		}
		return "";
	}

	/**
	 * Rebuilds every option list from the response and sets each node's selected flag from the current
	 * selection, so choices carry over a reload. A missing array leaves that list empty.
	 */
	public void parseFilterData(String data) throws JSONException {
		JSONObject jo = new JSONObject(data);
		
		classItems.clear();
		JSONArray codeClassArray = jo.optJSONArray("codeClass");
		if (codeClassArray != null && codeClassArray.length() > 0) {
			for (int i = 0; i < codeClassArray.length(); i++) {
				CodeNode node = new CodeNode();
				JSONObject classJson = codeClassArray.getJSONObject(i);
				node.setCode(classJson.optString("code"));
				node.setItem(classJson.optString("item"));
				// Class is single choice, so only the node whose code equals classCode is flagged.
				node.setSelected(classCode.equals(classJson.optString("code")));
				classItems.add(node);
			}
		}
		
		qgItems.clear();
		JSONArray qgArray = jo.optJSONArray("manufactureQG");
		if (qgArray != null && qgArray.length() > 0) {
			for (int i = 0; i < qgArray.length(); i++) {
				CodeNode node = new CodeNode();
				JSONObject qgJson = qgArray.getJSONObject(i);
				// The int qgid is turned into a string so it compares with the string ids in
				// qgIds; a missing qgid becomes "0".
				node.setCode("" + qgJson.optInt("qgid"));
				node.setItem(qgJson.optString("paramvalue"));
				node.setSelected(listContains(qgIds, "" + qgJson.optInt("qgid")));
				qgItems.add(node);
			}
		}
		
		companyItems.clear();
		JSONArray companyArray = jo.optJSONArray("company");
		if (companyArray != null && companyArray.length() > 0) {
			for (int i = 0; i < companyArray.length(); i++) {
				CodeNode node = new CodeNode();
				JSONObject companyJson = companyArray.getJSONObject(i);
				node.setCode(companyJson.optString("companyId"));
				node.setItem(companyJson.optString("paramvalue"));
				node.setSelected(listContains(companyIds, companyJson.optString("companyId")));
				companyItems.add(node);
			}
		}
		
		encapItems.clear();
		JSONArray encapArray = jo.optJSONArray("encap");
		if (encapArray != null && encapArray.length() > 0) {
			for (int i = 0; i < encapArray.length(); i++) {
				CodeNode node = new CodeNode();
				JSONObject encapJson = encapArray.getJSONObject(i);
				// The encap value serves as both code and label, so encapIds holds the shown
				// values themselves.
				node.setCode(encapJson.optString("paramvalue"));
				node.setItem(encapJson.optString("paramvalue"));
				node.setSelected(listContains(encapIds, encapJson.optString("paramvalue")));
				encapItems.add(node);
			}
		}

		minParamItems.clear();
		JSONArray minParamArray = jo.optJSONArray("minParam");
		if (minParamArray != null && minParamArray.length() > 0) {
			for (int i = 0; i < minParamArray.length(); i++) {
				CodeNode node = new CodeNode();
				JSONObject minParamJson = minParamArray.getJSONObject(i);
				node.setCode("" + minParamJson.optInt("paraId"));
				// The label is the query type plus a fixed suffix. The children come from the
				// comma-separated "dispalyValue" and "paramvalue" strings, paired by position.
				node.setItem(minParamJson.optString("querytype") + "（最小值）");
				node.setChildren(new ArrayList<CodeNode>());
				// E.g. paramvalue "1,2" and dispalyValue "1V,2V" give children with codes "1" and
				// "2" and labels "1V" and "2V". An empty paramvalue gives one child with code "".
				// A display string with fewer entries throws ArrayIndexOutOfBoundsException.
				String[] minDisplayValueArray = minParamJson.optString("dispalyValue").split(",");
				String[] minParamValueArray = minParamJson.optString("paramvalue").split(",");
				for (int j = 0; j < minParamValueArray.length; j++) {
					CodeNode minNode = new CodeNode();
					minNode.setCode(minParamValueArray[j]);
					minNode.setItem(minDisplayValueArray[j]);
					// A child is flagged when the stored minimum for this paraId equals its code;
					// with no stored value, none is flagged.
					minNode.setSelected(minParamValues.get("" + minParamJson.optInt("paraId")) == null ? false : minParamValues.get("" + minParamJson.optInt("paraId")).equals(minParamValueArray[j]));
					node.getChildren().add(minNode);
				}
				minParamItems.add(node);
			}
		}

		maxParamItems.clear();
		JSONArray maxParamArray = jo.optJSONArray("maxParam");
		if (maxParamArray != null && maxParamArray.length() > 0) {
			for (int i = 0; i < maxParamArray.length(); i++) {
				CodeNode node = new CodeNode();
				JSONObject maxParamJson = maxParamArray.getJSONObject(i);
				node.setCode("" + maxParamJson.optInt("paraId"));
				node.setItem(maxParamJson.optString("querytype") + "（最大值）");
				node.setChildren(new ArrayList<CodeNode>());
				String[] maxDisplayValueArray = maxParamJson.optString("dispalyValue").split(",");
				String[] maxParamValueArray = maxParamJson.optString("paramvalue").split(",");
				for (int j = 0; j < maxParamValueArray.length; j++) {
					CodeNode maxNode = new CodeNode();
					maxNode.setCode(maxParamValueArray[j]);
					maxNode.setItem(maxDisplayValueArray[j]);
					maxNode.setSelected(maxParamValues.get("" + maxParamJson.optInt("paraId")) == null ? false : maxParamValues.get("" + maxParamJson.optInt("paraId")).equals(maxParamValueArray[j]));
					node.getChildren().add(maxNode);
				}
				maxParamItems.add(node);
			}
		}

		paramItems.clear();
		JSONArray paramArray = jo.optJSONArray("param");
		if (paramArray != null && paramArray.length() > 0) {
			for (int i = 0; i < paramArray.length(); i++) {
				CodeNode groupNode = new CodeNode();
				JSONObject paramJson = paramArray.getJSONObject(i);
				groupNode.setCode("" + paramJson.optInt("paraId"));
				groupNode.setItem(paramJson.optString("querytype") + "（典型值）");
				groupNode.setChildren(new ArrayList<CodeNode>());
				String[] displayValueArray = paramJson.optString("dispalyValue").split(",");
				String[] paramValueArray = paramJson.optString("paramvalue").split(",");
				for (int j = 0; j < paramValueArray.length; j++) {
					CodeNode node = new CodeNode();
					node.setCode(paramValueArray[j]);
					node.setItem(displayValueArray[j]);
					// Uses contains rather than equals, so several children of one group can be
					// flagged.
					node.setSelected(paramValues.get("" + paramJson.optInt("paraId")) == null ? false : paramValues.get("" + paramJson.optInt("paraId")).contains(paramValueArray[j]));
					groupNode.getChildren().add(node);
				}
				paramItems.add(groupNode);
			}
		}
	}

	private boolean listContains(ArrayList<String> list, String value) {
		if (list != null && list.size() > 0) {
			return list.contains(value);
		}
		return false;
	}
	
	/**
	 * Indexes into companyItems from the latest parse and throws if out of range.
	 */
	public void deselectCompany(int groupIndex) {
		CodeNode node = companyItems.get(groupIndex);
		node.setSelected(false);
		if (companyIds.contains(node.getCode())) {
			companyIds.remove(node.getCode());
		}
	}

	/**
	 * The contains check keeps companyIds duplicate-free, as in selectQg and selectEncap.
	 */
	public void selectCompany(int groupIndex) {
		CodeNode node = companyItems.get(groupIndex);
		node.setSelected(true);
		if (!companyIds.contains(node.getCode())) {
			companyIds.add(node.getCode());
		}
	}
	
	public void deselectQg(int groupIndex) {
		CodeNode node = qgItems.get(groupIndex);
		node.setSelected(false);
		if (qgIds.contains(node.getCode())) {
			qgIds.remove(node.getCode());
		}
	}

	public void selectQg(int groupIndex) {
		CodeNode node = qgItems.get(groupIndex);
		node.setSelected(true);
		if (!qgIds.contains(node.getCode())) {
			qgIds.add(node.getCode());
		}		
	}

	public void deselectEncap(int groupIndex) {
		CodeNode node = encapItems.get(groupIndex);
		node.setSelected(false);
		if (encapIds.contains(node.getCode())) {
			encapIds.remove(node.getCode());
		}
	}

	public void selectEncap(int groupIndex) {
		CodeNode node = encapItems.get(groupIndex);
		node.setSelected(true);
		if (!encapIds.contains(node.getCode())) {
			encapIds.add(node.getCode());
		}		
	}

	/**
	 * Clears all class flags before flagging the chosen one, so only one class is selected. It
	 * also replaces the classCode sent in requests and the name returned by getClassName.
	 */
	public void selectClass(int groupIndex) {
		clearSelection(classItems);
		CodeNode node = classItems.get(groupIndex);
		node.setSelected(true);
		
		classCode = node.getCode();
		className = node.getItem();
	}

	/**
	 * Finds the group by paraId and clears its children so one value stays flagged. The new value
	 * overwrites any earlier one in minParamValues. An unknown paramId changes nothing, and a bad
	 * childIndex throws.
	 */
	public void selectMinParam(String paramId, int childIndex) {
		for (CodeNode node : minParamItems) {
			if (node.getCode().equals(paramId)) {
				clearSelection(node.getChildren());
				CodeNode childNode = node.getChildren().get(childIndex);
				childNode.setSelected(true);
				minParamValues.put(paramId, node.getChildren().get(childIndex).getCode());
				break;
			}
		}
	}
	
	public void selectMaxParam(String paramId, int childIndex) {
		for (CodeNode node : maxParamItems) {
			if (node.getCode().equals(paramId)) {
				clearSelection(node.getChildren());
				CodeNode childNode = node.getChildren().get(childIndex);
				childNode.setSelected(true);
				maxParamValues.put(paramId, node.getChildren().get(childIndex).getCode());
				break;
			}
		}
	}
	
	
	/**
	 * Dropping the key once its list empties keeps hasParamSelection accurate and keeps
	 * joinParamMap from meeting an empty list. When paramId has no list, node flags are left as
	 * they are. The search stops at the first child whose code matches.
	 */
	public void deselectParamValue(String paramId, String value) {
		ArrayList<String> list = paramValues.get(paramId);
		if (list != null) {
			if (list.contains(value)) {
				list.remove(value);
				if (list.size() == 0) {
					paramValues.remove(paramId);
				}
			}
			for (CodeNode node : paramItems) {
				if (node.getCode().equals(paramId)) {
					for (CodeNode childNode: node.getChildren()) {
						if (childNode.getCode().equals(value)) {
							childNode.setSelected(false);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the list on first use and adds the value even when no matching node exists. Only the
	 * node flag depends on finding the group and child.
	 */
	public void selectParamValue(String paramId, String value) {
		ArrayList<String> list = paramValues.get(paramId);
		if (list == null) {
			list = new ArrayList<String>();
			paramValues.put(paramId, list);
		}
		if (!list.contains(value)) {
			list.add(value);
		}
		for (CodeNode node : paramItems) {
			if (node.getCode().equals(paramId)) {
				for (CodeNode childNode: node.getChildren()) {
					if (childNode.getCode().equals(value)) {
						childNode.setSelected(true);
						return;
					}
				}
			}
		}
	}

	/**
	 * The chosen entry cycles DEFAULT, ASC, DESC and back to DEFAULT, and every other entry is
	 * reset to DEFAULT. E.g. index 1 pressed three times from DEFAULT gives ASC, then DESC, then
	 * DEFAULT. An index outside the list resets all entries.
	 */
	public void toggleSort(int groupIndex) {
		for (int i = 0; i < sortItems.size(); i++) {
			SortSpec sort = sortItems.get(i);
			if (i != groupIndex) {
				sort.setSortOrder(State.DEFAULT);
			} else {
				switch (sort.getSortOrder()) {
				case DEFAULT:
					sort.setSortOrder(State.ASC);
					break;
				case ASC:
					sort.setSortOrder(State.DESC);
					break;
				case DESC:
					sort.setSortOrder(State.DEFAULT);
					break;
				}
			}
		}
	}

	public List<SortSpec> getSortItems() {
		return sortItems;
	}
	
	public String getClassName() {
		return className;
	}
	
	public List<CodeNode> getClassItems() {
		return classItems;
	}
	
	public List<CodeNode> getCompanyItems() {
		return companyItems;
	}
	
	public List<CodeNode> getQgItems() {
		return qgItems;
	}
	
	public List<CodeNode> getEncapItems() {
		return encapItems;
	}
	
	public List<CodeNode> getMinParamItems() {
		return minParamItems;
	}
	
	public List<CodeNode> getMaxParamItems() {
		return maxParamItems;
	}
	
	public List<CodeNode> getParamItems() {
		return paramItems;
	}
	
	public List<JSONObject> getProducts() {
		return products;
	}
	
	public Boolean isEnabled() {
		return true;
	}
	
	public Boolean hasCompanySelection() {
		return companyIds != null && companyIds.size() > 0;
	}
	
	public Boolean hasQgSelection() {
		return qgIds != null && qgIds.size() > 0;
	}
	
	public Boolean hasEncapSelection() {
		return encapIds != null && encapIds.size() > 0;
	}
	
	/**
	 * True when any of the three parameter maps has an entry.
	 */
	public Boolean hasParamSelection() {
		return !minParamValues.isEmpty() || !maxParamValues.isEmpty() || !paramValues.isEmpty();
	}

	
}
