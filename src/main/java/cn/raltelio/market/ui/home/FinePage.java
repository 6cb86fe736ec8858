/*
 * Shows a pull-to-refresh app list that is filled one page at a time from AppListRequest calls
 * made through RequestManager. Pull-down, the refresh button, refreshIfEmpty and scrolling near
 * the end all go through loadPage, which sets the loading flag and starts a task. The owning
 * activity passes each finished RequestTask to onTaskFinished, which merges the page into data,
 * hands the rows to the adapter and clears the flag. The flag allows one list request from this
 * page at a time.
 */
package cn.raltelio.market.ui.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.data.gift.AppList;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.request.AppListRequest;
import cn.raltelio.market.response.AppListTask;
import cn.raltelio.market.ui.activity.HomeActivity;
import cn.raltelio.market.ui.adapter.AppListAdapter;
import cn.raltelio.market.util.AppActionHelper;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread.ErrorType;
import cn.raltelio.market.util.ui.widget.PullToRefreshBaseView;
import cn.raltelio.market.util.ui.widget.PullToRefreshListView;

/**
 * Paged list of apps requested with the "fine" tag. Its AppListTask results carry mode 3, which
 * keeps them apart from other pages that use the same task type.
 */
public class FinePage {
	/**
	 * Set when loadPage starts a request and cleared only when a mode-3 result reaches
	 * onTaskFinished; while set, loadPage ignores calls, so repeated scroll events near the end do
	 * not start duplicate requests.
	 */
	private boolean loading;
	/**
	 * Holds the accumulated rows plus the page index and total row count from the last successful
	 * response; the scroll listener compares the row count held against rowCount to tell whether
	 * more pages exist.
	 */
	private AppList data = new AppList();
	private HomeActivity activity;
	private AppListAdapter adapter;
	private ListView listView;
	private PullToRefreshListView refreshView;
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// load the next page when close to the end and more rows remain
			int tail = totalItemCount - firstVisibleItem - visibleItemCount;
			// tail counts rows below the last visible one, header and footer included. With 40
			// rows, first 30 and 8 visible, tail is 2 and a load starts. A tail of 0, a first
			// page that fits on the screen, starts one too, but not in a list that clearItems
			// emptied: refreshIfEmpty loads its page 1.
			if (tail < 7 && tail >= (data.getApps().isEmpty() ? 1 : 0) && data.getApps().size() < data.getRowCount()){
				// pageIndex is the last page the server reported, so once page 2 has arrived this
				// asks for page 3.
				loadPage(data.getPageIndex() + 1);
			}
		}
	};
	private PullToRefreshBaseView.OnRefreshListener refreshListener = new PullToRefreshBaseView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Pull-down restarts from page 1; a result with page index 1 makes onTaskFinished
			// replace the rows instead of appending.
			loadPage(1);
		}
	};
	/**
	 * Made visible only when a request fails while no rows are held, and hidden again whenever a
	 * request starts.
	 */
	private View refreshButton;
	private View footerView;

	public FinePage(HomeActivity activity, View root) {
		super();
		this.activity = activity;
		refreshView = (PullToRefreshListView) root.findViewById(R.id.p2rlv);
		refreshButton = root.findViewById(R.id.iv_refresh);
		// A tap on the refresh button also restarts from page 1, the same as pull-down.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadPage(1);
			}
		});

		listView = refreshView.getRefreshableView();
		listView.setDividerHeight(0);
		listView.setCacheColorHint(activity.getResources().getColor(R.color.tran));
		listView.setOnScrollListener(scrollListener);
		refreshView.setOnRefreshListener(refreshListener);

		// Blank header of size4 height used as top spacing; as a header it counts in
		// totalItemCount for the scroll check.
		ImageView iv = new ImageView(activity);
		int height = activity.getResources().getDimensionPixelSize(R.dimen.size4);
		iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
		listView.addHeaderView(iv);

		// footer is added before setAdapter and removed right after, so it can be shown again later
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = layoutInflater.inflate(R.layout.item_list_head, null);
		listView.addFooterView(footerView);

		adapter = new AppListAdapter(this.activity);
		listView.setAdapter(adapter);
		listView.removeFooterView(footerView);

	}


	private void loadPage(int page) {
		if(!loading){
			loading=true;
			// Page 1 shows the pull-to-refresh spinner, later pages the footer row; removing the
			// footer before adding it keeps it from being attached twice.
			if (page>1){
				listView.removeFooterView(footerView);
				listView.addFooterView(footerView);
			}else {
				refreshView.setRefreshingInternal(true);
			}
			refreshButton.setVisibility(View.INVISIBLE);
			// Filter values are read from the activity at call time, so a changed filter applies
			// to the next page requested; the user id comes from stored preferences.
			AppListRequest request = new AppListRequest(AppList.class, AppPreferences.getUserId(activity), page, activity.categoryId, activity.category, activity.sortType, "fine", activity.keyword, "");
			AppListTask task = new AppListTask(3);
			task.setPage(page);
			RequestManager.startTask(activity, request, task);
		}
	}

	/**
	 * Loads page 1 when no rows are held; if a request is already running, loadPage drops the
	 * call.
	 */
	public void refreshIfEmpty(){
		if (data.getApps() == null || data.getApps().size() <= 0){
			loadPage(1);
		}
	}

	public void onTaskFinished(RequestTask task) {
		if (task instanceof AppListTask){
			// Every page's results arrive through this same callback, so a task with another mode
			// belongs elsewhere and returns here without clearing the loading flag.
			if(((AppListTask)task).getMode() != 3){
				return;
			}
			if (task.getError() == ErrorType.NONE) {
				AppList result = (AppList) task.getResponse();
				if(result.getCode() == 0){
					data.setPageIndex(result.getPageIndex());
					data.setRowCount(result.getRowCount());
					// A page index of 1 or less marks a fresh start, so held rows are dropped
					// before adding. Example: after pages 1 and 2 of 20 rows each, a pull-down
					// result with page index 1 leaves 20 rows, not 60.
					if(result.getPageIndex() <= 1){
						data.getApps().clear();
					}
					data.getApps().addAll(result.getApps());
					adapter.setApps(data.getApps());
				} else{
					MessageUtil.showToast(activity, result.getMessage());
				}
			}else {
				// The retry button appears only when nothing is on screen; with rows held, a toast
				// alone reports the error.
				if (data.getApps().size() <=0)refreshButton.setVisibility(View.VISIBLE);
				MessageUtil.showToast(activity, task.getErrorMessage());
			}
			// Runs after success and failure alike, so the footer and spinner go away and loadPage
			// accepts the next call.
			listView.removeFooterView(footerView);
			refreshView.onRefreshComplete();
			loading=false;
		}
	}

	/**
	 * Empties the rows but keeps pageIndex and rowCount from the last response.
	 */
	public void clearItems(){
		data.getApps().clear();
		adapter.setApps(data.getApps());
	}

	/**
	 * Rewrites each download button label among the row views now attached, from the AppInfo
	 * stored as its tag; the header and footer lack the button and are passed over by the null
	 * check.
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
