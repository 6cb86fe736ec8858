/*
 * Shows one app's details in a three-page pager (details, comments, and either gifts or other
 * versions), with the app object taken from the launching intent and swapped for a fuller copy
 * once the detail request returns. The pager and the top radio group stay in step: swiping checks
 * the matching tab, and checking a tab moves the pager and lazily starts that page's first
 * request. Each request is started through RequestManager with a task object, and results are
 * handled in onDataReceived, which branches on the task's class to update the shared lists,
 * adapters, loading indicators and busy flags. Comments are kept in two paged lists, newest and
 * most praised, shown through one adapter that is pointed at whichever list the sort radio
 * selects. Message 1 re-posts itself every second to relabel the main download button and the
 * buttons in the third page's list.
 */
package cn.raltelio.market.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.request.AddCommentRequest;
import cn.raltelio.market.request.AddReplyRequest;
import cn.raltelio.market.request.AppLoveRequest;
import cn.raltelio.market.request.AppViewRequest;
import cn.raltelio.market.request.CommentRequest;
import cn.raltelio.market.request.GiftCodeRequest;
import cn.raltelio.market.request.GiftRequest;
import cn.raltelio.market.request.GoodRequest;
import cn.raltelio.market.request.OtherListRequest;
import cn.raltelio.market.response.GiftCodeMessageTask;
import cn.raltelio.market.response.GoodTask;
import cn.raltelio.market.response.AddReplyTask;
import cn.raltelio.market.response.AppViewTask;
import cn.raltelio.market.response.CommentTask;
import cn.raltelio.market.response.GiftCodeTask;
import cn.raltelio.market.response.OtherListTask;
import cn.raltelio.market.response.AppLoveTask;
import cn.raltelio.market.response.GiftTask;
import cn.raltelio.market.response.AddCommentTask;
import cn.raltelio.market.data.database.FavDao;
import cn.raltelio.market.data.database.SuggestDao;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.data.gift.AppList;
import cn.raltelio.market.data.gift.AppOrder;
import cn.raltelio.market.data.gift.CommentInfo;
import cn.raltelio.market.data.gift.CommentList;
import cn.raltelio.market.data.gift.CommentReply;
import cn.raltelio.market.data.gift.GiftList;
import cn.raltelio.market.helper.AppFormatter;
import cn.raltelio.market.helper.AppManager;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.ui.adapter.AppListAdapter;
import cn.raltelio.market.ui.adapter.CommentAdapter;
import cn.raltelio.market.ui.adapter.GiftAdapter;
import cn.raltelio.market.ui.adapter.ViewPagerAdapter;
import cn.raltelio.market.ui.widget.MyViewPager;
import cn.raltelio.market.util.AppActionHelper;
import cn.raltelio.market.util.broadcast.BroadcastReceiverHelper;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.dialog.SystemInfo;
import cn.raltelio.market.util.http.request.ApiResponse;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.DynamicImageView;
import cn.raltelio.market.util.ui.widget.PullToRefreshBaseView;
import cn.raltelio.market.util.ui.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields and helpers used here but not declared, such as activity, inflater, messageDispatcher,
 * showLoading, hideLoading and addListener, are inherited from BaseActivity.
 */
public class AppDetailActivity extends BaseActivity {

	/**
	 * Starts as the object passed in the intent and is replaced by the AppViewTask response, which
	 * is given this object's app id before the swap.
	 */
	private AppInfo app;
	private MyViewPager viewPager;
	private View detailView;
	/**
	 * Third page; it holds either the gift list or the other-versions list, chosen by getGiftSum()
	 * each time bindDetail runs.
	 */
	private View otherView;
	private PullToRefreshListView otherRefreshList;
	private ListView otherList;
	/**
	 * Only one of these two adapters is created by a given bindDetail call, depending on whether
	 * the app has gifts.
	 */
	private AppListAdapter otherAdapter;
	private GiftAdapter giftAdapter;
	private View commentView;
	private PullToRefreshListView commentRefreshList;
	private ListView commentList;
	private View commentHeader;
	/**
	 * Shown at the bottom of the comment list only while a page after the first is loading; page 1
	 * uses the pull-to-refresh indicator instead.
	 */
	private View commentFooter;
	private CommentAdapter commentAdapter;
	/**
	 * True from the moment a new-sorted or good-sorted load starts until its CommentTask result is
	 * handled, so scroll and refresh events cannot start a second load of the same list.
	 */
	private boolean newCommentsLoading;
	private boolean goodCommentsLoading;

	private List<AppInfo> otherApps = new ArrayList<AppInfo>();
	private GiftList gifts = new GiftList();

	/**
	 * Each list keeps its own page index, row count and an isChecked flag that is set once a page
	 * comes back empty, marking the end of paging.
	 */
	private CommentList newComments = new CommentList();
	private CommentList goodComments = new CommentList();

	/**
	 * Each of these four is true while no request of its kind is pending; the starter clears it
	 * and the matching result branch in onDataReceived sets it back.
	 */
	private boolean suggestIdle = true;
	private boolean praiseIdle = true;
	private boolean commentPostIdle = true;
	private boolean replyIdle = true;

