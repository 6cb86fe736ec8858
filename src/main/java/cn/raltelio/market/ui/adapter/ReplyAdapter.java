/*
 * Adapter for one comment and its replies, all taken from a single CommentReply list: position 0
 * is the comment and every later position is a reply. The two view types keep ListView from
 * handing a comment row to a reply or the reverse. Each row's views are found once and kept in its
 * tag. getItem and getItemId return placeholders, so nothing can be read back through them.
 */
package cn.raltelio.market.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.CommentReply;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the reply screen: row 0 is the comment itself (item_reply_comment, with its stars in
 * getLikes()), the following rows are its replies (item_reply_reply).
 */
public class ReplyAdapter extends BaseAdapter {

    private BaseActivity activity;
    private LayoutInflater inflater;
    /**
     * Starts empty, so getCount is 0 before setItems. setItems stores the caller's list itself
     * rather than a copy, and addItem then appends to that same list.
     */
    private List<CommentReply> items = new ArrayList<CommentReply>();

    public ReplyAdapter(BaseActivity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Maps a star count to its drawable: 1 to 4 pick their own icon, and any value outside 1 to 4
     * gives ic_star_5. For example, 3 gives ic_star_3 and 7 gives ic_star_5.
     */
    private int getStarDrawable(int star) {
        return star == 1 ? R.drawable.ic_star_1 :
               star == 2 ? R.drawable.ic_star_2 :
               star == 3 ? R.drawable.ic_star_3 :
               star == 4 ? R.drawable.ic_star_4 : R.drawable.ic_star_5;
    }

    public void setItems(List<CommentReply> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItem(CommentReply reply) {
        items.add(reply);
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
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is type 0 and every other position is type 1; both values stay below the 2
        // from getViewTypeCount, as ListView requires.
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            ReplyViewHolder holder = new ReplyViewHolder();
            // The layout is chosen only when no view is recycled; the view types make sure a
            // recycled view already has the matching layout.
            convertView = inflater.inflate(position == 0 ? R.layout.item_reply_comment : R.layout.item_reply_reply, null);
            holder.image = (DynamicImageView) convertView.findViewById(R.id.div);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
            holder.starView = (ImageView) convertView.findViewById(R.id.iv_star);
            convertView.setTag(holder);
        }
        ReplyViewHolder holder = (ReplyViewHolder) convertView.getTag();
        CommentReply reply = items.get(position);

        // The icon view is handed to activity.addListener on every bind, rebinds of recycled rows
        // included.
        activity.addListener(holder.image);
        // Cleared on recycled rows, so a reply without an icon does not keep the previous picture.
        if (StringUtils.isEmpty(reply.getIcon())) {
            holder.image.clear();
        } else {
            holder.image.load(reply.getIcon());
        }

        holder.nameView.setText(reply.getNickname());
        holder.timeView.setText(reply.getPostDate());
        holder.contentView.setText(reply.getContent());
        // only the comment row has stars
        if (position == 0) {
            // The comment's likes value picks the drawable; for example, likes 4 shows ic_star_4.
            holder.starView.setBackgroundResource(getStarDrawable(reply.getLikes()));
        }

        return convertView;
    }

    /**
     * Holds the views found once per inflated row, stored as the view tag so that rebinding skips
     * the lookups.
     */
    public static class ReplyViewHolder {
        public DynamicImageView image;
        public TextView nameView;
        public TextView timeView;
        public TextView contentView;
        public ImageView starView;
    }
}
