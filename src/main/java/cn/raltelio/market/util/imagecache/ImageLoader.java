package cn.raltelio.market.util.imagecache;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;

import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.util.broadcast.BroadcastReceiverHelper;
import cn.raltelio.market.util.broadcast.MessageListener;
import cn.raltelio.market.util.common.BitmapUtil;
import cn.raltelio.market.util.common.FileUtils;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.download.task.DownloadTask;
import cn.raltelio.market.util.download.task.TaskScheduler;
import cn.raltelio.market.util.imagecache.ImageOptions.ScaleType;
import cn.raltelio.market.util.imagecache.ImageOptions.Source;
import cn.raltelio.market.util.result.BitmapLoader;

/**
 * 图片加载器
 */
public class ImageLoader implements MessageListener {

 // 单例模式
 private static ImageLoader instance;
 // 上下文
 private Context context;
 // 硬缓存
 private MemoryCache<String> memoryCache;
 // 广播消息接收工具
 private BroadcastReceiverHelper receiver;
 // 网络图片加载器
 private BitmapLoader netLoader;
 // 本地图片加载器
 private BitmapLoader fileLoader;
 private BitmapLoader.OnBitmapLoadedListener listener = new BitmapLoader.OnBitmapLoadedListener() {

	@Override
	public void onBitmapLoaded(boolean redownload, ImageOptions options,
			Bitmap bitmap) {
			// When netLoader yields no bitmap for an internet image, the local file is not usable
			// yet, so it is queued for download again. Every other result, including a null
			// bitmap, is offered to the cache and broadcast.
			if(bitmap == null && redownload && options.getSource() == Source.INTERNET){
				// 没有得到图片，重新提交下载
				TaskScheduler.submit(context,options);
			}else{
				// 放入缓存
				putToCache(options, bitmap);
				// 广播结果
				broadcastResult(options);
			}
		}
	};

 /**
  * 构造函数
  * @param context 上下文
  */
 private ImageLoader(Context context) {
     // Holds the application context because the singleton outlives any caller.
     this.context = context.getApplicationContext();
     // 加载硬缓存
     memoryCache = new MemoryCache<String>(this.context);
     // 广播接收初始化
     initReceiver();
     // 加载网络加载器
     netLoader = new BitmapLoader(this.context);
     netLoader.setListener(listener);
     netLoader.start();
     // 加载本地加载器
     fileLoader = new BitmapLoader(this.context);
     // Unlike netLoader, this one does not redownload. It only receives work from onMessage after a
     // download succeeds.
     fileLoader.setRedownload(false);
     fileLoader.setListener(listener);
     fileLoader.start();
 }
 
 /**
  * 加载图片
  * @param context 上下文
  * @param options 图片加载选项
  * @return 直接加载bitmap
  */
 public static Bitmap load(Context context,ImageOptions options){
	 if(context == null || options == null)
		 return null;
	 // 判断是不是不加载图片
	 if(AppPreferences.isNoDisplayImage(context) && !DeviceUtils.isWifiConnected(context) && options.getSource() == Source.INTERNET){
		 // With image display turned off and no Wi-Fi, internet images are read as local files, so
		 // the download branch below is skipped.
		 options.setSource(Source.FILE);
	 }
	 // 初始化实例
	 getInstance(context);
	 // 需要先下载的，提交下载任务
	 if(options.isReload()){
		 // Images to reload are submitted for download before the cache lookup, whether or not the
		 // cache hits.
		 TaskScheduler.submit(context, options);
	 }
	 // 从缓存中获取
	 Bitmap bitmap = instance.getFromCache(options);
	 // On a miss, null is returned and the image arrives later through the result broadcast. A RAM
	 // source never starts a load.
	 if(bitmap == null){
		 if(options.getSource() == Source.RAM){
			 bitmap = null;
		 }else{
			// 缓存没有
			if(FileUtils.isFileEmpty(options.getFilePath(context)) && options.getSource() == Source.INTERNET){
				// 本地文件不存在，提交下载
				TaskScheduler.submit(context, options);
			}else{
				// 交给加载器加载
				instance.netLoader.add(options);
			}
			bitmap = null;
		 }
	 }
    return bitmap;
 }

 
 /**
  * 获取单例
  * @param context 上下文
  * @return ImageLoader对象
  */
 private static synchronized ImageLoader getInstance(Context context) {
     // Synchronized so that concurrent first calls create only one instance.
     if (instance == null) {
         instance = new ImageLoader(context);
     }
     return instance;
 }

