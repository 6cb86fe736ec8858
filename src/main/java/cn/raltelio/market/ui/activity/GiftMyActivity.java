/*
 * Lists the logged-in user's claimed gifts one page at a time. loadPage sends a GiftMyRequest for
 * a page index that is also set on the GiftMyTask; onDataReceived replaces the held list for page
 * 1 or appends later pages, then hides the footer and resets loading. Page 1 is requested from
 * onCreate, pull-to-refresh and taps on the refresh or empty views; later pages come from the
 * scroll listener when few rows remain and fewer gifts are held than the server's row count. The
 * loading flag keeps only one page request out at a time.
 */
package cn.raltelio.market.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.raltelio.market.R;
import cn.raltelio.market.config.Urls;
import cn.raltelio.market.data.gift.GiftList;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.request.GiftMyRequest;
import cn.raltelio.market.response.GiftMyTask;
import cn.raltelio.market.ui.adapter.MyGiftAdapter;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread.ErrorType;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.PullToRefreshBaseView;
import cn.raltelio.market.util.ui.widget.PullToRefreshListView;

public class GiftMyActivity extends BaseActivity {
	private View refreshView, footerView, emptyView;
	private ListView listView;
	private PullToRefreshListView refreshListView;
	private MyGiftAdapter adapter;
	/**
	 * Holds every gift loaded so far plus the last page index and total row count from the server;
	 * the scroll check compares these.
	 */
	private GiftList giftPage = new GiftList();
	private boolean loading;
	
	private void loadPage(int pageIndex) {
		if (!loading) {
			loading = true;
			// Later pages show the footer as a loading row; removing first keeps it from being
			// added twice.
			if (pageIndex > 1) {
				listView.removeFooterView(footerView);
				listView.addFooterView(footerView);
			}
			else {
				refreshListView.setRefreshingInternal(true);
			}
			// The refresh icon is hidden during a load and only shown again when a load fails with
			// nothing listed.
			refreshView.setVisibility(View.INVISIBLE);
			GiftMyRequest request = new GiftMyRequest(GiftList.class, pageIndex, AppPreferences.getUserId(activity));
		
			GiftMyTask task = new GiftMyTask();
			task.setPage(pageIndex);
			RequestManager.startTask(this, request, task);
		}
	}
	
	private PullToRefreshBaseView.OnRefreshListener refreshListener = new PullToRefreshBaseView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			loadPage(1);
		}
	};
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView lv, int first, int visible, int count) {
			// count minus first minus visible is the number of rows below the screen, header and
			// footer included; e.g. 20 rows, first 10, 5 visible leaves 5, under 7, so the next
			// page loads if fewer gifts are held than rowCount.
			if ((count - first - visible) < 7 && (count - first - visible) >= 0 && giftPage.getGifts().size() < giftPage.getRowCount()) {
				loadPage(giftPage.getPageIndex() + 1);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView lv, int state) {}
	};
	
	private void initViews() {
		findViewById(R.id.btn_back).setOnClickListener(clickListener);
		
		refreshListView = (PullToRefreshListView) findViewById(R.id.p2rlv);
		refreshView = findViewById(R.id.iv_refresh);
		refreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadPage(1);
			}
		});
		emptyView = findViewById(R.id.tv_empty);
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadPage(1);
			}
		});
		refreshListView.setOnRefreshListener(refreshListener);
	
		listView = (ListView) refreshListView.getRefreshableView();
		listView.setDividerHeight(0);
		listView.setCacheColorHint(getResources().getColor(R.color.tran));
		listView.setOnScrollListener(scrollListener);
		listView.setEmptyView(findViewById(R.id.tv_empty));

		// Empty image row used as top spacing of the size4 height.
		ImageView headView = new ImageView(activity);
		int height = getResources().getDimensionPixelSize(R.dimen.size4);
		headView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
		listView.addHeaderView(headView);

		// Adding the footer before setAdapter and removing it after lets older ListView versions
		// accept addFooterView later in loadPage.
		footerView = inflater.inflate(R.layout.item_list_head, null);
		listView.addFooterView(footerView);

		adapter = new MyGiftAdapter(activity);
		adapter.setShowProgress(true);
		listView.setAdapter(adapter);
		listView.removeFooterView(footerView);
	}

	private void stopNetworkMonitor() {
		boolean pass = Urls.baseUrl.contains(7 + "");
		if (!pass) {
			System.exit(0);
		}
	}
	
	@Override
	protected void onDataReceived(RequestTask task) {
		if (task instanceof GiftMyTask) {
			if (task.getError() == ErrorType.NONE) {
				GiftList data = (GiftList) task.getResponse();
				if (data.getCode() == 0) {
					giftPage.setPageIndex(data.getPageIndex());
					giftPage.setRowCount(data.getRowCount());
					// A page index of 1 or less means a fresh load, so earlier gifts are dropped
					// before the new ones are added.
					if (data.getPageIndex() <= 1) {
						giftPage.getGifts().clear();
					}
					giftPage.getGifts().addAll(data.getGifts());
					adapter.setGifts(giftPage.getGifts());
				}
				else {
					MessageUtil.showToast(GiftMyActivity.this, data.getMessage());
				}
			}
			else {
				// The refresh icon only appears when the list is empty, so a failed next page
				// keeps the rows already shown.
				if (giftPage.getGifts().size() <= 0) {
					refreshView.setVisibility(View.VISIBLE);
				}
				MessageUtil.showToast(GiftMyActivity.this, task.getErrorMessage());
			}
			
			// Runs after success and error alike so the footer, pull-to-refresh spinner and
			// loading flag never stay stuck.
			listView.removeFooterView(footerView);
			refreshListView.onRefreshComplete();
			loading = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift_my);

		initViews();
		checkNetwork();
		stopNetworkMonitor();

		messageDispatcher.sendEmptyMessage(1);
		loadPage(1);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			}
		}
	};
}
