/*
 * Shows a paged list of gifts from the server, with keyword search, pull-to-refresh and loading of
 * further pages while scrolling. loadPage sends a request, and the result comes back through
 * onDataReceived, which picks its branch by task type. The loading flag stays set from request to
 * response, so only one page request runs at a time. Claiming a gift code takes two steps: a
 * GiftCodeMessageTask result either requests the code at once or asks for confirmation first, and
 * then a GiftCodeTask result shows the code. Message 1 repeats every 2000 ms to show the "my gift
 * codes" button once a user id is stored.
 */
package cn.raltelio.market.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import cn.raltelio.market.R;
import cn.raltelio.market.config.Urls;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.request.GiftCodeRequest;
import cn.raltelio.market.request.GiftRequest;
import cn.raltelio.market.response.GiftCodeMessageTask;
import cn.raltelio.market.response.GiftCodeTask;
import cn.raltelio.market.response.GiftTask;
import cn.raltelio.market.data.gift.GiftList;
import cn.raltelio.market.ui.adapter.GiftAdapter;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.http.request.ApiResponse;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.result.TaskThread;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.PullToRefreshBaseView;
import cn.raltelio.market.util.ui.widget.PullToRefreshListView;

public class GiftActivity extends BaseActivity {

	private View refreshView;
	private View emptyView;
	private View footerView;
	private GiftAdapter adapter;
	/**
	 * Holds all rows loaded so far, plus the page index and row count from the last response; row
	 * count is the total that ends paging.
	 */
	private GiftList giftData = new GiftList();
	/**
	 * True from loadPage until a GiftTask result arrives; while true, further page loads are
	 * ignored.
	 */
	private boolean loading;
	/**
	 * Sent with every page request; an empty string means no search.
	 */
	private String keyword = "";

	private ListView listView;
	private PullToRefreshListView refreshListView;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_search:// 搜索按钮
				EditText etKeyword = (EditText) findViewById(R.id.et_search);
				// This local value hides the keyword field. Text that is blank after trimming only
				// shows the prompt.
				String keyword = etKeyword.getText().toString().trim();
				if (StringUtils.isEmpty(keyword)) {
					MessageUtil.showToastRes(activity, R.string.search_prompt);
				} else {
					MessageUtil.hideKeyboard(activity, etKeyword);
					searchGifts(keyword);
				}
				break;
			case R.id.ib_search_clear:
				// Clears only the text box and the keyword. The rows on screen stay until the next
				// load, which then runs without a filter.
				clearSearch();
				break;
			case R.id.btn_mygiftcode:
				Intent intent = new Intent(GiftActivity.this, GiftMyActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};
	
