/*
 * Progress bar tied to one image download. It is hidden from construction and reacts only to
 * what-2 messages whose ImageOptions URL equals the tag given to setImageTag. It is visible while
 * that task is waiting or downloading and hidden for any other status.
 */
package cn.raltelio.market.util.ui.widget;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import cn.raltelio.market.util.broadcast.MessageListener;
import cn.raltelio.market.util.download.task.DownloadTask;
import cn.raltelio.market.util.imagecache.ImageOptions;

public class DynamicProgressBar extends ProgressBar implements MessageListener {
	private String imageTag = "";

	public DynamicProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Every constructor starts the bar hidden; only a matching message shows it.
		this.setVisibility(View.GONE);
	}

	public DynamicProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setVisibility(View.GONE);
	}

	public DynamicProgressBar(Context context) {
		super(context);
		this.setVisibility(View.GONE);
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case 2:
			if (msg.obj instanceof ImageOptions) {
				ImageOptions task = (ImageOptions) msg.obj;
				// Messages for other URLs, and payloads that are not ImageOptions, leave the
				// visibility unchanged.
				if (imageTag.equals(task.getUrl())) {
					if (task.getStatus() == DownloadTask.Status.WAITING || task.getStatus() == DownloadTask.Status.DOWNLOADING) {
						Log.e("WAITING", "WAITING");
						this.setVisibility(View.VISIBLE);
					} else {
						this.setVisibility(View.GONE);
					}
				}
			}
			break;
		}

	}

	public void setImageTag(String imageTag) {
		this.imageTag = imageTag;
	}
}
