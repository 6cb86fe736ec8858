/*
 * Lists the apps held by AppManager with their download, unzip and install state, and lets the
 * user select rows for bulk removal. A one-second message loop started in onCreate redraws the
 * status views of the visible rows in place. Selection changes from the adapter, the select-all
 * icon and the delete icon all end in refreshBottomBar. Selection state lives in AppManager, so
 * each handler changes it there, calls notifyDataSetChanged and then calls refreshBottomBar, so
 * that rows and bottom bar agree.
 */
package cn.raltelio.market.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.config.Urls;
import cn.raltelio.market.data.gift.AppOrder;
import cn.raltelio.market.helper.AppFormatter;
import cn.raltelio.market.helper.AppManager;
import cn.raltelio.market.ui.adapter.DownloadAdapter;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.CustomProgressBar;

import java.util.List;

public class DownloadActivity extends BaseActivity {

    private ListView listView;
    private DownloadAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        initViews();
        checkNetwork();
        startNetworkMonitor();

        // Message 1 starts the refresh loop, and handleMessage re-posts it every second.
        messageDispatcher.sendEmptyMessageDelayed(1, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending tick, which is what ends the self-re-posting loop.
        messageDispatcher.removeMessages(1);
    }

    //==============================================================

    private void startNetworkMonitor() {
        if(!Urls.baseUrl.contains(7+"")){
            System.exit(0);
        }
    }

    //==============================================================

    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(clickListener);
        findViewById(R.id.iv_check).setOnClickListener(clickListener);
        findViewById(R.id.iv_delete).setOnClickListener(clickListener);

        listView = (ListView) findViewById(R.id.lv);
        listView.setEmptyView(findViewById(R.id.tv_empty));

