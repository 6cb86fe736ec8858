/*
 * Lays AlbumInfo items out three to a row. getCount rounds the item count up to whole rows, and
 * getView fills a row's three cells from consecutive items and hides the cells past the end. Each
 * shown cell loads its icon, title and a count text. Tapping a cell opens SubjectDetailActivity
 * with that AlbumInfo as extra_subject. setItems swaps in the caller's list and refreshes.
 */
package cn.raltelio.market.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.AlbumInfo;
import cn.raltelio.market.ui.activity.SubjectActivity;
import cn.raltelio.market.ui.activity.SubjectDetailActivity;
import cn.raltelio.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid-like list: each row holds three AlbumInfo entries, side by side.
 */
public class SubjectAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private SubjectActivity activity;
	private List<AlbumInfo> items = new ArrayList<AlbumInfo>();

	public SubjectAdapter(SubjectActivity activity) {
		this.activity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setItems(List<AlbumInfo> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	// three subjects are shown per row, the last row may be partly empty
	@Override
	public int getCount() {
		// Integer ceiling of size/3: 7 items give (7+2)/3 = 3 rows, 6 give 2, and 0 gives 0.
		return (items.size() + 2) / 3;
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
		SubjectHolder holder = null;
		if (convertView == null) {
			holder = new SubjectHolder();
			convertView = inflater.inflate(R.layout.item_subject, null);

			holder.layouts = new LinearLayout[] { (LinearLayout) convertView.findViewById(R.id.ll1),
					(LinearLayout) convertView.findViewById(R.id.ll2), (LinearLayout) convertView.findViewById(R.id.ll3) };
			holder.icons = new DynamicImageView[] { (DynamicImageView) convertView.findViewById(R.id.div_photo1),
					(DynamicImageView) convertView.findViewById(R.id.div_photo2), (DynamicImageView) convertView.findViewById(R.id.div_photo3) };
			holder.names = new TextView[] { (TextView) convertView.findViewById(R.id.tv_name1),
					(TextView) convertView.findViewById(R.id.tv_name2), (TextView) convertView.findViewById(R.id.tv_name3) };
			holder.counts = new TextView[] { (TextView) convertView.findViewById(R.id.tv_count1),
					(TextView) convertView.findViewById(R.id.tv_count2), (TextView) convertView.findViewById(R.id.tv_count3) };

			convertView.setTag(holder);
		}
		holder = (SubjectHolder) convertView.getTag();

		// Row n shows items 3n, 3n+1 and 3n+2. Missing cells stay INVISIBLE so the row keeps its layout;
		// a recycled row must get its cells made visible again.
		for (int i = 0; i < 3; i++) {
			// Example with 7 items: row 2 covers indexes 6, 7 and 8, and only index 6 exists, so
			// cells 1 and 2 are hidden.
			if (items.size() <= position * 3 + i) {
				holder.layouts[i].setVisibility(View.INVISIBLE);
				continue;
			}
			holder.layouts[i].setVisibility(View.VISIBLE);
			// Declared final so the click listener below can capture this cell's album.
			final AlbumInfo subject = items.get(position * 3 + i);
			activity.addListener(holder.icons[i]);
			holder.icons[i].load(subject.getIcon());
			holder.names[i].setText(subject.getTitle());
			// Appending "" turns the total into a string for the subject_count format argument.
			holder.counts[i].setText(activity.getString(R.string.subject_count, subject.getTotal() + ""));
			// Each bind sets a new listener that replaces the old one, so a recycled cell never
			// opens the album it showed before.
			holder.layouts[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, SubjectDetailActivity.class);
					// putExtra with an object needs AlbumInfo to be Serializable or Parcelable.
					intent.putExtra("extra_subject", subject);
					activity.startActivity(intent);
				}
			});
		}
		return convertView;
	}

	public static class SubjectHolder {
		public LinearLayout[] layouts;
		public DynamicImageView[] icons;
		public TextView[] names;
		public TextView[] counts;
	}

}
