/*
 * Lists installed apps as expandable rows, each with a selection checkbox, an uninstall area, a
 * detail button and a launch button. Row state lives on the AppInfo objects themselves: the
 * featured flag drives the checkbox and the checked flag drives the expand panel. Because of this,
 * a recycled row is redrawn from its entry on every bind. Selection changes and detail requests go
 * to an optional InstalledAppListener. Uninstalling goes through the AppManager helpers and then
 * reloads the list from them.
 */
package cn.raltelio.market.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.helper.AppFormatter;
import cn.raltelio.market.util.dialog.MessageUtil;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private List<AppInfo> items = new ArrayList<AppInfo>();
	/**
	 * Optional; every callback site checks for null, so without a listener those notifications are
	 * skipped.
	 */
	private InstalledAppListener listener;

	public InstalledAppAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setListener(InstalledAppListener listener) {
		this.listener = listener;
	}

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
		// A fresh row is inflated and its views looked up once, then kept as the tag so recycled
		// rows reuse them.
		InstalledAppHolder holder = null;
		if (convertView == null) {
			holder = new InstalledAppHolder();
			convertView = inflater.inflate(R.layout.item_am_installed, null);
			
			holder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_delete);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_photo);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.version = (TextView) convertView.findViewById(R.id.tv_version);
			holder.size = (TextView) convertView.findViewById(R.id.tv_size);
			holder.operationLayout = (LinearLayout) convertView.findViewById(R.id.ll_operation);
			holder.expandLayout = (LinearLayout) convertView.findViewById(R.id.ll_expand);
			holder.detailButton = (Button) convertView.findViewById(R.id.btn_detail);
			holder.launchButton = (Button) convertView.findViewById(R.id.btn_launch);
			holder.centerLayout = (RelativeLayout) convertView.findViewById(R.id.rl_center);
			
			convertView.setTag(holder);
		}
		holder = (InstalledAppHolder) convertView.getTag();
		
		// The entry is final so each click handler below captures this row's own AppInfo rather
		// than a position that a recycled view would later reuse.
		final AppInfo app = items.get(position);
		holder.icon.setImageDrawable(app.getIconDrawable());
		holder.title.setText(app.getTitle());
		holder.version.setText(app.getRemark());
		holder.size.setText(AppFormatter.formatSizeMb(app.getSize()));
		// GONE removes the panel's space, so collapsed rows shrink to their header.
		holder.expandLayout.setVisibility(app.isChecked() ? View.VISIBLE : View.GONE);
		
		holder.deleteIcon.setImageResource(app.isFeatured() ? R.drawable.ic_checkbox_p : R.drawable.ic_checkbox_n);
		holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips the flag on the entry and updates only the tapped icon instead of
				// rebinding the list, then lets the listener react to the new selection.
				app.setFeatured(!app.isFeatured());
				((ImageView)v).setImageResource(app.isFeatured() ? R.drawable.ic_checkbox_p : R.drawable.ic_checkbox_n);
				if(listener != null) listener.onSelectionChanged();
			}
		});
		holder.operationLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts the uninstall and calls removeUpdateApp for the entry. It then replaces
				// this adapter's items with the list getUpdateApps returns, which also triggers a
				// redraw through setItems.
				cn.raltelio.market.util.AppManager.uninstallApp(context, app.getPackageName());
				
				cn.raltelio.market.helper.AppManager.removeUpdateApp(context, app);
				setItems(cn.raltelio.market.helper.AppManager.getUpdateApps(context));
				MessageUtil.showToast(context, "卸载成功！");
			}
		});
		holder.centerLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggling checked and notifying rebinds all rows, which shows or hides this row's
				// expand panel through the visibility line above.
				app.setChecked(!app.isChecked());
				notifyDataSetChanged();
			}
		});
		
		holder.detailButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The detail action is left to the listener; with none set, the tap does nothing.
				if(listener != null) listener.onDetailClick(app);
			}
		});
		
		holder.launchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PackageManager manager = context.getPackageManager();
				Intent intent = manager.getLaunchIntentForPackage(app.getPackageName());
				// packages without a launcher activity have no launch intent
				if (intent != null) {
					context.startActivity(intent);
				}
			}
		});
		return convertView;
	}
	
	public static class InstalledAppHolder{
		public ImageView deleteIcon;
		public ImageView icon;
		public TextView title;
		public TextView version;
		public TextView size;
		public LinearLayout operationLayout;
		public LinearLayout expandLayout;
		public RelativeLayout centerLayout;
		public Button detailButton;
		public Button launchButton;
	}
	
	public interface InstalledAppListener{
		void onSelectionChanged();
		
		void onDetailClick(AppInfo app);
	}
}
