/*
 * Holds the search key, the chosen library type codes and the paging position for a library
 * listing, and turns them into request parameters. parseLibraryData rebuilds the option list from
 * a JSON response and re-flags nodes whose code is already selected, so choices survive a reload.
 * selectItem and deselectItem take indexes into that rebuilt list, so they must follow a parse.
 * toRequestParams uses the number of products held as the paging offset, and resetProducts
 * restarts that offset at zero.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filter state for the library list. Selected type codes are held in selectedTypeIds and mirrored
 * in the selected flags of libraryItems.
 */
public class LibraryFilter {
	private String searchKey;
	private List<String> selectedTypeIds;
	
	private String sort = "";
	private String order = "";

	private List<JSONObject> products;
	private List<CodeNode> libraryItems;
	private Boolean hasData = false;

	public LibraryFilter() {
		selectedTypeIds = new ArrayList<String>();
		products = new ArrayList<JSONObject>();
		libraryItems = new ArrayList<CodeNode>();
	}
	
	public void resetProducts() {
		if (products != null) {
			products.clear();
		} else {
			products = new ArrayList<JSONObject>();
		}
	}
	
	/**
	 * Walks the tree depth first, clearing each node and then its children; a null or empty child
	 * list ends that branch.
	 */
	private void clearItemSelection(List<CodeNode> nodes) {
		if (nodes != null && nodes.size() > 0) {
			for (CodeNode node : nodes) {
				node.setSelected(false);
				clearItemSelection(node.getChildren());
			}
		}
	}
	
	public void resetSelection() {
		clearItemSelection(libraryItems);
		selectedTypeIds.clear();
	}
	
	/**
	 * Indexes into the list from the latest parseLibraryData and throws if out of range; the
	 * contains check keeps selectedTypeIds free of duplicates, so selecting twice adds the code
	 * once.
	 */
	public void selectItem(int groupIndex) {
		CodeNode node = libraryItems.get(groupIndex);
		node.setSelected(true);	
		if (!selectedTypeIds.contains(node.getCode())) {
			selectedTypeIds.add(node.getCode());
		}
	}

	public void deselectItem(int groupIndex) {
		CodeNode node = libraryItems.get(groupIndex);
		node.setSelected(false);
		
		// A String argument resolves to List.remove(Object), which removes the first match; with
		// no duplicates that is the only one.
		if (selectedTypeIds.contains(node.getCode())) {
			selectedTypeIds.remove(node.getCode());
		}	
	}
	
	public List<String> getSelectedTypeIds() {
		return selectedTypeIds;
	}
	
	public List<CodeNode> getLibraryItems() {
		return libraryItems;
	}
	
	public void setSearchKey(String searchKey) {
		this.searchKey = searchKey;
	}
	
	public List<JSONObject> getProducts() {
		return products;
	}
	
	public HashMap<String, String> toRequestParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("searchKey", searchKey);
		// The offset for the next page is the count already loaded, e.g. 20 held products sends
		// "20".
		params.put("posStart", "" + (products != null ? products.size() : 0));
		params.put("typeIds", joinList(selectedTypeIds));
		params.put("sort", sort);
		params.put("order", order);
		params.put("typeId", "14");
		return params;
	}	
	
	public int getProductCount() {
		return products != null ? products.size() : 0;
	}
	
	/**
	 * Appends each entry plus a comma and trims the last comma, e.g. ["a","b"] gives "a,b"; null
	 * or empty gives "".
	 */
	public String joinList(List<String> list) {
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
	
	public void parseLibraryData(String data) throws JSONException {
		// A fresh list replaces the old one, so a list obtained earlier from getLibraryItems no
		// longer reflects this filter.
		libraryItems = new ArrayList<CodeNode>();
		JSONObject jo = new JSONObject(data);
		JSONArray libArray = jo.optJSONArray("library");
		// A missing or empty "library" array leaves libraryItems empty; optString yields "" for a
		// missing key.
		if (libArray != null && libArray.length() > 0) {
			hasData = true;
			for (int i = 0; i < libArray.length(); i++) {
				CodeNode libNode = new CodeNode();
				JSONObject libJson = libArray.getJSONObject(i);
				libNode.setCode(libJson.optString("code"));
				libNode.setItem(libJson.optString("item"));
				libNode.setSelected(containsItem(selectedTypeIds, libJson.optString("code")));
				libraryItems.add(libNode);
			}
		}
	}

	private Boolean containsItem(List<String> list, String value) {
		if (list != null && list.size() > 0) {
			return list.contains(value);
		}
		return false;
	}

	public Boolean hasSelectedTypes() {
		return selectedTypeIds != null && selectedTypeIds.size() > 0;
	}
	
}
