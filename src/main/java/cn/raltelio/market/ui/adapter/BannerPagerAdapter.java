/*
 * Supplies the pages of a banner ViewPager from a list of AppInfo entries, each page showing an
 * image and a title. instantiateItem inflates a fresh page, registers its image with the hosting
 * HomeActivity and adds the page to the container. destroyItem removes the page and unregisters
 * that same image, so the two calls stay paired. A tap on a page opens either an app detail screen
 * or a subject detail screen built from the entry's fields.
 */
package cn.raltelio.market.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.AlbumInfo;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.ui.activity.AppDetailActivity;
import cn.raltelio.market.ui.activity.HomeActivity;
import cn.raltelio.market.ui.activity.SubjectDetailActivity;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

public class BannerPagerAdapter extends PagerAdapter{
	private LayoutInflater inflater;
	private HomeActivity activity;
	private List<AppInfo> items = new ArrayList<AppInfo>();
	
	public BannerPagerAdapter(HomeActivity activity){
		this.activity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setItems(List<AppInfo> items) {
		this.items = items;
		notifyDataSetChanged(); // 必须添加代码，数据更新再改adapter里面去
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the root view returned by instantiateItem, which is also what
		// isViewFromObject compares against.
		View child = (View) object;
		container.removeView(child);
		DynamicImageView div = (DynamicImageView) child.findViewById(R.id.div_image);
		activity.removeListener(div);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// 为了使用PagerAdapter更流畅,可以考虑使用缓存;
		View layout = inflater.inflate(R.layout.item_ad, null);

		DynamicImageView div = (DynamicImageView) layout.findViewById(R.id.div_image);
		activity.addListener(div);
		// Thumbnail bounds are set to the screen's width and height before load is called.
		div.setThumbnailWidth(MessageUtil.getScreenWidth(activity));
		div.setThumbnailHeight(MessageUtil.getScreenHeight(activity));
		div.load(items.get(position).getIcon());
		
		div.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The entry is read at click time from the current list, so after setItems a tap
				// acts on whatever entry now sits at this position.
				AppInfo item = items.get(position);
				// type 1 opens the app detail, anything else opens a subject
				if(item.getType() == 1) {
					Intent intent = new Intent(activity, AppDetailActivity.class);
					intent.putExtra("extra_app", item);
					activity.startActivity(intent);
				} else {
					Intent intent = new Intent(activity, SubjectDetailActivity.class);
					// A subject screen takes an AlbumInfo, so one is built from the banner's
					// title, with the app id used as the album id.
					AlbumInfo subject = new AlbumInfo();
					subject.setTitle(item.getTitle());
					subject.setAlbumId(item.getAppId());
					intent.putExtra("extra_subject", subject);
					activity.startActivity(intent);
				}
			}
		});
		
		TextView tv = (TextView) layout.findViewById(R.id.tv_title);
		tv.setText(items.get(position).getTitle());

		// The pager expects the page to be added to the container here and returned as its key
		// object.
		container.addView(layout);
		return layout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
