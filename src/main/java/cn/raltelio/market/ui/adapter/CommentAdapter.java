/*
 * Binds a list of comments into rows that show the poster's picture, name, time, a star image, the
 * text, the source and a like count, followed by the comment's inline replies. When the comment
 * reports more replies than are shown, a footer is added that opens ReplyActivity with the
 * comment. setComments swaps the list and refreshes it. getView reuses each row's cached holder,
 * but it rebuilds the reply area on every bind and registers each picture with the hosting
 * BaseActivity. Taps on the like area go to the CommentClickListener given through setListener, if
 * one is set.
 */
package cn.raltelio.market.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.CommentInfo;
import cn.raltelio.market.data.gift.CommentReply;
import cn.raltelio.market.ui.activity.ReplyActivity;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter {

    private BaseActivity activity;
    private LayoutInflater inflater;
    private List<CommentInfo> comments = new ArrayList<CommentInfo>();
    private CommentClickListener listener;

    public CommentAdapter(BaseActivity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Stars 1 to 4 map to their own drawables, and every other value falls to ic_star_5. For
     * example, a star value of 0, 7 or -1 shows the same image as 5.
     */
    private int getStarDrawable(int star) {
        return star == 1 ? R.drawable.ic_star_1 :
               star == 2 ? R.drawable.ic_star_2 :
               star == 3 ? R.drawable.ic_star_3 :
               star == 4 ? R.drawable.ic_star_4 : R.drawable.ic_star_5;
    }

    public void setListener(CommentClickListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list by reference without copying it. A null list makes getCount throw a
     * NullPointerException on the next layout pass.
     */
    public void setComments(List<CommentInfo> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    /**
     * getItem returns null and getItemId returns 0 for every position, so the comment for a row
     * can't be reached through these methods.
     */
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
        if (convertView == null) {
            CommentViewHolder holder = new CommentViewHolder();
            convertView = inflater.inflate(R.layout.item_comment, null);
            holder.image = (DynamicImageView) convertView.findViewById(R.id.div);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
            holder.starView = (ImageView) convertView.findViewById(R.id.iv_star);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
            holder.fromView = (TextView) convertView.findViewById(R.id.tv_from);
            holder.zanCountView = (TextView) convertView.findViewById(R.id.tv_zan_count);
            holder.replyLayout = (LinearLayout) convertView.findViewById(R.id.ll_reply);
            holder.zanLayout = (RelativeLayout) convertView.findViewById(R.id.rl_zan);
            holder.zanIcon = (ImageView) convertView.findViewById(R.id.iv_zan);
            convertView.setTag(holder);
        }
        // The holder was stored in the row's tag when the row was first inflated. For a recycled
        // row it still holds the views of that same layout.
        final CommentViewHolder holder = (CommentViewHolder) convertView.getTag();
        // The comment is final because the click listeners created below capture it for this bind.
        final CommentInfo comment = comments.get(position);

        // This runs on every bind, including when the same recycled row is bound again.
        activity.addListener(holder.image);

        // An empty icon clears the picture, so a recycled row doesn't keep showing the previous
        // poster's image.
        if (StringUtils.isEmpty(comment.getIcon())) {
            holder.image.clear();
        } else {
            holder.image.load(comment.getIcon());
        }

        holder.nameView.setText(comment.getNickname());
        holder.timeView.setText(comment.getPostDate());
        holder.starView.setBackgroundResource(getStarDrawable(comment.getStar()));

        List<CommentReply> replies = comment.getReplies();
        // A recycled row still holds the previous comment's reply views and footer, so they are
        // dropped, and their pictures stop listening, before the current replies are added.
        // getReplies() must not return null.
        for (int i = 0; i < holder.replyLayout.getChildCount(); i++) {
            activity.removeListener((DynamicImageView) holder.replyLayout.getChildAt(i).findViewById(R.id.div));
        }
        holder.replyLayout.removeAllViews();
        // The reply area collapses entirely when there are no replies. The footer added further
        // down lives inside this same layout.
        holder.replyLayout.setVisibility(replies.size() > 0 ? View.VISIBLE : View.GONE);
        for (CommentReply reply : replies) {
            // Each reply gets a freshly inflated view. Reply views are never reused, because the
            // area is emptied and rebuilt on every bind.
            View replyView = inflater.inflate(R.layout.item_reply, null);
            DynamicImageView replyImage = (DynamicImageView) replyView.findViewById(R.id.div);

            activity.addListener(replyImage);
            if (StringUtils.isEmpty(reply.getIcon())) {
                replyImage.clear();
            } else {
                replyImage.load(reply.getIcon());
            }

            ((TextView) replyView.findViewById(R.id.tv_name)).setText(reply.getNickname());
            ((TextView) replyView.findViewById(R.id.tv_time)).setText(reply.getPostDate());
            ((TextView) replyView.findViewById(R.id.tv_content)).setText(reply.getContent());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Each reply fills the width and is separated from the next by the size10 dimension as
            // a bottom margin.
            params.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.size10);
            holder.replyLayout.addView(replyView, params);
        }

        // Footer that opens the full reply list when more replies exist
        if (comment.getReplySurplus() > 0) {
            // The same size10 value serves as the footer's top and bottom padding and as its
            // bottom margin.
            int replyHeight = activity.getResources().getDimensionPixelSize(R.dimen.size10);
            TextView viewAllView = new TextView(activity);
            viewAllView.setBackgroundResource(R.drawable.bg_reply);
            viewAllView.setTextColor(activity.getResources().getColor(R.color.black));
            viewAllView.setTextSize(12);
            viewAllView.setGravity(Gravity.CENTER);
            // The remaining count is concatenated into a String and passed as the argument of the
            // reply_count format.
            viewAllView.setText(activity.getString(R.string.reply_count, comment.getReplySurplus() + ""));
            viewAllView.setPadding(0, replyHeight, 0, replyHeight);

            viewAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ReplyActivity.class);
                    // The whole CommentInfo travels as an Intent extra, so it must be a type that
                    // putExtra accepts, such as Serializable or Parcelable.
                    intent.putExtra("extra_comment", comment);
                    activity.startActivity(intent);
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = replyHeight;
            holder.replyLayout.addView(viewAllView, params);
        }

        holder.contentView.setText(comment.getContent());
        holder.fromView.setText(activity.getString(R.string.detail_comment_form, comment.getComeFrom()));
        // The count is turned into a String first, because setText(int) would treat a bare number
        // as a string resource id.
        holder.zanCountView.setText(comment.getGood() + "");
        holder.zanCountView.setTextColor(activity.getResources().getColor(comment.isChecked() ? R.color.white : R.color.black));
        // A comment already liked (isChecked) gets a white count and a disabled like area. A
        // disabled view does not deliver clicks, so the listener below can't fire for it.
        holder.zanLayout.setEnabled(!comment.isChecked());
        holder.zanIcon.setEnabled(!comment.isChecked());

        // A new listener is set on each bind, replacing the one left behind by the comment the
        // recycled row showed before.
        holder.zanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The adapter does not change the count or the checked flag itself. The row
                    // shows the new state only after the data is updated and the list is
                    // refreshed.
                    listener.onZanClick(comment);
                }
            }
        });

        return convertView;
    }

    /**
     * Caches the row's child views in its tag, so findViewById runs only when a row is first
     * inflated.
     */
    public static class CommentViewHolder {
        public DynamicImageView image;
        public TextView nameView;
        public TextView timeView;
        public ImageView starView;
        public TextView contentView;
        public TextView fromView;
        public TextView zanCountView;
        public LinearLayout replyLayout;
        public RelativeLayout zanLayout;
        public ImageView zanIcon;
    }

    public interface CommentClickListener {
        void onZanClick(CommentInfo comment);
    }
}
