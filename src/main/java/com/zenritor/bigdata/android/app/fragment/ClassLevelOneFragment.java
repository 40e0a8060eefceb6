/*
 * Shows the top level of a product class catalogue as an image grid, with a search box and a
 * button that opens the side menu of the host IndexActivity. Data comes from the server when
 * online, otherwise from a local database through ClassTree or ProductService. Both sources reach
 * onDataLoaded as a JSON string. The requestLevel field, set before each request, tells
 * onDataLoaded how to read the reply: "levelOne" appends classes to the grid, while "classTree"
 * opens CodeClassTreeActivity with the matched tree. The grid loads whenever the fragment is shown
 * or hidden while its list is empty.
 */
package com.zenritor.bigdata.android.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.CodeClassTreeActivity;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClassLevelAdapter;
import unnamed.ClassTree;
import unnamed.CompanyPrefsStore;
import unnamed.DiskCache;
import unnamed.DmecDbHelper;
import unnamed.ProductService;
import unnamed.RequestTask;

public class ClassLevelOneFragment extends BaseFragment {
    private View rootView;
    private ImageView backButton;
    private ImageView navButton;
    private EditText searchInput;
    private ImageView searchButton;
    private GridView gridView;
    private ClassLevelAdapter gridAdapter;

    private IndexActivity indexActivity;

    /**
     * Shared by the request paths and onDataLoaded. It must be set before a request starts,
     * because the reply carries no sign of what was asked.
     */
    private String requestLevel = "levelOne";
    /**
     * Backs the grid adapter directly. Each entry holds id (the server's code), item and picName.
     * In this code the list is only ever appended to and never cleared.
     */
    private ArrayList<HashMap<String, Object>> classList = new ArrayList<HashMap<String, Object>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs once per fragment instance. Later calls return the cached view without
        // re-reading prefs or binding the listeners again.
        if (rootView == null) {
            super.onCreateView(inflater, container, savedInstanceState);
            rootView = inflater.inflate(R.layout.fragment_product, container, false);
            //解决EditText的自动弹出键盘问题
            this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            cacheName = getActivity().getResources().getString(R.string.file_url);
            prefs = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
            user = CompanyPrefsStore.loadUser(prefs);
            imageCache = DiskCache.getInstance(getActivity());
            dataManager.loadUserFrom(prefs);
            bitmapManager.setImageCache(imageCache);

            this.initViews();
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an IndexActivity or this cast throws. The nav button uses it for the
        // side menu and for refreshing user info.
        indexActivity = (IndexActivity) activity;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        initImageLoader();
    }

