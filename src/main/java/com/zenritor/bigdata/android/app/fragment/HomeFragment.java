/*
 * Builds the home news page: a top bar, a banner of news pictures, and a three-tab pager holding
 * the class, new-product and technology fragments. onCreateView inflates the layout once, and
 * bindViews finds the widgets and ends in setupPage, which builds the banner and pager and then
 * either shows the refresh page or starts loadContent. loadContent fetches news from the server
 * when online, or from NewsService when only the local database is available. onDataLoaded fills
 * picIds and picTitles for the banner, and the banner's click listener reads them back. onClick
 * handles the bar buttons, the refresh page and the three tab headers, keeping selectedTab, the
 * pager and the tab styles in step.
 */
package com.zenritor.bigdata.android.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.CaptureActivity;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.activity.NewsDetailActivity;
import com.zenritor.bigdata.android.app.activity.SearchActivity;
import com.zenritor.bigdata.android.app.base.BaseFragment;
import com.zenritor.bigdata.android.app.base.BaseFragmentActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BannerController;
import unnamed.CompanyPrefsStore;
import unnamed.DiskCache;
import unnamed.DmecDbHelper;
import unnamed.MainPagerAdapter;
import unnamed.NewsService;
import unnamed.RequestTask;

/**
 * 首页：新闻首页。
 *
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {
	private View rootView;
	private TextView titleView;
	private ImageView navButton;
	private ImageView searchButton;
	private ImageView scanButton;
	private LinearLayout contentPage;
	private LinearLayout refreshPage;
	private RelativeLayout picContainer;
	private TextView picTitleView;
	/**
	 * These four arrays are indexed by tab: 0 class, 1 new product, 2 technology, in the same
	 * order as fragments.
	 */
	private LinearLayout[] navLayouts;
	private ImageView[] navIcons;
	private TextView[] navTexts;
	private View[] navIndicators;

	private BannerController bannerController;
	FragmentManager childFragmentManager;
	private ScrollView scrollView;

	private ViewPager picPager;
	private IndexActivity indexActivity;
	private ViewGroup dotContainer;
	/* tab-page 相关 */
	private ViewPager contentPager = null;
	private ArrayList<Fragment> fragments = null;
	/**
	 * Stays 0 until loadContent has run once, then stays 1; onHiddenChanged retries only while it
	 * is 0.
	 */
	private int loaded = 0;
	private PagerAdapter pagerAdapter = null;

	/**
	 * Parallel to the banner images: index i of picIds and picTitles belongs to the i-th news item
	 * of the last response.
	 */
	private String[] picIds;
	private String[] picTitles;

	/**
	 * The same URL serves as the request address and as the cache key for the news response.
	 */
	private String newsUrl;
	private String newsJson;

	private int selectedTab = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // newsUrl is set on every call, before the rootView check, because setupPage and
        // loadContent read it.
        cacheName = getActivity().getResources().getString(R.string.file_url);
        newsUrl = getResources().getString(R.string.server_url);
        newsUrl += getResources().getString(R.string.indexNewsApp_search);

		if (rootView == null) {
			// Closed later by onDataLoaded, or by setupPage when it shows the refresh page.
			showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data));
			super.onCreateView(inflater, container, savedInstanceState);
			rootView = inflater.inflate(R.layout.fragment_home, container, false);
            imageCache = DiskCache.getInstance(getActivity()); //获取磁盘本地缓存实例
            // Read before bindViews, because setupPage checks newsJson to decide whether to show
            // the refresh page.
            newsJson = imageCache.getString(newsUrl);
			// bindViews ends in setupPage, which already starts a load. The cached news below is
			// shown after that, and can start another one.
			bindViews();
			bindListeners();

            prefs = getActivity().getSharedPreferences(prefName, Activity.MODE_PRIVATE);
            dataManager.loadUserFrom(prefs);
            bitmapManager.setImageCache(imageCache);

            // Cached news fills the banner at once. If the cache does not parse, onCacheMissed is
            // called.
            if (newsJson != null && !"".equals(newsJson)) {
                try {
                    onDataLoaded(newsJson);
                    if (isOnline()) {
                        loadContent();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onCacheMissed();
                }
            } else {
                loadContent();
            }
		}

		return rootView;
	}

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Retries whenever visibility changes while loaded is still 0, whether the fragment is
        // being shown or hidden.
        if (loaded == 0) {
            loadContent();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an IndexActivity; onClick uses this reference for the side menu and the
        // bottom tabs.
        indexActivity = (IndexActivity) activity;
    }

	/** 加载页面内容 **/
	public void loadContent() {
        if (isOnline()) {
            // The request sends no parameters, and its response comes back to this fragment.
            RequestTask task = new RequestTask(null, HomeFragment.this, null, newsUrl);
            task.send();
        } else {
            // 若本地数据库已建立，则加载数据
            if (DmecDbHelper.databaseExists()) {
                showTip("加载本地数据");
                JSONObject jsonObject = new NewsService(getActivity()).getNewsJson();
                try {
                    onDataLoaded(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

		// The user is read again from preferences on each load.
		prefs = getActivity().getSharedPreferences(prefName, Activity.MODE_PRIVATE);
		user = loadUser();

		loaded = 1;
	}

	/** 绑定控件 **/
	public void bindViews() {
		titleView = (TextView) rootView.findViewById(R.id.tv_fragment_home_bar_title);

		navButton = (ImageView) rootView.findViewById(R.id.iv_fragment_home_bar_nav);
		searchButton = (ImageView) rootView.findViewById(R.id.iv_fragment_home_bar_search);
		scanButton = (ImageView) rootView.findViewById(R.id.iv_fragment_home_bar_scan);

		contentPage = (LinearLayout) rootView.findViewById(R.id.ll_fragment_home_content_page);
		refreshPage = (LinearLayout) rootView.findViewById(R.id.ll_fragment_home_refresh_page);

		picContainer = (RelativeLayout) rootView.findViewById(R.id.rl_fragment_home_pic);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		LinearLayout.LayoutParams picContainerLayoutParams = (LinearLayout.LayoutParams) picContainer.getLayoutParams();
        // The banner spans the full screen width at a 600:240 ratio. On a screen 1080 px wide the
        // height is 1080*240/600 = 432 px; multiplying before dividing keeps integer precision.
        picContainerLayoutParams.width = dm.widthPixels;
        picContainerLayoutParams.height = (dm.widthPixels)*240/600;
		picContainer.setLayoutParams(picContainerLayoutParams);

		picPager = (ViewPager) rootView.findViewById(R.id.vp_fragment_home_pic);
		dotContainer = (ViewGroup) rootView.findViewById(R.id.vg_fragment_home_pic_dot);
		picTitleView = (TextView) rootView.findViewById(R.id.tv_fragment_home_pic_title);

		navLayouts = new LinearLayout[3];
		navLayouts[0] = (LinearLayout) rootView.findViewById(R.id.ll_fragment_home_nav_news);
		navLayouts[1] = (LinearLayout) rootView.findViewById(R.id.ll_fragment_home_nav_product);
		navLayouts[2] = (LinearLayout) rootView.findViewById(R.id.ll_fragment_home_nav_technology);

		navIcons = new ImageView[3];
		navIcons[0] = (ImageView) rootView.findViewById(R.id.iv_fragment_home_nav_news);
		navIcons[1] = (ImageView) rootView.findViewById(R.id.iv_fragment_home_nav_product);
		navIcons[2] = (ImageView) rootView.findViewById(R.id.iv_fragment_home_nav_technology);

		navTexts = new TextView[3];
		navTexts[0] = (TextView) rootView.findViewById(R.id.tv_fragment_home_nav_news);
		navTexts[1] = (TextView) rootView.findViewById(R.id.tv_fragment_home_nav_product);
		navTexts[2] = (TextView) rootView.findViewById(R.id.tv_fragment_home_nav_technology);

		navIndicators = new View[3];
		navIndicators[0] = (View) rootView.findViewById(R.id.v_fragment_home_nav_news);
		navIndicators[1] = (View) rootView.findViewById(R.id.v_fragment_home_nav_product);
		navIndicators[2] = (View) rootView.findViewById(R.id.v_fragment_home_nav_technology);

		contentPager = (ViewPager) rootView.findViewById(R.id.vp_fragment_home_content);

        scrollView = (ScrollView) rootView.findViewById(R.id.sv_fragment_home);

		// The child manager makes the tab fragments belong to this fragment rather than to the
		// activity.
		childFragmentManager = getChildFragmentManager();

		// setupPage runs last, because it needs every view found above.
		setupPage();

	}

	/** 绑定监听器 **/
	public void bindListeners() {
		titleView.setOnClickListener(this);

		navButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		scanButton.setOnClickListener(this);

		navLayouts[0].setOnClickListener(this);
		navLayouts[1].setOnClickListener(this);
		navLayouts[2].setOnClickListener(this);

		refreshPage.setOnClickListener(this);

	}

	private void initFragments() {
		if (fragments == null) {
			fragments = new ArrayList<>();

			// The order here is the tab index. onClick casts fragments.get(0), (1) and (2) to these
			// exact classes, and updateNavStyles styles navLayouts in the same order. A second
			// setupPage keeps these three.
			fragments.add(new HomeClassFragment());
			fragments.add(new HomeProductFragment());
			fragments.add(new HomeTechnologyFragment());
		}
	}

	private void initContentPager() {
		// A new adapter is built on each setupPage call, but over the same fragments list.
		pagerAdapter = new MainPagerAdapter(childFragmentManager, fragments);
		contentPager.setAdapter(pagerAdapter);

		// The pager starts on tab 0, so the styles start there too.
		updateNavStyles(0);

		contentPager.setOnPageChangeListener(new TabPageChangeListener());
		// A limit of 3 keeps all three tab fragments alive while they are off screen.
		contentPager.setOffscreenPageLimit(3);
	}

	private void initBanner() {
        bannerController = new BannerController(getActivity(), picPager, dotContainer, (BaseFragmentActivity) getActivity());
        bannerController.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bannerController.setClickListener(new BannerController.OnBannerClickListener() {
            @Override
            public void onItemClick(View view, ViewPager viewPager, int position) {
                // With no news the banner shows only its placeholder, which opens nothing.
                if (picIds == null || picIds.length == 0) {
                    return;
                }
                if (!isOnline()) {
                    // Banner positions can go past the number of news items, so the modulo wraps
                    // them: position 7 with 3 items opens picIds[1]. Both branches open the same
                    // item.
                    openNewsDetail(picIds[position % picIds.length]);
                } else {
                    openNewsDetail(picIds[position % picIds.length]);
                }
                picTitleView.setText(picTitles[position]);
            }
        });
	}

	private void setupPage() {
        initBanner();

        initFragments();
        initContentPager();

		// The refresh page appears only with no network, no local database and no cached news.
		// onCreateView reads newsJson before bindViews runs this. No load follows, so the loading
		// dialog closes here.
		if (!isOnline() && !DmecDbHelper.databaseExists() && (newsJson == null || "".equals(newsJson))) {
			// Tapping the refresh page calls setupPage again, which repeats this check.
			contentPage.setVisibility(View.GONE);
			refreshPage.setVisibility(View.VISIBLE);
			showTip("请检查手机网络");
			dismissLoadingDialog();
		} else {
			contentPage.setVisibility(View.VISIBLE);
			refreshPage.setVisibility(View.GONE);

			// This is the load that starts while the view is built; onCreateView may start another
			// one after it.
			loadContent();
		}
	}

	@Override
	public void onClick(View v) {
		String title = "";

        // The user is read again from preferences before each click is handled.
        prefs = getActivity().getSharedPreferences(prefName, Activity.MODE_PRIVATE);
        user = CompanyPrefsStore.loadUser(prefs);// 重新加载用户信息

		switch (v.getId()) {
		case R.id.ll_fragment_home_refresh_page:
			// A retry rebuilds the banner and the pager adapter, then either loads or shows the
			// refresh page again.
			setupPage();
			break;
		case R.id.tv_fragment_home_bar_title:
			// The title bar switches the activity's bottom tab to Product.
			switchBottomTab("Product", indexActivity);
			break;
		case R.id.iv_fragment_home_bar_nav:
			indexActivity.getSideMenu().toggle();
			break;
		case R.id.iv_fragment_home_bar_scan:
            startActivity(new Intent(getActivity(), CaptureActivity.class));
			break;
		case R.id.iv_fragment_home_bar_search:
                startActivity(new Intent(getActivity(), SearchActivity.class));
			break;
		case R.id.ll_fragment_home_nav_news:
			title = "产品分类";
			addUserAction(title, null);
			selectedTab = 0;
			contentPager.setCurrentItem(selectedTab);

            ((HomeClassFragment)fragments.get(selectedTab)).reloadIfEmpty();
			break;
		case R.id.ll_fragment_home_nav_product:
			title = "新品推荐";
			addUserAction(title, null);
			selectedTab = 1;
			contentPager.setCurrentItem(selectedTab);

            ((HomeProductFragment)fragments.get(selectedTab)).checkEmptyAndLoad();
			break;
		case R.id.ll_fragment_home_nav_technology:
			title = "技术资料";
			addUserAction(title, null);
			selectedTab = 2;
			contentPager.setCurrentItem(selectedTab);

            ((HomeTechnologyFragment)fragments.get(selectedTab)).checkEmptyAndLoad();
			break;
		}
		// Styles are applied for selectedTab after every click, including clicks on the bar
		// buttons and the refresh page.
		updateNavStyles(selectedTab);
	}

	@Override
	public void onDataLoaded(String responseBody) throws JSONException {
		// The dialog is closed before parsing, so it also closes when the parsing below throws.
		dismissLoadingDialog();
        JSONObject object = new JSONObject(responseBody);

        // getJSONArray throws JSONException when "data" is missing; onCreateView catches this for
        // cached data and calls onCacheMissed.
        JSONArray array = object.getJSONArray("data");

        picIds = null;
        picTitles = null;

        // All three arrays get the response's length. With 3 news items, images, picIds and
        // picTitles each hold 3 entries in the same order.
        String[] images = new String[array.length()];
        picIds = new String[array.length()];
        picTitles = new String[array.length()];

        for (int i = 0; i < array.length(); i++) {
            // Each item must have newsPic, id and title; any missing key throws before the banner
            // is updated.
            images[i] = array.getJSONObject(i).getString("newsPic");
            picIds[i] = array.getJSONObject(i).getString("id");
            picTitles[i] = array.getJSONObject(i).getString("title");
        }

        bannerController.setTitles(picTitles, picTitleView);
        bannerController.setImageUrls(images);

        // Only online responses are cached, so local-database news never overwrites the cached
        // server copy that onCreateView reads under newsUrl.
        if (isOnline()) {
            saveToCache(newsUrl, responseBody);
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// bannerController is null if setupPage never ran.
		if (bannerController != null) {
            bannerController.clearImageCache();
		}
	}

	/** 改变选项卡样式 **/
	public void updateNavStyles(int selectedTab) {
		// The parameter hides the field of the same name. A value outside 0 to 2 leaves all three
		// tabs unselected.
		navIcons[0].setImageResource(selectedTab == 0 ? R.drawable.ic_index_industry_selected
				: R.drawable.ic_index_industry_normal);
		navIcons[1].setImageResource(selectedTab == 1 ? R.drawable.ic_index_new_product_selected
				: R.drawable.ic_index_new_product_normal);
		navIcons[2].setImageResource(selectedTab == 2 ? R.drawable.ic_index_technology_selected
				: R.drawable.ic_index_technology_normal);

		navTexts[0].setTextColor(selectedTab == 0 ? getResources().getColor(R.color.blueLevelFour) : getResources()
				.getColor(R.color.grayLevelThree));
		navTexts[1].setTextColor(selectedTab == 1 ? getResources().getColor(R.color.blueLevelFour) : getResources()
				.getColor(R.color.grayLevelThree));
		navTexts[2].setTextColor(selectedTab == 2 ? getResources().getColor(R.color.blueLevelFour) : getResources()
				.getColor(R.color.grayLevelThree));

		navIndicators[0].setVisibility(selectedTab == 0 ? View.VISIBLE : View.GONE);
		navIndicators[1].setVisibility(selectedTab == 1 ? View.VISIBLE : View.GONE);
		navIndicators[2].setVisibility(selectedTab == 2 ? View.VISIBLE : View.GONE);
	}

	/** 页面选项卡内滑动监听器 **/
	class TabPageChangeListener implements ViewPager.OnPageChangeListener {

		private TabPageChangeListener() {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// A swipe restyles the tabs but does not change the selectedTab field.
			updateNavStyles(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	/**
	 * Opens NewsDetailActivity and passes the news id under the key "id".
	 */
	public void openNewsDetail(String id) {
        Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        intent.putExtras(bundle);
        startActivity(intent);
	}

	/**
	 * The bottom-bar item whose tag matches is highlighted in the selected color and every other
	 * item in the plain one. The five activity fragments with those tags are then hidden and the
	 * tagged one is shown.
	 */
	private void switchBottomTab(String tag, IndexActivity activity) {
		((ImageView) activity.findViewById(R.id.iv_bar_tab_home))
				.setImageResource("Home".equals(tag) ? R.drawable.ic_tab_index_click : R.drawable.ic_tab_index);
		((TextView) activity.findViewById(R.id.tv_bar_tab_home)).setTextColor("Home".equals(tag) ? getResources()
				.getColor(R.color.wens_green) : getResources().getColor(R.color.wens_font_gray));

		((ImageView) activity.findViewById(R.id.iv_bar_tab_product))
				.setImageResource("Product".equals(tag) ? R.drawable.ic_tab_map_click : R.drawable.ic_tab_map);
		((TextView) activity.findViewById(R.id.tv_bar_tab_product)).setTextColor("Product".equals(tag) ? getResources()
				.getColor(R.color.wens_green) : getResources().getColor(R.color.wens_font_gray));

		((ImageView) activity.findViewById(R.id.iv_bar_tab_company))
				.setImageResource("Company".equals(tag) ? R.drawable.ic_tab_company_click : R.drawable.ic_tab_company);
		((TextView) activity.findViewById(R.id.tv_bar_tab_company)).setTextColor("Company".equals(tag) ? getResources()
				.getColor(R.color.wens_green) : getResources().getColor(R.color.wens_font_gray));

		((ImageView) activity.findViewById(R.id.iv_bar_tab_collection))
				.setImageResource("Collection".equals(tag) ? R.drawable.ic_tab_collection_click
						: R.drawable.ic_tab_collection);
		((TextView) activity.findViewById(R.id.tv_bar_tab_collection))
				.setTextColor("Collection".equals(tag) ? getResources().getColor(R.color.wens_green) : getResources()
						.getColor(R.color.wens_font_gray));

		((ImageView) activity.findViewById(R.id.iv_bar_tab_personal))
				.setImageResource("Personal".equals(tag) ? R.drawable.ic_tab_personal_click
						: R.drawable.ic_tab_personal);
		((TextView) activity.findViewById(R.id.tv_bar_tab_personal))
				.setTextColor("Personal".equals(tag) ? getResources().getColor(R.color.wens_green) : getResources()
						.getColor(R.color.wens_font_gray));

		// Hiding and showing are two separate transactions; the show is committed after all five
		// fragments have been hidden.
		FragmentManager fragmentManager = activity.getSupportFragmentManager();

		fragmentManager.beginTransaction().hide(fragmentManager.findFragmentByTag("Home"))
				.hide(fragmentManager.findFragmentByTag("Product")).hide(fragmentManager.findFragmentByTag("Company"))
				.hide(fragmentManager.findFragmentByTag("Collection"))
				.hide(fragmentManager.findFragmentByTag("Personal")).commit();
		fragmentManager.beginTransaction().show(fragmentManager.findFragmentByTag(tag)).commit();
	}
}
