/*
 * Extracts a zip package into an export path in the background and then installs the extracted
 * APK, driving a progress screen in the hosting activity. onPreExecute reads the silent-install
 * preference, finds the views by id and creates the callback that turns extractor progress into
 * publishProgress calls, so doInBackground relies on it having run first, which AsyncTask
 * guarantees. After extraction, silent mode installs on the background thread and onPostExecute
 * toasts the returned status; otherwise onPostExecute starts the normal install. The activity is
 * finished when the task completes or the cancel button is pressed.
 */
package cn.raltelio.market.util.result;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.util.common.ApkExtractor;
import cn.raltelio.market.util.common.FileUtils;
import cn.raltelio.market.util.common.ProgressCallback;
import cn.raltelio.market.util.dialog.ApkUtils;
import cn.raltelio.market.util.dialog.MessageUtil;

public class ZipInstallTask extends AsyncTask<Integer, Long, Boolean> {
    /**
     * Hosts the views looked up in onPreExecute and is finished in onPostExecute and by the cancel
     * button.
     */
    private final Activity activity;
    private ProgressBar progressbar;
    private Button cancelBtn;//取消按钮
    /**
     * Read once in onPreExecute; later preference changes do not affect a running task.
     */
    private boolean silentInstall;
    /**
     * Must be nonzero, since onProgressUpdate divides by it to get the percentage.
     */
    private long totalSize;
    private String exportPath;
    /**
     * Status code from the silent install; stays 0 when no silent install ran.
     */
    private int resultStatus = 0;
    private int percent = 0;
    private ProgressCallback progressCallback;

    // 压缩包保存的路径
    private String zipPath;

    /**
     * Shared by the cancel button, which sets its cancelled flag, and by both install paths, which
     * read its APK path.
     */
    private ApkExtractor apkExtractor = new ApkExtractor();

