/*
 * Lists favourite apps from FavDao and lets the user select some and delete them from both the
 * list and the database. The selection mark is the featured flag of each AppInfo in favList, so
 * countChecked, setAllChecked and removeChecked all work on that list. Each handler ends with
 * notifyDataSetChanged and refreshBottomBar. favList is first set in onResume and reloaded on
 * every return. A one-second message loop started in onCreate keeps the download-button text of
 * visible rows current.
 */
package cn.raltelio.market.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.data.database.FavDao;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.ui.adapter.FavoriteAppAdapter;
import cn.raltelio.market.util.AppActionHelper;
import cn.raltelio.market.util.ui.activity.BaseActivity;

import java.util.List;

public class FavActivity extends BaseActivity {

    private List<AppInfo> favList;

    private ListView listView;
    private FavoriteAppAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav);
        initViews();
        // Posts the first tick at once; handleMessage re-posts it every second until onDestroy
        // removes it.
        messageDispatcher.sendEmptyMessage(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        messageDispatcher.removeMessages(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume so that favourites changed on other screens show here, and the
        // bottom bar is then recounted.
        favList = FavDao.queryAllFavs(activity);
        adapter.setItems(favList);
        refreshBottomBar();
    }

    //==============================================================

    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(clickListener);
        findViewById(R.id.iv_check).setOnClickListener(clickListener);
        findViewById(R.id.iv_delete).setOnClickListener(clickListener);

        listView = (ListView) findViewById(R.id.lv);
        listView.setEmptyView(findViewById(R.id.tv_empty));

        ImageView listViewHeaderView = new ImageView(activity);
        final int padding = getResources().getDimensionPixelSize(R.dimen.size4);
        listViewHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, padding));
        listView.addHeaderView(listViewHeaderView);

        adapter = new FavoriteAppAdapter(activity);
        adapter.setOnFavChangeListener(adapterListener);
        listView.setAdapter(adapter);
    }

    //==============================================================

    private FavoriteAppAdapter.OnFavChangeListener adapterListener = new FavoriteAppAdapter.OnFavChangeListener() {

        @Override
        public void onChanged() {
            refreshBottomBar();
        }
    };

    //==============================================================

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    break;

                case R.id.iv_check:
                    int checkedCount = countChecked();
                    // Select-all toggle: with 4 favourites and 1 checked, all become checked; with
                    // all 4 checked, all are cleared.
                    setAllChecked(favList.size() != checkedCount);
                    adapter.notifyDataSetChanged();
                    refreshBottomBar();
                    break;

                case R.id.iv_delete:
                    removeChecked();
                    adapter.notifyDataSetChanged();
                    refreshBottomBar();
                    break;
            }
        }
    };

    //==============================================================

    private void setAllChecked(boolean enabled) {
        for (AppInfo app : favList) {
            // The featured flag serves here as the row's selection mark.
            app.setFeatured(enabled);
        }
    }

    //==============================================================

    private void refreshBottomBar() {
        int checkedCount = countChecked();

        // The delete bar shows only when at least one favourite is checked. The select-all icon is
        // pressed when every favourite is checked, which includes the empty case 0 == 0.
        findViewById(R.id.rl_delete).setVisibility(checkedCount > 0 ? View.VISIBLE : View.INVISIBLE);
        ((ImageView) findViewById(R.id.iv_check)).setImageResource(checkedCount == favList.size() ?
                R.drawable.ic_checkbox_p : R.drawable.ic_checkbox_n);
        ((TextView) findViewById(R.id.tv_delete)).setText(getString(R.string.delete_size, checkedCount + ""));
    }

    //==============================================================

    private int countChecked() {
        int checkedCount = 0;
        for (AppInfo app : favList) {
            checkedCount = app.isFeatured() ? checkedCount + 1 : checkedCount;
        }
        return checkedCount;
    }

    //==============================================================

    private void removeChecked() {
        for (int i = 0; i < favList.size(); i++) {
            AppInfo app = favList.get(i);
            if (app.isFeatured()) {
                // After a removal the next item shifts into index i, so i-- makes the loop look at
                // it. For [A✓, B✓, C], A goes, B moves to 0 and is removed, and C stays. Each
                // removed app is also deleted from FavDao by app id.
                favList.remove(i);
                FavDao.deleteFav(activity, app.getAppId());
                i--;
            }
        }
    }

    //==============================================================

    @Override
    public void onBackPressed() {
        // While a selection is active, back clears it instead of leaving.
        if (findViewById(R.id.rl_delete).getVisibility() == View.VISIBLE) {
            setAllChecked(false);
            adapter.notifyDataSetChanged();
            refreshBottomBar();
        } else {
            super.onBackPressed();
        }
    }

    //==============================================================

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                refreshDownloadButtons();
                // Removing before re-posting keeps only one tick pending.
                messageDispatcher.removeMessages(1);
                messageDispatcher.sendEmptyMessageDelayed(1, 1000);
                break;
        }
    }

    /**
     * 刷新 ListView 中可见项的下载按钮
     */
    public void refreshDownloadButtons() {
        for (int i = 0, j = listView.getChildCount(); i < j; i++) {
            View view = listView.getChildAt(i);
            Button btnDownload = (Button) view.findViewById(R.id.btn_download);
            // Rows without btn_download, such as the spacer header, are skipped; the label comes
            // from the AppInfo stored as the button's tag.
            if (btnDownload != null) {
                btnDownload.setText(AppActionHelper.getAppActionText(this, (AppInfo) btnDownload.getTag()));
            }
        }
    }
}
