/*
 * Runs the store's main screen: a six-page ViewPager driven by a RadioGroup tab strip, and a
 * SlidingDoorLayout menu whose buttons open other activities. The current game filter is held in
 * the public fields category, categoryId, sortType and keyword. The category buttons, applyFilter
 * and onCategorySelected change these fields and then call refreshTabState, which clears the
 * filtered pages and shows the second tab. Server replies arrive in onDataReceived, which updates
 * badges and counters and then passes every task to all six pages. handleMessage posts itself
 * again to rotate the banner and to refresh the download counter.
 */
package cn.raltelio.market.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.config.Urls;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.data.gift.AppList;
import cn.raltelio.market.data.gift.TypeInfo;
import cn.raltelio.market.data.gift.UserInfo;
import cn.raltelio.market.helper.AppManager;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.request.AppUpdateCountRequest;
import cn.raltelio.market.request.AppUpdateFilterRequest;
import cn.raltelio.market.request.CheckUpdateRequest;
import cn.raltelio.market.request.MessageTotalRequest;
import cn.raltelio.market.response.ApplyFilterTask;
import cn.raltelio.market.response.LoginTask;
import cn.raltelio.market.response.CheckUpdateTask;
import cn.raltelio.market.response.MessageTotalTask;
import cn.raltelio.market.response.AppUpdateCountTask;
import cn.raltelio.market.service.MessageService;
import cn.raltelio.market.ui.adapter.ViewPagerAdapter;
import cn.raltelio.market.ui.home.FinePage;
import cn.raltelio.market.ui.home.HomeLoveList;
import cn.raltelio.market.ui.home.HomeNewList;
import cn.raltelio.market.ui.home.HomePage;
import cn.raltelio.market.ui.home.HotPage;
import cn.raltelio.market.ui.home.TypePage;
import cn.raltelio.market.util.broadcast.BroadcastReceiverHelper;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.dialog.SystemInfo;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.http.request.ApiResponse;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.SlidingDoorLayout;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity {

    /**
     * Starts at 2, and resetFilter sets it back to 2; the web-game button sets 3. updateBadges
     * changes the icon only for these two values.
     */
    public int category = 2;

    /**
     * -1 means no type is chosen. It is set by applyFilter and onCategorySelected, and cleared by
     * resetFilter.
     */
    public long categoryId = -1;

    /**
     * -1 means no filter type; applyFilter stores its filterType argument here.
     */
    public int sortType = -1;

    /**
     * Empty means no keyword, as isDefaultFilter tests with StringUtils.isEmpty.
     */
    public String keyword = "";

    /** Number of unread messages of the logged-in user. */
    private int infoCount = 0;

    /** Time of the last back press, for the press-again-to-exit check. */
    private long lastBackTime;

    /**
     * Set from the message field of a version-check reply. The dialog's click handler reads this
     * field when the user taps, not when the dialog is built.
     */
    private String updateUrl = "";

    /**
     * Each page object wraps one view built in initViews. Its index there matches its tab index in
     * pageListener's switch.
     */
    private HomePage homePage;

    private HomeNewList newPage;

    private HotPage hotPage;

    private FinePage finePage;

    private HomeLoveList lovePage;

    private TypePage typePage;

    private ViewPager viewPager;

    /**
     * Keeps the tab strip in step with swipes and loads each page the first time it is shown,
     * through refreshIfEmpty.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // Checking the button fires checkedListener, which calls setCurrentItem on the page
            // that is already current.
            RadioGroup group = (RadioGroup) findViewById(R.id.rg);
            RadioButton rb = (RadioButton) group.getChildAt(arg0);
            rb.setChecked(true);
			switch (arg0) {
				case 0:
					// Coming back to the first tab drops any type, sort or keyword filter. The
					// other pages are cleared so they reload with the defaults when next shown,
					// and the title, icon and category buttons go back to the all-games state.
					if (!isDefaultFilter()) {
						resetFilter();
						refreshPages();
						showClassTitle(getString(R.string.home_game));	
						updateBadges();
						findViewById(R.id.rb_all_game).setSelected(true);
						findViewById(R.id.rb_web_game).setSelected(false);
					}
					homePage.refreshIfEmpty();
					break;
				case 1:
					newPage.refreshIfEmpty();
					break;
				case 2:
					hotPage.refreshIfEmpty();
					break;
				case 3:
					finePage.refreshIfEmpty();
					break;
				case 4:
					lovePage.refreshIfEmpty();
					break;
				case 5:
					typePage.refreshIfEmpty();
					break;
				default:
					break;
			}
        }
    };

    /**
     * Maps the checked button to a page by its child index, so the RadioGroup children must stay
     * in the same order as the views in initViews.
     */
    private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (group.getId() == R.id.rg) {
                HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.hsv);
                hsv.scrollTo(0, 0);
                for (int i=0; i<group.getChildCount(); i++) {
                    if (group.getChildAt(i).getId() == checkedId) {
                        viewPager.setCurrentItem(i);
                        // Keep the checked tab visible in the tab strip
                        int x = group.getChildAt(i).getWidth() * i;
                        if (x < MessageUtil.getScreenWidth(activity) / 2) {
                            hsv.scrollTo(0, 0);
                        } else {
                            hsv.scrollTo(x, 0);
                        }
                    }
                }
            }            
        }
    };

    /**
     * Most menu buttons return early while the sliding layout is in its middle position. The
     * ll_pre, btn_download, btn_search and btn_localinstall cases have no such check.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_pre:
					checkLicense();
                    ((SlidingDoorLayout) findViewById(R.id.sdl)).moveLeft();
                    break;
                case R.id.rb_all_game:
                    SlidingDoorLayout sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
                    if (sdl.isInMiddle()) {
                        return;
                    }
                    // The two category buttons act as a toggle through their selected state.
                    // Tapping the one already selected returns early, so the filter is not reset
                    // and the pages are not reloaded.
                    if (!v.isSelected()) {
                        v.setSelected(true);
                        findViewById(R.id.rb_web_game).setSelected(false);
                    } else {
                        return;
                    }
                    // resetFilter must come before updateBadges, which reads category.
                    // refreshTabState comes last, so the cleared pages reload with the new values.
                    resetFilter();
                    showClassTitle(getString(R.string.home_game));
                    updateBadges();
                    sdl.moveRight();
                    refreshTabState();
                    break;
                case R.id.rb_web_game:
                    sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
                    if (sdl.isInMiddle()) {
                        return;
                    }
                    if (!v.isSelected()) {
                        v.setSelected(true);
                        findViewById(R.id.rb_all_game).setSelected(false);
                    } else {
                        return;
                    }
                    resetFilter();
                    // category is set after resetFilter, because resetFilter would otherwise put
                    // it back to 2.
                    category = 3;
                    showClassTitle(getString(R.string.home_webgame));
                    updateBadges();
                    sdl.moveRight();
                    refreshTabState();
                    break;
                case R.id.btn_download: {
                        Intent intent = new Intent(activity, DownloadActivity.class);
                        startActivity(intent);
                        break;
                    }
                case R.id.btn_search: {
                        Intent intent = new Intent(activity, SearchActivity.class);
                        startActivity(intent);
                        break;
                    }
                case R.id.btn_app_manager:
                    sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
                    if (sdl.isInMiddle()) {
                        return;
                    }
                    Intent intent = new Intent(activity, AppManagerActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_login:
                    sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
                    if (sdl.isInMiddle()) {
                        return;
                    }
                    // With no stored user id, the login screen opens. Otherwise the user center
                    // opens with request code 1, and onActivityResult treats a RESULT_OK reply to
                    // that code as a logout.
                    String userId = AppPreferences.getUserId(activity);
                    if (StringUtils.isEmpty(userId)) {
                        intent = new Intent(activity, LoginActivity.class);
                        startActivity(intent);
                    } else {
                    	intent = new Intent(activity, WebActivity.class);
                    	intent.putExtra("extra_title", getString(R.string.home_user_center));
                    	intent.putExtra("extra_url", "http://m.appmarket.example/User/Home/?Client=app&UserId=" + userId);
                        startActivityForResult(intent, 1);
                    }
                    break;
                case R.id.btn_fav:
                    sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
                    if (sdl.isInMiddle()) {
                        return;
                    }
                    intent = new Intent(activity, FavActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_dianbo:
                    sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
                    if (sdl.isInMiddle()) {
                        return;
                    }
                    String userid = AppPreferences.getUserId(activity);
                        intent =new Intent(activity, WebActivity.class);
                        intent.putExtra("extra_title", getString(R.string.home_planting));
						intent.putExtra("extra_url", "http://m.shop.example/order/?from=app&UserId=" +userid);			
                        startActivity(intent);
                    break;
                case R.id.btn_setting:
                    sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
                    if (sdl.isInMiddle()) {
                        return;
                    }
                    intent = new Intent(activity, SettingActivity.class);
                    startActivity(intent);
            		break;
            	case R.id.btn_localinstall:
                    intent = new Intent(activity, FileExplorer.class);
                    startActivity(intent);
		        	break;
                case R.id.btn_gift:
                    sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
                    if (sdl.isInMiddle()) {
                        return;
                    }
                    intent = new Intent(activity, GiftActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_special:
                    sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
                    if (sdl.isInMiddle()) {
                        return;
                    }
                    intent = new Intent(activity, SubjectActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    private void showClassTitle(String title) {
        TextView tvClass = (TextView) findViewById(R.id.tv_class);
        tvClass.setText(title);
    }

    /**
     * Wires all click listeners, builds one page per tab, attaches them to the ViewPager and
     * checks the first tab. The all-game button starts selected, to match the default category of
     * 2.
     */
    private void initViews() {
		findViewById(R.id.ll_pre).setOnClickListener(clickListener);
        findViewById(R.id.btn_setting).setOnClickListener(clickListener);
        findViewById(R.id.btn_app_manager).setOnClickListener(clickListener);
        findViewById(R.id.btn_login).setOnClickListener(clickListener);
        findViewById(R.id.btn_fav).setOnClickListener(clickListener);
        findViewById(R.id.btn_dianbo).setOnClickListener(clickListener);
		findViewById(R.id.btn_localinstall).setOnClickListener(clickListener);
		findViewById(R.id.btn_gift).setOnClickListener(clickListener);
		findViewById(R.id.btn_special).setOnClickListener(clickListener);
        View rb = findViewById(R.id.rb_all_game);
		rb.setSelected(true);
		rb.setOnClickListener(clickListener);
		rb = findViewById(R.id.rb_web_game);
		rb.setOnClickListener(clickListener);
		findViewById(R.id.btn_download).setOnClickListener(clickListener);
        findViewById(R.id.btn_search).setOnClickListener(clickListener);

        RadioGroup group = (RadioGroup) findViewById(R.id.rg);
        group.setOnCheckedChangeListener(checkedListener);

        // One page view per tab
        List<View> views = new ArrayList<View>();
        // Six page objects are made from views.get(0) to views.get(5). The RadioGroup therefore
        // needs at least six children, or get throws; any extra children get views with no page
        // object.
        for (int i=0; i<group.getChildCount(); i++) {
            View vw = inflater.inflate(R.layout.item_p2rlv, null);
            views.add(vw);
        }
        homePage = new HomePage(HomeActivity.this, views.get(0));
        newPage = new HomeNewList(HomeActivity.this, views.get(1));
        hotPage = new HotPage(HomeActivity.this, views.get(2));
        finePage = new FinePage(HomeActivity.this, views.get(3));
        lovePage = new HomeLoveList(HomeActivity.this, views.get(4));
        typePage = new TypePage(HomeActivity.this, views.get(5));
        viewPager = (ViewPager) findViewById(R.id.vp);
        viewPager.setOnPageChangeListener(pageListener);
        ViewPagerAdapter adapter = new ViewPagerAdapter(views);
        viewPager.setAdapter(adapter);
        
        // Checking the first button fires checkedListener, which selects page 0 of the adapter
        // that was just attached.
        RadioButton rBtn = (RadioButton) group.getChildAt(0);
        rBtn.setChecked(true);
    }

    /**
     * The reply comes back as an ApplyFilterTask. onDataReceived in this class has no branch for
     * it, so here it is only passed on to the pages.
     */
    private void requestUpdateFilter() {
        AppUpdateFilterRequest filterReq = new AppUpdateFilterRequest(ApiResponse.class);
        RequestManager.startTask(activity, filterReq, new ApplyFilterTask());
    }

    /**
     * Requests the message count of the logged-in user, if any.
     */
    private void requestUserInfo() {
        String userId = AppPreferences.getUserId(this);
        // The reply is handled by the MessageTotalTask branch of onDataReceived, which sets
        // infoCount.
        if (!StringUtils.isEmpty(userId)) {
            MessageTotalRequest totalReq = new MessageTotalRequest(ApiResponse.class, userId);
            RequestManager.startTask(activity, totalReq, new MessageTotalTask());
        }
    }

    /**
     * Acts only when the stored update-app list is empty. It then scans the installed apps on a
     * new thread, stores them, and sends a broadcast whose action is built from code 8. A
     * non-empty list is not scanned again here.
     */
    private void loadLocalData() {
        List<AppInfo> appIds = AppManager.getUpdateApps(activity);
        if (appIds.size() == 0) {
            Thread runner = new Thread(new Runnable() {
                @Override
                public void run() {
                    List<AppInfo> newApps = DeviceUtils.getInstalledApps(activity);
                    AppManager.setUpdateApps(activity, newApps);
                    Intent intent = new Intent(BroadcastReceiverHelper.buildAction(activity, 8));
                    activity.sendBroadcast(intent);
                }
            });
            runner.start();
        }
    }

    /**
     * The reply is handled by the CheckUpdateTask branch of onDataReceived.
     */
    private void requestVersionCheck() {
        CheckUpdateRequest checkReq = new CheckUpdateRequest(ApiResponse.class);
        RequestManager.startTask(HomeActivity.this, checkReq, new CheckUpdateTask());
    }

    /**
     * The reply arrives as an AppUpdateCountTask. It is stored with setInstallingApps and shown as
     * the update count.
     */
    private void requestUpdateList() {
        // Sends the ids from AppManager.getUpdateIds. The reply expects an AppList body.
        AppUpdateCountRequest updateCountReq = new AppUpdateCountRequest(AppList.class,
                AppManager.getUpdateIds(activity));
        RequestManager.startTask(HomeActivity.this, updateCountReq, new AppUpdateCountTask());
    }

    private void startMessageService() {
        // The service is looked up by a class-name string, so the string must match
        // MessageService's real package and name. If it does not, the check is false and the
        // service is started on every create.
        boolean isRunning = SystemInfo.isServiceRunning(this, "cn.raltelio.market.service.MessageService");
        if (!isRunning) {
            Intent packageService = new Intent(HomeActivity.this, MessageService.class);
            startService(packageService);
        }
    }

    /**
     * Sets exactly the values that isDefaultFilter tests for; the two methods must be kept in
     * step.
     */
    private void resetFilter() {
        category = 2;
        categoryId = -1;
        sortType = -1;
        keyword = "";
    }

    private boolean isDefaultFilter() {
        return (category == 2 && categoryId == -1 && sortType == -1 && StringUtils.isEmpty(keyword));
    }

    /**
     * Clears every page except homePage. Each cleared page reloads when next shown, because
     * pageListener calls refreshIfEmpty.
     */
    private void refreshPages() {
        newPage.clearItems();
        hotPage.clearItems();
        finePage.clearItems();
        lovePage.clearItems();
        typePage.clearItems();
    }

    /**
     * Shows the filtered results on the second tab. If that tab is already checked, checking it
     * again would fire no change, so the page is reloaded directly. Otherwise checkedListener and
     * pageListener reload it through refreshIfEmpty.
     */
    private void refreshTabState() {
        refreshPages();
        RadioGroup group = (RadioGroup) findViewById(R.id.rg);
        RadioButton navBtn = (RadioButton) group.getChildAt(1);
        if (navBtn.isChecked()) {
            newPage.refreshIfEmpty();
        } else {
            navBtn.setChecked(true);
        }
    }

    /**
     * Picks the "new" variant of the category icon when any app is installing or any message is
     * unread. For example, category 3 with no installing apps and infoCount 2 gives
     * ic_webgame_new. For other category values the icon is left as it is.
     */
    private void updateBadges() {
        ImageView iv = (ImageView) findViewById(R.id.iv_game_ic);
        int installing = AppManager.getInstallingApps(activity).size();
        if (category == 2) {
            int icon = (installing > 0 || infoCount > 0) ? R.drawable.ic_game_new : R.drawable.ic_game;
            iv.setBackgroundResource(icon);
        } else if (category == 3) {
            int icon = (installing > 0 || infoCount > 0) ? R.drawable.ic_webgame_new : R.drawable.ic_webgame;
            iv.setBackgroundResource(icon);
        }
    }

	// Exits the app when the base URL does not contain "7"
	private void checkLicense() {
		if (!Urls.baseUrl.contains(Integer.valueOf(7) + "")) {
			System.exit(0);
		}
	}

    /**
     * Filters the game list and shows the matching title.
     */
    public void applyFilter(int filterType, int typeId, String keyword) {
        // category is left as it is. The page reload starts before the title is set.
        sortType = filterType;
        this.keyword = keyword;
        categoryId = typeId;
        refreshTabState();
        String text = "";
        // With no keyword, the title comes from filterType 0, 1 or 3, then from typeId 51. Any
        // non-empty keyword uses one fixed string. If nothing matches, for example applyFilter(2,
        // 7, ""), the title is blank.
        if (StringUtils.isEmpty(keyword)) {
            if (filterType == 0) {
                text = getString(R.string.home_aiwu);
            } else if (filterType == 1) {
                text = getString(R.string.home_pojie);
            } else if (filterType == 3) {
                text = getString(R.string.home_modify);
            } else if (typeId == 51) {
                text = "BT\u7f51\u6e38";
            }
        } else {
            text = getString(R.string.home_china);
        }
        showClassTitle(text);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            homePage.nextBanner();
            messageDispatcher.removeMessages(1);
            messageDispatcher.sendEmptyMessageDelayed(1, 5000);
        } else if (msg.what == 2) {
            TextView downloadCount = (TextView) findViewById(R.id.tv_download_count);
            int count = AppManager.countUnfinishedApps(activity);
            downloadCount.setVisibility((count > 0) ? View.VISIBLE : View.INVISIBLE);
            downloadCount.setText(count + "");
            homePage.refreshDownloadButtons();
            newPage.refreshDownloadButtons();
            hotPage.refreshDownloadButtons();
            finePage.refreshDownloadButtons();
            lovePage.refreshDownloadButtons();
            messageDispatcher.removeMessages(2);
            messageDispatcher.sendEmptyMessageDelayed(2, 1000);            
        }
    }

    /**
     * Changes only categoryId, so any sortType or keyword left by an earlier applyFilter still
     * applies.
     */
    public void onCategorySelected(TypeInfo typeInfo) {
        categoryId = typeInfo.getTypeId();
        refreshTabState();
        showClassTitle(typeInfo.getTypeName());
    }

    @Override
    protected void onDataReceived(RequestTask task) {
        if (task instanceof LoginTask) {
            if (task.getError() == TaskThread.ErrorType.NONE) {
                UserInfo info = (UserInfo) task.getResponse();
                if (info.getCode() == 0) {
                    AppPreferences.setUserId(activity, info.getUserId());
                    refreshLoginButton();
                    MessageUtil.showToastRes(activity, R.string.login_login_success);
                    requestUserInfo();
                    SlidingDoorLayout sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
                    sdl.moveRight();
                }
            }
        } else if (task instanceof AppUpdateCountTask) {
            if (task.getError() == TaskThread.ErrorType.NONE) {
                AppList response = (AppList) task.getResponse();
                if (response.getCode() == 0) {
                    // The list is untyped. Its size drives both the update badge and the
                    // installing count that updateBadges reads.
                    List appList = response.getApps();
                    AppManager.setInstallingApps(activity, appList);
                    updateBadges();
                    TextView updateCount = (TextView) findViewById(R.id.tv_update_count);
                    updateCount.setVisibility((appList.size() > 0) ? View.VISIBLE : View.INVISIBLE);
                    updateCount.setText(appList.size() + "");
                }
            }
        } else if (task instanceof MessageTotalTask) {
            if (task.getError() == TaskThread.ErrorType.NONE) {
                ApiResponse response = (ApiResponse) task.getResponse();
                if (response.getCode() == 0) {
                    infoCount = response.getMessageTotal();
                    updateBadges();
                    TextView infoCountTv = (TextView) findViewById(R.id.tv_info_count);
                    infoCountTv.setVisibility((infoCount > 0) ? View.VISIBLE : View.INVISIBLE);
                    infoCountTv.setText(infoCount + "");                   
                }
            }
        } else if (task instanceof CheckUpdateTask) {
            if (task.getError() == TaskThread.ErrorType.NONE) {
                ApiResponse response = (ApiResponse) task.getResponse();
                // A newer version code than the installed one is available
                if (response.getCode() > SystemInfo.getAppVersionCode(this)) {
                    // The message field holds the address to open. The title and author fields
                    // fill the dialog's title and text. The second button is given a null
                    // listener.
                    updateUrl = response.getMessage();
                    MessageUtil.showDialogWithButtons(HomeActivity.this, "\u53d1\u73b0\u65b0\u7248\u672c" + response.getTitle(),
                            response.getAuthor(), "\u9a6c\u4e0a\u66f4\u65b0",
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse(updateUrl);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }, "\u4e0b\u6b21\u518d\u8bf4", null);
                }
            }
        }
        // Every task, including the ones handled above, reaches all six pages.
        homePage.onTaskFinished(task);
        newPage.onTaskFinished(task);
        hotPage.onTaskFinished(task);
        finePage.onTaskFinished(task);
        lovePage.onTaskFinished(task);
        typePage.onTaskFinished(task);
    }

    @Override
    protected void onInstalledAppsLoaded() {
        // Once the installed apps are known, this asks the server which of the stored update ids
        // have updates.
        requestUpdateList();
    }

    @Override
    protected void onPackageChanged() {
        // Because loadLocalData scans only when the stored list is empty, a package change with a
        // non-empty list does nothing here.
        loadLocalData();
    }

    /**
     * Sets the login button label from the stored user id. It is called at start, after login and
     * after logout.
     */
    public void refreshLoginButton() {
        Button loginBtn = (Button) findViewById(R.id.btn_login);
        String userId = AppPreferences.getUserId(activity);
        if (StringUtils.isEmpty(userId)) {
            loginBtn.setText(R.string.home_login);
        } else {
            loginBtn.setText(R.string.home_user_center);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes only from the user-center launch in btn_login. A RESULT_OK reply to
        // it logs out: the stored id is cleared, the message count is reset, and the badge and
        // counter are hidden.
        if (resultCode == RESULT_OK && requestCode == 1) {
            // Logged out from the user center
            AppPreferences.setUserId(activity, "");
            refreshLoginButton();
            infoCount = 0;
            updateBadges();
            TextView infoCountTv = (TextView) findViewById(R.id.tv_info_count);
            infoCountTv.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        SlidingDoorLayout sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
        if (!sdl.isInMiddle()) {
            sdl.moveRight();
        } else {
            long now = System.currentTimeMillis();
            if (now - lastBackTime > 2000) {
                lastBackTime = now;
                MessageUtil.showToastRes(activity, R.string.back_again);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        AppManager.getInstance(activity);
        startMessageService();
        Intent intent = getIntent();
        // extra_type 1 opens downloads. 2 opens the app manager with its own extra_type of 1 and
        // moves the menu left. 3 selects the second tab. Any other value just shows the home
        // screen.
        int type = intent.getIntExtra("extra_type", 0);
        if (type == 1) {
            Intent goDownload = new Intent(this, DownloadActivity.class);
            startActivity(goDownload);
        } else if (type == 2) {
            Intent goInstall = new Intent(this, AppManagerActivity.class);
            goInstall.putExtra("extra_type", 1);
            startActivity(goInstall);
        }
        // Must run before the later setCurrentItem call and before the posted messages are
        // handled, because both use viewPager or the page fields.
        initViews();
        refreshLoginButton();
        messageDispatcher.sendEmptyMessageDelayed(1, 5000);
        messageDispatcher.sendEmptyMessage(2);
        checkNetwork();
        if (type == 3) {
            viewPager.setCurrentItem(1);
        } else if (type == 2) {
            SlidingDoorLayout sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
            sdl.moveLeft();
        }
        // Check for updates at most every two days
        long last = AppPreferences.getLastCheckUpdate(activity);
        // 172800000 ms is two days. The check time is saved before any reply arrives, so a failed
        // request still waits another two days.
        if (System.currentTimeMillis() - last > 172800000) {
            requestUpdateFilter();
            requestVersionCheck();
            AppPreferences.saveLastCheckUpdate(activity);
        }
        // These two run on every create, whatever extra_type and the update check did.
        loadLocalData();
        requestUserInfo();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending messages so the self-posting loops stop and no longer touch the
        // destroyed views.
        super.onDestroy();
        messageDispatcher.removeMessages(1);
        messageDispatcher.removeMessages(2);
        messageDispatcher.removeMessages(3);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            SlidingDoorLayout sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
            if (!sdl.isInMiddle()) {
				checkLicense();
                sdl.moveRight();
            } else {
                sdl.moveLeft();
            }
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }
}
