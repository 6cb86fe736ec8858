/*
 * Tabbed screen with three subject lists in a ViewPager, where each tab is a radio button in the
 * group rg. Tab checks and page swipes keep each other in step by position, and selecting a page
 * asks its list to load only if it is empty. Request replies reach onDataReceived and are passed
 * to all three lists. A self-renewing message 1 refreshes the unfinished-download badge once a
 * second, from onCreate until onDestroy removes it.
 */
package cn.raltelio.market.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.helper.AppManager;
import cn.raltelio.market.ui.adapter.ViewPagerAdapter;
import cn.raltelio.market.ui.home.SubjectHotList;
import cn.raltelio.market.ui.home.SubjectLoveList;
import cn.raltelio.market.ui.home.SubjectNewList;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.ui.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SubjectActivity extends BaseActivity {

	private SubjectNewList newPage;
	private SubjectHotList hotPage;
	private SubjectLoveList lovePage;
	private ViewPager viewPager;

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int i, float v, int i2) {

		}

		@Override
		public void onPageSelected(int index) {
			// Radio buttons and pages are matched by position, so the child order in rg must
			// follow the page order new, hot, love.
			RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
			RadioButton rb_current = (RadioButton) rg.getChildAt(index);
			rb_current.setChecked(true);
			switch (index) {
				case 0:
					// A list loads only when it is shown while empty, rather than all three
					// loading at start-up.
					newPage.refreshIfEmpty();
					break;
				case 1:
					hotPage.refreshIfEmpty();
					break;
				case 2:
					lovePage.refreshIfEmpty();
					break;
			}
		}

		@Override
		public void onPageScrollStateChanged(int i) {

		}
	};

	private RadioGroup.OnCheckedChangeListener tabCheckListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int resId) {
			if (radioGroup.getId() == R.id.rg) {
				// Finds the position of the checked button among rg's children and moves the pager
				// to that page.
				for (int i = 0; i < radioGroup.getChildCount(); i++) {
					if (radioGroup.getChildAt(i).getId() == resId) {
						viewPager.setCurrentItem(i);
					}
				}
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.btn_download:
					Intent intent2 = new Intent(activity, DownloadActivity.class);
					startActivity(intent2);
					break;
				case R.id.btn_search:
					Intent intent3 = new Intent(activity, SearchActivity.class);
					startActivity(intent3);
					break;
				case R.id.ll_pre:
					finish();
					break;
			}
		}
	};

	private void initViews() {
		findViewById(R.id.ll_pre).setOnClickListener(clickListener);
		findViewById(R.id.btn_download).setOnClickListener(clickListener);
		findViewById(R.id.btn_search).setOnClickListener(clickListener);
		RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
		rg.setOnCheckedChangeListener(tabCheckListener);
		List<View> views = new ArrayList<>();
		// One page view is made per radio button, and the three lists below take views 0 to 2, so
		// rg needs at least three children or get throws.
		for (int i = 0; i < rg.getChildCount(); i++) {
			views.add(inflater.inflate(R.layout.item_p2rlv, null));
		}
		newPage = new SubjectNewList(this, views.get(0));
		hotPage = new SubjectHotList(this, views.get(1));
		lovePage = new SubjectLoveList(this, views.get(2));
		// viewPager must be assigned before the first tab is checked at the end, since that check
		// runs tabCheckListener, which calls setCurrentItem on this field.
		viewPager = (ViewPager) findViewById(R.id.vp);
		viewPager.setOnPageChangeListener(pageChangeListener);
		ViewPagerAdapter adapter = new ViewPagerAdapter(views);
		viewPager.setAdapter(adapter);
		((RadioButton) rg.getChildAt(0)).setChecked(true);
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			TextView tv_download_count = (TextView) findViewById(R.id.tv_download_count);
			int count = AppManager.countUnfinishedApps(activity);
			// Hidden when no download is unfinished; INVISIBLE keeps its space in the layout.
			tv_download_count.setVisibility((count > 0 ? View.VISIBLE : View.INVISIBLE));
			tv_download_count.setText("" + count);
			// Clearing before re-posting leaves at most one pending tick, so the loop never
			// doubles up.
			messageDispatcher.removeMessages(1);
			messageDispatcher.sendEmptyMessageDelayed(1, 1000);
		}
	}

	@Override
	protected void onDataReceived(RequestTask task) {
		// Each list's onTaskFinished receives every task, whichever list started it.
		newPage.onTaskFinished(task);
		hotPage.onTaskFinished(task);
		lovePage.onTaskFinished(task);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subject);
		initViews();
		// Starts the one-second badge loop at once, and handleMessage re-posts it after each tick.
		messageDispatcher.sendEmptyMessage(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		messageDispatcher.removeMessages(1);
	}
}
