/*
 * Lists gifts with icon, name, content, a remaining-percentage bar and a collect button. The
 * collect request is sent only when the gift still has stock, its game is installed and a user id
 * is stored. Each failed check ends instead with a toast, a dialog offering the game's detail
 * screen, or a jump to login. setGifts replaces the list, and tapping a row's detail area opens
 * GiftDetailActivity with the gift.
 */
package cn.raltelio.market.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.request.GiftCodeMessageRequest;
import cn.raltelio.market.response.GiftCodeMessageTask;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.data.gift.GiftInfo;
import cn.raltelio.market.ui.activity.AppDetailActivity;
import cn.raltelio.market.ui.activity.GiftDetailActivity;
import cn.raltelio.market.ui.activity.LoginActivity;
import cn.raltelio.market.util.http.request.ApiResponse;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.CustomProgressBar;
import cn.raltelio.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

public class GiftAdapter extends BaseAdapter {

    /**
     * Starts empty so getCount is zero until setGifts is called.
     */
    private List<GiftInfo> gifts = new ArrayList<GiftInfo>();
    private boolean showProgress;
    
    private BaseActivity activity;
    private LayoutInflater inflater;

    public GiftAdapter(BaseActivity activity){
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Sends the gift code request for the stored user id. A GiftCodeMessageTask built with the same
     * gift id is passed to RequestManager along with it.
     */
    private void collectGift(int giftId){
        String userId = AppPreferences.getUserId(activity);

        GiftCodeMessageRequest request = new GiftCodeMessageRequest(ApiResponse.class,userId,giftId);

        GiftCodeMessageTask task = new GiftCodeMessageTask(giftId);
        RequestManager.startTask(activity,request,task);
    }
    
    /**
     * Keeps the caller's list itself and redraws. It must be non-null for getCount.
     */
    public void setGifts(List<GiftInfo> gifts) {
        this.gifts = gifts;
        notifyDataSetChanged();
    }
    
    public void setShowProgress(boolean show){
        this.showProgress = show;
    }

    @Override
    public int getCount() {
        return gifts.size();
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
            convertView = inflater.inflate(R.layout.item_gift, null);
            holder.photo = (DynamicImageView)convertView.findViewById(R.id.div_photo);
            holder.titleText = (TextView)convertView.findViewById(R.id.tv_title);
            holder.progressText = (TextView)convertView.findViewById(R.id.tv_progress);
            
            holder.codeText = (TextView) convertView.findViewById(R.id.GiftCodeContent);
            holder.progressBar = (CustomProgressBar)convertView.findViewById(R.id.cpb);
            holder.collectButton = (Button)convertView.findViewById(R.id.btn_collect);
            holder.detailView = convertView.findViewById(R.id.ll_detail);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        
        final GiftInfo gift = gifts.get(position);
        // set photo
        activity.addListener(holder.photo);
        holder.photo.load(gift.getIcon());
        // Every pipe is removed from the name, so "Starter|Pack" shows as "StarterPack".
        holder.titleText.setText(gift.getName().replace("|", ""));

        holder.codeText.setText(gift.getContent());
        // Integer arithmetic truncates the percentage. Surplus 37 of total 120 gives 3700/120 =
        // 30, used for both bar and text. Total must be non-zero.
        holder.progressBar.setProgress(gift.getSurplus()*100/gift.getTotal());
        holder.progressText.setText(gift.getSurplus()*100/gift.getTotal()+ "%");
        
        // The background and label are reset on every bind so recycled rows match their gift. The
        // click handler checks surplus again from the same gift object.
        if(gift.getSurplus() > 0){
            holder.collectButton.setBackgroundResource(R.drawable.btn_download);
            holder.collectButton.setText("领取");
        }else{
            holder.collectButton.setBackgroundResource(R.drawable.btn_download_p);
            holder.collectButton.setText("已领完");
        }
        holder.collectButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick( View v) {
				// check collect conditions
				if(gift.getSurplus() <= 0){
					MessageUtil.showToast(activity, "礼包已被领完！");
				}else{
					// check if the game is installed
					int versionCode = DeviceUtils.getAppVersionCode(activity, gift.getPackageName());
					
					// -1 means the game's package is not installed. The dialog's confirm button
					// opens the detail screen for a new AppInfo carrying only the game id, and the
					// cancel button has no listener.
					if(versionCode == -1){
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AppInfo app = new AppInfo();
								app.setAppId(gift.getGameId());
								Intent intent = new Intent(activity, AppDetailActivity.class);
				                intent.putExtra("extra_app", app);
				                activity.startActivity(intent);
							}
						};
						
						MessageUtil.showDialogWithButtons(activity, "提示", "您未安装该游戏，需要安装游戏后才能领取礼包。", "马上下载", listener, "取消", null);
						
					}else{			
						// check if the user is logged in
						if(StringUtils.isEmpty(AppPreferences.getUserId(activity))){
							MessageUtil.showToast(activity, "登录后才能领取礼包。");
                            Intent intent = new Intent(activity, LoginActivity.class);
                            activity.startActivity(intent);
						}else{                   
							collectGift(gift.getGiftId());
						}
					}
				}

			}
		});
	   holder.detailView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent(activity, GiftDetailActivity.class);
                 // The gift travels under the "extra_app" key, the same key the app adapters use
                 // for AppInfo.
                 intent.putExtra("extra_app", gift);
                 activity.startActivity(intent);
			}
		});
		return convertView;
	}
	
	/**
	 * Caches one gift row's child views, stored as the row's tag.
	 */
	public static class ViewHolder {
		public CustomProgressBar progressBar;
        public DynamicImageView photo;
        public TextView titleText;
        public TextView progressText;
        public TextView codeText;
        public Button collectButton;
        public View detailView;
    }
}
