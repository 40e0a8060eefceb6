/*
 * Shows a side-by-side comparison of products whose ids arrive as a comma-separated "compIds"
 * extra, with the product count choosing a two-, three- or four-column layout. initViews binds two
 * adapters to the shared beforeRows and afterRows lists while they are still empty. initData
 * either hands the request to RequestTask or, offline, builds the comparison from the local
 * database and passes it straight to onDataLoaded. onDataLoaded fills the per-product JSON lists,
 * turns them into rows, and then notifies both adapters. Each row holds a horizontal scroll view
 * that is registered in scrollViews, so syncScroll can move every row with the one being dragged.
 */
package com.zenritor.bigdata.android.app.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;
import com.zenritor.bigdata.android.app.widget.CustomHorizontalScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RequestTask;
import unnamed.ProductRepository;
import unnamed.ProductInfo;
import unnamed.ProductService;
import unnamed.DmecDbHelper;

/**
 * The adapters are created in initViews and only notified in onDataLoaded, so initViews must have
 * run before any result is delivered to onDataLoaded.
 */
public class ProductMultiCompareActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView backButton;
	private TextView titleText;

	private ListView listViewBefore;
	private ListView listViewAfter;

	private TextView titleProductOne;
	private TextView titleProductTwo;
	private TextView titleProductThree;
	private TextView titleProductFour;

	private View titleDividerTwo;
	private View titleDividerThree;
	private View titleDividerFour;

	private ImageView dataIconOne;
	private ImageView dataIconTwo;
	private ImageView dataIconThree;
	private ImageView dataIconFour;

	private ImageView pdfIconOne;
	private ImageView pdfIconTwo;

	private View dataDividerTwo;
	private View dataDividerThree;
	private View dataDividerFour;

	private CustomHorizontalScrollView headerScroll;
	private CustomHorizontalScrollView dataScroll;

	// The scroll view that is currently driving the synchronized scrolling
	public HorizontalScrollView horizontalScroll;

	/**
	 * Holds the header and data scroll views first, then one entry per row view that
	 * CompareAdapter inflates. syncScroll moves every entry except horizontalScroll, and
	 * addScrollView copies its starting offset from the last entry.
	 */
	protected List<CustomHorizontalScrollView> scrollViews = new ArrayList<CustomHorizontalScrollView>();

	private LinearLayout twoProductHeader;
	private LinearLayout twoProductData;
	private LinearLayout compareHeader;
	private LinearLayout pdfLayout;

	private View listTemplate;
	private View itemFourTemplate;

	/**
	 * Indexed by product position, so index 0 holds "product1" from the result. These lists are
	 * only appended to and never cleared.
	 */
	private List<JSONArray> funParaArrays = new ArrayList<JSONArray>();
	/**
	 * Each product's "mainInfo" object. onDataLoaded reads the name, type and other basic fields
	 * from it, and onClick reads "dataSheetPath" from it.
	 */
	private List<JSONObject> mainInfos = new ArrayList<JSONObject>();
	/**
	 * Each product's "standGrade" object, which feeds the specification, standard and
	 * quality-grade rows.
	 */
	private List<JSONObject> standGrades = new ArrayList<JSONObject>();
	/**
	 * Each product's "shapeSize" object, which feeds the outline-size or package row.
	 */
	private List<JSONObject> shapeSizes = new ArrayList<JSONObject>();

	/**
	 * The raw comma-separated id string. The same string is sent as the "compIds" request
	 * parameter or passed to the local comparison.
	 */
	private String compIds;
	/**
	 * The number of ids after the split. For example, "12,34,56" gives 3.
	 */
	private int productCount;
	/**
	 * Row-map keys for the upper list, in the same order as the view ids they fill.
	 */
	private String[] beforeKeys;
	/**
	 * Row-map keys for the lower list. Its rows use "item" and "product_one" through
	 * "product_four".
	 */
	private String[] afterKeys;

	@Override
	protected void initViews() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.compare_page);
		showLoadingDialog(
				"",
				this.getResources().getString(
						R.string.string_tip_loading_data), this);
		// getExtras() is dereferenced directly, so the launching intent has to carry the extras
		// bundle.
		compIds = this.getIntent().getExtras().getString("compIds");
		String[] compIdArr = compIds.split(",");
		productCount = compIdArr.length;

		LayoutInflater inflater = LayoutInflater.from(this);
		itemFourTemplate = inflater.inflate(R.layout.compare_item_four, null);
		listTemplate = inflater.inflate(R.layout.compare_list, null);

		backButton = (ImageView) findViewById(R.id.iv_back);
		titleText = (TextView) findViewById(R.id.tv_bar_title);
		titleText.setText("产品对比");

		titleProductOne = (TextView) findViewById(R.id.tv_compare_list_title_product_one);
		titleProductTwo = (TextView) findViewById(R.id.tv_compare_list_title_product_two);
		titleProductThree = (TextView) findViewById(R.id.tv_compare_list_title_product_three);
		titleProductFour = (TextView) findViewById(R.id.tv_compare_list_title_product_four);

		titleDividerTwo = findViewById(R.id.v_compare_list_title_product_two);
		titleDividerThree = findViewById(R.id.v_compare_list_title_product_three);
		titleDividerFour = findViewById(R.id.v_compare_list_title_product_four);

		pdfIconOne = (ImageView) findViewById(R.id.iv_compare_list_two_product_pdf_one);
		pdfIconTwo = (ImageView) findViewById(R.id.iv_compare_list_two_product_pdf_two);

		dataIconOne = (ImageView) findViewById(R.id.iv_compare_list_product_data_one);
		dataIconTwo = (ImageView) findViewById(R.id.iv_compare_list_product_data_two);
		dataIconThree = (ImageView) findViewById(R.id.iv_compare_list_product_data_three);
		dataIconFour = (ImageView) findViewById(R.id.iv_compare_list_product_data_four);

		dataDividerTwo = findViewById(R.id.v_compare_list_product_data_two);
		dataDividerThree = findViewById(R.id.v_compare_list_product_data_three);
		dataDividerFour = findViewById(R.id.v_compare_list_product_data_four);

		headerScroll = (CustomHorizontalScrollView) findViewById(R.id.sv_compare_list_header);
		dataScroll = (CustomHorizontalScrollView) findViewById(R.id.sv_compare_list_data);

		twoProductHeader = (LinearLayout) findViewById(R.id.ll_compare_list_two_product_header);
		twoProductData = (LinearLayout) findViewById(R.id.ll_compare_list_two_product_data);

		compareHeader = (LinearLayout) findViewById(R.id.ll_compare_header);
		pdfLayout = (LinearLayout) findViewById(R.id.ll_compare_pdf);

		// The two fixed scroll views are registered before any row exists, so the first row
		// inflated copies the current offset from dataScroll.
		scrollViews.add(headerScroll);
		scrollViews.add(dataScroll);

		listViewBefore = (ListView) findViewById(R.id.lv_compare_list_product_info_before);
		listViewAfter = (ListView) findViewById(R.id.lv_compare_list_product_info_after);

		// A count of 2 hides the scrollable header and data strips and shows the fixed two-column
		// layouts. A count of 3 hides the fourth column's views. Any other count, including 1 or
		// more than 4, falls to the four-column layout.
		if (productCount == 2) {
			headerScroll.setVisibility(View.GONE);
			dataScroll.setVisibility(View.GONE);
			twoProductHeader.setVisibility(View.VISIBLE);
			twoProductData.setVisibility(View.VISIBLE);

			beforeKeys = new String[] { "item_before", "product_one_before",
					"product_two_before" };
			afterKeys = new String[] { "item", "product_one", "product_two" };

			// Position i of the key array fills view id i. For example, "product_one_before" goes
			// into tv_compare_item_product_one. Both adapters share the row lists that
			// onDataLoaded appends to.
			beforeAdapter = new CompareAdapter(this, beforeRows,
					R.layout.compare_item_two, beforeKeys, new int[] {
							R.id.tv_compare_item_product_title,
							R.id.tv_compare_item_product_one,
							R.id.tv_compare_item_product_two });

			afterAdapter = new CompareAdapter(this, afterRows,
					R.layout.compare_item_two, afterKeys, new int[] {
							R.id.tv_compare_item_product_title,
							R.id.tv_compare_item_product_one,
							R.id.tv_compare_item_product_two });
		} else if (productCount == 3) {
			titleProductFour.setVisibility(View.GONE);
			titleDividerFour.setVisibility(View.GONE);
			dataIconFour.setVisibility(View.GONE);
			dataDividerFour.setVisibility(View.GONE);

			beforeKeys = new String[] { "item_before", "product_one_before",
					"product_two_before", "product_three_before" };
			afterKeys = new String[] { "item", "product_one", "product_two",
					"product_three" };

			beforeAdapter = new CompareAdapter(this, beforeRows,
					R.layout.compare_item_three, beforeKeys, new int[] {
							R.id.tv_compare_item_product_title,
							R.id.tv_compare_item_product_one,
							R.id.tv_compare_item_product_two,
							R.id.tv_compare_item_product_three });

			afterAdapter = new CompareAdapter(this, afterRows,
					R.layout.compare_item_three, afterKeys, new int[] {
							R.id.tv_compare_item_product_title,
							R.id.tv_compare_item_product_one,
							R.id.tv_compare_item_product_two,
							R.id.tv_compare_item_product_three });
		} else {
			beforeKeys = new String[] { "item_before", "product_one_before",
					"product_two_before", "product_three_before",
					"product_four_before" };
			afterKeys = new String[] { "item", "product_one", "product_two",
					"product_three", "product_four" };

			beforeAdapter = new CompareAdapter(this, beforeRows,
					R.layout.compare_item_four, beforeKeys, new int[] {
							R.id.tv_compare_item_product_title,
							R.id.tv_compare_item_product_one,
							R.id.tv_compare_item_product_two,
							R.id.tv_compare_item_product_three,
							R.id.tv_compare_item_product_four });

			afterAdapter = new CompareAdapter(this, afterRows,
					R.layout.compare_item_four, afterKeys, new int[] {
							R.id.tv_compare_item_product_title,
							R.id.tv_compare_item_product_one,
							R.id.tv_compare_item_product_two,
							R.id.tv_compare_item_product_three,
							R.id.tv_compare_item_product_four });
		}

		// The lists are bound while still empty. Rows appear only after onDataLoaded adds them and
		// calls notifyDataSetChanged.
		listViewBefore.setAdapter(beforeAdapter);
		listViewAfter.setAdapter(afterAdapter);
	}

	@Override
	protected void initData() {
		// The only request parameter is the id string itself.
		Map<String, String> params = new HashMap<String, String>();
		String url = this.getResources().getString(R.string.server_url)
				+ this.getResources().getString(R.string.mainInfoApp_compare);
		params.put("compIds", compIds);

		// Online, the comparison is requested from the server. Offline, it is built from the local
		// database if one exists; otherwise a tip shows and the loading dialog closes.
		if (isNetworkEnabled()) {
			new RequestTask(this, null, params, url).send();
		} else {
			if (DmecDbHelper.databaseExists()) {
				ProductService service = new ProductService(this);
				// The local comparison is turned back into text and parsed again by onDataLoaded.
				// It must therefore have the server's shape: a "success" flag and an "obj" holding
				// "product1", "product2" and so on.
				JSONObject comparison = service.compareProducts(compIds);
				try {
					onDataLoaded(comparison.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// No data source is available here, so the loading dialog shown in initViews is
				// closed at once.
				showToast(getResources().getString(R.string.string_tip_no_database));
				dismissDialogs();
			}
		}
	}

	@Override
	protected void initListeners() {
		// Every icon shares onClick, which tells them apart by view id or by list position.
		backButton.setOnClickListener(this);
		pdfIconOne.setOnClickListener(this);
		pdfIconTwo.setOnClickListener(this);
		dataIconOne.setOnClickListener(this);
		dataIconTwo.setOnClickListener(this);
		dataIconThree.setOnClickListener(this);
		dataIconFour.setOnClickListener(this);
	}

	/**
	 * Attached to every cell in getView, so tapping a cell runs no action.
	 */
	protected View.OnClickListener noopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};

	/**
	 * Rows of the upper list, keyed by beforeKeys. Only the first five fields, name through class
	 * name, land here.
	 */
	List<Map<String, String>> beforeRows = new ArrayList<Map<String, String>>();
	/**
	 * Rows of the lower list. These are the standard and grade rows, size, weight, line and
	 * other-parameter rows, then one row per function-parameter key.
	 */
	List<Map<String, String>> afterRows = new ArrayList<Map<String, String>>();
	private CompareAdapter beforeAdapter;
	private CompareAdapter afterAdapter;

	/**
	 * Keeps its own reference to the row list and keys so getView can write the cells directly.
	 * The cell views of each row are cached as a View[] in the row's tag.
	 */
	class CompareAdapter extends SimpleAdapter {

		private List<? extends Map<String, ?>> rows;
		private String[] fromKeys;
		private Context context;
		private int[] toIds;
		private int layoutRes;

		public CompareAdapter(Context context,
				List<? extends Map<String, ?>> rows, int layoutRes,
				String[] from, int[] to) {
			super(context, rows, layoutRes, from, to);
			this.context = context;
			this.rows = rows;
			this.layoutRes = layoutRes;
			this.fromKeys = from;
			this.toIds = to;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View[] views = null;

			// Only a newly inflated row is registered with addScrollView. A recycled row is
			// already in scrollViews and keeps its tag array.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(this.context);
				convertView = inflater.inflate(layoutRes, null);

				CustomHorizontalScrollView scrollView = (CustomHorizontalScrollView) convertView
						.findViewById(R.id.sv_compare_item_product_info);
				// Registering the row joins it to synchronized scrolling and starts it at the
				// offset the other rows already have.
				addScrollView(scrollView);

				views = new View[toIds.length];
				for (int i = 0; i < toIds.length; i++) {
					View v = convertView.findViewById(toIds[i]);
					v.setOnClickListener(noopClickListener);

					views[i] = v;
				}

				convertView.setTag(views);
			} else {
				views = (View[]) convertView.getTag();
			}

			// Recycled rows are overwritten cell by cell, so no stale text from an earlier
			// position survives. nullToEmpty blanks the literal text "null".
			for (int i = 0, size = this.toIds.length; i < size; i++) {
				Object obj = rows.get(position).get(fromKeys[i]);
				String value = nullToEmpty(obj.toString());
				((TextView) views[i]).setText(value);
			}

			return convertView;
		}

	}

	@Override
	public void onDataLoaded(String result) throws JSONException {
		// "TIME_OUT" is a marker result rather than JSON. It shows a tip and closes the screen
		// without parsing.
		if ("TIME_OUT".equals(result)) {
			showToast(getResources().getString(
					R.string.string_tip_server_time_out));
			finish();
		} else {
			JSONObject json = new JSONObject(result);
			// The payload is read only when "success" is true and an "obj" object is present.
			// Otherwise the server's "msg" is shown and the screen closes.
			if (json.getBoolean("success") && json.getJSONObject("obj") != null) {
				JSONObject productObjs = json.getJSONObject("obj");

				// The number of keys in "obj" is taken as the product count. Products are then
				// read as "product1" to "productN"; for example, three keys are read as product1,
				// product2 and product3.
				ProductInfo[] productInfoList = new ProductInfo[productObjs
						.length()];

				for (int i = 0; i < productObjs.length(); i++) {
					productInfoList[i] = ProductRepository
							.parseProductInfo(productObjs.getJSONObject("product"
									+ (i + 1)));

					JSONObject product = productObjs.getJSONObject("product"
							+ (i + 1));
					// getJSONObject and getJSONArray throw if a product lacks "mainInfo",
					// "standGrade", "shapeSize" or "funPara". That exception leaves onDataLoaded.
					JSONObject mainInfo = product.getJSONObject("mainInfo");
					JSONObject standGrade = product.getJSONObject("standGrade");
					JSONObject shapeSize = product.getJSONObject("shapeSize");
					JSONArray funPara = product.getJSONArray("funPara");

					mainInfos.add(mainInfo);
					funParaArrays.add(funPara);
					standGrades.add(standGrade);
					shapeSizes.add(shapeSize);
				}



				// This array runs parallel to deepKeys, so title i labels field i. Only the first
				// five titles are read from it; the later rows write their own labels.
				String[] beforeTitles = { "产品名称", "产品系列型号", "产品规格型号",
						"生产厂家", "产品分类", "通用规范编号", "执行标准", "质量保证等级",
						"可靠性预计质量等级", "外形尺寸或封装", "重量", "是否贯标线上生产", "其他参数" };

				// Indexes 0–4 go to the upper list. The rest go to the lower list in this order:
				// standard, std_protocol, qg, QG299C, encap_shapeSize, weight, lineGBYN, enviPara.
				String[] deepKeys = { "name", "type", "typeDescription",
						"companyName", "className", "standard", "std_protocol",
						"qg", "QG299C", "encap_shapeSize", "weight",
						"lineGBYN", "enviPara" };
				for (int i = 0, size = deepKeys.length; i < size; i++) {
					String deepKey = deepKeys[i];
					// Each "size >= n" guard leaves product n's cell empty when fewer products
					// were returned. For example, with two products, product_three and
					// product_four are "".
					if (deepKey.equals("standard")) {
						Map<String, String> row = new HashMap<String, String>();
						row.put("item", "通用规范编号");
						row.put(
								"product_one",
								this.standGrades.size() >= 1 ? nullToEmpty(this.standGrades
										.get(0).optString("standard")) : "");
						row.put("product_two",
								this.standGrades.size() >= 2 ? nullToEmpty(this.standGrades
										.get(1).optString("standard")) : "");
						row.put("product_three",
								this.standGrades.size() >= 3 ? nullToEmpty(this.standGrades
										.get(2).optString("standard")) : "");
						row.put("product_four",
								this.standGrades.size() >= 4 ? nullToEmpty(this.standGrades
										.get(3).optString("standard")) : "");
						afterRows.add(row);
					}

					else if (deepKey.equals("std_protocol")) {
						Map<String, String> row = new HashMap<String, String>();
						row.put("item", "执行标准");
						// Cases fall through so every product up to the count gets a value
						switch (this.standGrades.size()) {
						// The join rule, traced: stdDetial "A" with addProtocol "B" gives "A;B".
						// If only one of them is non-empty, that one is used alone. If both are
						// empty, the cell is "". A size of 3 enters at case 3, so product_four is
						// never put; a size of 0 or above 4 matches no case and the row holds only
						// "item".
						case 4:
							if ("".equals(nullToEmpty(this.standGrades.get(3)
									.optString("stdDetial")))
									&& "".equals(nullToEmpty(this.standGrades
											.get(3).optString("addProtocol")))) {
								row.put("product_four", "");
							} else if ("".equals(nullToEmpty(this.standGrades
									.get(3).optString("stdDetial")))) {
								row.put("product_four",
										this.standGrades.size() >= 4 ? nullToEmpty(this.standGrades
												.get(3).optString("addProtocol"))
												: "");
							} else if ("".equals(nullToEmpty(this.standGrades
									.get(3).optString("addProtocol")))) {
								row.put("product_four",
										this.standGrades.size() >= 4 ? nullToEmpty(this.standGrades
												.get(3).optString("stdDetial"))
												: "");
							} else {
								row.put(
										"product_four",
										this.standGrades.size() >= 4 ? nullToEmpty(this.standGrades
												.get(3).optString("stdDetial"))
												+ ";"
												+ nullToEmpty(this.standGrades
														.get(3).optString(
																"addProtocol"))
												: "");
							}
						case 3:
							if ("".equals(nullToEmpty(this.standGrades.get(2)
									.optString("stdDetial")))
									&& "".equals(nullToEmpty(this.standGrades
											.get(2).optString("addProtocol")))) {
								row.put("product_three", "");
							} else if ("".equals(nullToEmpty(this.standGrades
									.get(2).optString("stdDetial")))) {
								row.put("product_three",
										this.standGrades.size() >= 3 ? nullToEmpty(this.standGrades
												.get(2).optString("addProtocol"))
												: "");
							} else if ("".equals(nullToEmpty(this.standGrades
									.get(2).optString("addProtocol")))) {
								row.put("product_three",
										this.standGrades.size() >= 3 ? nullToEmpty(this.standGrades
												.get(2).optString("stdDetial"))
												: "");
							} else {
								row.put(
										"product_three",
										this.standGrades.size() >= 3 ? nullToEmpty(this.standGrades
												.get(2).optString("stdDetial"))
												+ ";"
												+ nullToEmpty(this.standGrades
														.get(2).optString(
																"addProtocol"))
												: "");
							}
						case 2:
							if ("".equals(nullToEmpty(this.standGrades.get(1)
									.optString("stdDetial")))
									&& "".equals(nullToEmpty(this.standGrades
											.get(1).optString("addProtocol")))) {
								row.put("product_two", "");
							} else if ("".equals(nullToEmpty(this.standGrades
									.get(1).optString("stdDetial")))) {
								row.put("product_two",
										this.standGrades.size() >= 2 ? nullToEmpty(this.standGrades
												.get(1).optString("addProtocol"))
												: "");
							} else if ("".equals(nullToEmpty(this.standGrades
									.get(1).optString("addProtocol")))) {
								row.put("product_two",
										this.standGrades.size() >= 2 ? nullToEmpty(this.standGrades
												.get(1).optString("stdDetial"))
												: "");
							} else {
								row.put(
										"product_two",
										this.standGrades.size() >= 2 ? nullToEmpty(this.standGrades
												.get(1).optString("stdDetial"))
												+ ";"
												+ nullToEmpty(this.standGrades
														.get(1).optString(
																"addProtocol"))
												: "");
							}
						case 1:
							if ("".equals(nullToEmpty(this.standGrades.get(0)
									.optString("stdDetial")))
									&& "".equals(nullToEmpty(this.standGrades
											.get(0).optString("addProtocol")))) {
								row.put("product_one", "");
							} else if ("".equals(nullToEmpty(this.standGrades
									.get(0).optString("stdDetial")))) {
								row.put("product_one",
										this.standGrades.size() >= 1 ? nullToEmpty(this.standGrades
												.get(0).optString("addProtocol"))
												: "");
							} else if ("".equals(nullToEmpty(this.standGrades
									.get(0).optString("addProtocol")))) {
								row.put("product_one",
										this.standGrades.size() >= 1 ? nullToEmpty(this.standGrades
												.get(0).optString("stdDetial"))
												: "");
							} else {
								row.put(
										"product_one",
										this.standGrades.size() >= 1 ? nullToEmpty(this.standGrades
												.get(0).optString("stdDetial"))
												+ ";"
												+ nullToEmpty(this.standGrades
														.get(0).optString(
																"addProtocol"))
												: "");
							}
						}

						afterRows.add(row);
					}

					else if (deepKey.equals("qg")) {
						// Quality assurance grade, read from each product's "qg".
						Map<String, String> row = new HashMap<String, String>();
						row.put("item", "质量保证等级");
						row.put("product_one",
								this.standGrades.size() >= 1 ? nullToEmpty(this.standGrades
										.get(0).optString("qg")) : "");
						row.put("product_two",
								this.standGrades.size() >= 2 ? nullToEmpty(this.standGrades
										.get(1).optString("qg")) : "");
						row.put("product_three",
								this.standGrades.size() >= 3 ? nullToEmpty(this.standGrades
										.get(2).optString("qg")) : "");
						row.put("product_four",
								this.standGrades.size() >= 4 ? nullToEmpty(this.standGrades
										.get(3).optString("qg")) : "");
						afterRows.add(row);
					}

					else if (deepKey.equals("QG299C")) {
						// Reliability prediction grade, read from each product's "QG299C" field.
						Map<String, String> row = new HashMap<String, String>();
						row.put("item", "可靠性预计质量等级");
						row.put(
								"product_one",
								this.standGrades.size() >= 1 ? nullToEmpty(this.standGrades
										.get(0).optString("QG299C")) : "");
						row.put(
								"product_two",
								this.standGrades.size() >= 2 ? nullToEmpty(this.standGrades
										.get(1).optString("QG299C")) : "");
						row.put(
								"product_three",
								this.standGrades.size() >= 3 ? nullToEmpty(this.standGrades
										.get(2).optString("QG299C")) : "");
						row.put(
								"product_four",
								this.standGrades.size() >= 4 ? nullToEmpty(this.standGrades
										.get(3).optString("QG299C")) : "");
						afterRows.add(row);
					}

					else if (deepKey.equals("encap_shapeSize")) {
						// This row reads from shapeSizes, not mainInfos, unlike the
						// size-independent rows below.
						Map<String, String> row = new HashMap<String, String>();
						row.put("item", "外形尺寸或封装");
						row.put(
								"product_one",
								this.shapeSizes.size() >= 1 ? nullToEmpty(this.shapeSizes
										.get(0).optString("encap_shapeSize"))
										: "");
						row.put(
								"product_two",
								this.shapeSizes.size() >= 2 ? nullToEmpty(this.shapeSizes
										.get(1).optString("encap_shapeSize"))
										: "");
						row.put(
								"product_three",
								this.shapeSizes.size() >= 3 ? nullToEmpty(this.shapeSizes
										.get(2).optString("encap_shapeSize"))
										: "");
						row.put(
								"product_four",
								this.shapeSizes.size() >= 4 ? nullToEmpty(this.shapeSizes
										.get(3).optString("encap_shapeSize"))
										: "");
						afterRows.add(row);
					}

					else {
						Map<String, String> row = new HashMap<String, String>();
						// i below 5 covers name through class name, which go to the upper list.
						// Index 5 ("standard") is taken by the first branch, so only weight,
						// lineGBYN and enviPara reach the i > 5 part.
						if (i < 5) {
							row.put("item_before", beforeTitles[i]);
							row.put(
									"product_one_before",
									this.mainInfos.size() >= 1 ? nullToEmpty(this.mainInfos
											.get(0).optString(deepKeys[i]))
											: "");
							row.put(
									"product_two_before",
									this.mainInfos.size() >= 2 ? nullToEmpty(this.mainInfos
											.get(1).optString(deepKeys[i]))
											: "");
							row.put(
									"product_three_before",
									this.mainInfos.size() >= 3 ? nullToEmpty(this.mainInfos
											.get(2).optString(deepKeys[i]))
											: "");
							row.put(
									"product_four_before",
									this.mainInfos.size() >= 4 ? nullToEmpty(this.mainInfos
											.get(3).optString(deepKeys[i]))
											: "");

							beforeRows.add(row);
						} else if (i > 5) {
							if ("weight".equals(deepKeys[i])) {
								row.put("item", "重量");
								row.put(
										"product_one",
										this.mainInfos.size() >= 1 ? nullToEmpty(this.mainInfos
												.get(0).optString(deepKeys[i]))
												: "");
								row.put(
										"product_two",
										this.mainInfos.size() >= 2 ? nullToEmpty(this.mainInfos
												.get(1).optString(deepKeys[i]))
												: "");
								row.put(
										"product_three",
										this.mainInfos.size() >= 3 ? nullToEmpty(this.mainInfos
												.get(2).optString(deepKeys[i]))
												: "");
								row.put(
										"product_four",
										this.mainInfos.size() >= 4 ? nullToEmpty(this.mainInfos
												.get(3).optString(deepKeys[i]))
												: "");

								afterRows.add(row);
							} else if ("lineGBYN".equals(deepKeys[i])) {
								// The raw flag goes through yesNoLabel, so "1" and "true" read the
								// same, and an unrecognised value shows empty.
								row.put("item", "是否贯标线上生产");
								row.put(
										"product_one",
										this.mainInfos.size() >= 1 ? this
												.yesNoLabel(this.mainInfos
														.get(0).optString(
																deepKeys[i]))
												: "");
								row.put(
										"product_two",
										this.mainInfos.size() >= 2 ? this
												.yesNoLabel(this.mainInfos
														.get(1).optString(
																deepKeys[i]))
												: "");
								row.put(
										"product_three",
										this.mainInfos.size() >= 3 ? this
												.yesNoLabel(this.mainInfos
														.get(2).optString(
																deepKeys[i]))
												: "");
								row.put(
										"product_four",
										this.mainInfos.size() >= 4 ? this
												.yesNoLabel(this.mainInfos
														.get(3).optString(
																deepKeys[i]))
												: "");

								afterRows.add(row);
							} else if ("enviPara".equals(deepKeys[i])) {
								row.put("item", "其他参数");
								row.put(
										"product_one",
										this.mainInfos.size() >= 1 ? nullToEmpty(this.mainInfos
												.get(0).optString(deepKeys[i]))
												: "");
								row.put(
										"product_two",
										this.mainInfos.size() >= 2 ? nullToEmpty(this.mainInfos
												.get(1).optString(deepKeys[i]))
												: "");
								row.put(
										"product_three",
										this.mainInfos.size() >= 3 ? nullToEmpty(this.mainInfos
												.get(2).optString(deepKeys[i]))
												: "");
								row.put(
										"product_four",
										this.mainInfos.size() >= 4 ? nullToEmpty(this.mainInfos
												.get(3).optString(deepKeys[i]))
												: "");

								afterRows.add(row);
							}
						}

					}
				}
				// Row labels come only from product one's function parameters. Each key is looked
				// up in every product's array, so a key that only a later product has gets no row.
				// The same key in two of product one's objects gives two rows.
				JSONArray funParas = funParaArrays.get(0);
				for (int i = 0; i < funParas.length(); i++) {
					Iterator<?> iter = funParas.optJSONObject(i).keys();
					while (iter.hasNext()) {
						String key = (String) iter.next();
						Map<String, String> row = new HashMap<String, String>();
						row.put("item", key);

						row.put(
								"product_one",
								this.funParaArrays.size() >= 1 ? findJsonValue(
										this.funParaArrays.get(0), key) : "");
						row.put(
								"product_two",
								this.funParaArrays.size() >= 2 ? findJsonValue(
										this.funParaArrays.get(1), key) : "");
						row.put(
								"product_three",
								this.funParaArrays.size() >= 3 ? findJsonValue(
										this.funParaArrays.get(2), key) : "");
						row.put(
								"product_four",
								this.funParaArrays.size() >= 4 ? findJsonValue(
										this.funParaArrays.get(3), key) : "");
						afterRows.add(row);
					}
				}
				// Notifying only after both lists are fully built lets each ListView redraw once,
				// with every row in place.
				beforeAdapter.notifyDataSetChanged();
				afterAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, json.optString("msg"), Toast.LENGTH_LONG)
						.show();
				this.finish();
			}
			// The header becomes visible on both the success and the failure branch, even though
			// the failure branch has already called finish.
			compareHeader.setVisibility(View.VISIBLE);
		}
		// Reached on every completed path, including the timeout, so the loading dialog never
		// stays open after a result.
		dismissDialogs();
	}

	/**
	 * Maps "true" or "1" to "是" and "false" or "0" to "否". Any other value, including "" or the
	 * text "null", gives "".
	 */
	private String yesNoLabel(String str) {
		if ("true".equals(nullToEmpty(str)) || "1".equals(nullToEmpty(str))) {
			return "是";
		} else if ("false".equals(nullToEmpty(str))
				|| "0".equals(nullToEmpty(str))) {
			return "否";
		}
		return "";
	}

	/**
	 * Scans the array's objects in order and returns the value from the first object that has the
	 * key. For example, [{"a":"1"},{"a":"2"}] with "a" gives "1". A key found nowhere gives "".
	 */
	private String findJsonValue(JSONArray json, String key) {
		for (int i = 0; i < json.length(); i++) {
			Boolean found = false;
			JSONObject item = json.optJSONObject(i);
			Iterator<?> iter = item.keys();
			while (iter.hasNext()) {
				if (key!=null && key.equals(iter.next())) {
					found = true;
					break;
				}
			}
			if (found) {
				return nullToEmpty(item.optString(key));
			}
		}
		return "";
	}

	/**
	 * optString returns the text "null" for a JSON null, so matching that text as well keeps such
	 * fields blank in the table.
	 */
	private String nullToEmpty(String str) {
		return str == null || "null".equals(str) || "NULL".equals(str) ? ""
				: str;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		default:
			// Each data-sheet icon opens its own product's data sheet, as in ProductCompareActivity.
			int index = Arrays.asList(dataIconOne, dataIconTwo, dataIconThree, dataIconFour, pdfIconOne, pdfIconTwo).indexOf(v) % 4;
			Intent pdfIntent = new Intent(this, PDFViewActivity.class);
			pdfIntent.putExtra("articlePath", mainInfos.get(index).optString("dataSheetPath"));
			pdfIntent.putExtra("title", getResources().getString(R.string.product_data_sheet_path));
			startActivity(pdfIntent);
			break;
		}
	}

	/**
	 * A new row must start at the offset the others already show. Otherwise it would appear
	 * unscrolled until the next drag.
	 */
	public void addScrollView(final CustomHorizontalScrollView scrollView) {
		if (!scrollViews.isEmpty()) {
			int size = scrollViews.size();
			// The last registered view is used as the reference offset. For example, if the rows
			// sit at 240 px, the new row is posted scrollTo(240, 0).
			final int scrollX = scrollViews.get(size - 1).getScrollX();
			// At offset 0 a new view is already aligned, so nothing is posted.
			if (scrollX != 0) {
				// scrollTo is posted rather than called at once, so it runs after the row has been
				// laid out and can hold that offset. It is posted on both lists, so it runs twice
				// with the same target.
				listViewBefore.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(scrollX, 0);
					}
				});
				listViewAfter.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(scrollX, 0);
					}
				});
			}
		}
		scrollViews.add(scrollView);
	}

	/**
	 * Every registered view except the driving one smooth-scrolls to the same position. The driver
	 * is skipped because it is already there. oldLeft and oldTop do not affect the result.
	 */
	public void syncScroll(int left, int top, int oldLeft, int oldTop) {
		for (CustomHorizontalScrollView sv : scrollViews) {
			if (horizontalScroll != sv) {
				sv.smoothScrollTo(left, top);
			}
		}
	}
}
