/*
 * Binds favourite apps to rows with a selection checkbox, icon, title plus version, size, up to
 * three style tags and an action button. Toggling the checkbox flips the featured flag in place on
 * the AppInfo from setItems and then notifies the optional OnFavChangeListener, so the host reads
 * selections from the objects it passed in. The action button looks up the app's download order
 * through AppManager. It then launches, starts, enqueues, unzips or installs it through
 * AppActionHelper, DownloadDispatcher, DownloadDao, DataPackageManager or MessageService,
 * depending on the order's status and cached files. A row tap opens the detail screen.
 */
package cn.raltelio.market.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.helper.AppFormatter;
import cn.raltelio.market.helper.AppManager;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.data.database.DownloadDao;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.data.gift.AppOrder;
import cn.raltelio.market.service.MessageService;
import cn.raltelio.market.ui.activity.AppDetailActivity;
import cn.raltelio.market.ui.activity.DownloadActivity;
import cn.raltelio.market.util.AppActionHelper;
import cn.raltelio.market.util.common.FileUtils;
import cn.raltelio.market.util.broadcast.DataPackageManager;
import cn.raltelio.market.util.download.task.DownloadDispatcher;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.dialog.SystemInfo;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

public class FavoriteAppAdapter extends BaseAdapter {

    /**
     * Starts empty so getCount is zero until setItems is called.
     */
    private List<AppInfo> items = new ArrayList<AppInfo>();
    
    private BaseActivity activity;
    private LayoutInflater inflater;

