/*
 * Searches apps by keyword page by page and keeps a download-count badge and the rows' download
 * buttons current. The search button, or Enter in the field, calls search with page 1. The scroll
 * listener asks for the next page near the list end while fewer apps are loaded than the reported
 * row count. Mode-5 results return in onDataReceived, which merges pages into searchResults, feeds
 * the adapter and clears the searching flag so that only one request is in flight. Message 1
 * re-posts itself every second from onCreate until onDestroy to refresh the badge and buttons.
 */
package cn.raltelio.market.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.data.gift.AppList;
import cn.raltelio.market.helper.AppManager;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.request.AppListRequest;
import cn.raltelio.market.response.AppListTask;
import cn.raltelio.market.ui.adapter.AppListAdapter;
import cn.raltelio.market.util.AppActionHelper;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread;
import cn.raltelio.market.util.ui.activity.BaseActivity;

/**
 * 搜索
 */
public class SearchActivity extends BaseActivity {

	private ListView listView;
	private AppListAdapter adapter;
	private View footerView;

	/**
	 * True from sending a request until its mode-5 result arrives; while true, search() ignores
	 * calls, so repeated scroll events cannot send duplicate page requests.
	 */
	private boolean searching;
	/**
	 * Holds all pages loaded so far for the shown keyword; its page index and row count decide
	 * whether another page is fetched.
	 */
	private AppList searchResults = new AppList();
	/**
	 * Updated only when a result is accepted, so paging continues with the keyword whose results
	 * are shown, not with text typed since.
	 */
	private String lastKeyword = "";

	private void search(int pageIndex, String keyword) {
		if (searching == false) {
			searching = true;

			// Later pages show the footer at the list end; removing it first keeps it from being
			// added twice. Page 1 uses full-screen loading instead.
			if (pageIndex > 1) {
				listView.removeFooterView(footerView);
				listView.addFooterView(footerView);
			} else {
				showLoading();
			}

			// Only the user id, page index and keyword vary between searches; the -1L and empty
			// arguments are passed as they stand.
			AppListRequest request = new AppListRequest(AppList.class,
					AppPreferences.getUserId(activity), pageIndex, -1L, -1L, -1L,
					"", "", keyword);
			// Mode 5 tags the task so onDataReceived handles only these results, and the keyword
			// travels with the task for lastKeyword.
			AppListTask response = new AppListTask(5);
			response.setKeyword(keyword);
			RequestManager.startTask(activity, request, response);
		}
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Counts rows left below the visible ones, header and footer included; e.g. total 30,
			// first 20, visible 8 leaves 2, which is under 7, so a load is tried.
			if (totalItemCount - firstVisibleItem - visibleItemCount < 7
					&& totalItemCount - firstVisibleItem - visibleItemCount >= 0) {
				// E.g. 20 apps loaded of a row count of 45 fetches page getPageIndex()+1; once
				// size reaches the row count, scrolling stops requesting.
				if (searchResults.getApps().size() < searchResults.getRowCount()) {
					search(searchResults.getPageIndex() + 1, lastKeyword);
				}
			}
		}
	};

	private void initViews() {
		findViewById(R.id.btn_back).setOnClickListener(clickListener);
		findViewById(R.id.ib_search_clear).setOnClickListener(clickListener);
		findViewById(R.id.btn_search).setOnClickListener(clickListener);
		findViewById(R.id.btn_download).setOnClickListener(clickListener);
		((EditText) findViewById(R.id.et_search)).setOnKeyListener(keyListener);

		listView = (ListView) findViewById(R.id.lv);
		listView.setOnScrollListener(scrollListener);
		ImageView iv = new ImageView(activity);
		int padding = getResources().getDimensionPixelSize(R.dimen.size4);
		iv.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, padding));
		listView.addHeaderView(iv);
		footerView = inflater.inflate(R.layout.item_list_head, null);
		// Adding the footer before setAdapter and removing it right after lets the later
		// addFooterView calls in search work on platform versions that need a footer present when
		// the adapter is set.
		listView.addFooterView(footerView);
		adapter = new AppListAdapter(activity);
		listView.setAdapter(adapter);
		listView.removeFooterView(footerView);
	}

	View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Enter triggers the same path as the search button, including the empty-keyword
			// check, and the key is consumed.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				findViewById(R.id.btn_search).performClick();
				return true;
			}
			return false;
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_back:
				finish();
				break;

			case R.id.btn_download: {
				Intent intent = new Intent(activity, DownloadActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.ib_search_clear:

				clearKeyword();
				break;
			case R.id.btn_search: {

				EditText et_search = (EditText) findViewById(R.id.et_search);

				String keyword = et_search.getText().toString().trim();
				if (StringUtils.isEmpty(keyword)) {
					MessageUtil.showToastRes(activity, R.string.search_prompt);
				} else {
					MessageUtil.hideKeyboard(activity, et_search);
					search(1, keyword);
				}
				break;
			}

			default:
				break;
			}
		}
	};

	private void clearKeyword() {

		EditText et_search = (EditText) findViewById(R.id.et_search);
		et_search.setText("");
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			TextView tv_download_count = (TextView) findViewById(R.id.tv_download_count);
			int count = AppManager.countUnfinishedApps(activity);
			tv_download_count.setVisibility(count > 0 ? View.VISIBLE
					: View.INVISIBLE);
			tv_download_count.setText(count + "");

			refreshDownloadButtons();

			// Removing pending messages before re-posting keeps at most one tick queued.
			messageDispatcher.removeMessages(1);
			messageDispatcher.sendEmptyMessageDelayed(1, 1000L);
		}
	}

	@Override
	public void onDataReceived(RequestTask task) {
		if (task instanceof AppListTask) {
			AppListTask response = (AppListTask) task;
			if (response.getMode() == 5) {
				if (task.getError() == TaskThread.ErrorType.NONE) {
					AppList list = (AppList) task.getResponse();
					if (list.getCode() == 0) {
						// A page 1 with no apps shows the "search empty" toast and keeps the
						// previous results; an empty later page is still accepted.
						if (list.getApps().size() > 0
								|| list.getPageIndex() > 1) {
							searchResults.setPageIndex(list.getPageIndex());
							searchResults.setRowCount(list.getRowCount());
							// Page 1 replaces the accumulated list; later pages append to it.
							if (list.getPageIndex() <= 1)
								searchResults.getApps().clear();
							searchResults.getApps().addAll(list.getApps());
							adapter.setApps(searchResults.getApps());
							lastKeyword = response.getKeyword();
						} else
							MessageUtil.showToastRes(activity,
									R.string.search_empty);
					} else
						MessageUtil.showToast(activity, list.getMessage());
				} else
					MessageUtil.showToast(activity, task.getErrorMessage());
				// Cleanup runs for every mode-5 outcome, so a failed request also releases the
				// searching flag.
				listView.removeFooterView(footerView);
				hideLoading();
				searching = false;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initViews();
		messageDispatcher.sendEmptyMessage(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		messageDispatcher.removeMessages(1);
	}

	public void refreshDownloadButtons() {
		// Walks only the rows currently on screen; views without a btn_download child, such as the
		// header spacer, are skipped.
		int count = listView.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = listView.getChildAt(i);
			Button btn_operate = (Button) v.findViewById(R.id.btn_download);
			if (btn_operate != null) {
				// Reads the AppInfo from the button's tag and sets the label AppActionHelper gives
				// for it, so the label follows download progress between adapter refreshes.
				AppInfo tag = (AppInfo) btn_operate.getTag();
				btn_operate.setText(AppActionHelper.getAppActionText(this, tag));
			}
		}
	}

}
