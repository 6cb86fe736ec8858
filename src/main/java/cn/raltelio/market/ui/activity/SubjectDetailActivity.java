/*
 * Shows one album passed in the intent as a header (cover, text, hit and love counts) followed by
 * a paged list of its apps. loadPage starts an AlbumViewRequest. onDataReceived matches the
 * returned task by album id, builds the header on page 1 and appends later pages to pagedList,
 * which the adapter displays. The loading and loveInProgress flags keep at most one page request
 * and one love request in flight. A self-repeating message 1 refreshes the unfinished-download
 * badge and the list's button texts every second until onDestroy removes it.
 */
package cn.raltelio.market.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.request.AlbumHitsRequest;
import cn.raltelio.market.request.AlbumLoveRequest;
import cn.raltelio.market.request.AlbumViewRequest;
import cn.raltelio.market.response.AlbumLoveTask;
import cn.raltelio.market.response.AlbumHitsTask;
import cn.raltelio.market.response.AlbumViewTask;
import cn.raltelio.market.data.gift.AlbumInfo;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.data.gift.AppList;
import cn.raltelio.market.data.database.SuggestDao;
import cn.raltelio.market.helper.AppManager;
import cn.raltelio.market.ui.adapter.AppListAdapter;
import cn.raltelio.market.util.AppActionHelper;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.http.request.ApiResponse;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread.ErrorType;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.DynamicImageView;

public class SubjectDetailActivity extends BaseActivity {

	private AlbumInfo subject;
	private View headerView;
	private View footerView;
	private ListView listView;
	private AppListAdapter adapter;
	/**
	 * The page-1 response is kept so the love count can be raised locally after a successful love
	 * request. It is null until the first page arrives.
	 */
	private AppList headerData;
	/**
	 * Accumulates apps across pages. Its page index and row count mirror the latest response and
	 * drive the paging check in the scroll listener.
	 */
	private AppList pagedList = new AppList();

