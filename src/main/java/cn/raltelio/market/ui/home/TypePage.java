/*
 * Home-page tab that lists app types with pull to refresh. A load starts from a pull, the retry
 * button or refreshIfEmpty. Each load builds an AppTypeRequest from the activity's current filters
 * and starts it with a fresh AppTypeTask through RequestManager. Results are handled only when
 * onTaskFinished is called with the finished task.
 */
package cn.raltelio.market.ui.home;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.TypeInfo;
import cn.raltelio.market.data.gift.TypeList;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.request.AppTypeRequest;
import cn.raltelio.market.response.AppTypeTask;
import cn.raltelio.market.ui.activity.HomeActivity;
import cn.raltelio.market.ui.adapter.AppTypeAdapter;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread.ErrorType;
import cn.raltelio.market.util.ui.widget.PullToRefreshBaseView;
import cn.raltelio.market.util.ui.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists app types from a single unpaged request. Each result replaces the whole list.
 */
public class TypePage {
	/**
	 * Starts empty, so the first refreshIfEmpty loads. After a success it holds the TypeList's
	 * types, which are also handed to the adapter.
	 */
	private List<TypeInfo> items = new ArrayList<TypeInfo>();

	private HomeActivity activity;
	private AppTypeAdapter adapter;
	private ListView listView;
	private PullToRefreshListView refreshView;
	private View refreshButton;

	private PullToRefreshBaseView.OnRefreshListener refreshListener = new PullToRefreshBaseView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			requestData();
		}
	};

	public TypePage(HomeActivity activity, View root) {
		super();
		this.activity = activity;
		refreshView = (PullToRefreshListView) root.findViewById(R.id.p2rlv);
		refreshButton = root.findViewById(R.id.iv_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});

		listView = refreshView.getRefreshableView();
		listView.setDividerHeight(0);
		listView.setCacheColorHint(activity.getResources().getColor(R.color.tran));
		refreshView.setOnRefreshListener(refreshListener);

		// An empty ImageView of height size4 gives top spacing as a list header. It is added
		// before setAdapter, which older Android versions require for header views.
		ImageView iv = new ImageView(activity);
		int height = activity.getResources().getDimensionPixelSize(R.dimen.size4);
		iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
		listView.addHeaderView(iv);
		adapter = new AppTypeAdapter(this.activity);
		listView.setAdapter(adapter);
	}

	private void requestData(){
		// The spinner also shows for loads started from the button. The retry button stays hidden
		// until a failed load leaves the list empty.
		refreshView.setRefreshingInternal(true);
		refreshButton.setVisibility(View.INVISIBLE);
		
		// The filters are read from the activity's public fields at call time, so a changed
		// category or keyword takes effect on the next load.
		AppTypeRequest request = new AppTypeRequest(TypeList.class, AppPreferences.getUserId(activity), activity.category, activity.sortType, activity.keyword);
		AppTypeTask task = new AppTypeTask();
		RequestManager.startTask(activity, request, task);
	}
	public void refreshIfEmpty(){
		// Loads only when nothing is shown, for example on first display or after clearItems.
		if (items == null || items.size() <= 0){
			requestData();
		}
	}
	

	
	/**
	 * Only AppTypeTask results are handled. The spinner stops for every such result, a nonzero
	 * server code included, so it never stays on.
	 */
	public void onTaskFinished(RequestTask task) {
		// Other task types are ignored entirely, and the spinner is left untouched for them.
		if (task instanceof AppTypeTask){
			if(task.getError() == ErrorType.NONE){
				// Relies on the response being the TypeList class named in the request that
				// requestData builds.
				TypeList data = (TypeList) task.getResponse();
				if(data.getCode() == 0){
					// The server list replaces the old one outright, with no paging or merging.
					items = data.getTypes();
					adapter.setItems(items);
				}else {
					MessageUtil.showToast(activity, data.getMessage());
				}
			}else {
				// If rows are already shown, a failed reload keeps them and only shows the toast.
				if (items.size() <=0){
					refreshButton.setVisibility(View.VISIBLE);
				}
				MessageUtil.showToast(activity, task.getErrorMessage());
			}
			refreshView.onRefreshComplete();
		}
	}

	/**
	 * Clears the list in place and rebinds it, so a later refreshIfEmpty issues a new request.
	 */
	public void clearItems() {
		items.clear();
		adapter.setItems(items);
	}
}
