/*
 * Header view that inflates its own layout and shows a message line, a date line, an arrow and a
 * progress spinner. showPullState and showRefreshingState switch between the arrow and the
 * spinner, while showReleaseState and showResetState rotate the arrow up 180 degrees and back.
 * Each state sets the message from one of three stored labels, so a label passed to a setter shows
 * only on the next state call that reads it.
 */
package cn.raltelio.market.util.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.util.text.TimeFormatter;

@SuppressLint("ViewConstructor")
public class LoadingLayout extends FrameLayout {

	private final ImageView arrowImage;
	private final ProgressBar progressBar;

	private final Animation flipDownAnimation;
	private final Animation flipUpAnimation;

	private String pullLabel;
	private final TextView messageText;
	private final TextView dateText;
	private String refreshingLabel;
	private String releaseLabel;

	public LoadingLayout(Context context, String releaseLabel, String pullLabel, String refreshingLabel) {
		super(context);
		// With this layout as root, inflate attaches item_p2r_hv to it and returns the root, so
		// the lookups below search this view's own children.
		ViewGroup header = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_p2r_hv, this);
		messageText = (TextView) header.findViewById(R.id.tv_p2r_message);
		dateText = (TextView) header.findViewById(R.id.tv_p2r_date);
		arrowImage = (ImageView) header.findViewById(R.id.iv_p2r);
		
		progressBar = (ProgressBar) header.findViewById(R.id.pb_p2r);

		final LinearInterpolator interpolator = new LinearInterpolator();
		// Rotates from 0 to -180 degrees about the arrow's centre in 150 ms; fillAfter keeps the
		// arrow at -180 after the animation ends, until another animation replaces it.
		flipUpAnimation = new RotateAnimation(0, -180, 
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnimation.setInterpolator(interpolator);
		flipUpAnimation.setDuration(150L);
		flipUpAnimation.setFillAfter(true);

		// Exact reverse of the flip-up, from -180 back to 0, so the reset state returns the arrow
		// to its resting angle.
		flipDownAnimation = new RotateAnimation(-180, 0, 
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnimation.setInterpolator(interpolator);
		flipDownAnimation.setDuration(150L);
		flipDownAnimation.setFillAfter(true);

		this.pullLabel = pullLabel;
		this.refreshingLabel = refreshingLabel;
		this.releaseLabel = releaseLabel;
		
		arrowImage.setImageResource(R.drawable.ic_p2r_arrow);
	}

	public void showPullState() {
		messageText.setText(pullLabel);
		arrowImage.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	public void showReleaseState() {
		messageText.setText(releaseLabel);
		// Clearing first drops any running or filled flip, so the new rotation starts from its own
		// start angle instead of stacking on the old one.
		arrowImage.clearAnimation();
		arrowImage.startAnimation(flipUpAnimation);
	}

	public void showRefreshingState() {
		messageText.setText(refreshingLabel);
		arrowImage.clearAnimation();
		// Clearing the filled animation resets the arrow's angle; INVISIBLE keeps its layout
		// space, unlike the GONE that showPullState uses for the spinner.
		arrowImage.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}

	public void showResetState() {
		messageText.setText(pullLabel);
		arrowImage.clearAnimation();
		arrowImage.startAnimation(flipDownAnimation);
	}

	public void setPullLabel(String pullLabel) {
		this.pullLabel = pullLabel;
	}

	/**
	 * Prefixes the time from TimeFormatter, in the form yyyy-MM-dd HH:mm:ss, with the
	 * p2r_refreshing_date string; the date line stays hidden until the first call, if the layout
	 * starts it hidden.
	 */
	public void setRefreshDate(long lastUpdateTime) {
		dateText.setText(getResources().getString(R.string.p2r_refreshing_date) 
				+ TimeFormatter.formatTime(lastUpdateTime, "yyyy-MM-dd HH:mm:ss"));
		dateText.setVisibility(View.VISIBLE);
	}
	
	public void setRefreshingLabel(String refreshingLabel) {
		this.refreshingLabel = refreshingLabel;
	}

	public void setReleaseLabel(String releaseLabel) {
		this.releaseLabel = releaseLabel;
	}
	
	/**
	 * Colours only the message line; the date line keeps its own colour.
	 */
	public void setTextColor(int color) {
		messageText.setTextColor(color);
	}
}
