/*
 * Pages through an array of image URLs in a ViewPager. Each page loads one image at double the
 * screen size, with a progress bar tagged to the same URL. The image and the progress bar are
 * registered with the hosting BaseActivity when the page is created and unregistered in
 * destroyItem. Tapping any page finishes the activity.
 */
package cn.raltelio.market.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.raltelio.market.R;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.download.task.DownloadTask;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.DynamicImageView;
import cn.raltelio.market.util.ui.widget.DynamicProgressBar;

public class BigImagePagerAdapter extends PagerAdapter{
	private BaseActivity activity;
	/**
	 * Starts empty so getCount returns 0 before setUrls is called; passing null to setUrls would
	 * make getCount throw.
	 */
	private String[] urls = {};
	
	public BigImagePagerAdapter(BaseActivity activity) {
		this.activity = activity;
	}
	
	public void setUrls(String[] urls) {
		this.urls = urls;
		notifyDataSetChanged();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View child = (View) object;
		container.removeView(child);
		DynamicImageView im = (DynamicImageView) child.findViewById(R.id.div);
		activity.removeListener(im);
		DynamicProgressBar dpb = (DynamicProgressBar) child.findViewById(R.id.dpb);
		activity.removeListener(dpb);
	}

	@Override
	public int getCount() {
		return urls.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.item_big_img, null);

		DynamicImageView im = (DynamicImageView) layout.findViewById(R.id.div);
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		im.setShowType(DownloadTask.Style.BAR);
		im.setRotate(true);
		activity.addListener(im);
		// Bounds are twice the screen's width and height, for example 2160 by 3840 on a 1080 by
		// 1920 screen.
		im.setThumbnailWidth(MessageUtil.getScreenWidth(activity) * 2);
		im.setThumbnailHeight(MessageUtil.getScreenHeight(activity) * 2);
		
		DynamicProgressBar dpb = (DynamicProgressBar) layout.findViewById(R.id.dpb);
		activity.addListener(dpb);
		// The bar gets its URL tag before im.load runs, so the tag matches the image about to
		// load.
		dpb.setImageTag(urls[position]);
		im.load(urls[position]);
		
		container.addView(layout);
		
		return layout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
