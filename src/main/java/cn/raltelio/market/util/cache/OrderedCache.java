/*
 * Keyed queue that returns the newest entry first, relying on LinkedHashMap insertion order. put
 * moves a re-added key to the newest end, because it removes the key before inserting it again.
 */
package cn.raltelio.market.util.cache;

import java.util.LinkedHashMap;

/**
 * 
 * 名称： OrderedCache.java 
 * 描述： 按加入顺序排列的任务队列，最新加入的先取出（不加锁，由调用方同步）
 */
public class OrderedCache<K, V> {

	private LinkedHashMap<K, V> map = new LinkedHashMap<K, V>();

	/**
	 * 
	 * 描述：加入或替换，并移到最新位置 @param key @param value @return 已在队列中返回true，新加入返回false
	 */
	public boolean put(K key, V value) {
		// A key stored with a null value also gives null here, so put reports it as newly added.
		boolean exists = map.remove(key) != null;
		map.put(key, value);
		return exists;
	}

	/**
	 * 
	 * 描述：移除并返回最新加入的项 @return 队列为空时返回null
	 */
	public V removeLast() {
		if (map.isEmpty()) {
			return null;
		}
		K last = null;
		// Walks the whole key set to reach the newest key, so each removeLast takes time in
		// proportion to size.
		for (K key : map.keySet()) {
			last = key;
		}
		return map.remove(last);
	}

	public int size() {
		return map.size();
	}

	public boolean contains(K key) {
		return map.containsKey(key);
	}

}
