/*
 * Builds the home tab list with a banner header, a row of filter buttons and a paged app list,
 * seeded from JSON kept in AppPreferences before any network reply. Pull-down and refreshIfEmpty
 * call requestBanners; when its AdTask reaches onTaskFinished, the banners are replaced and
 * loadPage(1) follows, whether or not the banner reply succeeded. Later pages come from the scroll
 * listener. The pull-down spinner started in requestBanners ends only with the list result, so it
 * spans both requests. nextBanner steps the pager forward and wraps to the first banner.
 */
package cn.raltelio.market.ui.home;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.data.gift.AppList;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.request.AdRequest;
import cn.raltelio.market.request.AppListRequest;
import cn.raltelio.market.response.AppListTask;
import cn.raltelio.market.response.AdTask;
import cn.raltelio.market.ui.activity.HomeActivity;
import cn.raltelio.market.ui.adapter.AppListAdapter;
import cn.raltelio.market.ui.adapter.BannerPagerAdapter;
import cn.raltelio.market.ui.widget.MyViewPager2;
import cn.raltelio.market.util.AppActionHelper;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread.ErrorType;
import cn.raltelio.market.util.ui.widget.PullToRefreshBaseView;
import cn.raltelio.market.util.ui.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Home tab with a banner pager and category buttons as list headers, followed by a paged app list.
 * Cached banner and list JSON is shown at start. A refresh loads banners first, then list page 1.
 * List results carry AppListTask mode 0.
 */
