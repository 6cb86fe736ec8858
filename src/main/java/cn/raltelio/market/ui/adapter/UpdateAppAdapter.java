/*
 * Lists apps with updates as expandable rows. Each row's operation button shows update, updating
 * or install depending on the app's download order. For each row, getView looks up the AppOrder by
 * app id through AppManager and picks the icon, animation and label from its status, file data and
 * zip fields. The main action goes to AppActionHelper, details to AppDetailActivity, launch to the
 * package manager, and ignore to SuggestDao plus a broadcast. As in the installed list, featured
 * and checked flags on each AppInfo hold the checkbox and expand state.
 */
package cn.raltelio.market.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.data.database.SuggestDao;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.data.gift.AppOrder;
import cn.raltelio.market.helper.AppFormatter;
import cn.raltelio.market.helper.AppManager;
import cn.raltelio.market.ui.activity.AppDetailActivity;
import cn.raltelio.market.util.AppActionHelper;
import cn.raltelio.market.util.broadcast.BroadcastReceiverHelper;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

public class UpdateAppAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private BaseActivity activity;
	private List<AppInfo> items = new ArrayList<AppInfo>();

	/**
	 * Optional; when null, checkbox taps still update the row but notify nobody.
	 */
	private UpdateAppListener listener;
	
	public UpdateAppAdapter(BaseActivity activity) {
		this.activity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setListener(UpdateAppListener listener) {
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
		UpdateAppHolder holder = null;
		// Views are looked up only when a row is first inflated; every later bind reuses them from
		// the tag.
		if (convertView == null) {
			holder = new UpdateAppHolder();
			convertView = inflater.inflate(R.layout.item_am_update, null);
			
			holder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_delete);
			holder.icon = (DynamicImageView) convertView.findViewById(R.id.div_photo);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.version = (TextView) convertView.findViewById(R.id.tv_version);
			holder.size = (TextView) convertView.findViewById(R.id.tv_size);
			holder.operationLayout = (LinearLayout) convertView.findViewById(R.id.ll_operation);
			holder.expandLayout = (LinearLayout) convertView.findViewById(R.id.ll_expand);
			holder.detailButton = (Button) convertView.findViewById(R.id.btn_detail);
			holder.launchButton = (Button) convertView.findViewById(R.id.btn_launch);
			holder.ignoreButton = (Button) convertView.findViewById(R.id.btn_ignore);
			holder.centerLayout = (RelativeLayout) convertView.findViewById(R.id.rl_center);
			holder.operationIcon = (ImageView) convertView.findViewById(R.id.iv_operation);
			holder.operationText = (TextView) convertView.findViewById(R.id.tv_operation);
			
			convertView.setTag(holder);
		}
		holder = (UpdateAppHolder) convertView.getTag();
		
		// Each handler below captures this final entry, so a click acts on the app bound in this
		// pass, not on a later occupant of the recycled view.
		final AppInfo app = items.get(position);
		activity.addListener(holder.icon);
		holder.icon.load(app.getIcon());
		holder.title.setText(app.getTitle());
		// Joins the remark, the am_next string and the new version. For example, a remark of 1.2
		// and a version of 1.3 give 1.2, then the am_next text, then 1.3.
		holder.version.setText(app.getRemark() + activity.getString(R.string.am_next) + app.getVersion());
		holder.size.setText(AppFormatter.formatSizeMb(app.getSize()));
		holder.expandLayout.setVisibility(app.isChecked() ? View.VISIBLE : View.GONE);
		// operation button reflects the state of this app's download order
		AppOrder order = AppManager.getApp(activity, app.getAppId());
		// With no order the row offers an update; clearAnimation stops a spinner left over from a
		// row that was recycled while updating.
		if(order == null) {
			holder.operationIcon.setImageResource(R.drawable.ic_update);
			holder.operationIcon.clearAnimation();
			holder.operationText.setText(R.string.am_do_update);
		} else if(order.getStatus() == 0) {
			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.loading_anim);
			holder.operationIcon.setImageResource(R.drawable.ic_updating);
			holder.operationIcon.startAnimation(animation);
			holder.operationText.setText(R.string.am_do_updating);
		} else if(order.getStatus() == 1) {
			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.loading_anim);
			holder.operationIcon.setImageResource(R.drawable.ic_updating);
			holder.operationIcon.startAnimation(animation);
			holder.operationText.setText(R.string.am_do_updating);
		} else {
			if(StringUtils.isEmpty(order.getFileData()) || order.getZipStatus() == 1 || order.isZipCancelled()) {
				holder.operationIcon.setImageResource(R.drawable.ic_install);
				holder.operationIcon.clearAnimation();
				holder.operationText.setText(R.string.install);
			} else {
				holder.operationIcon.setImageResource(R.drawable.ic_install);
				holder.operationIcon.clearAnimation();
				holder.operationText.setText(R.string.installing);
			}
		}
		
		holder.deleteIcon.setImageResource(app.isFeatured() ? R.drawable.ic_checkbox_p : R.drawable.ic_checkbox_n);
		holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				app.setFeatured(!app.isFeatured());
				((ImageView)v).setImageResource(app.isFeatured() ? R.drawable.ic_checkbox_p : R.drawable.ic_checkbox_n);
				if(listener != null) listener.onSelectionChanged();
			}
		});
		holder.operationLayout.setTag(app);
		holder.operationLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The action itself is left to AppActionHelper; this row's icon and label change
				// only when getView binds it again.
				AppActionHelper.performAppAction(activity, app);
			}
		});
		holder.centerLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggling checked and notifying rebinds every row, which shows or hides this
				// row's expand panel through the visibility line above.
				app.setChecked(!app.isChecked());
				notifyDataSetChanged();
			}
		});
		
		holder.detailButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, AppDetailActivity.class);
				intent.putExtra("extra_app", app);
				activity.startActivity(intent);
			}
		});
		holder.ignoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Records a suggestion with code 3 for this app id, removes the entry and redraws,
				// then broadcasts the action built with code 8. Since items is the same list
				// object passed to setItems, the removal also changes the caller's list.
				SuggestDao.insertSuggest(activity, app.getAppId(), 3);
				items.remove(app);
				notifyDataSetChanged();
				Intent updateIntent = new Intent(BroadcastReceiverHelper.buildAction(activity, 8));
				activity.sendBroadcast(updateIntent);
			}
		});
		holder.launchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PackageManager manager = activity.getPackageManager();
				Intent intent = manager.getLaunchIntentForPackage(app.getPackageName());
				// packages without a launcher activity have no launch intent
				if (intent != null) {
					activity.startActivity(intent);
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Caches a row's views after the first inflate. operationIcon and operationText are still
	 * rebound on every getView because their state follows the download order.
	 */
	public static class UpdateAppHolder{
		public ImageView deleteIcon;
		public DynamicImageView icon;
		public TextView title;
		public TextView version;
		public TextView size;
		public LinearLayout operationLayout;
		public LinearLayout expandLayout;
		public RelativeLayout centerLayout;
		public Button detailButton;
		public Button launchButton;
		public Button ignoreButton;
		public ImageView operationIcon;
		public TextView operationText;
	}
	
	/**
	 * Only selection changes are reported; detail, ignore, launch and the main action are handled
	 * inside the adapter.
	 */
	public interface UpdateAppListener{
		void onSelectionChanged();
	}
	
}
