/*
 * Shows a product classification tree built from a JSON array that the launching intent passes
 * under "data". initData reads the companyId, searchKey and data extras, using "" for any that are
 * missing, and loadTree turns each array element into a TreeRow keyed by "code" and "parentCode"
 * with the label "item(num)". It then gives the rows to a TreeAdapter, expands row 0 and binds the
 * adapter to the ListView. onDataLoaded does the same for the "data" array of a response object
 * but does not expand a row. Tapping a leaf or a row's "more" control opens
 * ProductConditionActivity for that class, and an empty array shows a toast and finishes.
 */
package com.zenritor.bigdata.android.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseTreeAdapter;
import unnamed.TreeAdapter;
import unnamed.TreeNode;
import unnamed.TreeRow;

/**
 * 页面-产品分类树展示
 */
public class CodeClassTreeActivity extends BaseActivity {
    private ListView treeListView;
    private ImageView backButton;
    private TextView titleText;
    private TreeAdapter treeAdapter;
    /**
     * loadTree and onDataLoaded both append here and neither clears the list, so rows from a later
     * onDataLoaded are added after those already loaded.
     */
    private List<TreeRow> nodes = new ArrayList<TreeRow>();
    private String companyId;
    private String searchKey;
    /**
     * Passed to every TreeAdapter built here; nothing shown assigns it, so it holds Java's default
     * 0.
     */
    private int currentLevel;
    private String data;

    @Override
    protected void initViews() {
        setContentView(R.layout.page_class_tree);
        backButton = (ImageView) findViewById(R.id.iv_back);
        titleText = (TextView) findViewById(R.id.tv_bar_title);
        titleText.setText("产品分类树");
        treeListView = (ListView) findViewById(R.id.id_tree);
        dismissDialogs();
    }

    @Override
    protected void initData() {
        Bundle bundle = getIntent().getExtras();
        companyId = bundle.getString("companyId") == null ? "" : bundle.getString("companyId");
        searchKey = bundle.getString("searchKey") == null ? "" : bundle.getString("searchKey");
        // With "" the JSONArray constructor in loadTree throws JSONException, which is caught and
        // printed below, so no adapter is set and the activity stays open.
        data = bundle.getString("data") == null ? "" : bundle.getString("data");
        try {
            loadTree(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDataLoaded(String jsonString) throws JSONException {
        // "TIME_OUT" is the sentinel for a timed-out request: only a toast is shown, and the tree
        // is left as it was.
        if("TIME_OUT".equals(jsonString)){
            showToast(getResources().getString(R.string.string_tip_server_time_out));
        }else{
            JSONObject level2Root = new JSONObject(jsonString);
            // optJSONArray returns null when "data" is missing or is not an array, which falls to
            // the else branch, so the activity shows a toast and finishes.
            JSONArray children = level2Root.optJSONArray("data");
            if(null != children && children.length() > 0){
                for(int j = 0; j < children.length(); j++){
                    TreeRow node = new TreeRow();
                    JSONObject obj = children.getJSONObject(j);
                    node.setKey(obj.optString("code"));
                    node.setParentKey(obj.optString("parentCode"));
                    // Example: item "Pumps" with num 12 gives "Pumps(12)"; a missing num reads as
                    // 0, giving "Pumps(0)". The click handlers recover the name by cutting at the
                    // first "(".
                    node.setLabel(obj.optString("item") + "(" + obj.optInt("num") + ")");
                    nodes.add(node);
                }
                // 设置树
                try {
                    treeAdapter = new TreeAdapter<TreeRow>(treeListView, CodeClassTreeActivity.this, nodes, currentLevel);
                    // 设置节点点click事件
                    treeAdapter.setOnItemClickCallback(new BaseTreeAdapter.OnItemClickCallback() {
                        @Override
                        public void onNodeClick(TreeNode node, int position) {
                            // Only leaf nodes open the product list; a tap on a node with children
                            // does nothing in this callback.
                            if (node.isLeaf()) {
                                String label = node.getLabel();
                                // For "Pumps(12)" this yields "Pumps"; if the item text itself
                                // contains "(", the name is cut at that earlier one, so "A(b)(3)"
                                // yields "A".
                                String className = label.substring(0, label.indexOf("("));
                                openProductCondition(node.getKey(), className, companyId, searchKey, true);
                            }
                        }
                    });
                    // 设置更多点击事件
                    treeAdapter.setOnMoreClickListener(new TreeAdapter.OnMoreClickListener() {
                        @Override
                        public void onMoreClick(TreeNode node) {
                            String label = node.getLabel();
                            String className = label.substring(0, label.indexOf("("));
                            openProductCondition(node.getKey(), className, companyId, searchKey, true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs outside the try, so if the adapter constructor threw, whatever treeAdapter
                // held before is what gets set.
                treeListView.setAdapter(treeAdapter);
            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.string_tip_no_product_under_class), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Every caller here passes true for isFilter; the class code, class name, company and search
     * key travel as bundle extras.
     */
    private void openProductCondition(String classId, String className, String companyId, String searchKey, boolean isFilter) {
        Intent intent = new Intent(CodeClassTreeActivity.this, ProductConditionActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("classCode", classId);
        bundle.putString("className", className);
        bundle.putString("companyId", companyId);
        bundle.putString("searchKey", searchKey);
        bundle.putBoolean("isFilter", isFilter);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void loadTree(String data) throws JSONException {
        JSONArray children = new JSONArray(data);
        if(null != children && children.length() > 0){
            for(int j = 0; j < children.length(); j++){
                TreeRow node = new TreeRow();
                JSONObject obj = children.getJSONObject(j);
                node.setKey(obj.optString("code"));
                node.setParentKey(obj.optString("parentCode"));
                node.setLabel(obj.optString("item") + "(" + obj.optInt("num") + ")");
                nodes.add(node);
            }
            // 设置树
            try {
                treeAdapter = new TreeAdapter<TreeRow>(treeListView, CodeClassTreeActivity.this, nodes, currentLevel);
                // 设置节点点click事件
                treeAdapter.setOnItemClickCallback(new BaseTreeAdapter.OnItemClickCallback() {
                    @Override
                    public void onNodeClick(TreeNode node, int position) {
                        if (node.isLeaf()) {
                            String label = node.getLabel();
                            String className = label.substring(0, label.indexOf("("));
                            openProductCondition(node.getKey(), className, companyId, searchKey, true);
                        }
                    }
                });
                // 设置更多点击事件
                treeAdapter.setOnMoreClickListener(new TreeAdapter.OnMoreClickListener() {
                    @Override
                    public void onMoreClick(TreeNode node) {
                        String label = node.getLabel();
                        String className = label.substring(0, label.indexOf("("));
                        openProductCondition(node.getKey(), className, companyId, searchKey, true);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 动态展开一个节点
            treeAdapter.toggle(0);
            treeListView.setAdapter(treeAdapter);
        }else{
            // Uses a different message string from the one in onDataLoaded's empty case.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.string_tip_no_product_data), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
