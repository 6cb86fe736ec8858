/*
 * Lists the app's net-disk names as buttons. A tap either adds the app from its record or opens
 * DownloadTypeActivity with that net-disk entry, and both paths finish the activity. The Handler
 * turns a message that carries page text under "Html" into a client deep link, using a share id
 * and uk for what 0 or a shortkey for what 1. Whenever no key is found or no app handles the link,
 * the Handler falls back to openDownloadType with the message's "DownloadUrl".
 */
package cn.raltelio.market.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.helper.AppManager;
import cn.raltelio.market.ui.activity.DownloadTypeActivity;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.text.StringUtils;

public class DownloadCheckAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private AppInfo app;
    private String[] names;

    public DownloadCheckAdapter(Activity activity, AppInfo app) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.app = app;
        // The names are read once here. getCount and getView then use this array and do not ask
        // the app again.
        names = this.app.getNetDiskNames();
    }

    // Opens the net-disk client for a parsed share page, otherwise falls back to the download page
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler is bound to the looper of the thread that creates the
            // adapter, so messages are handled on that thread.
            switch (msg.what) {
                case 0: {
                    Bundle data = msg.getData();
                    String html = data.getString("Html");
                    if (html != null) {
                        // The page text holds quotes escaped with backslashes. For example,
                        // \"shareid\":12345,\"uk\":678,\" gives a shareId of "12345" and a uk of
                        // "678", each cut at the next ,\" sequence.
                        String shareId = StringUtils.substringBetween(html, "\\\"shareid\\\":", ",\\\"");
                        String uk = StringUtils.substringBetween(html, "\\\"uk\\\":", ",\\\"");
                        // Both values are needed. If either is missing, the flow falls back to the
                        // download-type page.
                        if (!StringUtils.isEmpty(shareId) && !StringUtils.isEmpty(uk)) {
                            String url = "baiduyun://127.0.0.1/action.DOWNLOAD?shareid=" + shareId + "&uk=" + uk + "&username=DemoStore";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // startActivity throws ActivityNotFoundException when nothing handles
                            // the scheme, and that case falls back to the download-type page.
                            try {
                                activity.startActivity(intent);
                                activity.finish();
                            } catch (Exception e) {
                                openDownloadType(app, data.getString("DownloadUrl"));
                            }
                        } else {
                            openDownloadType(app, data.getString("DownloadUrl"));
                        }
                    } else {
                        openDownloadType(app, data.getString("DownloadUrl"));
                    }
                    break;
                }
                case 1: {
                    Bundle data = msg.getData();
                    String html = data.getString("Html");
                    if (html != null) {
                        // Takes the text between shortkey=" and the following ">. For example,
                        // shortkey="abc"> gives "abc".
                        String shortKey = StringUtils.substringBetween(html, "shortkey=\"", "\">");
                        if (!StringUtils.isEmpty(shortKey)) {
                            String url = "app360://yunpan/download?shortkey=" + shortKey;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                activity.startActivity(intent);
                                activity.finish();
                            } catch (Exception e) {
                                openDownloadType(app, data.getString("DownloadUrl"));
                            }
                        } else {
                            openDownloadType(app, data.getString("DownloadUrl"));
                        }
                    } else {
                        openDownloadType(app, data.getString("DownloadUrl"));
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Passes the URL and the app to DownloadTypeActivity and then finishes the current activity.
     * The URL is null if the message bundle had no "DownloadUrl".
     */
    public void openDownloadType(AppInfo app, String url) {
        Intent downloadIntent = new Intent(activity, DownloadTypeActivity.class);
        downloadIntent.putExtra("extra_url", url);
        downloadIntent.putExtra("extra_app", app);
        activity.startActivity(downloadIntent);
        activity.finish();
    }

    @Override
    public int getCount() {
        return names.length;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            CheckViewHolder holder = new CheckViewHolder();
            convertView = inflater.inflate(R.layout.item_dt_check, null);
            holder.downloadButton = (Button) convertView.findViewById(R.id.wapdown);
            convertView.setTag(holder);
        }
        final CheckViewHolder holder = (CheckViewHolder) convertView.getTag();
        final String name = names[position];
        holder.downloadButton.setText(name);
        // A new listener is set on each bind and captures this row's final position.
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions at or past the net-disk count add the app from its record instead. For
                // example, with three names and a count of 2, position 2 takes this branch.
                if (position >= app.getNetDiskCount()) {
                    AppManager.addAppFromRecord(activity, app);
                    activity.finish();
                } else {
                    // A pan.baidu.com entry only shows a toast while the com.baidu.netdisk package
                    // is not installed, and the activity stays open in that case.
                    if (app.getNetDiskTitleAt(position).contains("pan.baidu.com") && DeviceUtils.getAppVersionCode(activity, "com.baidu.netdisk") == -1) {
                        MessageUtil.showToast(activity, "您未安装百度网盘客户端无法使用百度网盘下载");
                    } else {
                        Intent downloadIntent = new Intent(activity, DownloadTypeActivity.class);
                        // The net-disk entry text itself is sent as the URL extra.
                        downloadIntent.putExtra("extra_url", app.getNetDiskTitleAt(position));
                        downloadIntent.putExtra("extra_app", app);
                        activity.startActivity(downloadIntent);
                        activity.finish();
                    }
                }
            }
        });
        return convertView;
    }

    /**
     * Holds the single button, kept in the row's tag for reuse.
     */
    public static class CheckViewHolder {
        public Button downloadButton;
    }
}