 /**
  * 初始化广播接收
  */
 private void initReceiver() {
     if (receiver == null) {
         // 2: 下载结果消息
         receiver = new BroadcastReceiverHelper(context,
             new int[] { 2 });
         receiver.setListener(this);
     }
 }
 
 /**
  * 广播结果
  * @param options 图片加载选项对象
  */
 private void broadcastResult(ImageOptions options){
	 // 提交结果，1: 图片加载结果消息
     Intent intent = new Intent(BroadcastReceiverHelper.buildAction(instance.context,
	             1));
     // Receivers read the options back under "extra_object". This relies on ImageOptions being
     // Serializable.
     intent.putExtra("extra_object", options);
     instance.context.sendBroadcast(intent);
 }
 
 /**
  * 从缓存中获取
  * @param options 图片加载选项
  * @return 缓存中的bitmap，没有则为null
  */
 public synchronized Bitmap getFromCache(ImageOptions options) {
     Bitmap bitmap = null;
     if(options == null)
    	 return bitmap;
     // 如果已经加载过，直接从内存中加载
     if (instance.memoryCache.contains(options.getUrl() + options.getScaleType())) {
         Bitmap cachedBitmap = instance.memoryCache.get(options.getUrl() + options.getScaleType());
         if (cachedBitmap != null) {
             bitmap = cachedBitmap;
         } else {
        	 // If the key is present but holds no bitmap, the stale entry is dropped.
        	 instance.memoryCache.remove(options.getUrl() + options.getScaleType());
         }
     }
     else if(options.getScaleType() == ScaleType.ROUND){
    	//标准图片是否缓存
         if (instance.memoryCache.contains(options.getUrl() + ScaleType.NORMAL)) {
             Bitmap cachedBitmap = instance.memoryCache.get(options.getUrl() + ScaleType.NORMAL);
             if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                 //从内存中加载圆角图片
            	 bitmap = BitmapUtil.roundCorners(cachedBitmap, options.getRoundRatio());
                 // The derived image is cached under its own key, so later calls hit the first
                 // branch instead of rebuilding it.
                 memoryCache.put(options.getUrl() + ScaleType.ROUND, bitmap);
             }
         }
     }else if(options.getScaleType() == ScaleType.FIXWIDTH){
    	//标准图片是否缓存
         if (instance.memoryCache.contains(options.getUrl() + ScaleType.NORMAL)) {
             Bitmap cachedBitmap = instance.memoryCache.get(options.getUrl() + ScaleType.NORMAL);
             if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                 //按固定宽度缩放标准图片
            	 bitmap = BitmapUtil.scaleToWidth(cachedBitmap, options.getFixWidth());
                 memoryCache.put(options.getUrl() + ScaleType.FIXWIDTH, bitmap);
             }
         }
     }
     return bitmap;
 }
 
 /**
  * 放入缓存
  * @param options 图片加载选项
  * @param bitmap bmp
  */
 public synchronized void putToCache(ImageOptions options, Bitmap bitmap) {
     if(options == null || bitmap == null){
    	 return;
     }
     // The old entry under this scale type is removed and recycled. For ROUND or FIXWIDTH, this
     // forces the derived image to be rebuilt from the new NORMAL copy.
     if (memoryCache.contains(options.getUrl() + options.getScaleType())) {
         Bitmap cachedBitmap = memoryCache.remove(options.getUrl() + options.getScaleType());
         if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
        	 cachedBitmap.recycle();
         }
     }
     //以标准图片放入内存
     memoryCache.put(options.getUrl() + ScaleType.NORMAL, bitmap);
 }
 
 /**
  * 处理下载结果消息
  */
 @Override
 public void onMessage(Message msg) {
     switch (msg.what) {
         //下载结果
         case 2:
              // On success, the file is handed to fileLoader to decode from disk. On failure, the
              // options are broadcast without a bitmap. Other statuses are ignored.
              if (msg.obj instanceof ImageOptions) {
                 ImageOptions options = (ImageOptions) msg.obj;
                 if (options.getStatus() == DownloadTask.Status.SUCCESS)
                	 instance.fileLoader.add(options);
                 else if (options.getStatus() == DownloadTask.Status.FAIL) { //下载失败
                	 broadcastResult(options);
                 }
              }
              break;
         default:
    	     break;
     }
 }
 
}
