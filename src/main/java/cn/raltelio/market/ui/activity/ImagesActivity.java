/*
 * Shows full-size images from a '|'-separated URL extra, starting at a given position, with a row
 * of radio buttons as page indicators that follow swipes. readIntentExtras must run before
 * initViews, because the indicator count and the first page come from the extras.
 */
package cn.raltelio.market.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.raltelio.market.R;
import cn.raltelio.market.ui.adapter.BigImagePagerAdapter;
import cn.raltelio.market.ui.widget.MyViewPager;
import cn.raltelio.market.util.ui.activity.BaseActivity;

public class ImagesActivity extends BaseActivity {

    /**
     * Starts empty, so buildIndicators would add no buttons if it ran before the extras are read.
     */
    private String[] urls = new String[] {};

    private int position;

    private MyViewPager viewPager;

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }
        
        @Override
        public void onPageScrolled(int position, float arg1, int arg2) {
        }

        @Override 
        public void onPageSelected(int position) {
            // The indicator's child index equals the page index, since buildIndicators adds one
            // button per URL in order.
            RadioGroup group = (RadioGroup) findViewById(R.id.rg);
            RadioButton rBtn = (RadioButton) group.getChildAt(position); 
            rBtn.setChecked(true);
        }
    };

    private void readIntentExtras() {
        // A position outside 0 to urls.length - 1 leaves no indicator checked.
        position = getIntent().getIntExtra("extra_position", 0);
        String joinedUrls = getIntent().getStringExtra("extra_urls");
        // Image URLs are passed as one string separated by '|'
        urls = joinedUrls.split("\\|");
    }

    private void initViews() {
        buildIndicators();
        viewPager = (MyViewPager) findViewById(R.id.vp);
        viewPager.setCannotY(true);
        BigImagePagerAdapter adapter = new BigImagePagerAdapter(activity);
        adapter.setUrls(urls);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(pageListener);
        viewPager.setCurrentItem(position);
    }

    /**
     * Old buttons are removed first, so a rebuild does not add duplicates. For example, "a|b|c"
     * with position 1 gives three buttons with the second one checked.
     */
    private void buildIndicators() {
        RadioGroup group = (RadioGroup) findViewById(R.id.rg);
        group.removeAllViews();
        // One indicator per image
        for (int i=0; i<urls.length; i++) {
            RadioButton rBtn = (RadioButton) inflater.inflate(R.layout.item_radiobutton, null);
            group.addView(rBtn);
            if (position == i) {
                rBtn.setChecked(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images);
        readIntentExtras();
        initViews();
    }
}
