/*
 * Shows a paged, pull-to-refresh list of apps requested with the "new" list type and the filters
 * held on HomeActivity. loadPage sends one request at a time through RequestManager, guarded by
 * the loading flag. The activity passes each finished task to onTaskFinished, which accepts only
 * mode 1 replies, saves a time through AppPreferences, merges the page into data and clears the
 * flag. Scrolling near the end fetches the next page; pull-to-refresh and the empty view reload
 * page 1.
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
import cn.raltelio.market.util.result.TaskThread;
import cn.raltelio.market.util.ui.widget.PullToRefreshBaseView;
import cn.raltelio.market.util.ui.widget.PullToRefreshListView;

public class HomeNewList {
    
    private HomeActivity activity;
    private PullToRefreshListView refreshView;
    private View emptyView;
    private ListView listView;
    private View footerView;
    private AppListAdapter adapter;
    
    /**
     * Keeps all apps loaded so far and the last reply's pageIndex and rowCount, which decide
     * whether another page is fetched.
     */
    private AppList data = new AppList();
    
    /**
     * True between loadPage and the matching reply; any loadPage call in that span is ignored.
     */
    private boolean loading;
    
    /**
     * The two listener fields are initialized before this body runs, so the registrations below
     * never see null.
     */
    public HomeNewList(HomeActivity context, View layout) {
        this.activity = context;
        
        refreshView = (PullToRefreshListView) layout.findViewById(R.id.p2rlv);
        emptyView = layout.findViewById(R.id.iv_refresh);
        // The empty view shows only after a failed load left the list empty; tapping it asks for
        // page 1 again.
        emptyView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                loadPage(1);
            }
        });
        
        listView = refreshView.getRefreshableView();
        listView.setDividerHeight(0);
        listView.setOnScrollListener(scrollListener);
        listView.setCacheColorHint(context.getResources().getColor(R.color.tran));
        
        refreshView.setOnRefreshListener(refreshListener);
        
        // An empty ImageView header, size4 high, spaces the first row from the top.
        ImageView headView = new ImageView(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.size4);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, padding);
        headView.setLayoutParams(params);
        listView.addHeaderView(headView);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.item_list_head, null);
        // The footer goes in before setAdapter so ListView wraps the adapter and accepts the
        // footer again in loadPage; taking it out right after hides it until a later page is
        // requested.
        listView.addFooterView(footerView);
        
        adapter = new AppListAdapter(activity);
        listView.setAdapter(adapter);
        
        listView.removeFooterView(footerView);
    }
    
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
        
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires while 0 to 6 rows remain below the visible ones, e.g. total 30, first 20,
            // visible 5 leaves 5; a first page that fits on the screen leaves 0. A list that
            // clearItems emptied also leaves 0 and asks for nothing: refreshIfEmpty loads its page 1.
            // The loading flag drops repeated calls.
            if (totalItemCount - firstVisibleItem - visibleItemCount < 7 && totalItemCount - firstVisibleItem
                    - visibleItemCount >= (data.getApps().isEmpty() ? 1 : 0)) {
                // Another page exists while fewer apps are held than rowCount, e.g. 40 held of 52
                // requests pageIndex + 1.
                if (data.getApps().size() < data.getRowCount()) {
                    loadPage(data.getPageIndex() + 1);
                }
            }
        }
    };
    
    private PullToRefreshBaseView.OnRefreshListener refreshListener = new PullToRefreshBaseView.OnRefreshListener() {
        
        @Override
        public void onRefresh() {
            loadPage(1);
        }
    };
    
    private void loadPage(int page) {
        if (loading) {
            return;
        } else {
            loading = true;
        }
        
        // The footer is removed before being added so repeated later-page loads never stack two
        // footer rows; page 1 uses the refresh spinner instead.
        if (page > 1) {
            listView.removeFooterView(footerView);
            listView.addFooterView(footerView);
        } else {
            refreshView.setRefreshingInternal(true);
        }
        emptyView.setVisibility(View.INVISIBLE);
        
        AppListRequest request = new AppListRequest(AppList.class, AppPreferences.getUserId(activity), page,
                activity.categoryId, activity.category, activity.sortType, "new", activity.keyword, "");
        // Mode 1 tags this list's replies; onTaskFinished checks the same value.
        AppListTask task = new AppListTask(1);
        task.setPage(page);
        RequestManager.startTask(activity, request, task);
    }
    
    public void refreshIfEmpty() {
        // Covers both a missing list and one emptied by clearItems; a load already running makes
        // this a no-op.
        if (data.getApps() == null || data.getApps().size() <= 0) {
            loadPage(1);
        }
    }
    
    public void onTaskFinished(RequestTask task) {
        // Tasks from the app's other lists come through here as well; only mode 1 replies change
        // this list.
        if (task instanceof AppListTask && ((AppListTask) task).getMode() == 1) {
            if (task.getError() == TaskThread.ErrorType.NONE) {
                AppList result = (AppList) task.getResponse();
                if (result.getCode() == 0) {
                    // Called on every successful reply, whatever its page, before the data is
                    // merged.
                    AppPreferences.saveNewGameTime(activity);
                    data.setPageIndex(result.getPageIndex());
                    data.setRowCount(result.getRowCount());
                    // Page 1 replaces the held apps so a refresh starts over; higher pages are
                    // appended.
                    if (result.getPageIndex() <= 1) {
                        data.getApps().clear();
                    }
                    data.getApps().addAll(result.getApps());
                    adapter.setApps(data.getApps());
                } else {
                    MessageUtil.showToast(activity, result.getMessage());
                }
            } else {
                // With rows already listed, an error only shows the toast and keeps them.
                if (data.getApps().size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                MessageUtil.showToast(activity, task.getErrorMessage());
            }
            
            // Done for both success and error so the footer and spinner clear and loading is reset
            // for the next request.
            listView.removeFooterView(footerView);
            refreshView.onRefreshComplete();
            loading = false;
        }
    }
    
    public void clearItems() {
        // Paging state stays as it was; only the apps are removed and the adapter is updated.
        data.getApps().clear();
        adapter.setApps(data.getApps());
    }
    
    public void refreshDownloadButtons() {
        // Walks only the child rows now attached; rows with no btn_download, like the header, give
        // null and are skipped.
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            Button button = (Button) (listView.getChildAt(i)).findViewById(R.id.btn_download);
            if (button != null) {
                // The tag is read as the AppInfo of that row, and its label is recomputed by
                // AppActionHelper.
                AppInfo info = (AppInfo) button.getTag();
                button.setText(AppActionHelper.getAppActionText(activity, info));
            }
        }
    }
    
}