    public void loadLevelOne() {
        requestLevel = "levelOne";

        // When offline with no local database, nothing is loaded and no tip is shown, unlike the
        // search and grid paths.
        if (this.isOnline()) {
            String url = getResources().getString(R.string.server_url) +
                    getResources().getString(R.string.codeClassApp_search);

            RequestTask task = new RequestTask(null, this, null, url);
            task.send();
        } else {
            if(DmecDbHelper.databaseExists()) {
                ClassTree tree = new ClassTree(this.getActivity());
                JSONObject data = tree.getAllClasses();
                try {
                    // The local tree goes through onDataLoaded as if it were a server reply, so
                    // both sources must share the same JSON shape with a data array.
                    this.onDataLoaded(data.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 显示状态变化时，若列表为空则重新获取列表
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Loading only when the list is empty stops repeated show and hide events from appending
        // the same classes again, since the list is never cleared.
        if (classList == null || (classList != null && classList.size() <= 0)) {
            this.loadLevelOne();
        }
    }

    public void initViews() {
        backButton = (ImageView) rootView.findViewById(R.id.iv_back);
        backButton.setVisibility(View.GONE);

        navButton = (ImageView) rootView.findViewById(R.id.iv_nav);
        navButton.setVisibility(View.VISIBLE);

        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefs and user are read again on each tap, so a login made after the view was
                // created is picked up before the side menu refreshes.
                prefs = getActivity().getSharedPreferences(
                        prefName, Context.MODE_PRIVATE);
                user = loadUser();

                if (user.getLogin()) {
                    indexActivity.refreshSidemenuUserInfo();
                }
                //开启侧滑导航
                indexActivity.getSideMenu().show();
            }
        });


        //搜索
        searchInput = (EditText) rootView.findViewById(R.id.et_product_search_input);
        searchButton = (ImageView) rootView.findViewById(R.id.iv_product_search_ok);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data));
                // Set before sending so the reply goes to the tree branch of onDataLoaded rather
                // than the grid branch.
                requestLevel = "classTree";
                Map<String, String> params = new HashMap<String, String>();
                String searchKey = searchInput.getText().toString();
                params.put("searchKey", searchKey);
                if (isOnline()) {
                    String productUrl = ClassLevelOneFragment.this.getResources().getString(R.string.server_url) +
                            ClassLevelOneFragment.this.getResources().getString(R.string.productClassTreeApp_search);

                    RequestTask task = new RequestTask(null, ClassLevelOneFragment.this, params, productUrl);
                    task.send();
                }
                else {
                    if (DmecDbHelper.databaseExists()) {
                        ProductService productService = new ProductService(getActivity());
                        JSONObject data = productService.getProductTree(params);
                        try {
                            onDataLoaded(data.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        // With neither network nor local database there is no reply to dismiss the
                        // dialog, so it is dismissed here.
                        showTip(getResources().getString(R.string.string_tip_no_database));
                        dismissLoadingDialog();
                    }

                }
            }
        });

        gridView = (GridView) rootView.findViewById(R.id.gv_fragment_product);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data));
                requestLevel = "classTree";
                Map<String, String> params = new HashMap<String, String>();
                // The id stored for the tapped cell is the class code taken from the level-one
                // reply.
                String classCode = classList.get(position).get("id").toString();
                params.put("classCode", classCode);
                if (isOnline()) {
                    String productUrl = ClassLevelOneFragment.this.getResources().getString(R.string.server_url) +
                            ClassLevelOneFragment.this.getResources().getString(R.string.productClassTreeApp_search);

                    RequestTask task = new RequestTask(null, ClassLevelOneFragment.this, params, productUrl);
                    task.send();
                } else {
                    if (DmecDbHelper.databaseExists()) {
                        ProductService productService = new ProductService(getActivity());
                        JSONObject data = productService.getProductTree(params);
                        try {
                            onDataLoaded(data.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        showTip(getResources().getString(R.string.string_tip_no_database));
                        dismissLoadingDialog();
                    }
                }
            }
        });

        gridAdapter = new ClassLevelAdapter(
                getContext(),
                classList,
                R.layout.item_class_level_one,
                cacheName
        );
        gridView.setAdapter(gridAdapter);
    }


    @Override
    public void onDataLoaded(String responseData) throws JSONException {
        // A TIME_OUT reply skips all parsing. Apart from dismissing the dialog, nothing is shown
        // for it here.
        if (!"TIME_OUT".equals(responseData)) {
            JSONObject obj = new JSONObject(responseData);
            JSONArray jsonArray = obj.optJSONArray("data");
            // This branch does not clear the list first, so each successful reply adds its entries
            // after any already shown.
            if ("levelOne".equals(requestLevel)) {
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        HashMap<String, Object> item = new HashMap<String, Object>();
                        item.put("id", jsonArray.getJSONObject(i).opt("code"));
                        item.put("item", jsonArray.getJSONObject(i).opt("item"));
                        item.put("picName", jsonArray.getJSONObject(i).opt("picName"));
                        classList.add(item);
                    }
                    gridAdapter.notifyDataSetChanged(); // 动态刷新GridView
                } else {
                    showTip(getResources().getString(R.string.fail_request));
                }
            } else {
                if (jsonArray != null && jsonArray.length() > 0) {
                    Intent intent = new Intent(getActivity(), CodeClassTreeActivity.class);
                    Bundle bundle = new Bundle();
                    // The search box text is passed even when the tree came from a grid tap, and
                    // defaultExpandLevel is always 1.
                    bundle.putString("searchKey", searchInput.getText().toString());
                    bundle.putString("data", jsonArray.toString());
                    bundle.putInt("defaultExpandLevel", 1);
                    intent.putExtras(bundle);

                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "没有符合条件的产品", Toast.LENGTH_LONG).show();
                }
            }
        }

        // Reached on every path that does not throw, including time-out and the level-one load,
        // which opened no dialog of its own.
        dismissLoadingDialog();
    }
}
