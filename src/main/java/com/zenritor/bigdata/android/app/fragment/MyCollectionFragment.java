/*
 * Shows the logged-in user's saved products in a pull-to-refresh list, fetched page by page from
 * the server and deletable one at a time after a confirmation dialog. loadCollections and
 * deleteCollection set the shared actionType before sending a RequestTask, and onDataLoaded reads
 * that field to decide whether a reply is a page of items or a delete result. collectionList backs
 * the adapter, so its size also serves as the next page offset. deletePosition carries the chosen
 * row from the dialog to the delete reply. The host must be an IndexActivity, which supplies the
 * side menu.
 */
package com.zenritor.bigdata.android.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.library.pulltorefresh.PullToRefreshBase;
import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.activity.LoginActivity;
import com.zenritor.bigdata.android.app.activity.ProductDetailActivity;
import com.zenritor.bigdata.android.app.base.BaseActivity;
import com.zenritor.bigdata.android.app.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CompanyPrefsStore;
import unnamed.DiskCache;
import unnamed.ProductListAdapter;
import unnamed.RequestTask;

public class MyCollectionFragment extends BaseFragment {
	/**
	 * Kept across onCreateView calls, so returning to the fragment reuses the inflated tree and
	 * skips all the setup below.
	 */
	private View rootView;
	private List<JSONObject> collectionList;

	private PullToRefreshListView listView;
	private ProductListAdapter adapter;

	private IndexActivity activity;

	private TextView titleView;
	private TextView countView;
	private ImageView navButton;
	private ImageView backButton;

	/**
	 * Row chosen in the confirm dialog, held until the delete reply arrives so onDataLoaded knows
	 * which entry to remove.
	 */
	private int deletePosition;

