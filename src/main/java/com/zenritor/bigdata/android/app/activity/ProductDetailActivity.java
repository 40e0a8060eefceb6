/*
 * Shows one product's details and lets the user collect it or add it to a compare cart. Product
 * data comes either from the server through RequestTask, whose reply reaches onDataLoaded, or,
 * when offline, from the local database through ProductService. The offline result is wrapped in
 * the same success/obj/msg JSON shape and passed to onDataLoaded directly. onDataLoaded fills the
 * detail rows and parameter list, and builds three image sets that the tabs swap into the banner.
 * The compare cart lives in the "mycart" preferences and is mirrored in cartItems. pendingAction
 * tells onDataLoaded which request a reply belongs to.
 */
package com.zenritor.bigdata.android.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;
import com.zenritor.bigdata.android.model.entity.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BannerController;
import unnamed.CartAdapter;
import unnamed.CompanyPrefsStore;
import unnamed.DmecDbHelper;
import unnamed.ProductDetailAdapter;
import unnamed.ProductInfo;
import unnamed.ProductRepository;
import unnamed.ProductService;
import unnamed.RequestTask;
import unnamed.StringUtils;

/**
 * One onClick handles the back button, the three tabs, add-to-collection, add-to-compare and the
 * collection entry; the cart entry and the banner use their own listeners.
 */
public class ProductDetailActivity extends BaseActivity implements View.OnClickListener
{
	private ImageView backButton;
	private TextView titleView,photoTab,shapeChartTab,orderPdfTab,addCollectionView,addCompareView;
	private LinearLayout containerLayout,enviParaLayout,picLayout;
	private ListView paramList;
	private ViewPager picPager;
	private ViewGroup picDotGroup;
	private RelativeLayout collectionLayout,compareCartLayout;
	/**
	 * Drives picPager and the dot group; the tab buttons replace its image views, and its click
	 * listener opens a full-size preview.
	 */
	private BannerController picSlider;	
	
	private String classCode;
	/**
	 * Each URL array matches the ImageView array of the same tab index for index, so a banner
	 * position picks the URL of the picture that was tapped.
	 */
	private String[] picUrls,shapeChartUrls,orderPdfUrls;
	private ImageView[] picViews,shapeChartViews,orderPdfViews;
	
	private SharedPreferences userInfoPrefs,cartPrefs; 
	private String cartPrefName = "mycart";	
	/**
	 * The in-memory copy of the stored cart. Delete and add change this list in place and then
	 * call notifyDataSetChanged.
	 */
	private List<JSONObject> cartItems ;
	private CartAdapter cartAdapter;
	
	Dialog compareDialog ;
	/**
	 * Built in initViews, given the cart ListView in initData, and used as the content of
	 * compareDialog in initListeners.
	 */
	LinearLayout compareDialogView; 
	/**
	 * productId stays 0 until a product is loaded; it feeds the collection request, the compare
	 * item and the duplicate check.
	 */
	private int deletePosition,productId;
	/**
	 * -1 means no tab; 0 is photos, 1 is shape charts and 2 is order PDFs, the same indexes
	 * highlightTab and the banner click use.
	 */
	private int currentTab = -1;
	
	User currentUser = new User();
	private ProductInfo productInfo = new ProductInfo();
	
	/**
	 * Set to "product" before the detail request and to "addCollection" before the collection
	 * request; onDataLoaded branches on it.
	 */
	private String pendingAction;
	
