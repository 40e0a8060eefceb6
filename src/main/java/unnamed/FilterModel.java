/*
 * Holds a search keyword, the category and province options parsed from server JSON, the user's
 * picks among them and one sort choice, and turns them into request parameters. Each pick is kept
 * twice: as the selected flag on a CodeNode and as a code in a string list. The flags drive the
 * display, and the lists drive buildQueryParams. Because parseFilters rebuilds the option nodes
 * and restores their flags from the lists, picks survive a reload of the options. toggleSort keeps
 * at most one sort option non-default. The size of the results list supplies the paging offset.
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
 * Unit: 筛选条件模型；
 * <p/>
 * Description: 保存搜索关键字、行业种类和所在地的选择以及排序方式，并生成查询参数；
 */
public class FilterModel {

    //region Properties

    private List<CodeNode> classOptions;
    private List<CodeNode> provinceOptions;
    /**
     * Selected codes persist across parseFilters calls and are what buildQueryParams sends; the
     * option nodes are rebuilt around them.
     */
    private List<String> selectedClassCodes;
    private List<String> selectedProvinces;
    /**
     * Only read here; its size becomes the posStart paging offset, so whoever appends loaded rows
     * to it advances the page.
     */
    private List<JSONObject> results;
    private String keyword;
    private List<SortSpec> sortOptions;

    //endregion

    //region Constructor

    public FilterModel(String keyword) {
        // A null keyword becomes empty so searchKey is not null after construction; setKeyword has
        // no such guard.
        this.keyword = keyword == null ? "" : keyword;
        this.selectedClassCodes = new ArrayList<>();
        this.selectedProvinces = new ArrayList<>();
        this.sortOptions = new ArrayList<>();
        // List position 0 sorts by item and position 1 by province; toggleSort and the UI address
        // them by these indices.
        this.sortOptions.add(new SortSpec("item", "厂家名称"));
        this.sortOptions.add(new SortSpec("province", "所在地区"));
        this.classOptions = new ArrayList<>();
        this.provinceOptions = new ArrayList<>();
        this.results = new ArrayList<>();
    }

    //endregion

    //region Clear selections

    private void clearSelections(List<CodeNode> nodes) {
        // Walks the tree depth-first, clearing the flag on every node and its descendants; a null
        // or empty list ends the recursion.
        if (nodes != null && nodes.size() > 0) {
            for (CodeNode node : nodes) {
                node.setSelected(false);
                clearSelections(node.getChildren());
            }
        }
    }

    public void clearClassSelections() {
        this.clearSelections(this.classOptions);
        // Flags and the code list are cleared together so the display and the query stay in step.
        this.selectedClassCodes.clear();
    }

    public void clearProvinceSelections() {
        this.clearSelections(this.provinceOptions);
        this.selectedProvinces.clear();
    }

    //endregion

    //region Building query parameters

    public HashMap<String, String> buildQueryParams() {
        final HashMap<String, String> params = new HashMap<>();

        params.put("searchKey", this.keyword);
        params.put("classCode", this.joinCodes(this.selectedClassCodes));
        params.put("province", this.joinCodes(this.selectedProvinces));

        for (SortSpec sort : this.sortOptions) {
            // The first non-default option in list order supplies sort and order; if all are
            // default, neither key is put.
            if (sort.getSortOrder() != State.DEFAULT) {
                params.put("sort", sort.getName());
                params.put("order", sort.getOrderText());
                break;
            }
        }

        // Offset equals the number of rows already loaded; e.g. 30 results gives posStart "30",
        // and a null list gives "0".
        final String currentPosition = "" + (this.results == null ? 0 : this.results.size());
        params.put("posStart", currentPosition);
        return params;
    }

    public String joinCodes(List<String> codes) {
        String result = "";
        if (codes != null && codes.size() > 0) {
            final StringBuffer buffer = new StringBuffer();
            for (String code : codes) {
                buffer.append(code);
                buffer.append(",");
            }
            // Drops the trailing comma: ["A","B"] builds "A,B," and returns "A,B"; a null or empty
            // list returns "".
            result = buffer.substring(0, buffer.length() - 1).toString();
        }
        return result;
    }

    //endregion

