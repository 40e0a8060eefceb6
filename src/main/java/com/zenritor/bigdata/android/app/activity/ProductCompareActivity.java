/*
 * Shows two products side by side, each with header fields, a parameter table and a data sheet
 * link. initData reads two product ids from the launching intent and joins them with a comma. It
 * then sends them to the server's compare endpoint through RequestTask when the network is
 * available. Offline, it queries the local database through ProductService and passes that result
 * straight to onDataLoaded; with no database it only shows a toast. onDataLoaded parses the reply,
 * fills the paired views found in initViews, and builds the parameter rows. onClick opens a PDF
 * viewer with the stored data sheet path.
 */
package com.zenritor.bigdata.android.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DmecDbHelper;
import unnamed.ProductService;
import unnamed.RequestTask;

/**
 * Each field ending in 2 mirrors the same-named field without the suffix, so one set of views
 * holds the first product and the other set holds the second.
 */
public class ProductCompareActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private TextView titleText;
    private TextView productName, productType, productTypeDescription, productCompanyName, productClass;
    private ImageView dataSheetIcon;
    private ListView paramList;

    private TextView productStandard, productStdDetail, productAddProtocol, productQg, productQg299c, productEncap, productShapeSize;
    private TextView productYearCapability, productProvideCycle, productPriceTxt, productWeight;

    private String compId1, compId2;
    private TextView productName2, productType2, productTypeDescription2, productCompanyName2, productClass2;
    private ImageView dataSheetIcon2;

    private TextView productStandard2, productStdDetail2, productAddProtocol2, productQg2, productQg299c2, productEncap2, productShapeSize2;
    private TextView productYearCapability2, productProvideCycle2, productPriceTxt2, productWeight2;
    /**
     * Assigned only in onDataLoaded, and only when the first product has a non-empty funPara list;
     * onClick passes them to the PDF viewer as articlePath.
     */
    private String dataSheetPath1, dataSheetPath2;

    @Override
    protected void initViews() {
        setContentView(R.layout.product_compare);


        backButton = findViewById(R.id.iv_back);
        titleText = findViewById(R.id.tv_bar_title);
        titleText.setText(getResources().getString(R.string.product_detail__compare_title));


        productName = findViewById(R.id.tv_product_name);
        productType = findViewById(R.id.tv_product_type);
        productTypeDescription = findViewById(R.id.tv_product_type_description);
        productCompanyName = findViewById(R.id.tv_product_company_name);
        productClass = findViewById(R.id.tv_product_class);
        dataSheetIcon = findViewById(R.id.iv_product_data_sheet_path);
        paramList = findViewById(R.id.lv_param_list);

        productStandard = findViewById(R.id.tv_product_standard);
        productStdDetail = findViewById(R.id.tv_product_std_detail);
        productAddProtocol = findViewById(R.id.tv_product_add_protocol);
        productQg = findViewById(R.id.tv_product_qg);
        productQg299c = findViewById(R.id.tv_product_qg299c);
        productEncap = findViewById(R.id.tv_product_encap);
        productShapeSize = findViewById(R.id.tv_product_shape_size);

        productYearCapability = findViewById(R.id.tv_product_year_capability);
        productProvideCycle = findViewById(R.id.tv_product_provide_cycle);
        productPriceTxt = findViewById(R.id.tv_product_price_txt);
        productWeight = findViewById(R.id.tv_product_weight);

        productName2 = findViewById(R.id.tv_product_name2);
        productType2 = findViewById(R.id.tv_product_type2);
        productTypeDescription2 = findViewById(R.id.tv_product_type_description2);
        productCompanyName2 = findViewById(R.id.tv_product_company_name2);
        productClass2 = findViewById(R.id.tv_product_class2);
        dataSheetIcon2 = findViewById(R.id.iv_product_data_sheet_path2);

        productStandard2 = findViewById(R.id.tv_product_standard2);
        productStdDetail2 = findViewById(R.id.tv_product_std_detail2);
        productAddProtocol2 = findViewById(R.id.tv_product_add_protocol2);
        productQg2 = findViewById(R.id.tv_product_qg2);
        productQg299c2 = findViewById(R.id.tv_product_qg299c2);
        productEncap2 = findViewById(R.id.tv_product_encap2);
        productShapeSize2 = findViewById(R.id.tv_product_shape_size2);

        productYearCapability2 = findViewById(R.id.tv_product_year_capability2);
        productProvideCycle2 = findViewById(R.id.tv_product_provide_cycle2);
        productPriceTxt2 = findViewById(R.id.tv_product_price_txt2);
        productWeight2 = findViewById(R.id.tv_product_weight2);


    }

    @Override
    protected void initData() {
        // The shared ImageLoader instance is initialised with a default configuration built from
        // this activity's context.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));


        // The launching intent must carry extras, because getExtras returns null when it has none
        // and the next line would then throw.
        Bundle bundle = getIntent().getExtras();
        compId1 = bundle.getString("compId1");
        compId2 = bundle.getString("compId2");
        Map<String, String> params = new HashMap<>();
        String url = getResources().getString(R.string.server_url) + getResources().getString(R.string.mainInfoApp_compare);
        // The ids are joined in order, for example "12" and "34" become "12,34"; the offline query
        // gets the same joined string, so product1 and product2 keep the same order on both paths.
        params.put("compIds", compId1 + "," + compId2);
        // The network is tried first, the local database is the fallback, and a toast is shown
        // when neither is available.
        if (isNetworkEnabled()) {
            new RequestTask(this, null, params, url).send();
        } else if (DmecDbHelper.databaseExists()) {
            // The local result is turned back into a string and parsed again by onDataLoaded, so
            // it must have the same shape as the server reply: a success flag plus obj holding
            // product1 and product2.
            JSONObject result = new ProductService(this).compareProducts(compId1 + "," + compId2);
            try {
                onDataLoaded(result.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            showToast(getResources().getString(R.string.string_tip_no_database));
        }


    }

    /**
     * Backs the parameter ListView; onDataLoaded appends one map per parameter key, with entries
     * key, value and value1 for the adapter.
     */
    private List<HashMap<String, Object>> paramItems=new ArrayList<HashMap<String, Object>>();

    @Override
    public void onDataLoaded(String result) throws JSONException {
        JSONObject resultObj = new JSONObject(result);
        // getBoolean throws JSONException when success is missing or not a boolean, and the
        // exception propagates to the caller; a false flag goes to the else branch, which shows
        // msg and closes the screen.
        if (resultObj.getBoolean("success") && resultObj.getJSONObject("obj") != null) {
            JSONObject product1 = resultObj.getJSONObject("obj").getJSONObject("product1");
            JSONObject product2 = resultObj.getJSONObject("obj").getJSONObject("product2");

            // getJSONObject and getJSONArray throw rather than return null, so each product must
            // contain mainInfo, standGrade, shapeSize and funPara, or parsing stops before any
            // view is filled.
            JSONObject mainInfo = product1.getJSONObject("mainInfo");
            JSONObject standGrade = product1.getJSONObject("standGrade");
            JSONObject shapeSize = product1.getJSONObject("shapeSize");
            JSONArray mainFunPara = product1.getJSONArray("funPara");

            JSONObject mainInfo2 = product2.getJSONObject("mainInfo");
            JSONObject standGrade2 = product2.getJSONObject("standGrade");
            JSONObject shapeSize2 = product2.getJSONObject("shapeSize");
            JSONArray mainFunPara2 = product2.getJSONArray("funPara");


            // optString returns "" for a missing key and "null" for a JSON null, and textOrEmpty
            // turns the latter into an empty cell as well.
            productName.setText(textOrEmpty(mainInfo.optString("name")));
            productType.setText(textOrEmpty(mainInfo.optString("type")));
            productTypeDescription.setText(textOrEmpty(mainInfo.optString("typeDescription")));
            productCompanyName.setText(textOrEmpty(mainInfo.optString("companyName")));
            productClass.setText(textOrEmpty(mainInfo.optString("className")));
            productStandard.setText(textOrEmpty(standGrade.optString("standard")));
            productStdDetail.setText(textOrEmpty(standGrade.optString("stdDetial")));
            productAddProtocol.setText(textOrEmpty(standGrade.optString("addProtocol")));
            productQg.setText(textOrEmpty(standGrade.optString("qg")));
            productQg299c.setText(textOrEmpty(standGrade.optString("QG299C")));

            productEncap.setText(textOrEmpty(shapeSize.optString("encap")));
            productShapeSize.setText(textOrEmpty(shapeSize.optString("shapeSize")));
            productYearCapability.setText(textOrEmpty(mainInfo.optString("yearCapability")));
            productProvideCycle.setText(textOrEmpty(mainInfo.optString("provideCycle")));
            productPriceTxt.setText(textOrEmpty(mainInfo.optString("priceTxt")));
            productWeight.setText(textOrEmpty(mainInfo.optString("weight")));

            // The same keys as above fill the second product's column.
            productName2.setText(textOrEmpty(mainInfo2.optString("name")));
            productType2.setText(textOrEmpty(mainInfo2.optString("type")));
            productTypeDescription2.setText(textOrEmpty(mainInfo2.optString("typeDescription")));
            productCompanyName2.setText(textOrEmpty(mainInfo2.optString("companyName")));
            productClass2.setText(textOrEmpty(mainInfo2.optString("className")));
            productStandard2.setText(textOrEmpty(standGrade2.optString("standard")));
            productStdDetail2.setText(textOrEmpty(standGrade2.optString("stdDetial")));
            productAddProtocol2.setText(textOrEmpty(standGrade2.optString("addProtocol")));
            productQg2.setText(textOrEmpty(standGrade2.optString("qg")));
            productQg299c2.setText(textOrEmpty(standGrade2.optString("QG299C")));

            productEncap2.setText(textOrEmpty(shapeSize2.optString("encap")));
            productShapeSize2.setText(textOrEmpty(shapeSize2.optString("shapeSize")));
            productYearCapability2.setText(textOrEmpty(mainInfo2.optString("yearCapability")));
            productProvideCycle2.setText(textOrEmpty(mainInfo2.optString("provideCycle")));
            productPriceTxt2.setText(textOrEmpty(mainInfo2.optString("priceTxt")));
            productWeight2.setText(textOrEmpty(mainInfo2.optString("weight")));

            // Rows come only from the first product's funPara. The second product's value is looked
            // up under the first product's key in any of its entries. A key the second product lacks
            // shows as an empty cell.
            if (mainFunPara != null && mainFunPara.length() > 0) {
                for (int i = 0; i < mainFunPara.length(); i++) {
                    JSONObject funPara1 = mainFunPara.optJSONObject(i);

                    // Each key of each entry becomes its own row, so a key that appears in two
                    // entries of the first product produces two rows.
                    Iterator it1 = funPara1.keys();
                    while (it1.hasNext()) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        String key = (String) it1.next();
                        // Parameter values are not passed through textOrEmpty, so a JSON null
                        // shows as the text "null" here, unlike in the header fields.
                        String value = funPara1.optString(key);
                        String value2 = "";
                        // The whole of the second product's list is scanned for every key.
                        for (int j = 0; j < mainFunPara2.length(); j++) {
                            JSONObject funPara2 = mainFunPara2.optJSONObject(j);
                            // value2 is overwritten only when an entry holds the key, so the last
                            // matching entry wins; for second-product entries
                            // [{"V":"3.3"},{"V":"5"}] and key V the cell shows "5". Null entries
                            // are skipped.
                            value2 = funPara2 != null && funPara2.has(key) ? funPara2.optString(key) : value2;
                        }
                        map.put("key", key);
                        map.put("value", value);
                        map.put("value1", value2);
                        paramItems.add(map);
                    }
                }

                // This sits inside the funPara branch, so when the first product has no parameters
                // both paths stay null and neither icon is changed.
                dataSheetPath1 = textOrEmpty(mainInfo.optString("dataSheetPath"));
                dataSheetPath2 = textOrEmpty(mainInfo2.optString("dataSheetPath"));
                // Only a non-empty path swaps in the PDF icon; the click listener is also attached
                // in initListeners whatever the path.
                if (!"".equals(dataSheetPath1)) {
                    dataSheetIcon.setImageResource(R.drawable.ic_pdf);
                    dataSheetIcon.setOnClickListener(this);
                }
                if (!"".equals(dataSheetPath2)) {
                    dataSheetIcon2.setImageResource(R.drawable.ic_pdf);
                    dataSheetIcon2.setOnClickListener(this);
                }


                // Keys map to item views by position: key to the parameter name, value to the
                // first product's cell, and value1 to the second product's cell.
                SimpleAdapter functionPointAdapter = new SimpleAdapter(
                        this, paramItems, R.layout.item_fun_para_compare,
                        new String[]{"key", "value", "value1"},
                        new int[]{R.id.tv_fun_para_name, R.id.tv_fun_para_value, R.id.tv_fun_para_value1});
                paramList.setAdapter(functionPointAdapter);
            }

        } else {
            // On failure the server's msg is shown for a long duration and the activity closes,
            // returning to the previous screen.
            Toast.makeText(this, resultObj.optString("msg"), Toast.LENGTH_LONG).show();
            finish();

        }
    }

    /**
     * 将 null 或 "null"/"NULL" 字符串转换为空串
     */
    private String textOrEmpty(String value) {
        // For example, null, "null" and "NULL" all give "", while "Null" and " null" are returned
        // unchanged.
        return value == null || "null".equals(value) || "NULL".equals(value) ? "" : value;
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        // Both icons get the listener before any data arrives, so a tap before onDataLoaded has
        // set the paths still reaches onClick.
        dataSheetIcon.setOnClickListener(this);
        dataSheetIcon2.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // Opens the PDF viewer with the first product's data sheet path as articlePath and the
            // shared data sheet string as title.
            case R.id.iv_product_data_sheet_path:
                Intent pdfIntent = new Intent(this, PDFViewActivity.class);
                Bundle pdfBundle = new Bundle();
                pdfBundle.putString("articlePath", dataSheetPath1);
                pdfBundle.putString("title", getResources().getString(R.string.product_data_sheet_path));
                pdfIntent.putExtras(pdfBundle);
                startActivity(pdfIntent);
                break;
            case R.id.iv_product_data_sheet_path2:
                // Same as the first icon, but uses the second product's path.
                Intent pdfIntent2 = new Intent(this, PDFViewActivity.class);
                Bundle pdfBundle2 = new Bundle();
                pdfBundle2.putString("articlePath", dataSheetPath2);
                pdfBundle2.putString("title", getResources().getString(R.string.product_data_sheet_path));
                pdfIntent2.putExtras(pdfBundle2);
                startActivity(pdfIntent2);
                break;
        }

    }
}