	/**
	 * Keeps the tab group in step when the user swipes; the page position is used as a child
	 * index, so the children of R.id.rg must be in the same order as the pages built in initViews.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rg);
			RadioButton radioButton = (RadioButton) radioGroup
					.getChildAt(position);
			radioButton.setChecked(true);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

	};

	/**
	 * Shared by the top tab group and the comment sort group; the group id decides which branch
	 * runs, and the checked radio id is turned into a child index by scanning the children.
	 */
	private RadioGroup.OnCheckedChangeListener tabCheckListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (group.getId() == R.id.rg) {
				for (int i = 0; i < group.getChildCount(); i++) {
					if (group.getChildAt(i).getId() == checkedId) {
						switch (i) {
						case 0:
							// The detail page fetches the full record only while the thumbnail
							// string is empty, so once a detail response has filled it,
							// reselecting the tab does not fetch again.
							if (StringUtils.isEmpty(app.getThumbnail())) {
								requestDetail();
							}
							break;
						case 1:
							RadioGroup rg = (RadioGroup) commentHeader
									.findViewById(R.id.rg_comment_sort);
							// The first visit to the comments tab loads page 1 of whichever sort
							// is checked, and only when that list is still empty.
							if (rg.getCheckedRadioButtonId() == R.id.rb_new) {
								if (newComments.getComments().size() <= 0) {
									loadNewComments(1);
								}
							} else if (rg.getCheckedRadioButtonId() == R.id.rb_good) {
								if (goodComments.getComments().size() <= 0) {
									loadGoodComments(1);
								}
							} else {
								// With no sort checked, checking rb_new fires this same listener
								// for the sort group, whose case 0 then loads page 1 of the newest
								// comments.
								RadioButton rbNew = (RadioButton) commentHeader
										.findViewById(R.id.rb_new);
								if (rbNew != null) {
									rbNew.setChecked(true);
								}
							}
							break;
						case 2:
							// Third tab: with gifts, gifts are loaded if none are held yet;
							// without gifts, other versions are loaded if none are held yet.
							if (app.getGiftSum() > 0
									&& gifts.getGifts().size() <= 0) {
								requestGifts();
							} else if (app.getGiftSum() <= 0) {
								if (otherApps.size() <= 0) {
									requestOtherVersions();
								}
							}
							break;
						}
						// The pager moves after the load is started, so the page's loading
						// indicator is already running when it appears.
						viewPager.setCurrentItem(i);
					}
				}
			}
			if (group.getId() == R.id.rg_comment_sort) {
				for (int i = 0; i < group.getChildCount(); i++) {
					if (group.getChildAt(i).getId() == checkedId) {
						switch (i) {
						case 0:
							// Choosing newest always clears the list and reloads page 1, while
							// choosing most praised below reuses a list that is already loaded.
							newComments.getComments().clear();
							// The adapter is pointed at the cleared list before the request so old
							// rows disappear at once.
							commentAdapter.setComments(newComments
									.getComments());
							loadNewComments(1);
							break;
						case 1:
							commentAdapter.setComments(goodComments
									.getComments());
							if (goodComments.getComments().size() == 0) {
								loadGoodComments(1);
							}
							break;
						}
					}
				}
			}
		}
	};

	private void loadNewComments(int pageIndex) {
		// Only one new-sorted load runs at a time. The flag is cleared only when the
		// CommentTask with state 1 comes back, whether it succeeded or failed.
		if (!newCommentsLoading) {
			newCommentsLoading = true;
			// Removing before adding keeps the footer from being attached twice when it is still
			// present from an earlier load.
			if (pageIndex > 1) {
				commentList.removeFooterView(commentFooter);
				commentList.addFooterView(commentFooter);
			} else {
				commentRefreshList.setRefreshingInternal(true);
			}
			// The retry icon stays hidden while loading; the result branch shows it again only if
			// the request failed and the list is still empty.
			commentView.findViewById(R.id.iv_refresh_new).setVisibility(
					View.INVISIBLE);
			CommentRequest commentRequest = new CommentRequest(
					CommentList.class, app.getAppId(), app.getViewId(),
					app.getClassId(), AppPreferences.getUserId(activity),
					pageIndex, "New");
			// State 1 tells the CommentTask branch of onDataReceived that this result belongs to
			// the newest list and clears newCommentsLoading.
			CommentTask newTask = new CommentTask(1);
			RequestManager.startTask(activity, commentRequest, newTask);
		}
	}

	/**
	 * Same steps as loadNewComments for the most-praised list; the task uses state 2, so its
	 * result lands in the else branch of the CommentTask handler and clears goodCommentsLoading.
	 */
	private void loadGoodComments(int pageIndex) {
		if (!goodCommentsLoading) {
			goodCommentsLoading = true;
			if (pageIndex > 1) {
				commentList.removeFooterView(commentFooter);
				commentList.addFooterView(commentFooter);
			} else {
				commentRefreshList.setRefreshingInternal(true);
			}
			commentView.findViewById(R.id.iv_refresh_new).setVisibility(
					View.INVISIBLE);
			CommentRequest commentRequest = new CommentRequest(
					CommentList.class, app.getAppId(), app.getViewId(),
					app.getClassId(), AppPreferences.getUserId(activity),
					pageIndex, "Good");
			CommentTask goodTask = new CommentTask(2);
			RequestManager.startTask(activity, commentRequest, goodTask);
		}
	}

	/**
	 * Hides both the section container and its text view when the text is empty, so a missing
	 * field leaves no blank heading behind.
	 */
	private void bindOptionalText(int linearLayoutId, int textViewId,
			String text) {
		View linearLayout = detailView.findViewById(linearLayoutId);
		TextView textView = (TextView) detailView.findViewById(textViewId);
		if (StringUtils.isEmpty(text)) {
			linearLayout.setVisibility(View.GONE);
			textView.setVisibility(View.GONE);
		} else {
			linearLayout.setVisibility(View.VISIBLE);
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
	}

	/**
	 * Pull-to-refresh on the third page reloads gifts or other versions using the same giftSum
	 * test as the tab handler.
	 */
	private PullToRefreshBaseView.OnRefreshListener otherRefreshListener = new PullToRefreshBaseView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			if (app.getGiftSum() > 0) {
				requestGifts();
			} else {
				requestOtherVersions();
			}
		}
	};

	private AbsListView.OnScrollListener commentScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Loads the next page when between 1 and 6 rows are left below the visible window.
			// Example: 30 items, first visible 20, 5 visible gives 5 left, so a load starts; with
			// 0 left the whole list fits and nothing loads. The counts include the header and
			// footer views.
			if ((totalItemCount - firstVisibleItem) - visibleItemCount < 7
					&& (totalItemCount - firstVisibleItem) - visibleItemCount > 0) {
				RadioButton rbNew = (RadioButton) commentHeader
						.findViewById(R.id.rb_new);
				if (rbNew.isChecked()) {
					// isChecked() is set when a page came back empty (see the CommentTask
					// branch), so paging stops after the last page.
					if (!newComments.isChecked()) {
						loadNewComments(newComments.getPageIndex() + 1);
					}
				} else {
					if (!goodComments.isChecked()) {
						loadGoodComments(goodComments.getPageIndex() + 1);
					}
				}
			}
		}
	};

	/**
	 * Praise taps come from the comment adapter; the comment's local praise count is changed only
	 * after the server accepts the request, in markCommentPraised.
	 */
	private CommentAdapter.CommentClickListener commentPraiseListener = new CommentAdapter.CommentClickListener() {
		@Override
		public void onZanClick(CommentInfo commentInfo) {
			// praiseIdle is true while no praise request is pending. It is cleared here and
			// restored when the GoodTask arrives, so taps during a request are ignored.
			if(praiseIdle){
				praiseIdle = false;
				showLoading();
				GoodRequest goodRequest = new GoodRequest(ApiResponse.class,
						commentInfo.getId());
				// The GoodTask carries the comment id, read back with getCommentId() to find which
				// comment to mark.
				GoodTask goodTask = new GoodTask(commentInfo.getId());
				RequestManager.startTask(activity, goodRequest, goodTask);
			}
		}
	};

	/**
	 * The same comment can be in both the newest and most-praised lists, so both are scanned and
	 * every match is marked and has its praise count raised by one locally.
	 */
	private void markCommentPraised(long id) {
		for (CommentInfo commentInfo : newComments.getComments()) {
			if (commentInfo.getId() == id) {
				commentInfo.setChecked(true);
				commentInfo.setGood(commentInfo.getGood() + 1);
			}
		}
		for (CommentInfo commentInfo : goodComments.getComments()) {
			if (commentInfo.getId() == id) {
				commentInfo.setChecked(true);
				commentInfo.setGood(commentInfo.getGood() + 1);
			}
		}
		// Type 2 records a praised comment; refreshSuggestion checks type 1 for an app
		// recommendation.
		SuggestDao.insertSuggest(activity, id, 2);
		commentAdapter.notifyDataSetChanged();
	}

	/**
	 * The intent must carry the app under "extra_app", since initViews and bindDetail read app
	 * right after this runs in onCreate.
	 */
	private void loadAppFromIntent() {
		app = (AppInfo) getIntent().getSerializableExtra("extra_app");
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_back:
				finish();
				break;
			case R.id.btn_download:
				// Sends the broadcast built for code 11 before opening the download screen.
				Intent intent = new Intent(
						BroadcastReceiverHelper.buildAction(activity, 11));
				activity.sendBroadcast(intent);
				intent = new Intent(activity, DownloadActivity.class);
				startActivity(intent);
				break;
			case R.id.iv_refresh:
				requestDetail();
				break;
			case R.id.btn_suggest:
				requestSuggest();
				break;
			case R.id.ib_fav:
				// Favouriting works only once the type name is known; each tap toggles the stored
				// favourite and then updates the icon.
				if (!StringUtils.isEmpty(app.getTypeName())) {
					if (FavDao.hasFav(activity, app.getAppId())) {
						FavDao.deleteFav(activity, app.getAppId());
						MessageUtil.showToastRes(activity,
								R.string.detail_unfav_success);
					} else {
						FavDao.insertFav(activity, app);
						MessageUtil.showToastRes(activity,
								R.string.detail_fav_success);
					}
					refreshFavoriteButton();
				}
				break;
			case R.id.ll_free_download:
				AppActionHelper.performAppAction(AppDetailActivity.this, app);
				break;
			case R.id.btn_free_download:
				// Delegates to the container's click so the button and its container both run
				// AppActionHelper.performAppAction.
				findViewById(R.id.ll_free_download).performClick();
				break;
			case R.id.ib_share:
				// The English title is appended with no separator, so "Foo" and "Bar" give
				// "FooBar" as the share subject and inside the text.
				String title = app.getTitle();
				if (!StringUtils.isEmpty(app.getTitleEn())) {
					title += app.getTitleEn();
				}
				String content = getString(R.string.detail_share_content,
						app.getTypeName(), title, app.getAppId() + "");
				Intent shareList = new Intent(Intent.ACTION_SEND);
				shareList.setType("text/plain");
				shareList.putExtra(Intent.EXTRA_SUBJECT, title);
				shareList.putExtra(Intent.EXTRA_TEXT, content);
				shareList.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(shareList,
						getString(R.string.detail_share_choose)));
				break;
			case R.id.rl_docomment:
				// Commenting needs a logged-in user and the app installed on the device; a version
				// code of -1 is treated as not installed.
				if (StringUtils.isEmpty(AppPreferences.getUserId(activity))) {
					MessageUtil.showToastRes(activity,
							R.string.detail_login1);
					startLogin();
				} else {
					int versionCode = DeviceUtils.getAppVersionCode(activity,
							app.getPackageName());
					if (versionCode == -1) {
						MessageUtil.showToastRes(activity,
								R.string.detail_uninstall1);
					} else {
						Intent commentIntent = new Intent(activity,
								CommentActivity.class);
						// Request code 1 brings the star rating and text back to onActivityResult,
						// which posts the comment.
						startActivityForResult(commentIntent, 1);
					}
				}
				break;
			case R.id.tv_cp:
				Intent cpIntent = new Intent(activity, CPActivity.class);
				cpIntent.putExtra("extra_cp_name", app.getCp());
				cpIntent.putExtra("extra_cp_id", app.getCpId());
				// Request code 3 makes this screen finish when CPActivity returns RESULT_OK.
				startActivityForResult(cpIntent, 3);
				break;
			}
		}
	};

	/**
	 * Indexes a string-array resource; count must lie within the array's bounds, otherwise the
	 * array access throws.
	 */
	private String getArrayItem(int count, int resId) {
		return getResources().getStringArray(resId)[count];
	}

	/**
	 * Builds the pages in the order details, comments, other, which must match the order of the
	 * top tab group's children that the page and tab listeners index by position.
	 */
	private void initViews() {
		findViewById(R.id.ll_back).setOnClickListener(clickListener);
		findViewById(R.id.btn_download).setOnClickListener(clickListener);

		viewPager = (MyViewPager) findViewById(R.id.vp);
		viewPager.setOnPageChangeListener(pageChangeListener);

		List<View> views = new ArrayList<View>();

		detailView = inflater.inflate(R.layout.layout_detail, null);
		views.add(detailView);
		detailView.findViewById(R.id.iv_refresh)
				.setOnClickListener(clickListener);
		detailView.findViewById(R.id.btn_suggest).setOnClickListener(
				clickListener);
		detailView.findViewById(R.id.ib_fav).setOnClickListener(clickListener);

		detailView.findViewById(R.id.ll_free_download).setOnClickListener(
				clickListener);
		detailView.findViewById(R.id.btn_free_download).setOnClickListener(
				clickListener);
		detailView.findViewById(R.id.ib_share).setOnClickListener(
				clickListener);

		commentView = inflater.inflate(R.layout.layout_comment, null);
		commentView
				.findViewById(R.id.rl_docomment)
				.setOnClickListener(clickListener);
		views.add(commentView);

		commentRefreshList = (PullToRefreshListView) commentView
				.findViewById(R.id.p2rlv_new);
		commentRefreshList
				.setOnRefreshListener(new PullToRefreshBaseView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						RadioButton rbNew = (RadioButton) commentHeader
								.findViewById(R.id.rb_new);
						if (rbNew.isChecked()) {
							loadNewComments(1);
						} else {
							loadGoodComments(1);
						}
					}
				});

		commentView.findViewById(R.id.iv_refresh_new).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RadioButton rbNew = (RadioButton) commentHeader
								.findViewById(R.id.rb_new);
						if (rbNew.isChecked()) {
							loadNewComments(1);
						} else {
							loadGoodComments(1);
						}
					}
				});

		commentList = (ListView) commentRefreshList.getRefreshableView();
		commentList.setDividerHeight(0);
		commentList.setCacheColorHint(getResources().getColor(R.color.tran));
		commentList.setOnScrollListener(commentScrollListener);

		commentHeader = inflater.inflate(R.layout.item_comment_head, null);
		commentList.addHeaderView(commentHeader);

		RadioGroup rgCommentSort = (RadioGroup) commentHeader
				.findViewById(R.id.rg_comment_sort);
		rgCommentSort.setOnCheckedChangeListener(tabCheckListener);

		// The footer is added before setAdapter and removed right after; on older Android versions
		// a footer added after setAdapter is not shown, so this wraps the adapter for later footer
		// use.
		commentFooter = inflater.inflate(R.layout.item_list_head, null);
		commentList.addFooterView(commentFooter);

		commentAdapter = new CommentAdapter(activity);
		commentAdapter.setListener(commentPraiseListener);
		commentList.setAdapter(commentAdapter);
		commentList.removeFooterView(commentFooter);

		otherView = inflater.inflate(R.layout.item_p2rlv, null);
		otherRefreshList = (PullToRefreshListView) otherView
				.findViewById(R.id.p2rlv);
		otherRefreshList.setOnRefreshListener(otherRefreshListener);
		views.add(otherView);

		otherList = (ListView) otherRefreshList.getRefreshableView();
		otherList.setDividerHeight(0);
		otherList.setCacheColorHint(getResources().getColor(R.color.tran));

		// A plain spacer row of height size4 sits at the top of the third page's list; it has no
		// download button, so refreshDownloadButtons skips it.
		ImageView iv = new ImageView(this);
		int size4 = getResources().getDimensionPixelSize(R.dimen.size4);
		iv.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, size4));
		otherList.addHeaderView(iv);

		ViewPagerAdapter adapter = new ViewPagerAdapter(views);
		viewPager.setAdapter(adapter);

		RadioGroup group = (RadioGroup) findViewById(R.id.rg);
		group.setOnCheckedChangeListener(tabCheckListener);
		// Checking the details tab fires tabCheckListener case 0, which starts the detail request
		// when the intent's app has no thumbnail string.
		RadioButton rb = (RadioButton) findViewById(R.id.rb_detail);
		rb.setChecked(true);
	}

	private void refreshFavoriteButton() {
		// Shows the filled icon when FavDao holds this app id and the empty icon otherwise.
		boolean isFav = FavDao.hasFav(activity, app.getAppId());
		ImageButton ibFav = (ImageButton) detailView.findViewById(R.id.ib_fav);
		ibFav.setImageResource(isFav ? R.drawable.ic_fav : R.drawable.ic_unfav);
	}

	private void refreshSuggestion() {
		TextView tv = (TextView) detailView.findViewById(R.id.tv_suggest);
		// Shows the recommendation count and disables the button once a type-1 suggest record
		// exists for this app.
		tv.setText(getString(R.string.detail_suggest_count, app.getLove() + ""));
		boolean hasSuggest = SuggestDao.hasSuggest(activity,
				app.getAppId(), 1);
		detailView.findViewById(R.id.btn_suggest).setEnabled(!hasSuggest);
	}

	/**
	 * Runs in onCreate with the intent's data and again after each successful detail response;
	 * containers that get child views are emptied first so rebinding does not duplicate them.
	 */
	private void bindDetail() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(app.getTitle());

		TextView tvTitleE = (TextView) findViewById(R.id.tv_title_e);
		tvTitleE.setVisibility(StringUtils.isEmpty(app.getTitleEn()) ? View.GONE
				: View.VISIBLE);
		tvTitleE.setText(app.getTitleEn());

		RadioButton rb = (RadioButton) findViewById(R.id.rb_comment);
		rb.setText(getString(R.string.detail_comment, app.getCommentSum() + ""));

		rb = (RadioButton) findViewById(R.id.rb_other_version);
		// Third tab label: gift count if any, else other-version count if any, else the plain
		// suggestion label.
		if (app.getGiftSum() > 0) {
			rb.setText(getString(R.string.detail_gift, app.getGiftSum() + ""));
		} else if (app.getOtherVersionSum() > 0) {
			rb.setText(getString(R.string.detail_version1,
					app.getOtherVersionSum() + ""));
		} else {
			rb.setText(R.string.detail_suggest);
		}

		DynamicImageView divPhoto = (DynamicImageView) detailView
				.findViewById(R.id.div_photo);
		addListener(divPhoto);
		divPhoto.load(app.getIcon());

		ImageView ivTag = (ImageView) detailView.findViewById(R.id.iv_tag);
		int tagResId = AppFormatter.getTagIcon(activity, app.getStyle());
		if (tagResId != 0) {
			ivTag.setImageResource(tagResId);
		} else {
			ivTag.setImageBitmap(null);
		}

		TextView tvClass = (TextView) detailView.findViewById(R.id.tv_type);
		tvClass.setText(getString(R.string.detail_type, app.getTypeName()));

		TextView tvLanguage = (TextView) detailView
				.findViewById(R.id.tv_language);
		tvLanguage.setText(getString(R.string.detail_language,
				app.getLanguage()));

		TextView tvAuthor = (TextView) detailView.findViewById(R.id.tv_aunthor);
		tvAuthor.setText(getString(R.string.detail_author, app.getAuthor()));

		TextView tvSize = (TextView) detailView.findViewById(R.id.tv_size);
		tvSize.setText(getString(R.string.detail_size,
				AppFormatter.formatSizeMb(app.getSize())));

		TextView tvVersion = (TextView) detailView
				.findViewById(R.id.tv_version);
		tvVersion.setText(getString(R.string.detail_app_version, app.getVersion()));

		TextView tvCp = (TextView) detailView.findViewById(R.id.tv_cp);
		// A cp id of 0 shows plain text with no click; any other id shows the name underlined
		// through Html.fromHtml and opens CPActivity on click.
		if (app.getCpId() == 0) {
			tvCp.setText(getString(R.string.detail_cp, app.getCp()));
			tvCp.setOnClickListener(null);
		} else {
			tvCp.setOnClickListener(clickListener);
			tvCp.setText(Html.fromHtml(getString(R.string.detail_cp,
					"<u>" + app.getCp() + "</u>")));
		}
		TextView tvSdkVersion = (TextView) detailView
				.findViewById(R.id.tv_downloaded_sum);
		tvSdkVersion.setText(getString(R.string.detail_APILevel,
				SystemInfo.getAndroidVersionName(app.getSdkVersion()) + ""));

		TextView tvDate = (TextView) detailView.findViewById(R.id.tv_date);
		tvDate.setText(getString(R.string.detail_date, app.getPostDate()));

		View llStyleAll = detailView.findViewById(R.id.ll_style_all);
		LinearLayout llStyle = (LinearLayout) detailView
				.findViewById(R.id.ll_style);
		llStyle.removeAllViews();
		if (!StringUtils.isEmpty(app.getStyle())) {
			llStyleAll.setVisibility(View.VISIBLE);
			// split takes a regex, so the bar is escaped; "A|B" gives two tags, "A" and "B".
			String[] styles = app.getStyle().split("\\|");
			int size3 = getResources().getDimensionPixelSize(R.dimen.size3);
			for (int i = 0; i < styles.length; i++) {
				TextView tvStyle = new TextView(this);
				tvStyle.setBackgroundResource(R.drawable.bg_style);
				tvStyle.setTextColor(getResources().getColor(R.color.white));
				tvStyle.setTextSize(12);
				tvStyle.setGravity(Gravity.CENTER);
				tvStyle.setText(styles[i]);
				tvStyle.setPadding(size3, 0, size3, 0);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.rightMargin = size3;
				llStyle.addView(tvStyle, lp);
			}
		} else {
			llStyleAll.setVisibility(View.GONE);
		}

		LinearLayout llThumb = (LinearLayout) detailView
				.findViewById(R.id.ll_thumb);
		llThumb.removeAllViews();
		if (!StringUtils.isEmpty(app.getThumbnail())) {
			String[] thumbs = app.getThumbnail().split("\\|");
			for (int i = 0; i < thumbs.length; i++) {
				DynamicImageView div = new DynamicImageView(activity);
				div.setBackgroundResource(R.drawable.bg_detail_shot_thumb);
				div.setScaleType(ImageView.ScaleType.CENTER_CROP);
				div.setThumbnailWidth(MessageUtil.getScreenWidth(activity));
				div.setThumbnailHeight(MessageUtil.getScreenHeight(activity));
				// The thumbnail's index is stored as a string tag and parsed back in the click
				// handler to pick the starting image.
				div.setTag(i + "");
				div.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = Integer
								.parseInt(v.getTag().toString());
						Intent intent = new Intent(activity,
								ImagesActivity.class);
						intent.putExtra("extra_position", position);
						// The viewer gets the screenshot string while the position comes from the
						// thumbnail list, so both strings are expected to list images in the same
						// order.
						intent.putExtra("extra_urls",
								app.getScreenshot());
						startActivity(intent);
					}
				});

				int size3 = getResources().getDimensionPixelSize(R.dimen.size3);
				int size8 = getResources().getDimensionPixelSize(R.dimen.size8);
				addListener(div);
				// three thumbnails per row, each with margins on both sides
				int width = (MessageUtil.getScreenWidth(activity) - size8 - 6 * size3) / 3 - 1;
				// Example with a 720 px screen, size8 of 16 and size3 of 8: (720 - 16 - 48) / 3 -
				// 1 = 217 px per thumbnail.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						width, LinearLayout.LayoutParams.FILL_PARENT);
				lp.leftMargin = size3;
				lp.rightMargin = size3;
				lp.topMargin = size3;
				lp.bottomMargin = size3;
				llThumb.addView(div, lp);
				div.load(thumbs[i]);
			}
		}

		refreshSuggestion();

		bindOptionalText(R.id.ll_OpenServer_info, R.id.tv_OpenServer_info,
				app.getOpenServerText());
		bindOptionalText(R.id.ll_data_package_info,
				R.id.tv_data_package_info, app.getDataPackageInfo());
		bindOptionalText(R.id.ll_explain, R.id.tv_explain, app.getExplain());
		bindOptionalText(R.id.ll_fileinfo, R.id.tv_fileinfo, app.getFileInfo());
		bindOptionalText(R.id.ll_content, R.id.tv_content, app.getContent());
		bindOptionalText(R.id.ll_updateinfo, R.id.tv_updateinfo,
				app.getUpdateInfo());

		// The third page's retry icon reloads gifts or other versions by the same giftSum test as
		// the tab and pull-to-refresh handlers.
		otherView.findViewById(R.id.iv_refresh).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (app.getGiftSum() > 0) {
							requestGifts();
						} else {
							requestOtherVersions();
						}
					}
				});
		// A fresh adapter is made on each bind; the gift adapter gets the current gift list and
		// the version adapter the current otherApps list.
		if (app.getGiftSum() > 0) {
			giftAdapter = new GiftAdapter(this);
			giftAdapter.setGifts(gifts.getGifts());
			otherList.setAdapter(giftAdapter);
		} else {
			otherAdapter = new AppListAdapter(this);
			otherAdapter.setShowLabel(true);
			otherAdapter.setApps(otherApps);
			otherList.setAdapter(otherAdapter);
		}
	}

	/**
	 * Shows the spinning loader and hides the retry icon; the AppViewTask branch of onDataReceived
	 * stops the loader in every outcome and shows the retry icon on failure.
	 */
	private void requestDetail() {
		View loading = detailView.findViewById(R.id.iv_loading);
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.loading_anim);
		loading.startAnimation(animation);
		loading.setVisibility(View.VISIBLE);
		detailView.findViewById(R.id.iv_refresh).setVisibility(View.INVISIBLE);
		AppViewRequest appViewRequest = new AppViewRequest(AppInfo.class,
				app.getAppId());
		AppViewTask appViewTask = new AppViewTask();
		RequestManager.startTask(activity, appViewRequest, appViewTask);
	}

	private void requestGifts() {
		// Both third-page loaders start the pull-to-refresh indicator and hide the retry icon; the
		// result branches call onRefreshComplete.
		otherRefreshList.setRefreshingInternal(true);
		otherView.findViewById(R.id.iv_refresh).setVisibility(View.INVISIBLE);
		GiftRequest.requestGift(this, 1, app.getAppId(), "");
	}

	private void requestOtherVersions() {
		otherRefreshList.setRefreshingInternal(true);
		otherView.findViewById(R.id.iv_refresh).setVisibility(View.INVISIBLE);
		OtherListRequest otherListRequest = new OtherListRequest(AppList.class,
				app.getAppId(), app.getViewId(), app.getTypeId());
		OtherListTask otherListTask = new OtherListTask();
		RequestManager.startTask(activity, otherListRequest, otherListTask);
	}

	/**
	 * Recommends this app; a successful AppLoveTask raises the local count and stores a type-1
	 * suggest record.
	 */
	private void requestSuggest() {
		// suggestIdle works like praiseIdle: it is cleared here and restored when the
		// AppLoveTask returns.
		if(suggestIdle){
			suggestIdle = false;
			showLoading();
			AppLoveRequest appLoveRequest = new AppLoveRequest(
					ApiResponse.class, app.getAppId());
			AppLoveTask appLoveTask = new AppLoveTask(app.getAppId());
			RequestManager.startTask(activity, appLoveRequest, appLoveTask);
		}
	}

	private void startLogin() {
		startActivity(new Intent(activity, LoginActivity.class));
	}

	@Override
	protected void onAppDetailOpening() {
		// Closes this screen whenever the base class calls this hook.
		finish();
	}

	@Override
	public void handleMessage(Message msg) {
		// Message 1 is the download-state poll; it updates the unfinished-download badge, the main
		// download button and the list buttons, then schedules itself again.
		if (msg.what == 1) {
			TextView tv = (TextView) findViewById(R.id.tv_download_count);
			int count = AppManager.countUnfinishedApps(activity);
			tv.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
			tv.setText(count + "");

			Button btnDownload = (Button) detailView
					.findViewById(R.id.btn_free_download);
			ImageView ivDownload = (ImageView) detailView
					.findViewById(R.id.iv_free_download);
			AppOrder order = AppManager.getApp(activity, app.getAppId());
			int versionCode = DeviceUtils.getAppVersionCode(activity,
					app.getPackageName());
			// With no download record, the label depends on the installed version: -1 offers
			// download, equal offers launch, lower offers update, and higher falls back to
			// download. Example: installed 5 and offered 7 shows update.
			if (order == null) {
				if (versionCode == -1) {
					btnDownload
							.setText(R.string.detail_free_download);
					ivDownload.setBackgroundResource(R.drawable.ic_detail_download);
				} else if (versionCode == app.getVersionCode()) {
					btnDownload
							.setText(R.string.detail_launch);
					ivDownload.setBackgroundResource(R.drawable.ic_detail_launch);
				} else if (versionCode < app.getVersionCode()) {
					btnDownload
							.setText(R.string.detail_do_update);
					ivDownload.setBackgroundResource(R.drawable.ic_detail_download);
				} else {
					btnDownload
							.setText(R.string.detail_free_download);
					ivDownload.setBackgroundResource(R.drawable.ic_detail_download);
				}
			} else {
				// Status 0 shows pause and status 1 shows resume. Any other status is
				// treated as a finished download, which can be launched, installed or unzipped.
				if (order.getStatus() == 0) {
					btnDownload
							.setText(R.string.detail_pause);
					ivDownload.setBackgroundResource(R.drawable.ic_detail_pause);
				} else if (order.getStatus() == 1) {
					btnDownload
							.setText(R.string.detail_resume);
					ivDownload.setBackgroundResource(R.drawable.ic_detail_resume);
				} else {
					// A finished download with no file data, a zip status of 1 or a cancelled
					// unzip needs no unzipping, so it offers launch when the installed version
					// matches and otherwise the install-status label; any other finished download
					// offers unzip.
					if (StringUtils.isEmpty(order.getFileData())
							|| order.getZipStatus() == 1 || order.isZipCancelled()) {
						if (versionCode != -1
								&& versionCode == app.getVersionCode()) {
							btnDownload
									.setText(R.string.detail_launch);
							ivDownload.setBackgroundResource(R.drawable.ic_detail_launch);
						} else {
							btnDownload
									.setText(getArrayItem(order.getInstallStatus(),
											R.array.download_next_status3));
							ivDownload.setBackgroundResource(R.drawable.ic_detail_install);
						}
					} else {
						btnDownload.setText(R.string.detail_unzip);
						ivDownload.setBackgroundResource(R.drawable.ic_detail_download);
					}
				}
			}

			// The third page's row buttons are relabelled on the same one-second cycle.
			refreshDownloadButtons();

			// refresh the download state again in one second
			messageDispatcher.removeMessages(1);
			messageDispatcher.sendEmptyMessageDelayed(1, 1000L);
		}
	}

	@Override
	protected void onDataReceived(RequestTask task) {
		// Each branch tells a transport error, shown with the task's error message, apart from a
		// server reply with a non-zero code, shown with the reply's message; only code 0 changes
		// the data.
		if (task instanceof AppViewTask) {
			if (task.getError() == TaskThread.ErrorType.NONE) {
				ApiResponse response = task.getResponse();
				if (response.getCode() == 0) {
					AppInfo appInfo = (AppInfo) response;
					// The known app id is copied into the new object so later requests and
					// favourites keep using it.
					appInfo.setAppId(app.getAppId());
					app = appInfo;
					// The scroll view of the details page becomes visible only after a successful
					// detail response.
					detailView.findViewById(R.id.sv).setVisibility(
							View.VISIBLE);
					bindDetail();
				} else {
					detailView.findViewById(R.id.iv_refresh).setVisibility(
							View.VISIBLE);
					MessageUtil.showToast(activity, response.getMessage());
				}
			} else {
				detailView.findViewById(R.id.iv_refresh).setVisibility(
						View.VISIBLE);
				MessageUtil.showToast(activity, task.getErrorMessage());
			}
			// The loader stops on success, server error and transport error alike.
			View loading = detailView.findViewById(R.id.iv_loading);
			loading.clearAnimation();
			loading.setVisibility(View.INVISIBLE);
		} else if (task instanceof OtherListTask) {
			if (task.getError() == TaskThread.ErrorType.NONE) {
				ApiResponse response = task.getResponse();
				if (response.getCode() == 0) {
					// The list reference is replaced by the response's list, so earlier entries
					// are dropped rather than merged.
					otherApps = ((AppList) response).getApps();
					otherAdapter.setApps(otherApps);
				} else {
					MessageUtil.showToast(activity, response.getMessage());
				}
			} else {
				// The retry icon appears only when the failure leaves nothing on screen.
				if (otherApps.size() <= 0) {
					otherView.findViewById(R.id.iv_refresh).setVisibility(
							View.VISIBLE);
				}
				MessageUtil.showToast(activity, task.getErrorMessage());
			}
			otherRefreshList.onRefreshComplete();
		} else if (task instanceof GiftTask) {
			if (task.getError() == TaskThread.ErrorType.NONE) {
				// The response replaces gifts before its code is checked, so a non-zero reply also
				// replaces the held gift list.
				gifts = (GiftList) task.getResponse();
				if (gifts.getCode() == 0) {
					giftAdapter.setGifts(gifts.getGifts());
				} else {
					MessageUtil.showToast(activity, gifts.getMessage());
				}
			} else {
				if (gifts.getGifts().size() <= 0) {
					otherView.findViewById(R.id.iv_refresh).setVisibility(
							View.VISIBLE);
				}
				MessageUtil.showToast(activity, task.getErrorMessage());
			}
			otherRefreshList.onRefreshComplete();
		} else if (task instanceof GiftCodeMessageTask) {
			// Code 0 fetches the gift code at once, code 1 asks the user to confirm first, and any
			// other code shows the server's message in a dialog.
			if (task.getError() == TaskThread.ErrorType.NONE) {
				ApiResponse response = task.getResponse();
				if (response.getCode() == 0) {
					GiftCodeRequest.requestGiftCode(this,
							((GiftCodeMessageTask) task).getGiftId());
				} else if (response.getCode() == 1) {
					// Code 1 asks for confirmation before fetching the code. The gift id is copied
					// to a final local for the dialog listener.
					final int giftId = ((GiftCodeMessageTask) task).getGiftId();
					DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GiftCodeRequest.requestGiftCode(AppDetailActivity.this, giftId);
						}
					};
					MessageUtil.showDialogWithButtons(this, "提示",
							response.getMessage(), "领取", okListener, "取消", null);
				} else {
					MessageUtil.showDialog(this, "提示",
							response.getMessage(), "确认");
				}
			} else {
				MessageUtil.showToast(this, "发生错误，请确认是否已联网。");
			}
		} else if (task instanceof GiftCodeTask) {
			if (task.getError() == TaskThread.ErrorType.NONE) {
				ApiResponse response = task.getResponse();
				if (response.getCode() == 0) {
					// On success the response message holds the code text, which is offered in a
					// copy dialog.
					GiftCodeRequest.showCopyCodeDialog(this, response.getMessage());
				} else {
					MessageUtil.showAlert(this, response.getMessage());
				}
			} else {
				MessageUtil.showToast(this, "发生错误，请确认是否已联网。");
			}
		} else if (task instanceof AppLoveTask) {
			if (task.getError() == TaskThread.ErrorType.NONE) {
				ApiResponse response = task.getResponse();
				if (response.getCode() == 0) {
					// The count is raised locally and a type-1 suggest record is stored, so
					// refreshSuggestion then shows the new count and disables the button.
					app.setLove(app.getLove() + 1);
					SuggestDao.insertSuggest(activity, app.getAppId(), 1);
					refreshSuggestion();
				} else {
					MessageUtil.showToast(activity, response.getMessage());
				}
			} else {
				MessageUtil.showToast(activity, task.getErrorMessage());
			}
			// Cleared in every outcome so a failed recommendation can be retried.
			suggestIdle = true;
			hideLoading();
		} else if (task instanceof CommentTask) {
			// The sort radio is read when the result arrives; a result whose sort is no longer
			// selected is dropped, but its loading flag is still cleared below.
			RadioButton rbNew = (RadioButton) commentHeader
					.findViewById(R.id.rb_new);
			if (((CommentTask) task).getState() == 1) {
				if (task.getError() == TaskThread.ErrorType.NONE) {
					CommentList ret = (CommentList) task.getResponse();
					if (ret.getCode() == 0) {
						if (rbNew.isChecked()) {
							newComments.setPageIndex(ret.getPageIndex());
							newComments.setRowCount(ret.getRowCount());
							// An empty page sets the list's checked flag, which stops onScroll
							// from asking for further pages.
							newComments.setChecked(ret.getComments().size() <= 0);
							// Page 1 replaces the list and takes the app's comment total from the
							// value returned by getClassId; later pages are appended.
							if (ret.getPageIndex() <= 1) {
								app.setCommentSum((int) ret.getClassId());
								newComments.getComments().clear();
							}
							newComments.getComments().addAll(ret.getComments());
							commentAdapter.setComments(newComments
									.getComments());
							// The empty-state label shows only when the list has no rows after
							// merging.
							commentView
									.findViewById(R.id.tv_empty_new)
									.setVisibility(
											newComments.getComments().size() > 0 ? View.INVISIBLE
													: View.VISIBLE);
						}
					} else {
						MessageUtil.showToast(activity, ret.getMessage());
					}
				} else {
					if (newComments.getComments().size() <= 0) {
						commentView.findViewById(R.id.iv_refresh_new)
								.setVisibility(View.VISIBLE);
					}
					MessageUtil.showToast(activity, task.getErrorMessage());
				}
				// The indicator, footer and flag are reset whatever the outcome, so the next
				// scroll or refresh can load again.
				commentRefreshList.onRefreshComplete();
				commentList.removeFooterView(commentFooter);
				newCommentsLoading = false;
			} else {
				if (task.getError() == TaskThread.ErrorType.NONE) {
					CommentList ret = (CommentList) task.getResponse();
					if (ret.getCode() == 0) {
						if (!rbNew.isChecked()) {
							goodComments.setPageIndex(ret.getPageIndex());
							goodComments.setRowCount(ret.getRowCount());
							goodComments
									.setChecked(ret.getComments().size() <= 0);
							if (ret.getPageIndex() <= 1) {
								app.setCommentSum((int) ret.getClassId());
								goodComments.getComments().clear();
							}
							goodComments.getComments().addAll(
									ret.getComments());
							commentAdapter.setComments(goodComments
									.getComments());
							commentView
									.findViewById(R.id.tv_empty_new)
									.setVisibility(
											goodComments.getComments().size() > 0 ? View.INVISIBLE
													: View.VISIBLE);

						}
					} else {
						MessageUtil.showToast(activity, ret.getMessage());
					}
				} else {
					if (goodComments.getComments().size() <= 0) {
						commentView.findViewById(R.id.iv_refresh_new)
								.setVisibility(View.VISIBLE);
					}
					MessageUtil.showToast(activity, task.getErrorMessage());
				}
				commentRefreshList.onRefreshComplete();
				commentList.removeFooterView(commentFooter);
				goodCommentsLoading = false;
			}
		} else if (task instanceof GoodTask) {
			if (task.getError() == TaskThread.ErrorType.NONE) {
				ApiResponse response = task.getResponse();
				if (response.getCode() == 0) {
					markCommentPraised(((GoodTask) task).getCommentId());
				} else {
					MessageUtil.showToast(activity, response.getMessage());
				}
			} else {
				MessageUtil.showToast(activity, task.getErrorMessage());
			}
			praiseIdle = true;
			hideLoading();
		} else if (task instanceof AddCommentTask) {
			if (task.getError() == TaskThread.ErrorType.NONE) {
				ApiResponse response = task.getResponse();
				if (response.getCode() == 0) {
					// The posted comment goes to the top of the newest list. If another sort is
					// selected, checking rb_new fires the sort listener, which clears that list
					// and reloads page 1 from the server; otherwise the adapter is refreshed to
					// show the inserted row.
					newComments.getComments().add(0, (CommentInfo) response);
					app.setCommentSum(app.getCommentSum() + 1);
					RadioButton rb = (RadioButton) findViewById(R.id.rb_comment);
					rb.setText(getString(R.string.detail_comment, app.getCommentSum() + ""));

					RadioButton rd = (RadioButton) commentHeader
							.findViewById(R.id.rb_new);
					if (!rd.isChecked()) {
						rd.setChecked(true);
					} else {
						commentAdapter.notifyDataSetChanged();
					}
				}
				// The server's message is shown whether the code was 0 or not.
				MessageUtil.showToast(activity, response.getMessage());
			} else {
				MessageUtil.showToast(activity, task.getErrorMessage());
			}
			// Reset in every outcome so the next comment from CommentActivity can be posted.
			commentPostIdle = true;
			hideLoading();
		} else if (task instanceof AddReplyTask) {
			if (task.getError() == TaskThread.ErrorType.NONE) {
				// The reply is appended to every comment with the target id in both lists and
				// stays local until the list is reloaded.
				CommentReply commentReply = (CommentReply) task.getResponse();
				if (commentReply.getCode() == 0) {
					for (int i = 0; i < newComments.getComments().size(); i++) {
						// getCommentId() is the comment that the reply was sent to. The
						// reply is added to that comment in both lists.
						if (newComments.getComments().get(i).getId() == ((AddReplyTask) task)
								.getCommentId()) {
							newComments.getComments().get(i).getReplies()
									.add(commentReply);
						}
					}
					for (int i = 0; i < goodComments.getComments().size(); i++) {
						if (goodComments.getComments().get(i).getId() == ((AddReplyTask) task)
								.getCommentId()) {
							goodComments.getComments().get(i).getReplies()
									.add(commentReply);
						}
					}
					commentAdapter.notifyDataSetChanged();
				}
				MessageUtil.showToast(activity, commentReply.getMessage());
			} else {
				MessageUtil.showToast(activity, task.getErrorMessage());
			}
			hideLoading();
			replyIdle = true;
		}
	}

	/**
	 * Relabels the download button of each list row now on screen, using the AppInfo held in the
	 * button's tag; rows with no such button, like the spacer header, are skipped.
	 */
	public void refreshDownloadButtons() {
		int count = otherList.getChildCount();
		for (int i = 0; i < count; i++) {
			Button button = (Button) otherList.getChildAt(i).findViewById(
					R.id.btn_download);
			if (button != null) {
				AppInfo appInfo = (AppInfo) button.getTag();
				AppOrder order = AppManager
						.getApp(activity, appInfo.getAppId());
				int versionCode = DeviceUtils.getAppVersionCode(activity,
						appInfo.getPackageName());
				if (order == null) {
					if (versionCode == -1) {
						button.setText(R.string.download);
					} else if (versionCode == appInfo.getVersionCode()) {
						button.setText(R.string.download_launch);
					} else if (versionCode < appInfo.getVersionCode()) {
						button.setText(R.string.am_do_update);
					} else {
						button.setText(R.string.download);
					}
				} else {
					// Same status rules as the main button, except that a finished download whose
					// app is not installed shows the install-status label and a different
					// installed version shows update.
					if (order.getStatus() == 0) {
						button.setText(R.string.pause);
					} else if (order.getStatus() == 1) {
						button.setText(R.string.resume);
					} else {
						if (StringUtils.isEmpty(order.getFileData())
								|| order.getZipStatus() == 1 || order.isZipCancelled()) {
							if (versionCode == -1) {
								button.setText(getArrayItem(order.getInstallStatus(),
										R.array.download_next_status3));
							} else if (versionCode == appInfo.getVersionCode()) {
								button.setText(R.string.download_launch);
							} else {
								button.setText(R.string.am_do_update);
							}
						} else {
							button.setText(R.string.zip_status);
						}
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is acted on: request 1 posts a comment, request 2 posts a reply, and
		// request 3 closes this screen.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				// commentPostIdle is true while no comment post is pending, so a second result
				// during a request is dropped.
				if (!commentPostIdle) {
					return;
				}
				commentPostIdle = false;

				// A missing rating defaults to 3 stars; the installed version name of the app is
				// sent along with the comment.
				int star = data.getIntExtra("extra_star", 3);
				String content = data.getStringExtra("extra_content");

				showLoading();
				AddCommentRequest addCommentRequest = new AddCommentRequest(
						CommentInfo.class, app.getAppId(),
						app.getClassId(), AppPreferences.getUserId(activity),
						content, star, DeviceUtils.getAppVersionName(activity,
								app.getPackageName()), app.getViewId());
				AddCommentTask addCommentTask = new AddCommentTask();
				RequestManager.startTask(activity, addCommentRequest, addCommentTask);
			}
			if (requestCode == 2) {
				if (!replyIdle) {
					return;
				}
				replyIdle = false;
				// A missing comment id defaults to 0; the id also goes into the AddReplyTask so
				// its result can be attached to the right comment.
				long commentId = data.getLongExtra("extra_comment_id",
						0l);
				String content = data.getStringExtra("extra_content");
				showLoading();
				AddReplyRequest addReplyRequest = new AddReplyRequest(
						CommentReply.class, commentId, AppPreferences
								.getUserId(activity), content);
				AddReplyTask replyTask = new AddReplyTask(commentId);
				RequestManager.startTask(activity, addReplyRequest, replyTask);
			}
			if (requestCode == 3) {
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_detail);
		// The first download-state poll is queued before the views exist; handleMessage reads
		// detailView and app, so it relies on the message being handled after onCreate finishes.
		messageDispatcher.sendEmptyMessage(1);
		// Must come before initViews, whose tab check reads app, and bindDetail needs the views
		// and otherView built by initViews.
		loadAppFromIntent();
		initViews();
		bindDetail();
		refreshFavoriteButton();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending poll so the one-second cycle does not keep touching this activity's
		// views after it is destroyed.
		messageDispatcher.removeMessages(1);
	}

}
