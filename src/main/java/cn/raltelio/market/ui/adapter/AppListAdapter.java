/*
 * Backs a list of apps with reused rows, filling icon, title, size, style tags and an action
 * button from the AppInfo at each position. setApps swaps the whole backing list and asks the list
 * view to redraw. setShowLabel and setShowBroadcast only set flags that getView and the row click
 * read, so they take effect when rows are next bound. A row tap opens the detail screen with the
 * app as an extra, optionally sending a broadcast first, while the button hands the app to
 * AppActionHelper.
 */
package cn.raltelio.market.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.helper.AppFormatter;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.ui.activity.AppDetailActivity;
import cn.raltelio.market.util.AppActionHelper;
import cn.raltelio.market.util.broadcast.BroadcastReceiverHelper;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends BaseAdapter {

    /**
     * Starts empty so getCount is zero before setApps is called.
     */
    private List<AppInfo> apps = new ArrayList<AppInfo>();
    
    /**
     * Used as the context for inflating, resources and broadcasts, for registering image views
     * through addListener, and for starting activities.
     */
    private BaseActivity activity;
    private LayoutInflater inflater;
    private boolean showLabel;
    private boolean showBroadcast;
    public AppListAdapter(BaseActivity activity){
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Keeps the caller's list itself rather than a copy. It must be non-null, since getCount calls
     * size on it.
     */
    public void setApps(List<AppInfo> apps) {
        this.apps = apps;
        notifyDataSetChanged();
    }
    
    /**
     * When set, a header prompt appears above each run of apps of the same type, and a row tap
     * also sends the broadcast.
     */
    public void setShowLabel(boolean show){
    	this.showLabel = show;
    }
    
    /**
     * Only affects the row click, adding the broadcast even when labels are off.
     */
    public void setShowBroadcast(boolean show){
    	this.showBroadcast = show;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    /**
     * Rows read apps directly by position, so this returns no item object.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("NewApi")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated and its children looked up once, with the holder stored as the
        // row's tag. A recycled row gets its holder back from the tag, so every field below is set
        // again on each bind.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_app, null);
            holder.photo = (DynamicImageView)convertView.findViewById(R.id.div_photo);
            holder.titleText = (TextView)convertView.findViewById(R.id.tv_title);
            holder.styleLayout = (LinearLayout) convertView.findViewById(R.id.ll_style);
            holder.downloadButton = (Button)convertView.findViewById(R.id.btn_download);
            holder.sizeText = (TextView)convertView.findViewById(R.id.tv_size);
            holder.promptText = (TextView)convertView.findViewById(R.id.tv_prompt);
            holder.tagIcon = (ImageView) convertView.findViewById(R.id.iv_tag);
            holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rl_list);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        final AppInfo app = apps.get(position);
        
        // set App type
        holder.promptText.setVisibility(View.GONE);
        // The prompt was hidden just above because a recycled row may still show it. It reappears
        // only at position 0 or where the type differs from the previous app. Example: types
        // [1,1,2,2] show the prompt at positions 0 and 2.
        if(showLabel && (position == 0 || apps.get(position-1).getType() != app.getType())){
        	holder.promptText.setVisibility(View.VISIBLE);
        	// Type 1 gets the detail_version text; any other type gets detail_suggest.
        	if(app.getType() == 1){
        		holder.promptText.setText(R.string.detail_version);
        	}else{
        		holder.promptText.setText(R.string.detail_suggest);
        	}
        }
        
        //set style
        int resId = AppFormatter.getTagIcon(activity, app.getStyle());
        // A resource id of 0 means AppFormatter returned no icon for the style, so the image is
        // cleared rather than left over from the row's previous app.
        if(resId != 0){
            holder.tagIcon.setImageResource(resId);
        }else{
            holder.tagIcon.setImageBitmap(null);
        }
        
        //set photo
        activity.addListener(holder.photo);
        holder.photo.load(app.getIcon());
        
        holder.titleText.setText(app.getTitle());
        // The size goes through AppFormatter.formatSizeMb before display.
        holder.sizeText.setText(AppFormatter.formatSizeMb(app.getSize()));


        // A new listener is made on each bind and captures the final app, so a recycled row opens
        // the app at its current position, not the one it showed before.
        holder.rowLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(showLabel || showBroadcast){
            		// The action comes from BroadcastReceiverHelper.buildAction with code 10. It
            		// is sent before the detail screen starts.
            		Intent intent = new Intent(BroadcastReceiverHelper.buildAction(activity,10));
                    activity.sendBroadcast(intent);
            	}

                Intent intent = new Intent(activity, AppDetailActivity.class);
                intent.putExtra("extra_app", app);
                activity.startActivity(intent);
            }
        });
        
        // The button carries its app as a tag, and its label comes from AppActionHelper for the
        // current app state.
        holder.downloadButton.setTag(app);
        holder.downloadButton.setText(AppActionHelper.getAppActionText(activity, app));
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AppActionHelper.performAppAction(activity, app);
            }
        });
        
        // Tags from the previous bind are removed first, otherwise recycled rows would pile up
        // tags. The style string is split on a literal pipe (escaped for the regex): "RPG|Online"
        // yields two tags, and every piece is shown with no cap.
        holder.styleLayout.removeAllViews();
        if(!StringUtils.isEmpty(app.getStyle())){
            String[] styles = app.getStyle().split("\\|");
            // The same dimension serves as the horizontal padding inside each tag and the right
            // margin between tags.
            int padding = activity.getResources().getDimensionPixelSize(R.dimen.size3);
            for(int i=0; i<styles.length; i++){
                TextView textView = new TextView(activity);
                textView.setBackgroundResource(R.color.blue_normal);
                textView.setTextColor(activity.getResources().getColor(R.color.white));
                // The single-argument setTextSize takes scaled pixels, so tags follow the user's
                // font scale.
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
     * Caches one row's child views so getView avoids repeated findViewById calls.
     */
    public static class ViewHolder {
        public DynamicImageView photo;
        public LinearLayout styleLayout;
        public TextView titleText;
        public Button downloadButton;
        public TextView sizeText;
        public ImageView tagIcon;
        public TextView promptText;
        public RelativeLayout rowLayout;
    }
}
