/*
 * Shows a paged, pull-to-refresh list of albums requested with the "New" type for SubjectActivity,
 * and starts loading page 1 as soon as it is built. loadPage runs one request at a time through
 * RequestManager, guarded by the loading flag. The activity passes finished tasks to
 * onTaskFinished, which accepts only AlbumListTask index 0, merges the page into data and clears
 * the flag. Scrolling near the end fetches more; pull-to-refresh and the empty view reload page 1.
 */
package cn.raltelio.market.ui.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.AlbumList;
import cn.raltelio.market.request.AlbumListRequest;
import cn.raltelio.market.response.AlbumListTask;
import cn.raltelio.market.ui.activity.SubjectActivity;
import cn.raltelio.market.ui.adapter.SubjectAdapter;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread;
import cn.raltelio.market.util.ui.widget.PullToRefreshBaseView;
import cn.raltelio.market.util.ui.widget.PullToRefreshListView;

public class SubjectNewList {
    
    private SubjectActivity activity;
    private PullToRefreshListView refreshView;
    private View emptyView;
    private ListView listView;
    private View footerView;
    private SubjectAdapter adapter;
    
    /**
     * Keeps the albums loaded so far and the last reply's pageIndex and rowCount.
     */
    private AlbumList data = new AlbumList();
    
    /**
     * Set while a request is pending; only an index 0 reply clears it.
     */
    private boolean loading;
    
    /**
     * The listener fields are initialized before this body, so registering them here is valid.
     */
    public SubjectNewList(SubjectActivity context, View layout) {
        this.activity = context;
        
        refreshView = (PullToRefreshListView) layout.findViewById(R.id.p2rlv);
        emptyView = layout.findViewById(R.id.iv_refresh);
        // Shown only after a failed load with nothing listed; a tap asks for page 1 again.
        emptyView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                loadPage(1);
            }
        });
        
        listView = refreshView.getRefreshableView();
        listView.setDividerHeight(0);
        listView.setCacheColorHint(context.getResources().getColor(R.color.tran));
        listView.setOnScrollListener(scrollListener);
        
        refreshView.setOnRefreshListener(refreshListener);
        
        // An empty ImageView header, size4 high, adds space above the first album.
        ImageView headView = new ImageView(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.size4);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, padding);
        headView.setLayoutParams(params);
        listView.addHeaderView(headView);
        
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = mInflater.inflate(R.layout.item_list_head, null);
        // Adding the footer before setAdapter lets ListView wrap the adapter so loadPage can add
        // it back later; it is removed at once and shown only while a later page loads.
        listView.addFooterView(footerView);
        
        adapter = new SubjectAdapter(context);
        listView.setAdapter(adapter);
        
        listView.removeFooterView(footerView);
        
        // The first load starts here, after the views, adapter and listeners are set up; a
        // refreshIfEmpty call before the reply is dropped by the loading flag.
        loadPage(1);
    }
    
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
        
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires while 0 to 6 rows remain below the visible ones, e.g. total 30, first 20,
            // visible 5 leaves 5; a first page that fits on the screen leaves 0.
            // The loading flag drops repeated calls.
            if (totalItemCount - firstVisibleItem - visibleItemCount < 7 && totalItemCount - firstVisibleItem
                    - visibleItemCount >= 0) {
                // More albums remain while fewer are held than rowCount, e.g. 20 of 60 held
                // requests pageIndex + 1.
                if (data.getAlbums().size() < data.getRowCount()) {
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
        
        // Removing before adding stops a second footer row from being attached; page 1 shows the
        // refresh spinner instead.
        if (page > 1) {
            listView.removeFooterView(footerView);
            listView.addFooterView(footerView);
        } else {
            refreshView.setRefreshingInternal(true);
        }
        emptyView.setVisibility(View.INVISIBLE);
        
        AlbumListRequest request = new AlbumListRequest(AlbumList.class, "New", page);
        // Index 0 marks this list's replies; onTaskFinished checks for it.
        AlbumListTask task = new AlbumListTask(0);
        RequestManager.startTask(activity, request, task);
    }
    
    public void refreshIfEmpty() {
        // Only an empty list triggers page 1; a pending request makes loadPage ignore the call.
        if (data.getAlbums() == null || data.getAlbums().size() <= 0) {
            loadPage(1);
        }
    }
    
    public void onTaskFinished(RequestTask task) {
        // Other album lists' tasks also reach this method; a different index leaves this list
        // unchanged.
        if (task instanceof AlbumListTask && ((AlbumListTask) task).getIndex() == 0) {
            if (task.getError() == TaskThread.ErrorType.NONE) {
                AlbumList result = (AlbumList) task.getResponse();
                if (result.getCode() == 0) {
                    data.setPageIndex(result.getPageIndex());
                    data.setRowCount(result.getRowCount());
                    // A page 1 reply replaces the held albums so a refresh does not duplicate
                    // them; later pages append.
                    if (result.getPageIndex() <= 1) {
                        data.getAlbums().clear();
                    }
                    data.getAlbums().addAll(result.getAlbums());
                    adapter.setItems(data.getAlbums());
                } else {
                    MessageUtil.showToast(activity, result.getMessage());
                }
            } else {
                // A failed request with albums already shown keeps them and only shows the toast.
                if (data.getAlbums().size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                MessageUtil.showToast(activity, task.getErrorMessage());
            }
            
            // Reached for success and error alike, so the footer and spinner clear and loading is
            // reset.
            listView.removeFooterView(footerView);
            refreshView.onRefreshComplete();
            loading = false;
        }
    }
    
}
