/*
 * Shows one company's details. initData gets the record from the server when the network is up, or
 * from the local database when it is not, and both routes end in onDataLoaded. onDataLoaded fills
 * the text and image views and builds one row of contact people per group inside
 * companyMansLayout. It closes the loading dialog that initViews opens. The requestType field
 * tells onDataLoaded which reply it has: "company" is the detail record, and any other value is
 * the product tree set up by the look-products click, which is handed on to CodeClassTreeActivity.
 */
package com.zenritor.bigdata.android.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CompanyInfo;
import unnamed.DmecDbHelper;
import unnamed.ProductService;
import unnamed.RequestTask;
import unnamed.StringUtils;

/**
 * 单位信息界面
 *
 */
public class CompanyDetailActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backView;

    private TextView titleView;

    private ImageView companyImageView;

    private TextView companyNameView;

    private TextView mainProductsView;

    private ImageView qualityCertImageView;

    private ImageView secQualityImageView;

    private TextView provinceView;

    private TextView cityView;

    private TextView locationView;

    private TextView zipCodeView;

    private TextView netAddressView;

    private TextView faxView;

    private LinearLayout companyMansLayout;

    private TextView productLineView;

    private TextView lookProductsView;

    /**
     * Image paths taken from the detail reply, kept so that onClick can pass the tapped picture to
     * PicturePreviewActivity.
     */
    private String qualityPicPath;

    private String secQualityPicPath;

    /**
     * Company id read from the launch intent's "code" extra, used only to fetch the detail record.
     */
    private String companyId;

    private String brandPicPath;

    /**
     * The "code" field of the loaded record, sent as "companyId" when the product tree is
     * requested; it stays null until a detail reply has been parsed.
     */
    private String companyCode;

    // 取单位的产品树时用 即点击"查看产品"时
    private String requestType = "company";

    /**
     * Reused on every look-products click; the single "companyId" entry is overwritten each time.
     */
    private Map<String, String> classTreeParams = new HashMap<String, String>();

    @Override
    protected void initViews() {
        setContentView(R.layout.company_detail);
        backView = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_bar_title);
        titleView.setText(getResources().getString(R.string.company_detail_title));

        companyImageView = (ImageView) findViewById(R.id.iv_company_image);
        companyNameView = (TextView) findViewById(R.id.tv_company_name);
        mainProductsView = (TextView) findViewById(R.id.tv_company_main_products);
        qualityCertImageView = (ImageView) findViewById(R.id.iv_company_quality_certiticate);
        secQualityImageView = (ImageView) findViewById(R.id.iv_company_sec_quality);
        provinceView = (TextView) findViewById(R.id.tv_company_province);
        cityView = (TextView) findViewById(R.id.tv_company_city);
        locationView = (TextView) findViewById(R.id.tv_company_location);
        zipCodeView = (TextView) findViewById(R.id.tv_company_zip_code);
        netAddressView = (TextView) findViewById(R.id.tv_company_net_address);
        faxView = (TextView) findViewById(R.id.tv_company_fax);
        companyMansLayout = (LinearLayout) findViewById(R.id.ll_company_mans);
        productLineView = (TextView) findViewById(R.id.tv_company_prd_line);
        lookProductsView = (TextView) findViewById(R.id.tv_company_look_products);

        // Stays open until onDataLoaded calls dismissDialogs, so the screen is covered while the
        // first reply is loading.
        showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), this);

    }

    @Override
    protected void initData() {
        // The same id is sent to the server as "companyCode" and used as the lookup key in the
        // local database.
        companyId = getIntent().getExtras().getString("code");
        // Reset so that the reply is parsed as the detail record and not as a product tree.
        requestType = "company";
        Map<String, String> params = new HashMap<String, String>();
        params.put("companyCode", companyId);
        String companyUrl = getResources().getString(R.string.server_url)
                + getResources().getString(R.string.codeCompanyApp_find);
        if (isNetworkEnabled()) {
            new RequestTask(this, null, params, companyUrl).send();
        } else {
            // Offline path: the locally built JSON is passed straight into onDataLoaded, so one
            // parser serves both sources; with no local database there is nothing to show, so the
            // screen closes.
            if (DmecDbHelper.databaseExists()) {
                CompanyInfo companyInfo = new CompanyInfo(this);
                JSONObject result = companyInfo.getCompanyDetail(companyId);
                try {
                    onDataLoaded(result.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showToast(getResources().getString(R.string.string_tip_no_database));
                finish();
            }
        }
    }

    @Override
    protected void initListeners() {
        backView.setOnClickListener(this);
        lookProductsView.setOnClickListener(this);
        netAddressView.setOnClickListener(this);
        qualityCertImageView.setOnClickListener(this);
        secQualityImageView.setOnClickListener(this);
    }

    @Override
    public void onDataLoaded(String result) throws JSONException {
        // The literal "TIME_OUT" reply is a marker, not JSON, so it must be caught before it is
        // parsed; the screen closes after the toast.
        if ("TIME_OUT".equals(result)) {
            showToast(getResources().getString(R.string.string_tip_server_time_out));
            finish();
        } else {
            JSONObject jsonObject = new JSONObject(result);
            if ("company".equals(requestType)) {
                // Both the success flag and the "obj" payload are required; any other reply shows
                // the server's "msg" text and closes the screen.
                if (jsonObject.optBoolean("success") && jsonObject.optJSONObject("obj") != null) {
                    JSONObject objJson = jsonObject.optJSONObject("obj");
                    JSONObject infoJson = objJson.optJSONObject("company");
                    brandPicPath = infoJson.optString("brandPath");
                    // The brand picture gets a click listener only when it has a real path, so a
                    // placeholder image never opens a preview.
                    if (isValidText(brandPicPath)) {
                        displayImage(StringUtils.appendEncodedFileName(fileUrl, brandPicPath), companyImageView);
                        companyImageView.setOnClickListener(this);
                    } else {
                        companyImageView.setImageResource(R.drawable.pic_not_exist);
                    }

                    companyNameView.setText(infoJson.optString("item"));
                    mainProductsView.setText(infoJson.optString("mainProducts"));
                    provinceView.setText(infoJson.optString("province"));
                    cityView.setText(infoJson.optString("city"));
                    locationView.setText(infoJson.optString("location"));
                    zipCodeView.setText(infoJson.optString("zipCode"));
                    netAddressView.setText(infoJson.optString("netAddress"));
                    faxView.setText(infoJson.optString("fax"));
                    String prdLine = jsonObject.optJSONObject("obj").optString("lineName");
                    // The product line names arrive comma-separated; "A,B" is shown as "A" and "B"
                    // on two lines.
                    productLineView.setText(prdLine.replaceAll(",", "\n"));

                    companyCode = infoJson.optString("code");
                    qualityPicPath = infoJson.optString("qualityPicPath");
                    secQualityPicPath = infoJson.optString("secQualityPicPath");
                    // The certificate icons are made visible only when their path is valid;
                    // otherwise they keep the visibility the layout gives them, even though
                    // initListeners always sets their click listener.
                    if (isValidText(qualityPicPath)) {
                        qualityCertImageView.setVisibility(View.VISIBLE);
                    }
                    if (isValidText(secQualityPicPath)) {
                        secQualityImageView.setVisibility(View.VISIBLE);
                    }

                    final JSONObject companyMansJson = objJson.optJSONObject("codeCompanyMans");
                    // With no "codeCompanyMans" object, an empty iterator means no contact rows
                    // are added.
                    Iterator<String> keys = companyMansJson != null ? companyMansJson.keys() : new JSONObject().keys();
                    while (keys.hasNext()) {
                        String keyStr = keys.next();
                        // Each key gets one horizontal row: a fixed-width label on the left and a
                        // table of its people on the right.
                        LinearLayout global = new LinearLayout(getApplicationContext());
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        global.setLayoutParams(layoutParams);
                        global.setOrientation(LinearLayout.HORIZONTAL);

                        // The JSON key itself is the label text, drawn as a type 0 (label) view.
                        TextView labelTextView = createInfoView(keyStr, R.color.detail_title, 0);
                        global.addView(labelTextView);

                        JSONArray manArray = companyMansJson.optJSONArray(keyStr);
                        if (null != manArray && manArray.length() > 0) {
                            TableLayout tableLayout = createInfoTable();
                            for (int i = 0; i < manArray.length(); i++) {
                                JSONObject manJson = manArray.optJSONObject(i);
                                String nameText = manJson.optString("name");
                                String phoneText = manJson.optString("phone");
                                String mobileText = manJson.optString("mobile");
                                String emailText = manJson.optString("email");
                                String infoText = "";
                                // Only fields that are not empty and not the text "null" are
                                // joined, each after a newline. For example, name "Li", phone
                                // "123" and an empty mobile and email give "Li\n123". With no
                                // name, the text begins with a newline.
                                if (!"".equals(nameText) && null != nameText && !"null".equals(nameText)) {
                                    infoText = infoText + nameText;
                                }
                                if (!"".equals(phoneText) && null != phoneText && !"null".equals(phoneText)) {
                                    infoText = infoText + "\n" + phoneText;
                                }
                                if (!"".equals(mobileText) && null != mobileText && !"null".equals(mobileText)) {
                                    infoText = infoText + "\n" + mobileText;
                                }
                                if (!"".equals(emailText) && null != emailText && !"null".equals(emailText)) {
                                    infoText = infoText + "\n" + emailText;
                                }
                                if (!"".equals(infoText)) {
                                    TextView infoTextView = createInfoView(infoText, R.color.detail_info, 1);
                                    tableLayout.addView(infoTextView);
                                } else {
                                    tableLayout.setVisibility(View.GONE);
                                }
                            }
                            global.addView(tableLayout);
                        }
                        companyMansLayout.addView(global);

                        // split line
                        View splitLine = new View(CompanyDetailActivity.this);
                        // Each group row is followed by a one-dp grey separator, including the
                        // last row.
                        splitLine.setBackgroundColor(getResources().getColor(R.color.grayLevelOne));
                        LinearLayout.LayoutParams splitLineLayoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1.0F));
                        splitLine.setLayoutParams(splitLineLayoutParams);
                        companyMansLayout.addView(splitLine);
                    }
                } else {
                    Toast.makeText(CompanyDetailActivity.this, jsonObject.optString("msg"), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                // Tree replies are not checked for a success flag; only a non-empty "data" array
                // opens the tree screen, and otherwise a toast says the company has no products.
                JSONArray dataArray = jsonObject.optJSONArray("data");
                if (null != dataArray && dataArray.length() > 0) {
                    Intent intent = new Intent(CompanyDetailActivity.this, CodeClassTreeActivity.class);
                    // The tree is passed on as JSON text together with the company code, so the
                    // next screen needs no second request.
                    Bundle extral = new Bundle();
                    // 单位id
                    extral.putString("companyId", companyCode);
                    extral.putString("data", dataArray.toString());
                    intent.putExtras(extral);
                    startActivity(intent);
                } else {
                    Toast.makeText(CompanyDetailActivity.this, "该厂家没有产品", Toast.LENGTH_LONG).show();
                }
            }
        }

        // Runs after either branch, including the paths that call finish, so the loading dialog
        // never outlives the reply.
        dismissDialogs();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_back:
            finish();
            break;
        // All three pictures open the same preview screen; the view id picks the path and title,
        // and the brand picture is the fallback branch.
        case R.id.iv_company_image:
        case R.id.iv_company_quality_certiticate:
        case R.id.iv_company_sec_quality:
            Intent intent = new Intent(CompanyDetailActivity.this, PicturePreviewActivity.class);
            Bundle extral = new Bundle();
            if (v.getId() == R.id.iv_company_quality_certiticate) {
                extral.putString("imgPath", qualityPicPath);
                extral.putString("title", getResources().getString(R.string.company_quality_certiticate));
            } else if (v.getId() == R.id.iv_company_sec_quality) {
                extral.putString("imgPath", secQualityPicPath);
                extral.putString("title", getResources().getString(R.string.company_sec_quality));
            } else {
                extral.putString("imgPath", brandPicPath);
                extral.putString("title", getResources().getString(R.string.company_image));
            }
            intent.putExtras(extral);
            startActivity(intent);
            break;
        case R.id.tv_company_net_address:
            openWebsite(netAddressView.getText().toString());
            break;
        case R.id.tv_company_look_products:
            // Set before the request so that the reply, whether from the server or from local
            // data, takes the product-tree branch of onDataLoaded.
            requestType = "classTree";
            classTreeParams.put("companyId", companyCode);
            String classTreeUrl = getResources().getString(R.string.server_url)
                    + getResources().getString(R.string.productClassTreeApp_search);
            if (isNetworkEnabled()) {
                new RequestTask(this, null, classTreeParams, classTreeUrl).send();
            } else {
                // Offline tree lookup feeds onDataLoaded directly, just as the detail lookup does
                // in initData; unlike there, a missing database leaves this screen open.
                if (DmecDbHelper.databaseExists()) {
                    ProductService productService = new ProductService(this);
                    JSONObject result = productService.getProductTree(classTreeParams);
                    try {
                        onDataLoaded(result.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.v("JSONException", e.getMessage());
                    }
                } else {
                    showToast(getResources().getString(R.string.string_tip_no_database));
                }
            }
            break;
        }
    }

    /**
     * True only for text that is non-null, non-empty and not the literal "null"; for example,
     * "a.jpg" is valid and "null" is not.
     */
    private boolean isValidText(String sourceText) {
        return null != sourceText && !"null".equals(sourceText) && !"".equals(sourceText);
    }

    /**
     * Type 0 builds a group label: fixed width from a dimension, full row height, padding and
     * vertically centred text. Any other type keeps the default layout parameters.
     */
    private TextView createInfoView(String infoText, int colorId, int type) {
        TextView textView = new TextView(getApplicationContext());
        textView.setTextColor(getResources().getColor(R.color.colorBlack));
        textView.setText(infoText);
        textView.setBackgroundColor(getResources().getColor(colorId));
        if (type == 0) {
            LinearLayout.LayoutParams textViewLP = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(
                    R.dimen.product_detail_name_label_width), LinearLayout.LayoutParams.MATCH_PARENT);
            textView.setLayoutParams(textViewLP);
            int padding = getResources().getDimensionPixelSize(R.dimen.product_detail_padding_left);
            textView.setPadding(padding, padding, padding, padding);
            textView.setGravity(Gravity.CENTER_VERTICAL);
        }
        // The size is already in pixels from getDimensionPixelSize, so the pixel unit stops it
        // being scaled a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.product_detail_info_text_size));
        return textView;
    }

    /**
     * Every column stretches to fill the row, and the table's background matches the info cells so
     * the padding blends in.
     */
    private TableLayout createInfoTable() {

        TableLayout tableLayout = new TableLayout(getApplicationContext());
        tableLayout.setStretchAllColumns(true);
        tableLayout.setBackgroundColor(getResources().getColor(R.color.detail_info));
        LinearLayout.LayoutParams tableLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        tableLayout.setLayoutParams(tableLayoutLP);
        int padding = getResources().getDimensionPixelSize(R.dimen.product_detail_padding_left);
        tableLayout.setPadding(padding, padding, padding, padding);

        return tableLayout;
    }

    /**
     * Empty text does nothing; without a network only a tip is shown.
     */
    public void openWebsite(String url) {
        if (!"".equals(url)) {
            if (isNetworkEnabled()) {
                String encodedUrl = url;
                if (!url.startsWith("http")) {
                    encodedUrl = "http://" + url;
                }
                // 用默认程序打开链接
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(encodedUrl);
                intent.setData(content_url);
                // The chooser lets the user pick which installed app opens the link.
                startActivity(Intent.createChooser(intent, "请选择浏览器"));
            } else {
                showTipById(R.string.string_tip_no_network);
            }
        }
    }
}
