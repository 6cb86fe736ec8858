/*
 * Extends a download task with the settings for loading one image: its source, scale mode,
 * sampling size, corner ratio, rotation, and flags for reloading, local files and tokens. Two
 * options are equal whenever their URLs are equal, whatever their other settings. getFilePath
 * returns the URL itself for local-only images and otherwise defers to the download task.
 */
package cn.raltelio.market.util.imagecache;

import android.content.Context;

import cn.raltelio.market.util.download.task.DownloadTask;

import java.io.Serializable;

/**
 * 描述: 加载图片设置
 */
public class ImageOptions extends DownloadTask implements Serializable{
	/**
	 * In ImageLoader a cache miss with RAM returns null without loading. INTERNET submits a
	 * download when the local file is empty. FILE, and INTERNET with a file present, go straight
	 * to the bitmap loader.
	 */
	public static enum Source{
		RAM,
		FILE,
		INTERNET
	}
	/**
	 * ImageLoader keys its cache by URL followed by the enum name, e.g. URL "a.png" with ROUND
	 * gives "a.pngROUND". It derives ROUND and FIXWIDTH bitmaps from the cached NORMAL one.
	 */
	public static enum ScaleType{
		NORMAL,
		ROUND,
		FIXWIDTH,
	}
	
	/**
	 * 图片源类型
	 */
	private Source source = Source.INTERNET;
	
	/**加载的比例模式*/
	private ScaleType scaleType = ScaleType.NORMAL;
	
	/**FIXWIDTH的缩放宽度*/
	private int fixWidth;
	
	/**采样尺寸*/
	private float width = 150,height = 150;
	
	/**圆角比例*/
	private float roundRatio = 0.04f;
	
	/**是否把横图转成竖图*/
	private boolean rotate;
	
	/**是否先下载再显示*/
	private boolean reload = false;
	
	/**是否是本地文件*/
	private boolean localOnly = false;

	/**是否需要token下载*/
	private boolean needToken = false;

	public ImageOptions() {
		super();
	}

	public ImageOptions(String url) {
		super(url);
	}	

	public void setWidth(float width) {
		this.width = width;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public void setSource(Source source) {
		this.source = source;
	}

	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
	}

	public Source getSource(){
		return source;
	}
	
	@Override
	public String getFilePath(Context context) {
		// A local-only URL is treated as a file path and returned unchanged, so no download
		// location is computed.
		if(localOnly)
			return getUrl();
		else
			return super.getFilePath(context);
	}

	public void setFixWidth(int fixWidth) {
		this.fixWidth = fixWidth;
	}

	public void setRotate(boolean rotate) {
		this.rotate = rotate;
	}

	public boolean isRotate() {
		return rotate;
	}

	public void setRoundRatio(float roundRatio) {
		this.roundRatio = roundRatio;
	}

	public void setReload(boolean reload) {
		this.reload = reload;
	}

	public void setLocalOnly(boolean localOnly) {
		this.localOnly = localOnly;
	}

	public void setNeedToken(boolean needToken) {
		this.needToken = needToken;
	}

	@Override
	public boolean equals(Object o) {
		if(o!=null&&o instanceof ImageOptions)
			return ((ImageOptions) o).getUrl().equals(this.getUrl());
		return false;
	}
	
	public int getFixWidth() {
		return fixWidth;
	}

	public ScaleType getScaleType() {
		return scaleType;
	}

	public boolean isReload() {
		return reload;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public float getRoundRatio() {
		return roundRatio;
	}

	/**
	 * Carries the URL, status, category, progress, enabled flag, style and display settings into a
	 * fresh instance. It does not carry over the localOnly and needToken flags, which stay false.
	 */
	public ImageOptions copy(){
		ImageOptions newOptions = new ImageOptions();
		newOptions.setUrl(this.getUrl());
		newOptions.setRoundRatio(this.getRoundRatio());
		newOptions.setStatus(getStatus());
		newOptions.setCategory(getCategory());
		newOptions.setSource(this.getSource());
		newOptions.setProgress(this.getProgress());
		newOptions.setReload(this.isReload());
		newOptions.setHeight(this.getHeight());
		newOptions.setWidth(this.getWidth());
		newOptions.setScaleType(this.getScaleType());
		newOptions.setEnabled(this.isEnabled());
		newOptions.setStyle(this.getStyle());
		newOptions.setFixWidth(this.getFixWidth());
		newOptions.setRotate(this.isRotate());
		return newOptions;
	}

}
