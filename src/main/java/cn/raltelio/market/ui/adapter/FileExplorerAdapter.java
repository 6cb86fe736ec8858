/*
 * Shows file entries in reused rows with an icon, a name and an info line, each entry being a map
 * read by the keys "FileName", "icon" and "FileInfo". setFiles replaces the list and triggers a
 * redraw.
 */
package cn.raltelio.market.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.raltelio.market.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileExplorerAdapter extends BaseAdapter{
	/**
	 * Each map must hold a String under "FileName" and a Drawable (or null) under "icon" to
	 * satisfy the casts in getView.
	 */
	private List<Map<String,Object>> files = new ArrayList<Map<String,Object>>();
	private LayoutInflater inflater;
	
	public FileExplorerAdapter(Context context){
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public void setFiles(List<Map<String,Object>> files){
		this.files = files;
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		// Both getItem and getItemId return the position itself, so callers map it back to the
		// files list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_file_explorer, null);
			holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            holder.nameText = (TextView)convertView.findViewById(R.id.FileName);
            holder.infoText = (TextView) convertView.findViewById(R.id.FileInfo);

            convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		String filename = (String)files.get(position).get("FileName");
		holder.icon.setImageDrawable((Drawable)files.get(position).get("icon"));
        holder.nameText.setText(filename);
        // Concatenating with an empty string accepts any value type. A missing key shows the text
        // "null".
        holder.infoText.setText(files.get(position).get("FileInfo")+"");
		return convertView;
	}
	
	/**
	 * Caches the three child views of a file row.
	 */
	public static class ViewHolder {
		public TextView nameText;
        public TextView infoText;
		public ImageView icon;

	}

	
	
}
