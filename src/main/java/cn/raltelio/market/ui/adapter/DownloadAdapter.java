/*
 * Binds download tasks into rows, each with a selection checkbox, a cover, a title, progress,
 * speed, size, and a status action area. Tapping the checkbox flips the task's checked flag in
 * place and notifies the SelectionListener. Tapping the status area hands the task to
 * AppActionHelper.performAppAction and then refreshes every row. Tapping the row itself sends the
 * broadcast built for code 10 and then opens AppDetailActivity with the task. Binding also writes
 * back into the tasks: it stores the last downloaded or unzipped size as the baseline for the
 * speed shown on the next bind, and it moves a task to the installed state once the device reports
 * the exact version.
 */
package cn.raltelio.market.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.AppOrder;
import cn.raltelio.market.helper.AppFormatter;
import cn.raltelio.market.ui.activity.AppDetailActivity;
import cn.raltelio.market.util.AppActionHelper;
import cn.raltelio.market.util.broadcast.BroadcastReceiverHelper;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.CustomProgressBar;
import cn.raltelio.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds download tasks. Status selects the row state: 0 shows live progress with a pause icon, 1
 * shows progress with a resume icon, and any other value shows the unzip or install state.
 */
public class DownloadAdapter extends BaseAdapter {

    private BaseActivity activity;
    private LayoutInflater inflater;
    private List<AppOrder> tasks = new ArrayList<AppOrder>();
    private SelectionListener listener;

