/*
 * Shows two pages in a ViewPager that follows a RadioGroup. Page 0 lists AppManager.getUpdateApps
 * in an InstalledAppAdapter, and page 1 lists AppManager.getIgnoredApps in an UpdateAppAdapter.
 * Each AppInfo's featured flag serves as its selection mark: countChecked, setAllChecked and
 * refreshBottomBar read and write it to drive the bottom toolbar's select-all box, count and
 * delete icon. When page 1 is empty, loadUpdateList or the clear-ignore action sends an
 * AppUpdateRequest, and onDataReceived stores the reply with setIgnoredApps. Message 1 repeats
 * every 1.5 seconds to refresh visible page-1 rows until onDestroy removes it.
 */
package cn.raltelio.market.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.request.AppIdRequest;
import cn.raltelio.market.request.AppUpdateRequest;
import cn.raltelio.market.response.AppIdTask;
import cn.raltelio.market.response.AppUpdateTask;
import cn.raltelio.market.data.database.SuggestDao;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.data.gift.AppList;
import cn.raltelio.market.data.gift.AppOrder;
import cn.raltelio.market.helper.AppManager;
import cn.raltelio.market.ui.adapter.InstalledAppAdapter;
import cn.raltelio.market.ui.adapter.UpdateAppAdapter;
import cn.raltelio.market.ui.adapter.ViewPagerAdapter;
import cn.raltelio.market.ui.widget.MyViewPager;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.http.request.ApiResponse;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.ui.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用管理
 *
 */
public class AppManagerActivity extends BaseActivity {

    /**
     * Built in initViews. Its current item, 0 or 1, decides which list the toolbar, select-all,
     * delete and back-press actions work on.
     */
    private MyViewPager viewPager;
    /**
     * The page-1 ListView. refreshItemStates walks its visible children.
     */
    private ListView updateList;

    private View installedView;
    private InstalledAppAdapter installedAdapter;
    private View updateView;
    private UpdateAppAdapter updateAdapter;

    /**
     * Read from the "extra_type" extra, default 0. A value of 1 opens on the update tab; any other
     * value opens on the installed tab.
     */
    private int listType;

    /**
     * Listener for the page-0 adapter. Checkbox changes there flip flags on getUpdateApps items,
     * so the bottom bar is recounted from that list.
     */
    private InstalledAppAdapter.InstalledAppListener adapterListener = new InstalledAppAdapter.InstalledAppListener() {
        /**
         * 列表选择变化时
         */
        @Override
        public void onSelectionChanged() {
            List<AppInfo> apps = AppManager.getUpdateApps(activity);
            refreshBottomBar(apps);
        }

        /**
         * 打开应用详情
         *
         * @param appInfo
         */
        @Override
        public void onDetailClick(AppInfo appInfo) {
            // Loading stays visible until the AppIdTask branch of onDataReceived, which hides it on
            // success, server error and network error alike.
            showLoading();
            // 向服务器请求应用的信息
            AppIdRequest request = new AppIdRequest(ApiResponse.class, appInfo.getPackageName());
            // The title travels with the task so the reply can build an AppInfo holding both the
            // returned app id and this title.
            AppIdTask task = new AppIdTask(appInfo.getTitle());
            RequestManager.startTask(activity, request, task);
        }
    };