	@Override
	protected void initViews()
	{
		setContentView(R.layout.product_detail);
		
		userInfoPrefs = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Read once here; the collection entry reloads the user before it checks login.
		currentUser = CompanyPrefsStore.loadUser(userInfoPrefs);

		backButton=(ImageView)findViewById(R.id.iv_back);
		titleView=(TextView)findViewById(R.id.tv_bar_title);
		titleView.setText(getResources().getString(R.string.product_detail_title));
		picLayout=(LinearLayout)findViewById(R.id.ll_product_detail_pic);
		containerLayout=(LinearLayout)findViewById(R.id.ll_product_detail_container);
		enviParaLayout=(LinearLayout)findViewById(R.id.ll_product_detail_container_envi_para);
		paramList=(ListView) findViewById(R.id.lv_param_list);
		photoTab=(TextView)findViewById(R.id.tv_product_photo);
		shapeChartTab=(TextView)findViewById(R.id.tv_product_shape_chart);
		orderPdfTab=(TextView)findViewById(R.id.tv_product_order_pdf);
		addCollectionView=(TextView)findViewById(R.id.tv_product_add_collection);
        // Collecting needs the server, so the button is hidden offline.
        if(isNetworkEnabled()){
        	addCollectionView.setVisibility(View.VISIBLE);	
        }else{ //本地策略
        	addCollectionView.setVisibility(View.GONE);	
        }
		addCompareView=(TextView)findViewById(R.id.tv_product_add_compare);
		picPager=(ViewPager)findViewById(R.id.vp_product_detail_pic);
		picDotGroup=(ViewGroup)findViewById(R.id.vg_product_detail_pic_dot);
		picSlider=new BannerController(this.getApplicationContext(), picPager, picDotGroup);
		collectionLayout=(RelativeLayout)findViewById(R.id.rl_product_detail_collection);
		if(isNetworkEnabled()){
			collectionLayout.setVisibility(View.VISIBLE);
		}else{ //本地策略
			collectionLayout.setVisibility(View.GONE);
		}
		compareCartLayout=(RelativeLayout)findViewById(R.id.rl_product_detail_compare_cart);
		// Built in code and sized to full width; initData relies on it existing before it adds the
		// cart list.
		compareDialogView=new LinearLayout(this);
		compareDialogView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		// Closed by dismissDialogs in onDataLoaded, or on the offline path when no database
		// exists.
		showLoadingDialog("",getResources().getString(R.string.string_tip_loading_data),this);
	}
	