    public DownloadAdapter(BaseActivity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Looks up a string array entry by position. A value outside the array's bounds throws
     * ArrayIndexOutOfBoundsException, so status and install-status values must stay inside the
     * arrays they index.
     */
    private String getStatusText(int index, int arrayId) {
        return activity.getResources().getStringArray(arrayId)[index];
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setTasks(List<AppOrder> tasks) {
        // The list is kept by reference. Checkbox taps therefore change the same AppOrder objects
        // that the caller holds.
        this.tasks = tasks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadViewHolder holder;
        if (convertView == null) {
            holder = new DownloadViewHolder();
            convertView = inflater.inflate(R.layout.item_download, null);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_delete);
            holder.cover = (DynamicImageView) convertView.findViewById(R.id.div_photo);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
            holder.statusView = (TextView) convertView.findViewById(R.id.tv_status);
            holder.speedView = (TextView) convertView.findViewById(R.id.tv_speed);
            holder.sizeView = (TextView) convertView.findViewById(R.id.tv_size);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_status);
            holder.nextStatusView = (TextView) convertView.findViewById(R.id.tv_next_status);
            holder.progressBar = (CustomProgressBar) convertView.findViewById(R.id.cpb);
            holder.statusLayout = (LinearLayout) convertView.findViewById(R.id.ll_status);
            convertView.setTag(holder);
        } else {
            holder = (DownloadViewHolder) convertView.getTag();
        }

        final AppOrder task = tasks.get(position);

        // The checkbox image is set again from the flag on each bind, because a recycled row still
        // shows the previous task's state.
        holder.deleteIcon.setImageResource(task.isChecked() ?
                R.drawable.ic_checkbox_p :
                R.drawable.ic_checkbox_n);

        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped on the task itself, and only the tapped view is redrawn,
                // without rebinding the list.
                task.setChecked(!task.isChecked());
                ((ImageView) v).setImageResource(task.isChecked() ?
                        R.drawable.ic_checkbox_p :
                        R.drawable.ic_checkbox_n);
                if (listener != null) {
                    listener.onSelectionChanged();
                }
            }
        });

        activity.addListener(holder.cover);
        // The icon is loaded without a check for an empty value.
        holder.cover.load(task.getIcon());
        holder.titleView.setText(task.getTitle());
        holder.statusView.setTag(task);

        // The installed flag is cleared on every bind and set again only in the version-match
        // branch below, so it follows the latest check.
        task.setInstalled(false);
        if (task.getStatus() == 0) {
            holder.statusView.setText(getStatusText(task.getStatus(), R.array.download_status));
            holder.progressBar.setVisibility(View.VISIBLE);
            if (task.getSize() > 0) {
                // Both bars show a percentage of the task size multiplied by 1024, one for data
                // and one for the APK. For example, a size of 2,048 with 1,048,576 data downloaded
                // gives 100 × 1,048,576 / 2,097,152 = 50. When the size is 0 the call is skipped,
                // which avoids a division by zero, and the bar keeps whatever progress it last
                // held.
                holder.progressBar.setProgress((int) (100 * task.getDataDownloaded() / (task.getSize() * 1024)), (int) (100 * task.getApkDownloaded() / (task.getSize() * 1024)));
            }

            // Speed is the growth of the total since this task was last bound, so "/s" holds only
            // if rows are rebound about once a second. For example, 1,000 then 1,512 shows
            // formatSizeKb(512) + "/s"; the first bind (baseline 0) shows zero.
            long size = task.getDownloadedSize();
            long beforeSize = task.getLastDownloadedSize();

            Log.e("size", size + "");
            Log.e("beforeSize", beforeSize + "");
            task.setLastDownloadedSize(size);

            // A downloaded size of 0 shows the connecting text instead of a speed.
            if (size == 0) {
                holder.speedView.setText(R.string.download_connecting);
            } else {
                holder.speedView.setText(AppFormatter.formatSizeKb(beforeSize == 0 ? 0 : size - beforeSize) + "/s");
            }
            holder.sizeView.setText(AppFormatter.formatSizeGb(size) + "/" + AppFormatter.formatSizeMb(task.getSize()));
            holder.statusIcon.setBackgroundResource(R.drawable.ic_pause);
            holder.nextStatusView.setText(getStatusText(task.getStatus(), R.array.download_next_status));
            // Status 0 alone does not mean data is flowing. A task that is not running is shown as
            // waiting, with a blank speed.
            if (!task.isRunning()) {
                holder.statusView.setText(R.string.download_waiting);
                holder.speedView.setText("");
            }
        } else if (task.getStatus() == 1) {
            // Error types 1 and 2 get specific messages with a retry action. Any other value uses
            // the status's array text.
            if (task.getErrorCode() == 1) {
                holder.statusView.setText(R.string.download_network_err);
                holder.nextStatusView.setText(R.string.download_retry);
            } else if (task.getErrorCode() == 2) {
                holder.statusView.setText(R.string.download_network_file_err);
                holder.nextStatusView.setText(R.string.download_retry);
            } else {
                holder.statusView.setText(getStatusText(task.getStatus(), R.array.download_status));
                holder.nextStatusView.setText(getStatusText(task.getStatus(), R.array.download_next_status));
            }
            // The percentages are computed the same way as for status 0.
            holder.progressBar.setVisibility(View.VISIBLE);
            if (task.getSize() > 0) {
                holder.progressBar.setProgress((int) (100 * task.getDataDownloaded() / (task.getSize() * 1024)), (int) (100 * task.getApkDownloaded() / (task.getSize() * 1024)));
            }
            holder.speedView.setText("");

            // The speed baseline is not updated in this state. After resuming, the first speed is
            // measured from the size recorded at the last status-0 bind.
            long size = task.getDownloadedSize();
            holder.sizeView.setText(AppFormatter.formatSizeGb(size) + "/" + AppFormatter.formatSizeMb(task.getSize()));
            holder.statusIcon.setBackgroundResource(R.drawable.ic_resume);
        } else if (!StringUtils.isEmpty(task.getFileData()) && task.getZipStatus() != 1 && !task.isZipCancelled()) {
            // Reached only with a zip path, a zip status other than 1, and not yet unzipped.
            // zipSizeKb must be nonzero for the percentage below.
            holder.statusView.setText(R.string.zip_status);
            holder.progressBar.setVisibility(View.VISIBLE);
            // The unzip progress divides the unzipped size by the data size multiplied by 1024.
            // For example, a data size of 4,096 with 2,097,152 unzipped gives 50.
            holder.progressBar.setProgress((int) (100 * task.getUnzippedSize() / (task.getDataSize() * 1024)));

            long size = task.getUnzippedSize();
            long beforeSize = task.getLastUnzippedSize();

            // The stored baseline becomes the reference point for the unzip speed on the next
            // bind.
            task.setLastUnzippedSize(size);

            // On the first bind (baseline 0), or when the unzipped size went backwards, the speed
            // shows as zero.
            if (beforeSize != 0 && size - beforeSize >= 0) {
                holder.speedView.setText(AppFormatter.formatSizeKb(size - beforeSize) + "/s");
            } else {
                holder.speedView.setText(AppFormatter.formatSizeKb(0) + "/s");
            }

            // For unzipping, the size text pairs the unzipped amount with the data size, not the
            // download size.
            holder.sizeView.setText(AppFormatter.formatSizeGb(task.getUnzippedSize()) + "/" + AppFormatter.formatSizeMb(task.getDataSize()));
            // The cancel icon and the zip_cancel label make the status area's action apply to the
            // unzip.
            holder.statusIcon.setBackgroundResource(R.drawable.ic_cancel);
            holder.nextStatusView.setText(R.string.zip_cancel);
        } else {
            // -1 means not installed. Only an exact version match counts as installed, and it
            // moves the task to status 2, zip status 2 and unzip cancelled, so later binds skip the
            // unzip state.
            int versionCode = DeviceUtils.getAppVersionCode(activity, task.getPackageName());
            if (versionCode != -1 && versionCode == task.getVersionCode()) {
                task.setInstalled(true);
                task.setZipCancelled(true);
                task.setStatus(2);
                task.setZipStatus(2);
                holder.statusView.setText(R.string.install_success);
                holder.progressBar.setVisibility(View.GONE);
                // Once installed, the speed text holds the task's total size and the size text is
                // blanked.
                holder.speedView.setText(AppFormatter.formatSizeMb(task.getSize()));
                holder.sizeView.setText("");
                holder.statusIcon.setBackgroundResource(R.drawable.ic_start);
                holder.nextStatusView.setText(R.string.download_next_status);
            } else {
                // Tasks whose unzip failed show the zip-exception text. Other tasks index
                // install_status by getInstallStatus().
                if (task.isZipFailed()) {
                    holder.statusView.setText(R.string.zip_exception);
                } else {
                    holder.statusView.setText(getStatusText(task.getInstallStatus(), R.array.install_status));
                }
                holder.progressBar.setVisibility(View.GONE);
                holder.speedView.setText(AppFormatter.formatSizeMb(task.getSize()));
                holder.sizeView.setText("");
                holder.statusIcon.setBackgroundResource(R.drawable.ic_install);
                // The next-step label reuses the install status as its index into
                // download_next_status2.
                holder.nextStatusView.setText(getStatusText(task.getInstallStatus(), R.array.download_next_status2));
            }
        }

        // Each tap runs the task's current action and then rebinds all rows to show the new state.
        // Every rebind also advances the speed baselines, so an extra refresh shortens the
        // interval that a "/s" value covers.
        holder.statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppActionHelper.performAppAction(activity, task);
                DownloadAdapter.this.notifyDataSetChanged();
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The broadcast goes out before AppDetailActivity is started with the task as its
                // extra.
                Intent intent = new Intent(BroadcastReceiverHelper.buildAction(activity, 10));
                activity.sendBroadcast(intent);
                Intent detailIntent = new Intent(activity, AppDetailActivity.class);
                detailIntent.putExtra("extra_app", task);
                activity.startActivity(detailIntent);
            }
        });

        return convertView;
    }

    /**
     * Caches the row's views in its tag, so a recycled row skips the findViewById lookups.
     */
    public static class DownloadViewHolder {
        public ImageView deleteIcon;
        public DynamicImageView cover;
        public TextView titleView;
        public TextView statusView;
        public TextView speedView;
        public TextView sizeView;
        public ImageView statusIcon;
        public TextView nextStatusView;
        public CustomProgressBar progressBar;
        public LinearLayout statusLayout;
    }

    public interface SelectionListener {
        /**
         * Called with no arguments after each checkbox toggle. The listener has to read the
         * checked flags from the tasks itself.
         */
        public void onSelectionChanged();
    }
}