	/**
	 * Total reported by the server for the count label; after each successful delete it is
	 * decremented locally rather than fetched again, so 5 becomes 4.
	 */
	private int totalCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		if (rootView == null) {
			super.onCreateView(inflater, container, savedInstanceState);
			rootView = inflater.inflate(R.layout.fragment_collection, container,
					false);

			// Prefs, user and caches are set up before initViews because the adapter built there
			// takes cacheName.
			cacheName = getResources().getString(R.string.file_url);
			prefs = getActivity().getSharedPreferences(prefName,
					Context.MODE_PRIVATE);
			user = CompanyPrefsStore.loadUser(prefs);

			imageCache = DiskCache.getInstance(getActivity());
            dataManager.loadUserFrom(prefs);
            bitmapManager.setImageCache(imageCache);

			// Order matters: initViews hands collectionList to the adapter, so initList must
			// create it first, and setupListeners needs the list view and adapter that initViews
			// creates.
			initList();
			initViews();
			setupListeners();
		}
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException under any other host; the nav button relies on
		// IndexActivity's side menu.
		this.activity = (IndexActivity) activity;
	}

	public void initList() {
		if (collectionList == null) {
			collectionList = new ArrayList<JSONObject>();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Fetches only when the fragment becomes visible with nothing loaded, so switching back to
		// the tab does not reload or duplicate rows.
		if (!hidden) {
			if (collectionList == null
					|| (collectionList != null && collectionList.size() <= 0)) {

				loadCollections();
			}
		}
	}

	public void setupListeners() {
		setupPullToRefresh(listView);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (isOnline()) {
					// Clearing first makes loadCollections send offset 0, so a pull-down replaces
					// the list instead of appending to it.
					collectionList.clear();
					adapter.notifyDataSetChanged();
					loadCollections();
				} else {
					showTip(getResources().getString(R.string.no_network));
					// No request is made here, so onDataLoaded never runs; without this call the
					// pull indicator would keep spinning.
					listView.onRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (isOnline()) {
					// Existing rows are kept and the offset becomes the current list size, so the
					// next page is appended.
					loadCollections();
				} else {
					showTip(getResources().getString(R.string.no_network));
					listView.onRefreshComplete();
				}
			}
		});

		adapter.setOnDeleteListener(new ProductListAdapter.OnProductDeleteListener() {
			@Override
			public void onDelete(int position) {
				MyCollectionFragment.this.confirmDelete(position);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view,
					int position, long id) {
				openProductDetail(position);
			}
		});

		navButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs = getActivity().getSharedPreferences(prefName,
						Context.MODE_PRIVATE);
				// Prefs are reread so a login made elsewhere is seen; the side-menu header is
				// refreshed only for a logged-in user, then the menu opens or closes.
				user = loadUser();
				if (user.getLogin()) {
					activity.refreshSidemenuUserInfo();
				}
				activity.getSideMenu().toggle();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		initImageLoader();
	}

	protected void initViews() {
		listView = (PullToRefreshListView) rootView
				.findViewById(R.id.lv_collection_list);
		adapter = new ProductListAdapter(getActivity(), collectionList,
				R.layout.item_product, cacheName);
		listView.setAdapter(adapter);

		countView = (TextView) rootView.findViewById(R.id.tv_collection_count);

		backButton = (ImageView) rootView.findViewById(R.id.iv_back);
		backButton.setVisibility(View.GONE);
		navButton = (ImageView) rootView.findViewById(R.id.iv_nav);
		navButton.setVisibility(View.VISIBLE);
		titleView = (TextView) rootView.findViewById(R.id.tv_bar_title);
		titleView.setText("我的收藏目录");
	}

	@Override
	public void onDataLoaded(String data) throws JSONException {
		// Runs first, so every reply ends any pull-to-refresh indicator, a time-out that fails to
		// parse below included.
		listView.onRefreshComplete();
		if (actionType == BaseActivity.ACTIONTYPE.SEARCH) {
			// loadPagedList fills collectionList and returns the total count, which is also stored
			// for the delete path.
			int count = totalCount = loadPagedList(data, collectionList, adapter, null);
			countView.setText("共收藏了" + count + "个产品");
		} else if (actionType == BaseActivity.ACTIONTYPE.DELETE) {
			String successMessage = "删除成功";
			String failMessage = "删除失败";
			if (handleResult(data, successMessage, failMessage)) {
				// Only a reply that handleResult reports as a success removes the row, so a failed
				// delete leaves the list and the count unchanged.
				collectionList.remove(deletePosition);
				countView.setText("共收藏了" + (--totalCount) + "个产品");
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void loadCollections() {
		actionType = BaseActivity.ACTIONTYPE.SEARCH;
		String msg;
		// -123 is the default returned when no userId is stored, and it triggers the not-logged-in
		// tip and the login screen.
		int userId = prefs.getInt("userId", -123);
		if (userId == -123) { // user not logged in
			msg = "用户未登录，请先登录!";
			showTip(msg);
			startActivity(new Intent(getActivity(), LoginActivity.class));
		}
		if (isOnline()) {
			Map<String, String> params = new HashMap<String, String>();

			if (collectionList != null) {
				// The offset is the number of rows already held: with 20 rows loaded posStart is
				// "20", and after a pull-down clear it is "0".
				pageIndex = collectionList.size();
			}
			else {
				pageIndex = 0;
			}

			params.put("posStart", "" + pageIndex);
			params.put("userId", "" + userId);

			String url = getResources().getString(R.string.server_url)
					+ getResources().getString(R.string.appUserCollect_search);
			if (isOnline()) {
				new RequestTask(null, this, params, url).send();
			} else {
				showTipById(R.string.string_tip_no_network);
			}
		}
	}

	public void openProductDetail(int position) {
		Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
		Bundle bundle = new Bundle();
		int compId = -1;
		try {
			// Click positions run one ahead of collectionList, so position 1 reads element 0; if
			// the item has no compId, -1 is passed on.
			compId = collectionList.get(position - 1).getInt("compId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		bundle.putString("source", "collection");
		bundle.putInt("compId", compId);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void deleteCollection(int position) throws JSONException {
		// Set before sending, so onDataLoaded treats the reply as a delete result.
		actionType = BaseActivity.ACTIONTYPE.DELETE;
		// Uses the position from the adapter's delete callback directly, without the minus-one
		// step used in openProductDetail.
		String collectId = collectionList.get(position).getString("collectId");
		Map<String, String> params = new HashMap<String, String>();
		params.put("collectId", collectId);
		String url = getResources().getString(R.string.server_url)
				+ getResources().getString(R.string.appUserCollect_delete);
		new RequestTask(null, this, params, url).send();
	}

	/**
	 * The delete request is sent only from the OK button; Cancel just dismisses the dialog.
	 */
	public void confirmDelete(final int position) {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.tip)
				.setMessage("确定删除?")
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								try {
									// Recorded before the request so that the reply handler
									// removes this same row.
									deletePosition = position;
									deleteCollection(position);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

}