	@Override
	protected void initData()
	{
		// With -1 no index matches, so all three tabs are drawn gray and not bold.
		if(isNetworkEnabled()){
			highlightTab(0);
		}else{ //本地策略
			highlightTab(-1);
		}

		Bundle bundle=getIntent().getExtras();
		try
		{
			// If reading the store throws, cartItems keeps its previous value, null on first
			// start, and the adapter is built with that.
			cartPrefs = this.getSharedPreferences(cartPrefName, Context.MODE_PRIVATE);
			cartItems = CompanyPrefsStore.getCompanyList(cartPrefs);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		cartAdapter = new CartAdapter(ProductDetailActivity.this, cartItems, R.layout.item_collection_cart);
		// A delete tap in a cart row only opens a confirmation; the removal happens in
		// showDeleteDialog.
		cartAdapter.setOnItemDeleteListener(new CartAdapter.OnItemDeleteListener()
		{
			@Override
			public void onItemDelete(int position)
			{
				showDeleteDialog(position);
			}
		});
		ListView cartListView = new ListView(this.getApplicationContext());
		cartListView.setFadingEdgeLength(0);
		cartListView.setAdapter(cartAdapter);
		cartAdapter.notifyDataSetChanged();
		compareDialogView.addView(cartListView);				
		
		// load product detail
		String source=bundle.getString("source");
		Map<String, String> tParams = new HashMap<String, String>();
		String requestUrl=getResources().getString(R.string.server_url);
		if("productList".equalsIgnoreCase(source)){
			logUserAction("",bundle.getInt("compId"));
			tParams.put("compId", bundle.getInt("compId")+"");
			requestUrl+=getResources().getString(R.string.mainInfoApp_find);
		} else if("qrCode".equalsIgnoreCase(source)){
			tParams.put("qrCode", bundle.getString("qrCode"));
			requestUrl+=getResources().getString(R.string.qrCodeApp_find);
		}else if("collection".equalsIgnoreCase(source)){
			logUserAction("",bundle.getInt("compId"));
			tParams.put("compId", bundle.getInt("compId")+"");
			requestUrl+=getResources().getString(R.string.mainInfoApp_find);
			// A product opened from the collection is already collected, so the add button is
			// hidden.
			addCollectionView.setVisibility(View.GONE);
		}
		
		// Set before either path, so that the reply, from the server or built below, is parsed as
		// product detail.
		pendingAction="product";
		if(isNetworkEnabled()){
			new RequestTask(this,null, tParams, requestUrl).send();
		}else{ //本地策略
			if(DmecDbHelper.databaseExists()){
				ProductService service = new ProductService(this);
				JSONObject dataObj=new JSONObject();
				JSONObject productObj=new JSONObject();
				String tipMsg;
				Map<String,Object> detail=new HashMap<String,Object>();
				// A "qrCode" source is looked up by code. Every other source is looked up by
				// compId, and each case gets a matching not-found message.
				if("qrCode".equalsIgnoreCase(source)){
					detail=service.getProductDetailByCode(bundle.getString("qrCode"));
					tipMsg=getResources().getString(R.string.string_tip_scan_fail);
				}else{
					detail=service.getProductDetail(bundle.getInt("compId"));
					tipMsg=getResources().getString(R.string.string_tip_product_not_found);
				}
				productObj=new JSONObject(detail);
				try
				{
					// An empty map means nothing was found. It becomes success=false with the tip
					// as msg, so onDataLoaded shows the tip and finishes.
					if(detail.keySet().size()>0){
						dataObj.put("obj", productObj);
						dataObj.put("success", true);
					}else{
						dataObj.put("msg", tipMsg);
						dataObj.put("success", false);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				String json=dataObj.toString();
				try
				{
					// Called directly, with no request; onDataLoaded then renders the result, or
					// finishes, exactly as for a server reply.
					this.onDataLoaded(json);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
			}else{
				// Without a local database the loading dialog is closed and the page stays empty.
				this.showToast(getResources().getString(R.string.string_tip_no_database));
				dismissDialogs();
			}
		}	
	}

	@Override
	protected void initListeners()
	{
		backButton.setOnClickListener(this);
		photoTab.setOnClickListener(this);
		shapeChartTab.setOnClickListener(this);
		orderPdfTab.setOnClickListener(this);
		addCollectionView.setOnClickListener(this);
		addCompareView.setOnClickListener(this);
       // Previews open only online. position indexes the URL array of currentTab; when that array
       // is null or empty only a title is passed. With currentTab at -1 no case matches and the
       // bundle is empty.
       picSlider.setClickListener(new BannerController.OnBannerClickListener()
       {
           @Override
           public void onItemClick(View v, ViewPager vp ,int position) {
        	   if(isNetworkEnabled()){
                   Bundle bundle = new Bundle();
                   switch(currentTab) {
                   case 0:
                	   bundle.putString("title", getResources().getString(R.string.product_photo));
                	   if (picUrls != null&&picUrls.length > 0){
                		   bundle.putString("imgPath", picUrls[position]);
                	   }
                	   break;
                   case 1:
                	   bundle.putString("title", getResources().getString(R.string.product_shape_chart));
                	   if (shapeChartUrls != null&&shapeChartUrls.length > 0){
                		   bundle.putString("imgPath", shapeChartUrls[position]);
                	   }
                	   break;
                   case 2:
                	   bundle.putString("title", getResources().getString(R.string.product_order_pdf));
                	   if (orderPdfUrls != null&&orderPdfUrls.length > 0){
                		   bundle.putString("imgPath", orderPdfUrls[position]);
                	   }
                	   break;
                   }
                   Intent intent = new Intent(ProductDetailActivity.this,PicturePreviewActivity.class);
                   intent.putExtras(bundle);                   
                   startActivity(intent);
        	   }else{ //本地策略
        		   showTipById(R.string.string_tip_no_network);
        	   }
           }
       });
		// Built once here. Its content is compareDialogView, so cart edits made elsewhere show the
		// next time it opens.
		compareDialog = new AlertDialog.Builder(this)
				.setTitle("产品对比栏")
				.setView(compareDialogView)
				.setNegativeButton("取消", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				})
				.setPositiveButton("开始对比", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Both the stored count and the in-memory list must reach 2. If counting
						// throws, size stays 0 and the compare is refused.
						int size = 0;
						try
						{
							size = CompanyPrefsStore.countCompanies(cartPrefs);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						if(size < 2 || cartItems.size() < 2){ //两个或两个以上产品才能对比
							showToast(getResources().getString(R.string.string_tip_at_least_two_to_compare));
						} else {
							try
							{
								// Comparing works online or with a local database. The dialog
								// closes after either branch unless openMultiCompare throws.
								if(isNetworkEnabled()||DmecDbHelper.databaseExists()){
									openMultiCompare();
								}else{ //本地策略
									showToast(getResources().getString(R.string.string_tip_no_database));
								}
								dialog.dismiss();
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
						}
					}

				}).create();
		compareCartLayout.setOnClickListener(new View.OnClickListener()
		{				
			@Override
			public void onClick(View v)
			{
			   // An empty or null cart shows a tip instead of the dialog.
			   if(cartItems!=null && cartItems.size() >0){
					compareDialog.show();
				}
				else{
					showToast(getResources().getString(R.string.string_tip_null_to_compare));
				}
			}
		});
		collectionLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.iv_back:
				finish();
				break;
			case R.id.tv_product_photo:
				// currentTab changes before the network check. Offline, a second tap on the same
				// tab therefore does nothing and the tip is shown only once.
				if(currentTab!=0){
					currentTab=0;
					if(isNetworkEnabled()){
						// Swaps in the views prebuilt by createImageViews in onDataLoaded.
						picSlider.setImageViews(picViews);
						highlightTab(currentTab);
					}else{
						showTipById(R.string.string_tip_no_network);
					}
				}					
				break;
			case R.id.tv_product_shape_chart:
				if(currentTab!=1){
					currentTab=1;
					if(isNetworkEnabled()){
						picSlider.setImageViews(shapeChartViews);
						highlightTab(currentTab);
					}else{
						showTipById(R.string.string_tip_no_network);
					}
				}					
				break;
			case R.id.tv_product_order_pdf:
				if(currentTab!=2){
					currentTab=2;
					if(isNetworkEnabled()){
						picSlider.setImageViews(orderPdfViews);
						highlightTab(currentTab);					
					}else{
						showTipById(R.string.string_tip_no_network);
					}
				}					
				break;
			case R.id.tv_product_add_collection:
				if(isNetworkEnabled()){
					try
					{
						addToCollection();
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}else{
					showTipById(R.string.string_tip_no_network);
				}
					
				break;
			// Unlike collecting, adding to compare needs no network.
			case R.id.tv_product_add_compare:
				try
				{
					addToCompare();
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
				break;
			case R.id.rl_product_detail_collection:
					// Not logged in starts login with request code 5, which onActivityResult maps
					// to its toast. Logged in, the action is logged and MyCollectionActivity
					// opens. The case then falls into default, which only breaks.
					if(isNetworkEnabled()){
						//没有登陆，跳转到登陆页面
						currentUser=this.loadUser();
						if(!currentUser.getLogin())
						{
							showToast("请先登录");
							startLoginForResult(5);
						}
						//已经登陆，跳转到我的收藏页面
						else{
							addUserAction("我的目录",null);
							Intent intent=new Intent(ProductDetailActivity.this,MyCollectionActivity.class);
							startActivity(intent);
						}
					}else{
						showTipById(R.string.string_tip_no_network);
					}
				
			default:
				break;
		}
	}
	
	public void addToCollection() throws JSONException
	{
		// Set first, so the server reply goes to handleResult instead of the detail rendering.
		pendingAction="addCollection";
		userPrefs =this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		user=this.loadUser();
		if(!user.getLogin())
		{
			this.showToast(getResources().getString(R.string.string_tip_login_for_collection));
			// Request code 6 makes onActivityResult show the add-collection login message; the add
			// is not retried.
			startLoginForResult(6);
		}
		else
	 	{
			Map<String, String> tParams=new HashMap<String,String>();
			tParams.put("compId", productId+"");
			tParams.put("userId", user.getUserId().intValue()+"");
			String requestUrl=getResources().getString(R.string.server_url)
					+getResources().getString(R.string.appUserCollect_add);
			if(isNetworkEnabled()){ //本地策略
				new RequestTask(this,null, tParams, requestUrl).send();
			}else{
				showTipById(R.string.string_tip_no_network);
			}
	 	}
	}
	
	public void showDeleteDialog(final int position)
	{
		new AlertDialog.Builder(this).setTitle(R.string.tip).setMessage("确定删除?")
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					deletePosition = position;
					// The stored list and cartItems are removed at the same index, so they must
					// stay in the same order. addToCompare reads cartItems back from the store for
					// this reason.
					CompanyPrefsStore.removeCompany(cartPrefs, position);
					cartItems.remove(position);
					cartAdapter.notifyDataSetChanged();
					// When the last item is removed, the compare dialog is closed, since an empty
					// cart cannot be compared.
					if(cartItems != null && cartItems.size() == 0){
						showToast(getResources().getString(R.string.string_tip_null_to_compare));
						compareDialog.dismiss();
					}
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}).create().show();
	}	
	
	/**
	 * The record stored in the cart. Only name, typeDescription, compId and classCode carry
	 * values; type, photo and company are empty strings. openMultiCompare reads compId, and
	 * addToCompare compares classCode.
	 */
	public JSONObject buildCompareItem() throws JSONException
	{
		JSONObject item = new JSONObject(); 
		item.put("name", productInfo.getName());
		item.put("type", "");
		item.put("typeDescription", productInfo.getTypeDescription());
		item.put("compId", productId);
		item.put("photo", "");
		item.put("classCode", classCode);
		item.put("company", "");
		return item;
	}
	
	public void addToCompare() throws JSONException
	{
		// The checks run in order: exactly 4 items means full, then duplicate productId, then
		// class. With 2 items of class "A" in the cart, a product of class "B" gets the same-class
		// tip. With an empty cart the class check is skipped, since the size test fails.
		int nowSize = cartItems.size();
		JSONObject item = buildCompareItem();
		if(nowSize == 4){
			showToast(getResources().getString(R.string.string_tip_full_to_compare));
		}
		else if(!CompanyPrefsStore.isCompanyAbsent(cartPrefs, productId)){  //产品已存在于清单中
			showToast(getResources().getString(R.string.string_tip_exist_to_compare));
		} else if (!cartPrefs.getString("classCode", "-123").equals(classCode) &&
						cartItems.size() >0) { // 不是同一小类
			showToast(getResources().getString(R.string.string_tip_same_class_to_compare));
		} else {
			CompanyPrefsStore.addCompany(cartPrefs, item);
			// The store fills its first free slot, so the list is read back in the stored order.
			cartItems.clear();
			cartItems.addAll(CompanyPrefsStore.getCompanyList(cartPrefs));
			cartAdapter.notifyDataSetChanged();
			showToast(getResources().getString(R.string.string_tip_success_for_add_compare));
		}
	}
	
	/**
	 * Only indexes 0 to 2 select a tab; the selected one is blue and fake-bold through its
	 * TextPaint, and any other index leaves all three gray and normal.
	 */
	public void highlightTab(int index){
		TextPaint tPaint=photoTab.getPaint();
		TextPaint sPaint=shapeChartTab.getPaint();
		TextPaint oPaint=orderPdfTab.getPaint();
		photoTab.setTextColor(index==0?getResources().getColor(R.color.blueLevelTwo):getResources().getColor(R.color.grayLevelThree));
		shapeChartTab.setTextColor(index==1?getResources().getColor(R.color.blueLevelTwo):getResources().getColor(R.color.grayLevelThree));
		orderPdfTab.setTextColor(index==2?getResources().getColor(R.color.blueLevelTwo):getResources().getColor(R.color.grayLevelThree));
		
		tPaint.setFakeBoldText(index==0);  
		sPaint.setFakeBoldText(index==1);  
		oPaint.setFakeBoldText(index==2);  
	}
	
	/**
	 * Gives one ImageView per URL in the same order, and null for a null or empty array. Blank
	 * entries get the placeholder; others are loaded via displayImage from fileUrl plus the
	 * encoded file name.
	 */
	private ImageView[] createImageViews(String[] dataUrls){
		ImageView[] views=null;
		if(dataUrls!=null&&dataUrls.length>0){
			ImageView imageView;
			views=new ImageView[dataUrls.length];
			Context context=this.getApplicationContext();
			for(int i=0;i<dataUrls.length;i++){
				imageView=new ImageView(context);
				if(!StringUtils.isNullValue(dataUrls[i])){
					displayImage(StringUtils.appendEncodedFileName(fileUrl,dataUrls[i]), imageView);			
				}else{
					imageView.setImageResource(R.drawable.pic_news_placeholder);
				}
				views[i]=imageView;
			}
		}
		return views;
	}
	
	@Override
	public void onDataLoaded(String respStr) throws JSONException
	{
		// "TIME_OUT" is not JSON, so it is checked before parsing; the page closes on it.
		if("TIME_OUT".equals(respStr)){
			this.showToast(getResources().getString(R.string.string_tip_server_time_out));
			this.finish();
		}else{
			JSONObject dataObj=new JSONObject(respStr);
			if("addCollection".equals(pendingAction))
			{
				// Returns early, so the dismissDialogs call at the end runs only for the timeout
				// and product branches.
				this.handleResult(respStr,getResources().getString(R.string.string_tip_success_for_add_collection),
						getResources().getString(R.string.string_tip_fail_for_add_collection));
				return;
			}
			//如果是收藏和对比不需要加载产品详情
			else if(dataObj.getBoolean("success")&&dataObj.getJSONObject("obj")!=null)
			{				
				// classCode and productId are kept for the compare and collection actions.
				productInfo=ProductRepository.parseProductInfo(dataObj.getJSONObject("obj"));
				classCode=productInfo.getClassCode();
				productId=productInfo.getCompId();
				// Rows are appended in this order; addDetailRow skips empty values and sends the
				// environment row to its own layout.
				addDetailRow(productInfo.getName(), getResources().getString(R.string.product_name));
				addDetailRow(productInfo.getType(), getResources().getString(R.string.product_type));
				addDetailRow(productInfo.getTypeDescription(), getResources().getString(R.string.product_type_description));
				addDetailRow(productInfo.getCompanyName(), getResources().getString(R.string.product_company_name));
				addDetailRow(productInfo.getClassName(), getResources().getString(R.string.product_class));
				addDetailRow(productInfo.getStandard(), getResources().getString(R.string.product_standard));
				addDetailRow(productInfo.getProtocols(), getResources().getString(R.string.product_std_and_protocol));
				addDetailRow(productInfo.getQg(), getResources().getString(R.string.product_qg));
				addDetailRow(productInfo.getQg299c(), getResources().getString(R.string.product_qg299c));
				addDetailRow(productInfo.getEncapShapeSize(), getResources().getString(R.string.product_encap_and_size));
				addDetailRow(productInfo.getWeight(), getResources().getString(R.string.product_weight));
				addDetailRow(productInfo.getLineGbyn(), getResources().getString(R.string.product_line));
				bindParamList(paramList, this, productInfo.getFunParams(), R.layout.item_product_detail);
				addDetailRow(productInfo.getEnviPara(), getResources().getString(R.string.product_envi_para));			
				
				// render product pictures
				picUrls=productInfo.getPhotos();
				shapeChartUrls=productInfo.getShapeCharts();
				orderPdfUrls=productInfo.getOrderPdfs();
				// All three sets are built up front, so a tab switch only hands an existing array
				// to the banner.
				picViews=createImageViews(picUrls);
				shapeChartViews=createImageViews(shapeChartUrls);
				orderPdfViews=createImageViews(orderPdfUrls);
				// Online, the banner loads the photo URLs and the photo tab becomes current.
				// Offline only a tip is shown, and currentTab stays -1.
				if(isNetworkEnabled()){
					picSlider.setImageUrls(picUrls);
					currentTab=0;
					highlightTab(currentTab);	
				}else{ //本地策略	
					this.showToast(getResources().getString(R.string.string_tip_loading_offline_data));
				}				
			}
			else
			{
				// optString gives "" when msg is missing, and the page closes either way.
				showToast(dataObj.optString("msg"));
				finish();
			}
		}
		dismissDialogs();
	}   

	public void addDetailRow(String value,String label){
		// Only the empty string is skipped; a null value passes this check and goes on to
		// toHtmlScript.
		if(!"".equals(value)){
			View itemView=getLayoutInflater().inflate(R.layout.item_product_detail, null);
			LinearLayout rootLayout=(LinearLayout)itemView.findViewById(R.id.ll_item_prduct_detail);
			TextView labelView=(TextView)itemView.findViewById(R.id.tv_item_prduct_detail_title);
			TextView valueView=(TextView)itemView.findViewById(R.id.tv_item_prduct_detail_value);
			WebView webView=(WebView)itemView.findViewById(R.id.wv_item_prduct_detail_value);
			labelView.setText(label);
			// The value is shown as HTML in the WebView; the plain TextView found above is not
			// filled.
			webView.loadData(StringUtils.toHtmlScript(value), "text/html; charset=UTF-8", null);
			// Rows are routed by label text, so the environment parameter row lands in
			// enviParaLayout and every other row in containerLayout.
			if(label.equals(getResources().getString(R.string.product_envi_para ))){
				enviParaLayout.addView(rootLayout);
			}
			else
			{
				containerLayout.addView(rootLayout);
			}
		}
	}
	
	/**
	 * Each call sets a new ProductDetailAdapter, replacing any earlier one on the list.
	 */
	public void bindParamList(ListView listView,Context context,List list,int resource){
		ProductDetailAdapter adapter=new ProductDetailAdapter(context, list, resource);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Joins the cart compIds with commas, for example ids 12 and 34 give "12,34" once the trailing
	 * comma is cut. The only caller runs it after checking for at least two items, so compIds is never
	 * empty here.
	 */
	public void openMultiCompare() throws JSONException{
		Intent intent = new Intent(ProductDetailActivity.this, ProductMultiCompareActivity.class);
		Bundle bundle = new Bundle();
		String compIds = "";
		for(JSONObject item: cartItems){
			// org.json getString turns the int compId put by buildCompareItem into text.
			String compId = item.getString("compId");
			compIds += compId + ",";
		}
		compIds = compIds.substring(0, compIds.length()-1);  
		bundle.putString("compIds", compIds);
		intent.putExtras(bundle);
		startActivity(intent); 		
	}
	
	/**
	 * The request code identifies the flow, 5 for viewing the collection and 6 for adding; "from"
	 * tells LoginActivity who called.
	 */
	public void startLoginForResult(int requestCode){
		Intent intent=new Intent(ProductDetailActivity.this,LoginActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("from", "ProductDetailActivity");
		intent.putExtras(bundle);
		startActivityForResult(intent,requestCode);				
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		this.clearImageCache();
		// The null check covers a destroy that comes before initViews has built the slider.
		if(picSlider!=null){
			picSlider.clearImageCache();
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Bundle bundle=data.getExtras();
		String result=bundle.getString("loginResult");
		// Only "SUCCESS" shows a message, chosen by request code; "CLOSE" and any other result do
		// nothing.
		if("SUCCESS".equals(result))
		{
			switch(requestCode)
			{
				case 5:
					showToast(getResources().getString(R.string.string_tip_login_success_for_check_collection));
					break;
				case 6:
					showToast(getResources().getString(R.string.string_tip_login_success_for_add_collection));
					break;
			}
		}else if("CLOSE".equals(result)){
		}
		
	}
}