    //region Handling user selections

    public void parseFilters(String jsonContent) throws JSONException {
        final JSONObject jsonObject = new JSONObject(jsonContent);
        JSONObject jsonNode = null;
        CodeNode node = null;

        // 行业种类
        this.classOptions.clear();
        // Each array element supplies a code and a label; a node is marked selected when its code
        // is already in selectedClassCodes.
        final JSONArray parentArray = jsonObject.optJSONArray("classCode");
        if (parentArray != null && parentArray.length() > 0) {
            for (int i = 0; i < parentArray.length(); i++) {
                node = new CodeNode();
                jsonNode = parentArray.getJSONObject(i);
                node.setCode(jsonNode.optString("classCode"));
                node.setItem(jsonNode.optString("item"));
                node.setSelected(containsValue(this.selectedClassCodes, jsonNode.optString("classCode")));

                this.classOptions.add(node);
            }
        }

        // 所在地
        this.provinceOptions.clear();
        // Provinces arrive as one comma-separated string, and each part serves as both code and
        // label; e.g. "a,b" yields two nodes.
        final String allProvince = jsonObject.optString("province");
        if (allProvince != null && !"".equals(allProvince)) {
            final String[] provinceParts = allProvince.split(",");
            for (int i = 0; i < provinceParts.length; i++) {
                node = new CodeNode();
                node.setCode(provinceParts[i]);
                node.setItem(provinceParts[i]);
                node.setSelected(containsValue(this.selectedProvinces, provinceParts[i]));
                this.provinceOptions.add(node);
            }
        }
    }

    /**
     * A null or empty list counts as not containing the value.
     */
    private boolean containsValue(List<String> list, String val) {
        return list != null && list.size() > 0 ? list.contains(val) : false;
    }

    //endregion

    //region Handling class selections

    public void selectClass(int position) {
        final CodeNode node = this.classOptions.get(position);
        node.setSelected(true);
        // The check keeps a code from being listed twice when the same position is selected again.
        if (!this.selectedClassCodes.contains(node.getCode())) {
            this.selectedClassCodes.add(node.getCode());
        }
    }

    public void deselectClass(int position) {
        final CodeNode node = this.classOptions.get(position);
        node.setSelected(false);
        // remove(Object) drops the first matching code; the contains check makes an unselected
        // position a no-op on the list.
        if (this.selectedClassCodes.contains(node.getCode())) {
            this.selectedClassCodes.remove(node.getCode());
        }
    }

    //endregion

    //region Handling province selections

    public void selectProvince(int position) {
        final CodeNode node = this.provinceOptions.get(position);
        node.setSelected(true);
        if (!this.selectedProvinces.contains(node.getCode())) {
            this.selectedProvinces.add(node.getCode());
        }
    }

    public void deselectProvince(int position) {
        final CodeNode node = this.provinceOptions.get(position);
        node.setSelected(false);
        if (this.selectedProvinces.contains(node.getCode())) {
            this.selectedProvinces.remove(node.getCode());
        }
    }

    //endregion

    //region Handling sort selection

    public void toggleSort(int position) {
        // The chosen position cycles DEFAULT to ASC to DESC and back to DEFAULT, while every other
        // option is reset to DEFAULT.
        SortSpec sort = null;
        for (int i = 0; i < this.sortOptions.size(); i++) {
            sort = this.sortOptions.get(i);
            if (i != position) {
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
                    default:
                        break;
                }
            }
        }
    }

    //endregion

    //region Getter

    public List<JSONObject> getResults() {
        return this.results;
    }

    public List<SortSpec> getSortOptions() {
        return this.sortOptions;
    }

    //endregion

    //region Setter

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    //endregion

    public List<CodeNode> getClassOptions() {
        return this.classOptions;
    }

    public List<CodeNode> getProvinceOptions() {
        return this.provinceOptions;
    }

    public Boolean hasClassSelection() {
        // True only when the list exists and holds at least one code.
        return this.selectedClassCodes == null ? false : this.selectedClassCodes.size() > 0 ? true : false;
    }

    public Boolean hasProvinceSelection() {
        return this.selectedProvinces == null ? false : this.selectedProvinces.size() > 0 ? true : false;
    }
}
