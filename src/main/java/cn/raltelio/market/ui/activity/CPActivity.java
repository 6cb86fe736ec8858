/*
 * Lists the apps of one CP page by page in a pull-to-refresh list; the CP comes from "extra_cp_id"
 * and the title from "extra_cp_name". loadPage sets the loading flag and sends an
 * AppListByCpRequest. onDataReceived merges the reply into listModel, replacing the list on page 1
 * and appending otherwise, then clears the flag. Pull-to-refresh and a tap on the empty view
 * reload page 1, while scrolling near the end loads the next page until the list holds rowCount
 * apps. A message-1 loop runs every second to update the download badge and the text on visible
 * download buttons.
 */
package cn.raltelio.market.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.request.AppListByCpRequest;
import cn.raltelio.market.response.AppListByCpTask;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.data.gift.AppList;
import cn.raltelio.market.helper.AppManager;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.ui.adapter.AppListAdapter;
import cn.raltelio.market.util.AppActionHelper;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.PullToRefreshBaseView;
import cn.raltelio.market.util.ui.widget.PullToRefreshListView;

/**
 * CP详情页
 *
 */
public class CPActivity extends BaseActivity {

    private String cpName;
    /**
     * Defaults to 0 when the extra is missing. It is sent with every page request.
     */
    private long cpId;

    // 用于封装数据对象
    private AppList listModel;

    // 控件
    private PullToRefreshListView refreshList;
    private View emptyView;
    private ListView listView;

    // 适配器
    private AppListAdapter cpAdapter;

    // 加载中标记
    private boolean loading;

    /**
     * A loading row that is attached only while a page after the first is in flight.
     */
    private View footerView;

    {
        // Instance initializer. listModel exists before any scroll callback or reply reads
        // listModel.getApps().
        listModel = new AppList();
    }

    private PullToRefreshBaseView.OnRefreshListener refreshListener = new PullToRefreshBaseView.OnRefreshListener() {
        /**
         * 当刷新的时候
         */
        @Override
        public void onRefresh() {
            loadPage(1);
        }
    };