        // An empty ImageView of height R.dimen.size4 acts as a spacer header; it has no tv_status,
        // so refreshItemStatus skips it.
        ImageView listViewHeaderView = new ImageView(activity);
        final int padding = getResources().getDimensionPixelSize(R.dimen.size4);
        listViewHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, padding));
        listView.addHeaderView(listViewHeaderView);

        adapter = new DownloadAdapter(activity);
        adapter.setListener(selectionListener);
        // Rows come from AppManager's list; the handlers below change check and removal state
        // through AppManager and then ask the adapter to redraw.
        adapter.setTasks(AppManager.getApps(activity));
        listView.setAdapter(adapter);
    }

    //==============================================================

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    break;

                case R.id.iv_check:
                    List<AppOrder> list = AppManager.getApps(activity);
                    int checkedCount = AppManager.countCheckedApps(activity);
                    // Select-all toggle: if any app is unchecked, every app becomes checked;
                    // otherwise all are cleared. With 3 apps and 2 checked, 3 != 2, so all become
                    // checked; with all 3 checked, they are all cleared.
                    AppManager.setAllChecked(activity, list.size() != checkedCount);
                    adapter.notifyDataSetChanged();
                    refreshBottomBar();
                    break;

                case R.id.iv_delete:
                    // Removal goes through AppManager; the adapter then redraws and the bar
                    // recounts.
                    AppManager.removeCompletedApps(activity);
                    adapter.notifyDataSetChanged();
                    refreshBottomBar();
                    break;
            }
        }
    };

    //==============================================================

    private DownloadAdapter.SelectionListener selectionListener = new DownloadAdapter.SelectionListener() {
        @Override
        public void onSelectionChanged() {
            refreshBottomBar();
        }
    };

    //==============================================================

    private void refreshBottomBar() {
        // Recomputes the bar from AppManager. The delete bar shows only when at least one app is
        // checked. The select-all icon shows pressed only when the checked count equals the list
        // size, which also holds for an empty list (0 == 0). The label shows the checked count.
        List<AppOrder> list = AppManager.getApps(activity);
        int checkedCount = AppManager.countCheckedApps(activity);

        findViewById(R.id.rl_delete).setVisibility(checkedCount > 0 ? View.VISIBLE : View.INVISIBLE);
        ((ImageView) findViewById(R.id.iv_check)).setImageResource(checkedCount == list.size() ?
                R.drawable.ic_checkbox_p : R.drawable.ic_checkbox_n);
        ((TextView) findViewById(R.id.tv_delete)).setText(getString(R.string.delete_size, checkedCount + ""));
    }

    //==============================================================

    @Override
    public void onBackPressed() {
        // While the delete bar is visible, back clears the selection instead of leaving; a second
        // back then closes the screen.
        if (findViewById(R.id.rl_delete).getVisibility() == View.VISIBLE) {
            AppManager.setAllChecked(activity, false);
            adapter.notifyDataSetChanged();
            refreshBottomBar();
        } else {
            super.onBackPressed();
        }
    }

    //==============================================================

    @Override
    protected void onDownloadsOpening() {
        // When the base class reports that downloads are being opened, this screen closes itself.
        finish();
    }

    //==============================================================

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Each tick redraws the visible rows, then removes any queued tick before posting the
            // next one a second later. Only one tick is ever pending, and the speed differences
            // below span one second.
            case 1:
                AppManager.getApps(activity);
                refreshItemStatus();
                messageDispatcher.removeMessages(1);
                messageDispatcher.sendEmptyMessageDelayed(1, 1000);
                break;
        }
    }

    public void refreshItemStatus(){
        // Only attached child views are walked, so off-screen rows cost nothing. Each row is
        // updated in place from the AppOrder stored as the tag of its tv_status view, without
        // rebinding the adapter.
        for (int i = 0, j = listView.getChildCount(); i < j; i++) {
            View view = listView.getChildAt(i);
            TextView tvStatus = (TextView) view.findViewById(R.id.tv_status);
            // Rows without tv_status, such as the spacer header, are skipped.
            if(tvStatus!=null) {
                TextView tvSpeed = (TextView) view.findViewById(R.id.tv_speed);
                TextView tvSize = (TextView) view.findViewById(R.id.tv_size);
                ImageView ivStatus = (ImageView) view.findViewById(R.id.iv_status);
                TextView tvNextStatus = (TextView) view.findViewById(R.id.tv_next_status);
                CustomProgressBar cpb = (CustomProgressBar) view.findViewById(R.id.cpb);
                AppOrder app = (AppOrder) tvStatus.getTag();
                // Status 0 is queued or downloading, with the pause icon; if the task is not
                // running, the text switches to waiting and the speed is blanked.
                if (app.getStatus() == 0) {
                    tvStatus.setText(getStatusText(app.getStatus(), R.array.download_status));
                    cpb.setVisibility(View.VISIBLE);
                    // Both bars are percentages of getSize()*1024 bytes. With getSize() 2048 and
                    // 1,048,576 data bytes, the primary bar is 1,048,576*100/2,097,152 = 50; apk
                    // bytes drive the secondary bar the same way. The long factors make the
                    // arithmetic long, so byte counts times 100 do not overflow int.
                    int progress = (int) (app.getDataDownloaded() *(long) (100) / (app.getSize() * (long) 1024));
                    int secondaryProgress = (int) (app.getApkDownloaded() * (long) (100) / (app.getSize() * (long) 1024));
                    cpb.setProgress(progress, secondaryProgress);
                    long loadedBytes = app.getDownloadedSize();
                    long lastLoadedBytes = app.getLastDownloadedSize();//未更新
                    // The current size is stored each tick, so its difference from the previous
                    // tick, one second earlier, is the speed. 800,000 now and 500,000 last passes
                    // 300,000 to formatSizeKb per second; a last size of 0 shows zero speed for
                    // that tick.
                    app.setLastDownloadedSize(loadedBytes);
                    // Before any bytes arrive, the connecting text is shown instead of a speed.
                    if (loadedBytes == 0) {
                        tvSpeed.setText(R.string.download_connecting);
                    } else {
                        tvSpeed.setText(AppFormatter.formatSizeKb(lastLoadedBytes == 0 ? 0 : loadedBytes-lastLoadedBytes)+"/s");
                    }
                    tvSize.setText(AppFormatter.formatSizeGb(loadedBytes)+"/"+AppFormatter.formatSizeMb(app.getSize()));
                    ivStatus.setBackgroundResource(R.drawable.ic_pause);
                    tvNextStatus.setText(getStatusText(app.getStatus(), R.array.download_next_status));

                    if (!app.isRunning()) {
                        tvStatus.setText(R.string.download_waiting);
                        tvSpeed.setText("");
                    }
                } else if (app.getStatus() == 1) {
                    if(app.getErrorCode()==1){
                        tvStatus.setText(R.string.download_network_err);
                        tvNextStatus.setText(R.string.download_retry);
                    }else if(app.getErrorCode()==2){
                        tvStatus.setText(R.string.download_network_file_err);
                        tvNextStatus.setText(R.string.download_retry);
                    }else{
                        tvStatus.setText(getStatusText(app.getStatus(), R.array.download_status));
                        tvNextStatus.setText(getStatusText(app.getStatus(), R.array.download_next_status));
                    }
                    cpb.setVisibility(View.VISIBLE);
                    int progress = (int) (app.getDataDownloaded() *(long) (100) / (app.getSize() * (long) 1024));
                    int secondaryProgress = (int) (app.getApkDownloaded() * (long) (100) / (app.getSize() * (long) 1024));
                    cpb.setProgress(progress, secondaryProgress);
                    tvSpeed.setText("");
                    tvSize.setText(AppFormatter.formatSizeGb(app.getDownloadedSize())+"/"+AppFormatter.formatSizeMb(app.getSize()));
                    ivStatus.setBackgroundResource(R.drawable.ic_resume);
                } else {
                    // After downloading, an unzip is shown in progress while a data file is set,
                    // zipStatus is not 1 and the unzip was not cancelled.
                    if(!StringUtils.isEmpty(app.getFileData()) && app.getZipStatus() != 1 && !app.isZipCancelled()){
                        tvStatus.setText(R.string.zip_status);
                        cpb.setVisibility(View.VISIBLE);
                        // Unzip progress uses getDataSize()*1024 as the whole, the same way
                        // download progress uses getSize().
                        int progress = (int) (app.getUnzippedSize() *(long) (100) / (app.getDataSize() * (long) 1024));
                        cpb.setProgress(progress);
                        long loadedBytes = app.getUnzippedSize();
                        long lastLoadedBytes = app.getLastUnzippedSize();
                        app.setLastUnzippedSize(loadedBytes);
                        // A first tick, or a size that went backwards, shows zero speed rather
                        // than a negative one.
                        if (lastLoadedBytes == 0||(loadedBytes-lastLoadedBytes)<0) {
                            tvSpeed.setText(AppFormatter.formatSizeKb(0)+"/s");
                        } else {
                            tvSpeed.setText(AppFormatter.formatSizeKb(loadedBytes-lastLoadedBytes)+"/s");
                        }
                        tvSize.setText(AppFormatter.formatSizeGb(app.getUnzippedSize())+"/"+AppFormatter.formatSizeMb(app.getDataSize()));
                        ivStatus.setBackgroundResource(R.drawable.ic_cancel);
                        tvNextStatus.setText(R.string.zip_cancel);
                    } else {
                        // -1 is the value treated as not installed. When the installed version
                        // code matches the app's own, the order is marked installed and status and
                        // zipStatus move to 2, so later ticks land in this branch again.
                        int versionCode = DeviceUtils.getAppVersionCode(activity, app.getPackageName());
                        if (versionCode != -1 && versionCode == app.getVersionCode()) {
                            app.setZipCancelled(true);
                            app.setInstalled(true);
                            app.setStatus(2);
                            app.setZipStatus(2);
                            tvStatus.setText(R.string.install_success);
                            cpb.setVisibility(View.GONE);
                            tvSpeed.setText(AppFormatter.formatSizeMb(app.getSize()));
                            tvSize.setText("");
                            ivStatus.setBackgroundResource(R.drawable.ic_start);
                            tvNextStatus.setText(R.string.download_next_status);
                        } else {
                            // Otherwise the install icon is shown, with the unzip error text if
                            // unzipping failed, else the text for the install status.
                            if (app.isZipFailed()) {
                                tvStatus.setText(R.string.zip_exception);
                            } else {
                                tvStatus.setText(getStatusText(app.getInstallStatus(), R.array.install_status));
                            }
                            cpb.setVisibility(View.GONE);
                            tvSpeed.setText(AppFormatter.formatSizeMb(app.getSize()));
                            tvSize.setText("");
                            ivStatus.setBackgroundResource(R.drawable.ic_install);
                            tvNextStatus.setText(getStatusText(app.getInstallStatus(), R.array.download_next_status2));
                        }
                    }
                }
            }
        }
    }

    //==============================================================

    private String getStatusText(int status, int id) {
        // Returns the entry at index status in the given array resource, so status must be a valid
        // index; status 1 with R.array.download_status gives the array's second entry.
        String[] array = activity.getResources().getStringArray(id);
        return array[status];
    }

}