public class HomePage {
	/**
	 * Set by loadPage and cleared only by a mode-0 result; blocks further list requests meanwhile.
	 * Banner requests do not check it.
	 */
	private boolean loadingMore;
	/**
	 * Rows, page index and row count; seeded from cached JSON in the constructor, then replaced or
	 * extended by each successful list result.
	 */
	private AppList data = new AppList();
	private HomeActivity activity;
	private AppListAdapter adapter;
	private ListView listView;
	private PullToRefreshListView refreshView;
	/**
	 * Same list object handed to the banner adapter; its size sets the number of indicator buttons
	 * and the point where nextBanner wraps.
	 */
	private List<AppInfo> bannerList = new ArrayList<AppInfo>();
	private BannerPagerAdapter bannerAdapter;
	private RadioGroup indicatorGroup;
	private MyViewPager2 bannerPager;
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// load the next page when close to the end and more rows remain
			int tail = totalItemCount - firstVisibleItem - visibleItemCount;
			// tail counts rows below the last visible one, the two headers and the footer
			// included. With 50 rows, first 40 and 6 visible, tail is 4 and a load starts if
			// rowCount exceeds the rows held. A tail of 0 with no rows held also qualifies.
			if (tail < 7 && tail >= 0 && data.getApps().size() < data.getRowCount()){
				loadPage(data.getPageIndex() + 1);
			}
		}
	};
	private PullToRefreshBaseView.OnRefreshListener refreshListener = new PullToRefreshBaseView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Pull-down starts with the banners; list page 1 is requested only after the banner
			// reply arrives.
			requestBanners();
		}
	};
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int i, float v, int i1) {
		}

		@Override
		public void onPageSelected(int position) {
			// buildIndicators adds one button per banner in order, so the pager position is also
			// the button index; checking it in the RadioGroup unchecks the previous one.
			RadioButton rb = (RadioButton) indicatorGroup.getChildAt(position);
			rb.setChecked(true);
		}

		@Override
		public void onPageScrollStateChanged(int i) {
		}
	};
	private View footerView;
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()){
				// Each button applies a preset filter through the activity, passing -1 or an empty
				// string for the parts that preset does not set.
				case R.id.btn_pojie_game:
					activity.applyFilter(1, -1, "");
					break;
				case R.id.btn_china_game:
					activity.applyFilter(-1, -1, "cn");
					break;
				case R.id.btn_aiwu_game:
					activity.applyFilter(-1, 51, "");
					break;
				case R.id.btn_modify_game:
					activity.applyFilter(3, -1, "");
					break;
			}
		}
	};

	public HomePage(HomeActivity activity, View root) {
		super();
		this.activity = activity;
		refreshView = (PullToRefreshListView) root.findViewById(R.id.p2rlv);

		listView = refreshView.getRefreshableView();
		listView.setDividerHeight(0);
		listView.setCacheColorHint(activity.getResources().getColor(R.color.tran));
		listView.setOnScrollListener(scrollListener);
		refreshView.setOnRefreshListener(refreshListener);

		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View head = layoutInflater.inflate(R.layout.item_ad_head, null);
		bannerPager = (MyViewPager2) head.findViewById(R.id.vp2);
		bannerPager.setCannotY(true);
		bannerPager.setOnPageChangeListener(pageChangeListener);
		indicatorGroup = (RadioGroup) head.findViewById(R.id.rg_ad);
		// The header height is size160 minus the padding on top and bottom; with 320 px and 8 px
		// padding it is 304 px.
		int height = activity.getResources().getDimensionPixelSize(R.dimen.size160);
		int size4 = activity.getResources().getDimensionPixelSize(R.dimen.size4);
		height = height - size4 * 2;
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
		head.setPadding(size4, size4, size4, size4);
		head.setLayoutParams(lp);
		listView.addHeaderView(head);

		View types = layoutInflater.inflate(R.layout.item_home_types, null);
		View aiWu = types.findViewById(R.id.btn_aiwu_game);
		aiWu.setOnClickListener(clickListener);
		View china = types.findViewById(R.id.btn_china_game);
		china.setOnClickListener(clickListener);
		View pojie = types.findViewById(R.id.btn_pojie_game);
		pojie.setOnClickListener(clickListener);
		View modify = types.findViewById(R.id.btn_modify_game);
		modify.setOnClickListener(clickListener);
		listView.addHeaderView(types);

		// footer is added before setAdapter and removed right after, so it can be shown again later
		footerView = layoutInflater.inflate(R.layout.item_list_head, null);
		listView.addFooterView(footerView);
		adapter = new AppListAdapter(this.activity);

		// Cached list JSON is parsed before the adapter is set; a JSONException is only printed,
		// so the page still opens with whatever data holds.
		String s = AppPreferences.getHomeApp(activity);
		try {
			data.parseJson(s);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listView.setAdapter(adapter);
		adapter.setApps(data.getApps());
		listView.removeFooterView(footerView);

		// Cached banner JSON goes through the same AppList parser, and its apps become the
		// banners.
		String ad = AppPreferences.getHomeAd(activity);
		AppList adApps = new AppList();
		try {
			adApps.parseJson(ad);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showBanners(adApps.getApps());
	}

	private void loadPage(int page) {
		if (!loadingMore){
			loadingMore = true;
			listView.removeFooterView(footerView);
			listView.addFooterView(footerView);
			// This request passes fixed -1 and empty values instead of the activity's filter
			// fields, and the footer is shown for every page, page 1 included.
			AppListRequest request = new AppListRequest(AppList.class, AppPreferences.getUserId(activity), page, -1L,-1L,-1L,"","","");
			AppListTask task = new AppListTask(0);
			RequestManager.startTask(activity, request, task);
		}
	}
	
	private void requestBanners(){
		// The spinner stays up through the banner request and the list request that follows;
		// onRefreshComplete in the list branch hides it.
		refreshView.setRefreshingInternal(true);
		AdRequest request = new AdRequest(AppList.class);
		AdTask task = new AdTask();
		RequestManager.startTask(activity, request, task);
	}

	public void nextBanner(){
		// Wraps to 0 past the last banner: with 3 banners, item 2 moves to 0. With no banners the
		// index is also 0.
		int item = bannerPager.getCurrentItem() + 1;
		if(item >= bannerList.size()){
			item = 0;
		}
		bannerPager.setCurrentItem(item, true);
	}

	private void showBanners(List<AppInfo> items){
		// A new adapter is made on every call; the indicators are rebuilt first so each position
		// the pager can report has a button.
		bannerAdapter = new BannerPagerAdapter(activity);
		bannerList = items;
		buildIndicators();
		bannerAdapter.setItems(bannerList);
		bannerPager.setAdapter(bannerAdapter);
		bannerPager.setCurrentItem(0, false);
	}

	public void onTaskFinished(RequestTask task) {
		if (task instanceof AdTask){
			if(task.getError() == ErrorType.NONE){
				AppList result = (AppList) task.getResponse();
				if(result.getCode() == 0){
					showBanners(result.getApps());
				}else {
					MessageUtil.showToast(activity, result.getMessage());
				}
			}else {
				MessageUtil.showToast(activity, task.getErrorMessage());
			}
			// Runs after both success and failure, so a banner error still refreshes the list.
			loadPage(1);
		}else if (task instanceof AppListTask){
			if(((AppListTask)task).getMode() != 0){
				return;
			}
			if(task.getError() == ErrorType.NONE){
				AppList result = (AppList) task.getResponse();
				if(result.getCode() == 0){
					data.setPageIndex(result.getPageIndex());
					data.setRowCount(result.getRowCount());
					// A page index of 1 or less replaces cached or earlier rows; higher pages
					// append. With 20 cached rows, a page-1 result of 20 rows leaves 20.
					if(result.getPageIndex() <= 1){
						data.getApps().clear();
					}
					data.getApps().addAll(result.getApps());
					adapter.setApps(data.getApps());
				} else{
					MessageUtil.showToast(activity, result.getMessage());
				}
			}else {
				MessageUtil.showToast(activity, task.getErrorMessage());
			}
			// Ends the spinner and the footer and lets loadPage accept the next request; a result
			// with another mode returned above and leaves the flag set.
			refreshView.onRefreshComplete();
			listView.removeFooterView(footerView);
			loadingMore = false;
		}
	}

	public void refreshIfEmpty(){
		// Either an empty banner list or an empty app list restarts the whole chain, banners
		// first, then list page 1.
		if(bannerList == null || bannerList.size() <= 0 || data.getApps() == null || data.getApps().size() <= 0){
			requestBanners();
		}
	}

	private void buildIndicators(){
		indicatorGroup.removeAllViews();
		for(int i=0; i<bannerList.size(); i++){
			LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RadioButton rb = (RadioButton) layoutInflater.inflate(R.layout.item_radiobutton, null);
			indicatorGroup.addView(rb);
			if(i==0){
				// Only the first button is checked, matching setCurrentItem(0) in showBanners.
				rb.setChecked(true);
			}
		}
	}

	/**
	 * Relabels the download buttons in the row views now attached, from the AppInfo kept as each
	 * button's tag; the header views have no such button and are skipped by the null check.
	 */
	public void refreshDownloadButtons(){
		int size = listView.getChildCount();
		for (int i = 0; i<size; i++){
			View item = listView.getChildAt(i);
			Button download = (Button) item.findViewById(R.id.btn_download);
			if (download != null){
				AppInfo tag = (AppInfo) download.getTag();
				download.setText(AppActionHelper.getAppActionText(activity, tag));
			}
		}
	}

}