	/**
	 * True from the start of a page request until its response is handled in onDataReceived,
	 * whatever the outcome.
	 */
	private boolean loading;
	private boolean loveInProgress;

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Requests the next page when fewer than 7 items remain below the visible window and
			// fewer apps are held than the server's row count. Example: total 20, first 10,
			// visible 6 leaves 4, so page index+1 is requested if size < rowCount. Repeated scroll
			// events during the request are absorbed by the loading flag.
			if (totalItemCount - firstVisibleItem - visibleItemCount < 7 && totalItemCount - firstVisibleItem - visibleItemCount >= 0 && pagedList.getApps().size() < pagedList.getRowCount()) {
				loadPage(pagedList.getPageIndex() + 1);
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_refresh:
				loadPage(1);
				break;
			case R.id.btn_back:
				finish();
				break;
			case R.id.tv_love:
				requestLove();
				break;
			case R.id.btn_download: {
				Intent intent = new Intent(activity, DownloadActivity.class);
				startActivity(intent);
				break;
			}
			}
		}
	};

	private void loadPage(int index) {
		// Ignored while a request is pending, so a refresh click or repeated scroll events never
		// start a second request.
		if (!loading) {
			loading = true;
			if (index > 1) {
				// Removing first keeps the footer from being attached twice if it is still
				// present.
				listView.removeFooterView(footerView);
				listView.addFooterView(footerView);
			}
			else {
				// Page 1 uses the full-screen spinning loader instead of the list footer, because
				// the list may not be set up yet.
				View view = findViewById(R.id.iv_loading);
				view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.loading_anim));
				view.setVisibility(View.VISIBLE);
			}
			findViewById(R.id.iv_refresh).setVisibility(View.INVISIBLE);
			AlbumViewRequest request = new AlbumViewRequest(AppList.class, subject.getAlbumId(), index);
			// The task carries the album id so onDataReceived can drop responses that belong to
			// another album.
			AlbumViewTask task = new AlbumViewTask(subject.getAlbumId());
			RequestManager.startTask(activity, request, task);
		}
	}

	/**
	 * Runs on every page-1 response and wires up the list, header and adapter. The footer is added
	 * before setAdapter and removed straight away, because older ListView versions only accept
	 * footers later if one was added before the adapter was set.
	 */
	private void showHeader(AppList data) {
		listView = (ListView) findViewById(R.id.lv);
		listView.setOnScrollListener(scrollListener);
		headerView = inflater.inflate(R.layout.item_subject_head, null);
		listView.addHeaderView(headerView);
		footerView = inflater.inflate(R.layout.item_list_head, null);
		listView.addFooterView(footerView);
		adapter = new AppListAdapter(this);
		listView.setAdapter(adapter);
		listView.removeFooterView(footerView);

		DynamicImageView imageView = (DynamicImageView) headerView.findViewById(R.id.div_photo);
		addListener(imageView);
		imageView.setThumbnailWidth(MessageUtil.getScreenWidth(this));
		imageView.setThumbnailHeight(MessageUtil.getScreenHeight(this));
		imageView.load(data.getCover());

		((TextView) headerView.findViewById(R.id.tv_content)).setText(data.getContent());
		((TextView) headerView.findViewById(R.id.tv_postdate)).setText(getString(R.string.subject_postdate) + data.getPostDate());
		((TextView) headerView.findViewById(R.id.tv_author)).setText(getString(R.string.subject_author) + data.getAuthor());
		((TextView) headerView.findViewById(R.id.tv_title)).setText(data.getTitle());

		refreshLoveCount();
		((TextView) headerView.findViewById(R.id.tv_love)).setOnClickListener(clickListener);
		((TextView) headerView.findViewById(R.id.tv_hot)).setText(getString(R.string.subject_hots) + (data.getHits() > 0 ? data.getHits() : 1));
	}

	/**
	 * Posts a hit for the album unless one is already recorded locally.
	 */
	private void postHit() {
		// The hit request is sent only when SuggestDao reports no entry for this album under this
		// type.
		boolean hitPosted = SuggestDao.hasSuggest(activity, subject.getAlbumId(), 4);
		if (!hitPosted) {
			AlbumHitsRequest request = new AlbumHitsRequest(ApiResponse.class, subject.getAlbumId());
			AlbumHitsTask task = new AlbumHitsTask(subject.getAlbumId());
			RequestManager.startTask(activity, request, task);
		}
	}

	private void requestLove() {
		// showLoading here is paired with hideLoading in onDataReceived; the flag blocks repeated
		// taps until the response arrives.
		if (!loveInProgress) {
			loveInProgress = true;
			showLoading();
			AlbumLoveRequest request = new AlbumLoveRequest(ApiResponse.class, subject.getAlbumId());
			AlbumLoveTask task = new AlbumLoveTask(subject.getAlbumId());
			RequestManager.startTask(activity, request, task);
		}
	}

	private void readIntentSubject() {
		subject = (AlbumInfo) getIntent().getSerializableExtra("extra_subject");
	}

	private void setupButtons() {
		Button titleButton = (Button) findViewById(R.id.btn_back);
		titleButton.setText(subject.getTitle() + "");
		titleButton.setOnClickListener(clickListener);
		findViewById(R.id.btn_download).setOnClickListener(clickListener);
		findViewById(R.id.iv_refresh).setOnClickListener(clickListener);
	}

	private void refreshLoveCount() {
		TextView textView = (TextView) headerView.findViewById(R.id.tv_love);
		// Reads headerData, so this is only valid after the first page has been shown.
		textView.setText(getString(R.string.subject_love) + headerData.getLove());
		boolean lovePosted = SuggestDao.hasSuggest(activity, subject.getAlbumId(), 5);
		// The button is disabled once SuggestDao reports an entry for this album, so a love can't
		// be sent again from this screen.
		textView.setEnabled(!lovePosted);
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			TextView textView = (TextView) findViewById(R.id.tv_download_count);
			int downloadCount = AppManager.countUnfinishedApps(activity);
			textView.setVisibility(downloadCount > 0 ? View.VISIBLE : View.INVISIBLE);
			textView.setText(downloadCount + "");
			refreshDownloadButtons();

			// Removing pending ticks before rescheduling keeps exactly one queued message 1, even
			// when extra ones are sent.
			messageDispatcher.removeMessages(1);
			messageDispatcher.sendEmptyMessageDelayed(1, 1000);
		}
	}

	@Override
	protected void onDataReceived(RequestTask task) {
		if (task instanceof AlbumViewTask) {
			// Responses for a different album are ignored entirely, including the loader cleanup
			// below.
			if (((AlbumViewTask) task).getAlbumId() == subject.getAlbumId()) {
				if (task.getError() == ErrorType.NONE) {
					AppList data = (AppList) task.getResponse();
					if (data.getCode() == 0) {
						pagedList.setPageIndex(data.getPageIndex());
						pagedList.setRowCount(data.getRowCount());
						// Page 1 (or an index of 0 or less) rebuilds the header and replaces the
						// list contents; later pages are appended.
						if (data.getPageIndex() <= 1) {
							headerData = data;
							showHeader(data);
							pagedList.getApps().clear();
						}
						pagedList.getApps().addAll(data.getApps());
						adapter.setApps(pagedList.getApps());
					}
					else {
						MessageUtil.showToast(this, data.getMessage());
					}
				}
				else {
					// The refresh icon is shown only when nothing is loaded, so a failed later
					// page keeps the current list on screen.
					if (pagedList.getApps().size() <= 0)
						findViewById(R.id.iv_refresh).setVisibility(View.VISIBLE);
					MessageUtil.showToast(this, task.getErrorMessage());
				}
				// listView is still null if no page-1 response has succeeded yet.
				if (listView != null)
					listView.removeFooterView(footerView);
				View view = findViewById(R.id.iv_loading);
				view.clearAnimation();
				view.setVisibility(View.INVISIBLE);
				// Reset on every outcome for this album, so paging and refresh can run again.
				loading = false;
			}
		}
		else if (task instanceof AlbumLoveTask) {
			// Only responses whose getCutoffTime equals this album's id are handled.
			if (((AlbumLoveTask) task).getCutoffTime() == subject.getAlbumId()) {
				if (task.getError() == ErrorType.NONE) {
					ApiResponse data = task.getResponse();
					if (data.getCode() == 0) {
						// Raises the count locally instead of reloading the page; refreshLoveCount
						// then also updates the button's enabled state.
						headerData.setLove(headerData.getLove() + 1);
						refreshLoveCount();
					}
					else {
						MessageUtil.showToast(this, data.getMessage());
					}
				}
				else
					MessageUtil.showToast(this, task.getErrorMessage());
				hideLoading();
				loveInProgress = false;
			}
		}
	}

	/**
	 * Updates the action text of the visible download buttons.
	 */
	public void refreshDownloadButtons() {
		if (listView != null) {
			// Only rows currently attached to the list are visited. Each download button's tag
			// holds the AppInfo used to compute its text.
			int count = listView.getChildCount();
			for (int i = 0; i < count; i++) {
				Button button = (Button) listView.getChildAt(i).findViewById(R.id.btn_download);
				if (button != null) {
					button.setText(AppActionHelper.getAppActionText(this, (AppInfo) button.getTag()));
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subject_detail);
		// Must run first, because setupButtons, loadPage and postHit all read subject.
		readIntentSubject();
		setupButtons();
		loadPage(1);
		// Starts the one-second badge and button refresh cycle handled in handleMessage.
		messageDispatcher.sendEmptyMessage(1);
		postHit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the refresh cycle so no tick runs after the activity is gone.
		messageDispatcher.removeMessages(1);
	}
}
