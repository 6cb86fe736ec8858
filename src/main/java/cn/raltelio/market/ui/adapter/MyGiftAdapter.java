/*
 * Lists gifts the user already holds, showing icon, name, redeem code and content. A button copies
 * the code to the clipboard and a detail area opens GiftDetailActivity. setGifts replaces the list
 * and redraws. Listeners are rebound with the final gift on every getView, so recycled rows act on
 * the gift at their current position.
 */
package cn.raltelio.market.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.GiftInfo;
import cn.raltelio.market.ui.activity.GiftDetailActivity;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

public class MyGiftAdapter extends BaseAdapter {

    /**
     * Starts empty so getCount is zero until setGifts is called.
     */
    private List<GiftInfo> gifts = new ArrayList<GiftInfo>();
    private boolean showProgress;
    
    private BaseActivity activity;
    private LayoutInflater inflater;

    public MyGiftAdapter(BaseActivity activity){
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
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
            // A new row inflates item_gift_my and caches its children. Recycled rows reuse them
            // through the tag.
            convertView = inflater.inflate(R.layout.item_gift_my, null);
            holder.photo = (DynamicImageView)convertView.findViewById(R.id.div_photo);
            holder.titleText = (TextView)convertView.findViewById(R.id.tv_title);
            holder.codeText = (TextView)convertView.findViewById(R.id.tv_code);
            holder.contentText = (TextView) convertView.findViewById(R.id.GiftCodeContent);
            holder.copyButton = (Button)convertView.findViewById(R.id.btn_copy);
            holder.detailView = convertView.findViewById(R.id.ll_detail);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        
        final GiftInfo gift = gifts.get(position);
        // set photo
        activity.addListener(holder.photo);
        holder.photo.load(gift.getIcon());
        // Pipes are stripped from the name, so "Gold|Pack" shows as "GoldPack".
        holder.titleText.setText(gift.getName().replace("|", ""));
        // The code is shown after a fixed label prefix.
        holder.codeText.setText("兑换码:"+gift.getGiftCode());
        holder.contentText.setText(gift.getContent());

        
        holder.copyButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the raw code is copied, without the label prefix shown in the row. The
				// toast repeats the copied code.
				DeviceUtils.copyToClipboard(activity, gift.getGiftCode());
				MessageUtil.showToast(activity, "复制兑换码成功:"+gift.getGiftCode());
			}
		});
		holder.detailView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

                Intent intent = new Intent(activity, GiftDetailActivity.class);
                // The gift is passed under the "extra_app" key, as in GiftAdapter.
                intent.putExtra("extra_app", gift);
                activity.startActivity(intent);
			}
		});
		return convertView;
	}
	
	/**
	 * Caches one owned-gift row's child views, stored as the row's tag.
	 */
	public static class ViewHolder {
        public DynamicImageView photo;
        public TextView titleText;
        public TextView codeText;
        public TextView contentText;
        public Button copyButton;
        public View detailView;
    }
}
