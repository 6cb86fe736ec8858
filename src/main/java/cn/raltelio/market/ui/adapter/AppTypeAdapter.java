/*
 * Feeds a list view with category rows, packing two TypeInfo entries into each row. getView maps
 * row position p to entries 2p and 2p+1, and hides the right-hand cell when the list has an odd
 * length. Each icon is registered with the hosting HomeActivity before it loads. Taps on either
 * cell go to that activity's onCategorySelected with the matching entry.
 */
package cn.raltelio.market.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.TypeInfo;
import cn.raltelio.market.ui.activity.HomeActivity;
import cn.raltelio.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

public class AppTypeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private HomeActivity activity;
	private List<TypeInfo> items = new ArrayList<TypeInfo>();
	
	public AppTypeAdapter(HomeActivity activity) {
		this.activity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Keeps the caller's list object itself and redraws; a null list would make getCount throw.
	 */
	public void setItems(List<TypeInfo> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	// two types are shown per row
	@Override
	public int getCount() {
		// Integer halves rounded up: 5 entries give 5/2 + 5%2 = 2 + 1 = 3 rows, 4 entries give 2
		// rows, and an empty list gives 0.
		return items.size() / 2 + items.size() % 2;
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
		// A fresh row is inflated and its views looked up once, then stored as the tag so recycled
		// rows skip findViewById.
		AppTypeHolder holder = null;
		if (convertView == null) {
			holder = new AppTypeHolder();
			convertView = inflater.inflate(R.layout.item_app_type, null);
			
			holder.layout1 = (LinearLayout) convertView.findViewById(R.id.ll1);
			holder.icon1 = (DynamicImageView) convertView.findViewById(R.id.div_photo1);
			holder.title1 = (TextView) convertView.findViewById(R.id.tv_title1);
			holder.count1 = (TextView) convertView.findViewById(R.id.tv_count1);
			holder.layout2 = (LinearLayout) convertView.findViewById(R.id.ll2);
			holder.icon2 = (DynamicImageView) convertView.findViewById(R.id.div_photo2);
			holder.title2 = (TextView) convertView.findViewById(R.id.tv_title2);
			holder.count2 = (TextView) convertView.findViewById(R.id.tv_count2);
			
			convertView.setTag(holder);
		}
		holder = (AppTypeHolder) convertView.getTag();
		
		// Row 2 of a 5-entry list binds index 4 on the left; index 5 does not exist, so the check
		// below hides the right cell.
		final TypeInfo type = items.get(position * 2);
		activity.addListener(holder.icon1);
		holder.icon1.load(type.getIcon());
		holder.title1.setText(type.getTypeName());
		holder.count1.setText(type.getAppSum() + "");
		holder.layout1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.onCategorySelected(type);
			}
		});
		
		// INVISIBLE keeps the cell's space in the layout, unlike GONE.
		if(items.size() <= position * 2 + 1) {
			holder.layout2.setVisibility(View.INVISIBLE);
			return convertView;
		}
		
		// A recycled row may have been hidden for an odd tail, so visibility has to be restored
		// here.
		holder.layout2.setVisibility(View.VISIBLE);
		final TypeInfo nextType = items.get(position * 2 + 1);
		activity.addListener(holder.icon2);
		holder.icon2.load(nextType.getIcon());
		holder.title2.setText(nextType.getTypeName());
		holder.count2.setText(nextType.getAppSum() + "");
		holder.layout2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.onCategorySelected(nextType);
			}
		});
		return convertView;
	}
	
	public static class AppTypeHolder{
		public DynamicImageView icon1;
		public DynamicImageView icon2;
		public TextView title1;
		public TextView title2;
		public TextView count1;
		public TextView count2;
		
		public LinearLayout layout1;
		public LinearLayout layout2;
	}
	
}