    /**
     * Keeps the tabs in step with swipes. Checking the button at the same index fires
     * checkedListener, which calls setCurrentItem for the page already shown.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
            RadioButton rb = (RadioButton) rg.getChildAt(position);
            // Assumes the RadioGroup's children are RadioButtons in page order.
            rb.setChecked(true);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
        /**
         * 当选型变化时，切换视图
         *
         * @param group
         * @param checkedId
         */
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getId() == checkedId) {
                    // Page 1 is reloaded each time its tab is checked. loadUpdateList only goes to
                    // the server when the cached list is empty.
                    if (i == 1) {
                        loadUpdateList();
                    }
                    viewPager.setCurrentItem(i);
                    List<AppInfo> appInfos = null;
                    if (i == 0) {
                        appInfos = AppManager.getUpdateApps(activity);
                    } else {
                        appInfos = AppManager.getIgnoredApps(activity);
                    }
                    // Runs after setCurrentItem, so refreshBottomBar and refreshClearIgnoreButton
                    // both read the new page index.
                    refreshBottomBar(appInfos);
                    refreshClearIgnoreButton();
                }
            }

        }
    };

    /**
     * 当点击事件触发时
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_clear_ignore:
                    // Type 3 suggestions are removed before the visibility check, so the
                    // clear-ignore button hides right away (its count is now 0). The update list
                    // is then requested again, and the reply arrives in the AppUpdateTask
                    // branch.
                    SuggestDao.deleteSuggestsByType(activity, 3);
                    refreshClearIgnoreButton();
                    AppUpdateRequest request = new AppUpdateRequest(AppList.class, AppManager.getUpdateIds(activity));
                    AppUpdateTask task = new AppUpdateTask();
                    RequestManager.startTask(activity, request, task);
                    break;
                // Select-all toggle. If every shown app is checked, all are cleared; otherwise all
                // are checked. With 5 apps and 3 checked, 5 != 3 sets all five; with 5 of 5 it
                // clears them.
                case R.id.iv_check:
                    // 取出当前列表的应用
                    List<AppInfo> shownApps = null;
                    if (viewPager.getCurrentItem() == 0) {
                        shownApps = AppManager.getUpdateApps(activity);
                    } else {
                        shownApps = AppManager.getIgnoredApps(activity);
                    }
                    // 计算列表中被选择的应用数量
                    int count = countChecked(shownApps);
                    setAllChecked(shownApps.size() != count, shownApps);

                    if (viewPager.getCurrentItem() == 0) {
                        installedAdapter.notifyDataSetChanged();
                    } else {
                        updateAdapter.notifyDataSetChanged();
                    }
                    refreshBottomBar(shownApps);
                    break;
                // Deletes the checked apps on the current page. uninstallChecked clears every
                // visited flag, so the bar then shows a count of 0 and hides.
                case R.id.iv_delete:
                    List<AppInfo> apps = null;
                    if (viewPager.getCurrentItem() == 0) {
                        apps = AppManager.getUpdateApps(activity);
                    } else {
                        apps = AppManager.getIgnoredApps(activity);
                    }
                    uninstallChecked(apps);
                    if (viewPager.getCurrentItem() == 0) {
                        installedAdapter.notifyDataSetChanged();
                    } else {
                        updateAdapter.notifyDataSetChanged();
                    }
                    refreshBottomBar(apps);
                    break;
                case R.id.btn_back:
                    finish();
                    break;
            }
        }
    };

    /**
     * 显示可升级的应用
     *
     * @param count
     */
    private void showUpdateCount(int count) {
        RadioButton rb = (RadioButton) findViewById(R.id.rb_update);
        // A count of zero or less shows the plain label. A count of 4 formats am_update1 with "4".
        if (count <= 0) {
            rb.setText(R.string.am_update);
        } else {
            rb.setText(getString(R.string.am_update1, "" + count));
        }
    }

    /**
     * 刷新底部工具栏
     *
     * @param apps
     */
    private void refreshBottomBar(List<AppInfo> apps) {
        // 计算列表中被选择的应用数量
        int count = countChecked(apps);
        // 底部工具栏显示
        findViewById(R.id.rl_delete).setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
        // 复选框
        ImageView iv = (ImageView) findViewById(R.id.iv_check);
        // The pressed image appears only when every app is checked. An empty list also gets it,
        // because 0 == 0.
        iv.setImageResource(count == apps.size() ? R.drawable.ic_checkbox_p : R.drawable.ic_checkbox_n);
        // 删除按钮
        TextView tvDelete = (TextView) findViewById(R.id.tv_delete);
        // With 2 checked, this formats delete_size with "2".
        tvDelete.setText(getString(R.string.delete_size, "" + count));
        // 删除图标
        ImageView icon = (ImageView) findViewById(R.id.iv_delete);
        // The delete icon appears only on page 0.
        icon.setVisibility(viewPager.getCurrentItem() == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 设置列表所有应用的选中状态
     *
     * @param checked
     * @param apps
     */
    private void setAllChecked(boolean checked, List<AppInfo> apps) {
        // The featured flag is reused as the selection mark that the adapters and this toolbar
        // share.
        for (AppInfo info : apps) {
            info.setFeatured(checked);
        }
    }

    /**
     * 计算列表中被选择的应用数量
     *
     * @param apps
     * @return
     */
    private int countChecked(List<AppInfo> apps) {
        int count = 0;
        for (AppInfo info : apps) {
            count += info.isFeatured() ? 1 : 0;
        }
        return count;
    }

    /**
     * 卸载选中应用
     *
     * @param apps
     */
    private void uninstallChecked(List<AppInfo> apps) {
        // Walks the list by index because page 0 removes entries as it goes.
        for (int i = 0; i < apps.size(); i++) {
            AppInfo info = apps.get(i);
            if (info.isFeatured()) {
                if (viewPager.getCurrentItem() == 0) {
                    // 已安装的应用卸载
                    cn.raltelio.market.util.AppManager.uninstallApp(activity, info.getPackageName());
                    // 从列表中移除
                    AppManager.removeUpdateApp(activity, info);
                    // Offsets the loop's i++ so the next pass revisits index i, which holds the
                    // following element once the list has shifted.
                    i--;
                    installedAdapter.setItems(AppManager.getUpdateApps(activity));
                } else {
                    // On page 1 a checked app is not uninstalled. It is passed to addAppFromRecord
                    // instead.
                    AppManager.addAppFromRecord(activity, info);
                }
            }
            // Every visited app ends unchecked, so no selection survives the call.
            info.setFeatured(false);
        }
        // The same toast appears after every call, on either page.
        MessageUtil.showToast(activity, "卸载成功！");
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // All four controls share clickListener, which dispatches on the view id.
        findViewById(R.id.btn_back).setOnClickListener(clickListener);
        findViewById(R.id.iv_check).setOnClickListener(clickListener);
        findViewById(R.id.iv_delete).setOnClickListener(clickListener);
        findViewById(R.id.tv_clear_ignore).setOnClickListener(clickListener);

        viewPager = (MyViewPager) findViewById(R.id.vp);
        viewPager.setOnPageChangeListener(pageListener);

        List<View> views = new ArrayList<View>();

        // 已安装
        installedView = inflater.inflate(R.layout.item_am_paper_install, null);
        ListView lv = (ListView) installedView.findViewById(R.id.lv);
        ImageView header = new ImageView(activity);
        int height = activity.getResources().getDimensionPixelSize(R.dimen.size4);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        // A blank header of size4 height sits above the first row. It has no ll_operation, so
        // refreshItemStates skips it.
        lv.addHeaderView(header);
        // installedAdapter
        installedAdapter = new InstalledAppAdapter(activity);
        installedAdapter.setListener(adapterListener);
        lv.setAdapter(installedAdapter);
        // 添加视图
        views.add(installedView);

        // 应用更新
        updateView = inflater.inflate(R.layout.item_am_pager, null);
        updateList = (ListView) updateView.findViewById(R.id.lv);
        ImageView header2 = new ImageView(activity);
        header2.setLayoutParams(new ListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        updateList.addHeaderView(header2);
        // adapter
        updateAdapter = new UpdateAppAdapter(activity);
        updateAdapter.setListener(new UpdateAppAdapter.UpdateAppListener() {
            /**
             * 列表选择变化时
             */
            @Override
            public void onSelectionChanged() {
                List<AppInfo> apps = AppManager.getIgnoredApps(activity);
                refreshBottomBar(apps);
            }
        });
        updateList.setAdapter(updateAdapter);
        // 添加视图
        views.add(updateView);

        // The order of views sets page indices: 0 is the installed list and 1 is the update list,
        // matching the radio button order.
        ViewPagerAdapter adapter = new ViewPagerAdapter(views);
        viewPager.setAdapter(adapter);

        RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
        // The listener is attached before a button is checked. The initial setChecked therefore
        // fires checkedListener, which moves the pager and, for the update tab, calls
        // loadUpdateList.
        rg.setOnCheckedChangeListener(checkedListener);
        if (listType == 1) {
            RadioButton rb = (RadioButton) findViewById(R.id.rb_update);
            rb.setChecked(true);
        } else {
            RadioButton rb = (RadioButton) findViewById(R.id.rb_installed);
            rb.setChecked(true);
        }
    }

    /**
     * 加载更新列表
     */
    private void loadUpdateList() {
        List<AppInfo> apps = AppManager.getIgnoredApps(activity);
        // A non-empty cached list is shown straight away, with its count on the tab and the empty
        // label hidden.
        if (apps.size() > 0) {
            updateAdapter.setItems(apps);
            showUpdateCount(apps.size());
            updateView.findViewById(R.id.tv_empty).setVisibility(View.INVISIBLE);
        } else {
            showLoading();
            List<AppInfo> installingApps = AppManager.getInstallingApps(activity);
            if (installingApps.size() > 0) {
                // 没有可升级列表，向服务器询问
                AppUpdateRequest request = new AppUpdateRequest(AppList.class, AppManager.getInstallingIds(activity));
                AppUpdateTask task = new AppUpdateTask();
                RequestManager.startTask(activity, request, task);
            } else {
                // With nothing to ask about, loading is dismissed at once and the empty label is
                // left as it was.
                hideLoading();
            }

        }
    }

    /**
     * 显示清除忽略按钮
     */
    private void refreshClearIgnoreButton() {
        TextView tvIgnore = (TextView) findViewById(R.id.tv_clear_ignore);
        // Hidden first, then shown only on page 1 when type 3 suggestions exist. A count of 2
        // formats am_clear_ignore with "2".
        tvIgnore.setVisibility(View.INVISIBLE);
        if (viewPager.getCurrentItem() != 0) {
            // 显示取消升级按钮
            int count = SuggestDao.countSuggestsByType(activity, 3);
            if (count > 0) {
                tvIgnore.setVisibility(View.VISIBLE);
                tvIgnore.setText(getString(R.string.am_clear_ignore, "" + count));
            }
        }
    }

    /**
     * 当消息被触发时
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            // 刷新各个应用的安装状态
            refreshItemStates();
            // 重复刷新
            messageDispatcher.removeMessages(1);
            messageDispatcher.sendEmptyMessageDelayed(1,
                    1500L);
        }
    }

    /**
     * 当数据被领取时
     */
    @Override
    protected void onDataReceived(RequestTask task) {
        // Replies both to the clear-ignore action and to loadUpdateList. On a non-zero code
        // nothing is updated, but loading is still hidden.
        if (task instanceof AppUpdateTask) {
            if (task.getError() == TaskThread.ErrorType.NONE) {
                AppList model = (AppList) task.getResponse();
                if (model.getCode() == 0) {
                    List<AppInfo> apps = model.getApps();
                    // The empty label shows only when the server returned zero apps.
                    updateView.findViewById(R.id.tv_empty).setVisibility(apps.size() > 0 ? View.INVISIBLE : View.VISIBLE);
                    AppManager.setIgnoredApps(activity, apps);
                    // The adapter gets the list read back after setIgnoredApps, not the reply list
                    // itself. The tab count on the next line uses the reply size.
                    updateAdapter.setItems(AppManager.getIgnoredApps(activity));
                    showUpdateCount(apps.size());
                }
            } else {
                MessageUtil.showToast(activity, task.getErrorMessage());
            }
            Log.e("dismissLoadingView", "dismissLoadingView");
            hideLoading();
        } else if (task instanceof AppIdTask) {
            if (task.getError() == TaskThread.ErrorType.NONE) {
                ApiResponse response = task.getResponse();
                if (response.getCode() == 0) {
                    String name = ((AppIdTask) task).getName();
                    AppInfo info = new AppInfo();
                    info.setAppId(response.getAppId());
                    info.setTitle(name);
                    Intent intent = new Intent(activity, AppDetailActivity.class);
                    // The detail page receives, under "extra_app", an AppInfo that holds only the
                    // returned app id and the title kept by the task.
                    intent.putExtra("extra_app", info);
                    startActivity(intent);
                } else {
                    MessageUtil.showToast(activity, response.getMessage());
                }
            } else {
                MessageUtil.showToast(activity, task.getErrorMessage());
            }
            hideLoading();
        }
    }

    /**
     * 刷新已安装列表
     */
    @Override
    protected void onInstalledAppsLoaded() {
        List<AppInfo> installedApps = AppManager.getUpdateApps(activity);
        installedAdapter.setItems(installedApps);
        // 刷新清除忽略按钮
        refreshClearIgnoreButton();
        // 更新按钮
        RadioButton rb = (RadioButton) findViewById(R.id.rb_installed);
        // Labels the page-0 tab. An empty list shows the plain text, and 3 apps format
        // am_installed1 with "3".
        if (installedApps.size() <= 0) {
            rb.setText(R.string.am_installed);
        } else {
            rb.setText(getString(R.string.am_installed1, "" + installedApps.size()));
        }
    }

    /**
     * 刷新各个应用的安装状态
     */
    public void refreshItemStates() {
        // Only rows currently laid out are visited. Each row's AppInfo is read from the tag of its
        // ll_operation view.
        int count = updateList.getChildCount();
        for (int i = 0; i < count; i++) {
            View itemView = updateList.getChildAt(i);
            LinearLayout ll = (LinearLayout) itemView.findViewById(R.id.ll_operation);
            if (ll != null) {
                ImageView ivProgress = (ImageView) itemView.findViewById(R.id.iv_operation);
                TextView tvProgress = (TextView) itemView.findViewById(R.id.tv_operation);
                AppInfo info = (AppInfo) ll.getTag();
                // Looks up the order by app id. A null result means the app has no order.
                AppOrder order = AppManager.getApp(activity, info.getAppId());
                ivProgress.clearAnimation();
                // No order means the app only offers an update. Status 0 or 1 shows the spinning
                // updating state. Other statuses show the install state.
                if (order == null) {
                    ivProgress.setImageResource(R.drawable.ic_update);
                    ivProgress.clearAnimation();
                    tvProgress.setText(R.string.am_do_update);
                } else {
                    // Status 0 and status 1 run identical branches.
                    if (order.getStatus() == 0) {
                        Animation operatingAnim = AnimationUtils.loadAnimation(activity, R.anim.loading_anim);
                        ivProgress.setImageResource(R.drawable.ic_updating);
                        ivProgress.startAnimation(operatingAnim);
                        tvProgress.setText(R.string.am_do_updating);
                    } else if (order.getStatus() == 1) {
                        Animation operatingAnim = AnimationUtils.loadAnimation(activity, R.anim.loading_anim);
                        ivProgress.setImageResource(R.drawable.ic_updating);
                        ivProgress.startAnimation(operatingAnim);
                        tvProgress.setText(R.string.am_do_updating);
                    } else {
                        // 有文件路径且未处理完时显示安装中
                        if (!StringUtils.isEmpty(order.getFileData())
                                && order.getZipStatus() != 1 && !order.isZipCancelled()) {
                            ivProgress.setImageResource(R.drawable.ic_install);
                            ivProgress.clearAnimation();
                            tvProgress.setText(R.string.installing);
                        } else {
                            // Any other case, such as no file data, a zip status of 1 or a
                            // cancelled zip, shows the plain install label.
                            ivProgress.setImageResource(R.drawable.ic_install);
                            ivProgress.clearAnimation();
                            tvProgress.setText(R.string.install);
                        }
                    }
                }
            }
        }
    }

    /**
     * 当用户点击后退按钮之后
     */
    @Override
    public void onBackPressed() {
        // The toolbar is visible only while at least one app is checked. Back then clears the
        // selection, and only with nothing checked does it close the activity.
        if (findViewById(R.id.rl_delete).getVisibility() == View.VISIBLE) {
            List<AppInfo> apps = null;
            if (viewPager.getCurrentItem() == 0) {
                apps = AppManager.getUpdateApps(activity);
            } else {
                apps = AppManager.getIgnoredApps(activity);
            }
            setAllChecked(false, apps);
            if (viewPager.getCurrentItem() == 0) {
                installedAdapter.notifyDataSetChanged();
            } else {
                updateAdapter.notifyDataSetChanged();
            }
            refreshBottomBar(apps);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_manager);
        // Read before initViews, which uses it to pick the starting tab.
        listType = getIntent().getIntExtra("extra_type", 0);
        // 初始化视图
        initViews();
        // 刷新已安装列表
        onInstalledAppsLoaded();
        // 加载更新列表
        loadUpdateList();
        // Starts the refresh loop in handleMessage.
        messageDispatcher.sendEmptyMessage(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending message 1 so the refresh loop stops with the activity.
        messageDispatcher.removeMessages(1);
    }

}
