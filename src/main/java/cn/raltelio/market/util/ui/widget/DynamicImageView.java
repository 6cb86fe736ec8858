/*
 * Shows a bitmap from ImageLoader and keeps it current through messages. Setters only store
 * options in fields, and load copies them into a new ImageOptions, keeps it as the current request
 * and displays what ImageLoader.load returns. A what-1 message for an equal request reloads the
 * image from the RAM source. A what-2 message copies progress and status into the request and
 * redraws. onDraw reloads from RAM when the shown bitmap has been recycled.
 */
package cn.raltelio.market.util.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.raltelio.market.R;
import cn.raltelio.market.util.broadcast.MessageListener;
import cn.raltelio.market.util.download.task.DownloadTask;
import cn.raltelio.market.util.imagecache.ImageLoader;
import cn.raltelio.market.util.imagecache.ImageOptions;
import cn.raltelio.market.util.text.StringUtils;

public class DynamicImageView extends ImageView implements MessageListener {
	private float textSize;
	private Bitmap bitmap;
	private Paint paint = new Paint();
	private boolean needToken = true; // 是否需要token下载
	private DownloadTask.Style showType = DownloadTask.Style.NONE;
	private ImageOptions.Source source=ImageOptions.Source.INTERNET; // 从哪里拿
	private ImageOptions request; // request的对象
	private ImageOptions.ScaleType imageType=ImageOptions.ScaleType.NORMAL; // 图片的种类
	private boolean reload=false;// 是否重新下载
	private Context context;
	/**
	 * Static, so every instance shares it, and detaching any one instance recycles it for all.
	 */
	private static Bitmap sharedBitmap;
	private float roundRatio = 0.04f; // 圆角比例。系数，乘以宽度
	private float thumbnailWidth = 150; // 缩略图宽
	private float thumbnailHeight = 150; // 缩略图高
	private int fixWidth; // 缩放的最大宽度
	private boolean rotate;//是否把横图转成竖图

	public DynamicImageView(Context context) {
		this(context, null);
	}

	public DynamicImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DynamicImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Sets the paint up for centred, anti-aliased text at the size10 dimension in pixels.
	 */
	private void init(Context context) {
		this.context = context;
		textSize = this.context.getResources().getDimensionPixelSize(R.dimen.size10);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
	}

	/**
	 * Field values are read at this moment, so setters called after load only affect the next
	 * load; a null options does nothing.
	 */
	private void loadRequest(ImageOptions options) {
		if (options == null) {
			return;
		}
		options.setSource(source);
		options.setReload(reload);
		options.setRoundRatio(roundRatio);
		options.setWidth(thumbnailWidth);
		options.setHeight(thumbnailHeight);
		options.setScaleType(imageType);
		options.setStyle(showType);
		options.setNeedToken(needToken);
		options.setFixWidth(fixWidth);
		options.setRotate(rotate);
		this.request = options;
		// The request is stored before loading, so later messages can be matched against it with
		// equals.
		bitmap = ImageLoader.load(context, request);
		setImageBitmap(bitmap);
	}

	/**
	 * Requires request to be non-null; both callers check this first.
	 */
	private void loadFromMemory() {
		// Only the object returned by copy() is switched to RAM with reload off.
		ImageOptions bRequest = request.copy();
		bRequest.setSource(ImageOptions.Source.RAM);
		bRequest.setReload(false);
		this.bitmap = ImageLoader.load(context,bRequest);
		setImageBitmap(this.bitmap);
		
	}

	public void clear() {
		// With request null, later messages match nothing and onDraw no longer tries to reload.
		request = null;
		bitmap=null;
		setImageBitmap(null);
	}

	public void load(String url) {
		if (StringUtils.isEmpty(url)) {
			return;
		}
		// A URL that StringUtils reports as empty is ignored, and the current image and request
		// stay in place.
		loadRequest(new ImageOptions(url));
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// Unlike the what-2 case, this cast has no instanceof check, so a payload of another
			// type throws ClassCastException.
			ImageOptions imageRequest = (ImageOptions) msg.obj;
			if (request != null && request.equals(imageRequest)) {
				loadFromMemory();
			}
			break;
		case 2:
			if (msg.obj instanceof ImageOptions) {

				imageRequest = (ImageOptions) msg.obj;
				if (request != null && request.equals(imageRequest)) {
					// Only progress and status are copied; the stored request stays the object
					// built by load.
					request.setProgress(imageRequest.getProgress());
					request.setStatus(imageRequest.getStatus());
					invalidate();
				}
			}
			break;
		}
	}

	public int getFixWidth() {
		return fixWidth;
	}

	public Bitmap getSrcBitmap(){
		return this.bitmap;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (sharedBitmap != null && !sharedBitmap.isRecycled()) {
			sharedBitmap.recycle();
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A recycled bitmap cannot be drawn, so it is first replaced from RAM. If there is no
		// request, or the reload still gives a recycled bitmap, nothing is drawn this frame.
		if (bitmap != null && bitmap.isRecycled()) {
			if (request != null) {
				loadFromMemory();
				if (bitmap != null && bitmap.isRecycled()) {
					return;
				}
			} else {
				return;
			}
		}
		// Exceptions from drawing are printed and swallowed instead of leaving onDraw.
		try {
			super.onDraw(canvas);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (showType == DownloadTask.Style.NONE) {// 不显示任何提示
			return;
		}
	}

	public void setRoundRatio(float roundRatio) {
		this.roundRatio = roundRatio;
	}

	public void setFixWidth(int fixWidth) {
		this.fixWidth = fixWidth;
	}

	public void setSource(ImageOptions.Source source) {
		this.source = source;
	}

	public void setImageType(ImageOptions.ScaleType imageType) {
		this.imageType = imageType;
	}

	public void setNeedToken(boolean needToken) {
		this.needToken = needToken;
	}
	
	public void setReload(boolean reload) {
		this.reload=reload;
	}

	public void setRotate(boolean rotate) {
		this.rotate = rotate;
	}

	public void setShowType(DownloadTask.Style showType) {
		this.showType = showType;
	}

	public void setThumbnailHeight(float thumbnailHeight) {
		this.thumbnailHeight = thumbnailHeight;
	}

	public void setThumbnailWidth(float thumbnailWidth) {
		this.thumbnailWidth = thumbnailWidth;
	}
}
