package cn.raltelio.market.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages are prebuilt views. Each is added on instantiate and removed on destroy, and the view
 * itself is the key object, compared by identity.
 */
public class ViewPagerAdapter2 extends PagerAdapter {
    // 界面列表
    List<View> views = new ArrayList<View>();

    /**
     * Keeps the caller's list, so any change to it needs notifyDataSetChanged on this adapter.
     */
    public ViewPagerAdapter2(List<View> views) {
        this.views = views;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {     
        return view == object;
    }
}
