package cn.raltelio.market.util.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import cn.raltelio.market.util.dialog.MessageUtil;

/**
 * 
 * 名称： MemoryCache.java 
 * 描述： 实现图片硬缓存
 */
public class MemoryCache<K> {

	private LruCache<K, Bitmap> cache;

	/**
	 * 
	 * 描述：构造函数，缓存大小为屏幕宽高乘积的两倍 @param context
	 */
	public MemoryCache(Context context) {
		// Budget is in bytes: screen width × height × 2. For example, 1080×1920 gives 4,147,200
		// bytes.
		int maxSize = MessageUtil.getScreenWidth(context)
				* MessageUtil.getScreenHeight(context) * 2;
		cache = new LruCache<K, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(K key, Bitmap value) {
				// Each entry is weighed by its pixel bytes (row bytes × height), so eviction keeps
				// the total under the byte budget.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * 
	 * 描述：根据Url获取bitmap @param url @return
	 */
	public Bitmap get(K url) {
		return cache.get(url);
	}

	/**
	 * 
	 * 描述：添加bitmap到缓存 @param url @param bitmap
	 */
	public void put(K url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}

	/**
	 * 
	 * 描述：移除url对应的bitmap @param url @return
	 */
	public Bitmap remove(K url) {
		return cache.remove(url);
	}

	/**
	 * 
	 * 描述：是否包含 @param url @return
	 */
	public boolean contains(K url) {
		// Looks in a snapshot copy, so a presence check does not count as a use for LRU ordering.
		return cache.snapshot().containsKey(url);
	}

}