    private TextView progressText;
    private long progress;
    private TextView statusText;
    /**
     * Cancelling sets the extractor's own flag as well as calling cancel(true), which interrupts
     * doInBackground; after cancel, AsyncTask calls onCancelled instead of onPostExecute, so no
     * result toast or install follows.
     */
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.CancelBtn:
                    apkExtractor.setCancelled(true);
                    cancel(true);
                    activity.finish();
                    break;
            }

        }
    };

    /**
     * Only stores the arguments; views and the callback are set up in onPreExecute.
     */
    public ZipInstallTask(Activity activity, String zipPath, String exportPath, long totalSize) {
        this.activity = activity;
        this.zipPath = zipPath;
        this.exportPath = exportPath;
        this.totalSize = totalSize;
    }

    /**
     * 解压
     *
     * @param params 未使用 @return 解压结果
     */
    @Override
    protected Boolean doInBackground(Integer... params) {
        // Blocks until extraction ends; progress reaches the UI through progressCallback, so that
        // field must be set before this runs.
        boolean res = apkExtractor.extractZip(zipPath, exportPath, totalSize, progressCallback);

        if (res) {
            if (silentInstall) {
                // Publishing totalSize makes onProgressUpdate see progress equal to totalSize and
                // switch the status text before the install runs.
                publishProgress(totalSize);
                // The silent install runs here on the background thread; its code is kept for
                // showResultMessage on the UI thread.
                resultStatus = ApkUtils.installApkSilently(activity, apkExtractor.getApkPath());
            }
        }
        return res;
    }

    /**
     * 显示安装结果
     **/
    private void showResultMessage() {
        // Maps the silent install status to a string resource: 1, -1 to -24 and -100 to -110 each
        // have one, all shown with a duration of 5000. Status 0 and any other code show nothing.
        switch (resultStatus) {
            case 1:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_success, 5000);
                break;
            case -1:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err1, 5000);
                break;
            case -2:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err2, 5000);
                break;
            case -3:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err3, 5000);
                break;
            case -4:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err4, 5000);
                break;
            case -5:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err5, 5000);
                break;
            case -6:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err6, 5000);
                break;
            case -7:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err7, 5000);
                break;
            case -8:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err8, 5000);
                break;
            case -9:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err9, 5000);
                break;
            case -10:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err10, 5000);
                break;
            case -11:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err11, 5000);
                break;
            case -12:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err12, 5000);
                break;
            case -13:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err13, 5000);
                break;
            case -14:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err14, 5000);
                break;
            case -15:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err15, 5000);
                break;
            case -16:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err16, 5000);
                break;
            case -17:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err17, 5000);
                break;
            case -18:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err18, 5000);
                break;
            case -19:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err19, 5000);
                break;
            case -20:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err20, 5000);
                break;
            case -21:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err21, 5000);
                break;
            case -22:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err22, 5000);
                break;
            case -23:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err23, 5000);
                break;
            case -24:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err24, 5000);
                break;
            case -100:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err100, 5000);
                break;
            case -101:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err101, 5000);
                break;
            case -102:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err102, 5000);
                break;
            case -103:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err103, 5000);
                break;
            case -104:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err104, 5000);
                break;
            case -105:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err105, 5000);
                break;
            case -106:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err106, 5000);
                break;
            case -107:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err107, 5000);
                break;
            case -108:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err108, 5000);
                break;
            case -109:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err109, 5000);
                break;
            case -110:
                MessageUtil.showToastResDuration(activity,
                        R.string.install_err110, 5000);
                break;
            case 0:
                break;
        }
    }

    /**
     * 解压完成
     *
     * @param success true 解压成功 反之 解压失败
     */
    @Override
    protected void onPostExecute(Boolean success) {

        if (success) {
            // A fixed toast is shown first, then silent mode reports the stored status while
            // normal mode opens the installer for the extracted APK path.
            MessageUtil.showToast(activity, "\u89e3\u538b\u6210\u529f\uff01");
            if (silentInstall) {
                showResultMessage();
            } else {
                ApkUtils.installApk(activity, apkExtractor.getApkPath());
            }
        } else {
            MessageUtil.showToast(activity,
                    "\u89e3\u538b\u5931\u8d25,\u5982\u679c\u591a\u6b21\u89e3\u538b\u5931\u8d25\u8bf7\u91cd\u542f\u624b\u673a\u518d\u8bd5\uff01");
        }

        // Finished after both success and failure, closing the progress screen.
        activity.finish();
    }

    /**
     * 更新UI进度
     *
     * @param values 进度
     */
    @Override
    protected void onProgressUpdate(Long... values) {
        // Only the first value is used; each call replaces the shown progress.
        progress = values[0];
        String content = FileUtils.formatSize(progress) + "/"
                + FileUtils.formatSize(totalSize);
        progressText.setText(content);
        // Only in silent mode, the byte count is blanked and a fixed status text is shown once
        // progress equals totalSize, which doInBackground publishes before installing.
        if (totalSize == progress && silentInstall) {
            progressText.setText(" ");
            statusText.setText("\u6b63\u5728\u5b89\u88c5\u4e2d..");
        }
        // Computed in long before the cast: progress 512 of totalSize 2048 gives 51200 / 2048 =
        // 25.
        percent = (int) ((progress * 100L) / totalSize);
        progressbar.setProgress(percent);
    }

    /**
     * 解压前的准备
     */
    @Override
    protected void onPreExecute() {

        // isJingmoInstall decides whether doInBackground installs silently.
        silentInstall = AppPreferences.isJingmoInstall(activity);

        // The layout must contain these ids; a missing cancel button makes findViewById return
        // null and setOnClickListener throw.
        cancelBtn = (Button) activity.findViewById(R.id.CancelBtn);
        cancelBtn.setOnClickListener(cancelListener);
        progressbar = (ProgressBar) activity.findViewById(R.id.Zip_progressBar);
        progressText = (TextView) activity.findViewById(R.id.ZipProgress);
        statusText = (TextView) activity.findViewById(R.id.ZipStatus);
        // The callback forwards to publishProgress, which queues each value for onProgressUpdate
        // on the UI thread.
        progressCallback = new ProgressCallback() {
            @Override
            public void onProgress(long progress) {
                ZipInstallTask.this.publishProgress(progress);
            }
        };
    }

}