    /**
     * 滚动条监听器
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Prefetches when fewer than 7 items remain below the visible window, 0 included.
            // Example: total 20, first 10, visible 6 leaves 4, so the next page loads. Header and
            // footer count toward the total.
            if (totalItemCount - firstVisibleItem - visibleItemCount < 7
                    && totalItemCount - firstVisibleItem - visibleItemCount >= 0) {
                // Stops once the loaded count reaches the server's rowCount. With 20 of 45 loaded,
                // page pageIndex + 1 is requested.
                if (listModel.getApps().size() < listModel.getRowCount()) {
                    int nextPage = listModel.getPageIndex() + 1;
                    loadPage(nextPage);
                }
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    break;
                case R.id.btn_download:
                    // 打开下载页面
                    Intent intent = new Intent(activity, DownloadActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * 加载指定页
     *
     * @param page
     */
    private void loadPage(int page) {
        // Only one request at a time. The flag is cleared only by an AppListByCpTask reply.
        if (!loading) {
            loading = true;
            // Later pages show the footer; it is removed first so it is never attached twice. Page
            // 1 uses the pull-to-refresh spinner instead.
            if (page > 1) {
                listView.removeFooterView(footerView);
                listView.addFooterView(footerView);
            } else {
                refreshList.setRefreshingInternal(true);
            }
            // The empty view is hidden for every request and shown again only by a failed reply
            // with nothing loaded.
            emptyView.setVisibility(View.INVISIBLE);
            AppListByCpRequest request = new AppListByCpRequest(AppList.class, AppPreferences.getUserId(this), cpId, page);
            AppListByCpTask task = new AppListByCpTask();
            task.setPage(page);
            RequestManager.startTask(this, request, task);
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // The back button also serves as the title, showing cpName.
        TextView tvTitle = (TextView) findViewById(R.id.btn_back);
        tvTitle.setOnClickListener(clickListener);
        tvTitle.setText(cpName);
        findViewById(R.id.btn_download).setOnClickListener(clickListener);
        // 找控件
        refreshList = (PullToRefreshListView) findViewById(R.id.p2rlv);
        emptyView = findViewById(R.id.iv_refresh);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage(1);
            }
        });
        refreshList.setOnRefreshListener(refreshListener);
        listView = refreshList.getRefreshableView();
        listView.setDividerHeight(0);
        listView.setCacheColorHint(getResources().getColor(R.color.tran));
        listView.setOnScrollListener(scrollListener);
        ImageView iv = new ImageView(activity);
        int height = getResources().getDimensionPixelSize(R.dimen.size4);
        iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        listView.addHeaderView(iv);
        footerView = inflater.inflate(R.layout.item_list_head, null);
        // Adding a footer before setAdapter lets ListView wrap the adapter so footers can be added
        // later. The footer is then removed until a later page loads.
        listView.addFooterView(footerView);
        cpAdapter = new AppListAdapter(activity);
        cpAdapter.setShowBroadcast(true);
        listView.setAdapter(cpAdapter);
        listView.removeFooterView(footerView);
    }

    /**
     * 当消息触发时
     *
     * @param msg
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            // 统计下载数量
            TextView tvDowns = (TextView) findViewById(R.id.tv_download_count);
            // The badge is hidden when no unfinished downloads remain.
            int count = AppManager.countUnfinishedApps(activity);
            tvDowns.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
            tvDowns.setText("" + count);
            // 刷新下列列表应用的安装状态
            refreshDownloadButtons();
            // 重复显示
            messageDispatcher.removeMessages(1);
            messageDispatcher.sendEmptyMessageDelayed(1,
                    1000L);
        }
    }

    /**
     * 当数据被领取时
     *
     * @param task
     */
    @Override
    public void onDataReceived(RequestTask task) {
        if (task instanceof AppListByCpTask) {
            if (task.getError() == TaskThread.ErrorType.NONE) {
                AppList model = (AppList) task.getResponse();
                if (model.getCode() == 0) {
                    // pageIndex and rowCount come from the reply, so the next request uses the
                    // reply's page plus one.
                    listModel.setPageIndex(model.getPageIndex());
                    listModel.setRowCount(model.getRowCount());
                    // A reply for page 1 or lower replaces the list; higher pages append.
                    if (model.getPageIndex() <= 1) {
                        listModel.getApps().clear();
                    }
                    listModel.getApps().addAll(model.getApps());
                    cpAdapter.setApps(listModel.getApps());
                } else {
                    MessageUtil.showToast(this, model.getMessage());
                }
            } else {
                // On a network error the loaded items stay. The empty view appears only when the
                // list is empty.
                if (listModel.getApps().size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                MessageUtil.showToast(this, task.getErrorMessage());
            }
            // The footer, spinner and loading flag are reset after every reply, whether it
            // succeeded or failed, so the next loadPage can run.
            listView.removeFooterView(footerView);
            refreshList.onRefreshComplete();
            loading = false;
        }
    }

    /**
     * 刷新下列列表应用的安装状态
     */
    public void refreshDownloadButtons() {
        // Only visible rows are visited. The header and footer have no btn_download and are
        // skipped.
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            View itemView = listView.getChildAt(i);
            Button btn = (Button) itemView.findViewById(R.id.btn_download);
            if (btn != null) {
                AppInfo info = (AppInfo) btn.getTag();
                // Each button's text comes from AppActionHelper, using the AppInfo stored in the
                // button's tag.
                btn.setText(AppActionHelper.getAppActionText(this, info));
            }
        }
    }

    /**
     * 创建时调用
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cp);
        cpName = getIntent().getStringExtra("extra_cp_name");
        // Defaults to 0 when the extra is missing.
        cpId = getIntent().getLongExtra("extra_cp_id", 0);
        // 初始化视图
        initViews();
        // 启动下载监控
        messageDispatcher.sendEmptyMessage(1);
        // 加载CP应用列表
        loadPage(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停用下载监控
        messageDispatcher.removeMessages(1);
    }

}