    public FavoriteAppAdapter(BaseActivity activity){
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    
    /**
     * Optional. It stays null until setOnFavChangeListener, and the checkbox click checks for null
     * before calling it.
     */
    private OnFavChangeListener listener;
    /**
     * Carries no arguments, so a receiver must scan the items' featured flags to learn what
     * changed.
     */
    public static interface OnFavChangeListener{
    	public void onChanged();
    }
    public void setOnFavChangeListener(OnFavChangeListener listener){
    	this.listener = listener;
    }
    
    /**
     * Keeps the caller's list rather than a copy, so checkbox changes land on the caller's AppInfo
     * objects. It must be non-null for getCount.
     */
    public void setItems(List<AppInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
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
        final ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            // A new row inflates item_fav and caches its children in a holder tagged on the row.
            // Recycled rows reuse that holder, so every view below is reset on each bind.
            convertView = inflater.inflate(R.layout.item_fav, null);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_delete);
            holder.photo = (DynamicImageView)convertView.findViewById(R.id.div_photo);
            holder.titleText = (TextView)convertView.findViewById(R.id.tv_title);  
            holder.styleLayout = (LinearLayout)convertView.findViewById(R.id.ll_style);
            holder.downloadButton = (Button)convertView.findViewById(R.id.btn_download);
            holder.sizeText = (TextView)convertView.findViewById(R.id.tv_size);
            holder.tagIcon = (ImageView) convertView.findViewById(R.id.iv_tag);
            holder.favLayout = (LinearLayout) convertView.findViewById(R.id.ll_fav);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        
        final AppInfo app = items.get(position);
        // The checkbox image is set from the featured flag on every bind: ic_checkbox_p when
        // featured, ic_checkbox_n otherwise. A recycled row then never shows the previous app's
        // state.
        holder.deleteIcon.setImageResource(app.isFeatured()?R.drawable.ic_checkbox_p:R.drawable.ic_checkbox_n);
        holder.deleteIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is flipped first, and the image and listener are updated from the new
				// value. The listener therefore sees the state after the click; v is the checkbox
				// view, hence the cast.
				app.setFeatured(!app.isFeatured());
				((ImageView)v).setImageResource(app.isFeatured()?R.drawable.ic_checkbox_p:R.drawable.ic_checkbox_n);
				
				if(listener != null){
					listener.onChanged();
				}
			}
		});
        
        //set style
        int resId = AppFormatter.getTagIcon(activity, app.getStyle());
        if(resId != 0){
            holder.tagIcon.setImageResource(resId);
        }else{
            holder.tagIcon.setImageBitmap(null);
        }
        
        //set photo
        activity.addListener(holder.photo);
        holder.photo.load(app.getIcon());
        
        // Title and version are joined with no separator, so title "Chess" and version "2.1" show
        // as "Chess2.1".
        holder.titleText.setText(app.getTitle()+app.getVersion());
        holder.sizeText.setText(AppFormatter.formatSizeMb(app.getSize()));

       
        // The whole favourite area opens the detail screen with the app under the "extra_app" key,
        // the same key the other adapters use.
        holder.favLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, AppDetailActivity.class);
                intent.putExtra("extra_app", app);
                activity.startActivity(intent);
				
			}
		});
        
        // The button label comes from AppActionHelper for the app's current state and is refreshed
        // whenever notifyDataSetChanged rebinds the row.
        holder.downloadButton.setTag(app);
        holder.downloadButton.setText(AppActionHelper.getAppActionText(activity, app));
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Without an order, the button either launches the installed app or starts
                // checkSdkAndStart. With an order, status 0 becomes 1 and is only saved;
                // status 1 becomes 0, is enqueued and then saved; any other status goes to the
                // file handling below.
                AppOrder order = AppManager.getApp(activity, app.getAppId());

                // Read before branching because both the no-order path and the finished-order path
                // compare it. A result of -1 is treated as not installed.
                int versionCode = DeviceUtils.getAppVersionCode(activity, app.getPackageName());
                if(order == null){
                	
                	// Launches only when the installed version code equals the listed one exactly.
                	// For example, installed 5 and listed 6 goes to checkSdkAndStart instead.
                	if(versionCode != -1 && versionCode == app.getVersionCode()){
                		PackageManager packageManager = activity.getPackageManager();  
                         Intent intent = packageManager.getLaunchIntentForPackage(app.getPackageName());  
                         activity.startActivity(intent);  
                	}else{
                        AppActionHelper.checkSdkAndStart(activity, app);
                	}
                    
                }else{
                    if(order.getStatus() == 0){
                        order.setStatus(1);
                        DownloadDao.updateDownloadStatus(activity, order);
                    }else if(order.getStatus() == 1){
                        order.setStatus(0);
                        // The order is handed to the dispatcher and then its status is saved, both
                        // after the status is set to 0.
                        DownloadDispatcher.enqueue(activity, order);
                        DownloadDao.updateDownloadStatus(activity, order);
                    }else{
                        // The branch runs only when the order has no file data, has zip status 1, or
                        // has zipCancelled set. Otherwise this click does nothing.
                        if(((StringUtils.isEmpty(order.getFileData()) || order.getZipStatus() == 1) || order.isZipCancelled())){
                        	
                        	// Same installed-version test as the no-order path. A matching install
                        	// is launched instead of reinstalled.
                        	if(versionCode != -1 && versionCode == app.getVersionCode()){
                        		PackageManager packageManager = activity.getPackageManager();  
                                 Intent intent = packageManager.getLaunchIntentForPackage(app.getPackageName());  
                                 activity.startActivity(intent);  
                        	}else{
                        		// Cache file names come from String.hashCode of the order's file
                        		// link and file data, so a given link always maps to the same
                        		// name. The hash is an int and may be negative, which gives a
                        		// leading minus in the name.
                        		String appCachePath = SystemInfo.getCachePath(activity) +"/7yaz/apps/" + order.getFileLink().hashCode() +".apk";
                                String obbCachePath = SystemInfo.getCachePath(activity) + "/7yaz/datas/" + order.getFileData().hashCode();
                                
                                // check if the apk or obb file has to be downloaded again
                                if((!StringUtils.isEmpty(app.getFileLink()) && !FileUtils.fileExists(appCachePath)) || (!StringUtils.isEmpty(order.getFileData()) && !FileUtils.fileExists(obbCachePath))){
                                    // When a required apk or data file is missing, the order's
                                    // downloaded and unzipped sizes, zip status and status are
                                    // zeroed before it is enqueued again and saved.
                                    order.setZipCancelled(false);
                                    order.setDataDownloaded(0L);
                                    order.setApkDownloaded(0L);
                                    order.setLastDownloadedSize(0L);
                                    order.setUnzippedSize(0L);
                                	order.setZipStatus(0);
                                	order.setStatus(0);
                                	
                                	// The order is enqueued and saved, then notifyDataSetChanged
                                	// rebinds rows so the button label reflects the reset order.
                                	DownloadDispatcher.enqueue(activity, order);
                                	DownloadDao.updateDownloadStatus(activity, order);
                                	
                                	notifyDataSetChanged();
                                }else{                		
                                	// Both files are present here. An order with file data is
                                	// resubmitted to DataPackageManager with unzipped size and zip status
                                	// reset; an order without it goes straight to install.
                                	if(!StringUtils.isEmpty(order.getFileData())){
                                		order.setZipCancelled(false);
                                		order.setUnzippedSize(0L);
                                		order.setZipStatus(0);
                                
                                		// The reset state is saved before the order is submitted
                                		// for unpacking, and the list is then redrawn to update
                                		// the label.
                                		DownloadDao.updateDownloadStatus(activity, order);
                                		DataPackageManager.submit(activity, order);
                                		
                                		notifyDataSetChanged();
                                	}else{
                                		// Installation goes through MessageService. When
                                		// AppPreferences.isJingmoInstall is true, DownloadActivity
                                		// is also opened.
                                		MessageService.installApp(activity, order);
                                		
                                		if(AppPreferences.isJingmoInstall(activity)){
                                			Intent intent = new Intent(activity, DownloadActivity.class);
                                            activity.startActivity(intent);
                                       }
                                	}
                                }
                        	}
                		}
                    }
                }
            }
        });
        
        // Old tags are removed because rows are recycled. At most three pipe-separated styles are
        // shown: "A|B|C|D" shows A, B and C, while "A" shows only A.
        holder.styleLayout.removeAllViews();
        if(!StringUtils.isEmpty(app.getStyle())){
            String[] styles = app.getStyle().split("\\|");
            int padding = activity.getResources().getDimensionPixelSize(R.dimen.size3);
            int loop = styles.length>3?3:styles.length;
            for(int i=0; i<loop; i++){
                TextView textView = new TextView(activity);
                textView.setBackgroundResource(R.drawable.bg_style);
                textView.setTextColor(activity.getResources().getColor(R.color.white));
                textView.setTextSize(12);
                textView.setGravity(Gravity.CENTER);
                textView.setText(styles[i]);
                textView.setPadding(padding, 0, padding, 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.rightMargin = padding;
                holder.styleLayout.addView(textView, params);
            }
        }
        return convertView;
    }
    
    /**
     * Caches one favourite row's child views, stored as the row's tag.
     */
    public static class ViewHolder {
        public ImageView deleteIcon;
        public LinearLayout styleLayout;
        public DynamicImageView photo;
        public TextView titleText;
        public Button downloadButton;
        public TextView sizeText;
        public ImageView tagIcon;
        public LinearLayout favLayout;
    }
}