	View.OnKeyListener keyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event)  {
            // Enter in the search box does the same as tapping the search button.
            if (keyCode == KeyEvent.KEYCODE_ENTER)  {
            	findViewById(R.id.btn_search).performClick();
            	return true;
            }
            return false;
        }
    };

	private PullToRefreshBaseView.OnRefreshListener refreshListener = new PullToRefreshBaseView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			loadPage(1);
		}
	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Loads the next page when fewer than 7 rows remain below the visible ones, 0 included
			// (a first page that fits on the screen). For example, 40 total, first visible 30 and
			// 8 visible leaves 2 remaining, which triggers a load.
			if (totalItemCount - firstVisibleItem - visibleItemCount < 7 && totalItemCount - firstVisibleItem - visibleItemCount >= 0) {
				// Paging stops once the loaded count reaches rowCount, e.g. 60 of 60.
				if (giftData.getGifts().size() < giftData.getRowCount()) {
					loadPage(giftData.getPageIndex() + 1);
				}
			}
		}
	};

	private void loadPage(int pageIndex) {
		if (!loading) {
			loading = true;
			// Later pages show progress in the footer; removing it first keeps it from being added
			// twice. Page 1 uses the pull-to-refresh header instead.
			if (pageIndex > 1) {
				listView.removeFooterView(footerView);
				listView.addFooterView(footerView);
			} else {
				refreshListView.setRefreshingInternal(true);
			}
			// The retry image hides during a load and comes back only if a load fails while the
			// list is empty.
			refreshView.setVisibility(View.INVISIBLE);
			long top = 0;
			GiftRequest.requestGift(this, pageIndex, top, this.keyword);
		}
	}

	private void searchGifts(String keyword) {
		// A search skipped by a running page load leaves the keyword of the rows shown.
		if (!loading) {
			this.keyword = keyword;
		}
		loadPage(1);
	}

	private void clearSearch() {
		((EditText) findViewById(R.id.et_search)).setText("");
		keyword = "";
	}

	private void initViews() {
		findViewById(R.id.btn_back).setOnClickListener(clickListener);
		findViewById(R.id.btn_search).setOnClickListener(clickListener);
		findViewById(R.id.ib_search_clear).setOnClickListener(clickListener);
		((EditText) findViewById(R.id.et_search)).setOnKeyListener(keyListener);
		refreshListView = (PullToRefreshListView) findViewById(R.id.p2rlv);
		refreshView = findViewById(R.id.iv_refresh);
		refreshView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadPage(1);
			}
		});
		emptyView = findViewById(R.id.tv_empty);
		emptyView.setOnClickListener(new View.OnClickListener() {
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
		
		ImageView topImage = new ImageView(this);
		int topHeight = getResources().getDimensionPixelSize(R.dimen.size4);
		topImage.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, topHeight));
		listView.addHeaderView(topImage);

		// The footer is added before setAdapter, so the ListView wraps the adapter and footers can
		// be added again while paging. It is then removed until a later page loads.
		footerView = inflater.inflate(R.layout.item_list_head, null);
		listView.addFooterView(footerView);
		adapter = new GiftAdapter(this);
		adapter.setShowProgress(true);
		listView.setAdapter(adapter);
		listView.removeFooterView(footerView);
		// The "my gift codes" button appears only when a user id is stored.
		if (!StringUtils.isEmpty(AppPreferences.getUserId(this))) {
			View btnMyCode = findViewById(R.id.btn_mygiftcode);
			btnMyCode.setOnClickListener(clickListener);
			btnMyCode.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 地址校验不通过时直接退出
	 */
	private void showNetworkDialog() {
		if( !(Urls.baseUrl.contains(7+"")) ){
			System.exit(0);
		}
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		
		// Re-posts itself, so the button appears within about 2 seconds of a login made while this
		// screen is open.
		case 1:
			if (!StringUtils.isEmpty(AppPreferences.getUserId(this))) {
				View btnMyCode = findViewById(R.id.btn_mygiftcode);
				btnMyCode.setOnClickListener(clickListener);
				btnMyCode.setVisibility(View.VISIBLE);
			}
			messageDispatcher.removeMessages(1);
			messageDispatcher.sendEmptyMessageDelayed(1, 2000);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDataReceived(RequestTask task) {
		if (task instanceof GiftTask) {// 请求礼包
			if (task.getError() == TaskThread.ErrorType.NONE) {
				GiftList giftList = (GiftList) task.getResponse();
				// Code 0 means success. A response for page 1 or lower replaces the rows, and
				// later pages append: page 2 adds to the rows of page 1.
				if (giftList.getCode() == 0) {
					giftData.setPageIndex(giftList.getPageIndex());
					giftData.setRowCount(giftList.getRowCount());
					if (giftList.getPageIndex() <= 1) {
						giftData.getGifts().clear();
					}
					giftData.getGifts().addAll(giftList.getGifts());
					adapter.setGifts(giftData.getGifts());
				} else {
					MessageUtil.showToast(this, giftList.getMessage());
				}
			} else {
				if (giftData.getGifts().size() <= 0) {
					refreshView.setVisibility(View.VISIBLE);
				}
				MessageUtil.showToast(this, task.getErrorMessage());
			}
			// Runs after success and failure alike; clearing loading here is what allows the next
			// load.
			listView.removeFooterView(footerView);
			refreshListView.onRefreshComplete();
			loading = false;

		} else if (task instanceof GiftCodeMessageTask) {
			if (task.getError() == TaskThread.ErrorType.NONE) {
				ApiResponse response = task.getResponse();
				// Code 0 requests the gift code at once. Code 1 shows the server message and
				// requests the code only if the user taps "领取". Any other code shows the message
				// alone.
				if (response.getCode() == 0) {
					GiftCodeRequest.requestGiftCode(this, ((GiftCodeMessageTask) task).getGiftId());
				} else if (response.getCode() == 1) {
					final int cardTypeId = ((GiftCodeMessageTask) task).getGiftId();
					DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 去领取礼包码
							GiftCodeRequest.requestGiftCode(GiftActivity.this, cardTypeId);
						}
					};
					MessageUtil.showDialogWithButtons(this, "提示", response.getMessage(), "领取", onOkClickListener, "取消", null);
				} else {
					MessageUtil.showDialog(this, "提示", response.getMessage(), "确认");
				}
			} else {
				MessageUtil.showToast(this, "发生错误，请确认是否已联网。");
			}

		} else if (task instanceof GiftCodeTask) {
			if (task.getError() == TaskThread.ErrorType.NONE) {
				ApiResponse response = task.getResponse();
				// On code 0 the message text is the gift code itself, shown in a dialog for
				// copying.
				if (response.getCode() == 0) {
					GiftCodeRequest.showCopyCodeDialog(this, response.getMessage());
				} else {
					MessageUtil.showAlert(this, response.getMessage());
				}
			} else {
				MessageUtil.showToast(this, "发生错误，请确认是否已联网。");
			}
		}
	}

	/**
	 * initViews has to run before loadPage, which uses listView, footerView and refreshView.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift);
		initViews();
		checkNetwork();
		showNetworkDialog();
		// Starts the repeating message 1 handled in handleMessage; onDestroy removes it.
		messageDispatcher.sendEmptyMessage(1);
		loadPage(1);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Stops the repeating message 1 started in onCreate.
		messageDispatcher.removeMessages(1);
	}
}
