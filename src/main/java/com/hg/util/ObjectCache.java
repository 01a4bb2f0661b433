/*
 * Keeps key/value pairs in two lists that are searched one entry at a time. get checks
 * primaryEntries first and then entries, where each NameValuePair's type field counts hits and
 * frequently hit entries are moved to the head. On a miss, when enabled is set, the subclass hook
 * create builds the value and put stores it. Subclasses override init, isStale and create to
 * supply their behaviour.
 */
package com.hg.util;

import java.util.ArrayList;

/**
 * 对象缓存器，可以维护一定数量的对象列表以便用户可以直接查询，而不用实时产生一个新的对象。<br>
 * 对象缓存器的使用条件：只适用于繁用查询而不常变更的对象，否则可能会出现一些问题。<br>
 */
public class ObjectCache {
	public boolean enabled = true; // 标志位：缓存中找不到对象时是否创建一个新的对象

	public int hitThreshold = 10; // 对象的阀值，如果一个对象访问命中的次数达到这个阀值，则认为是热点对象，这时该对象的访问优先级提高
	public int capacity = 0; // 缓存容量，缓存容量为0则为无极限。缺省情况下为无极限

	public ArrayList primaryEntries = new ArrayList(); // 主要对象列表
	public ArrayList entries = new ArrayList(); // 普通对象列表

	/**
	 * 初始化函数
	 */
	protected void init() {
	}

	/**
	 * 获取缓存中的一个对象
	 */
	public Object get(String key) throws HgException {
		NameValuePair entry = null;

		// 首先从主要列表中查找
		for (int i = 0; i < this.primaryEntries.size(); i++) {
			// The loop keeps going after a match, so if a key appears twice, the last match wins.
			if (((NameValuePair) this.primaryEntries.get(i)).name
					.equals(key)) {
				entry = ((NameValuePair) this.primaryEntries.get(i));
			}
		}

		if (entry == null) { // 找不到对象
			int index = -1;
			for (int i = 0; i < this.entries.size(); i++) {
				if (((NameValuePair) this.entries.get(i)).name
						.equals(key)) {
					index = i;
					entry = ((NameValuePair) this.entries.get(i));
					break;
				}
			}

			if (entry != null) { // 找到对象
				// A stale entry is removed and then takes the miss path below, so a new value is
				// created in its place.
				if (isStale(key, entry.value)) { // 由于对象值太陈旧，因此从列表中删除
					this.entries.remove(index);

					entry = null;
				} else {
					// With hitThreshold 10, an entry at index 3 whose counter reads 10 is moved to
					// index 0 and its counter is reset to 0; otherwise the counter rises by one,
					// so the head entry keeps counting past the threshold.
					if (entry.type == this.hitThreshold && index != 0) { // 访问命中的次数达到阀值
						this.entries.remove(index); // 将对象提升到列表首位

						entry.type = 0;
						this.entries.add(0, entry);
					} else {
						entry.type++; // 访问命中次数增加
					}
				}
			}

			// On a miss with enabled false the result is null; a null returned by create is passed
			// back but not cached.
			if (entry == null) {
				if (this.enabled) { // 创建一个新的对象并放入缓存
					Object obj = create(key);
					if (obj != null) {
						put(key, obj);
					}
					return obj;
				}

				return null;
			}
		}

		return entry.value;
	}

	/**
	 * 判定对象是否陈旧，如果陈旧则不返回给用户，而是将该对象从缓存中去除，由系统再次创建一个对象给用户。<br>
	 * 该方法作为一个缺省方法，缺省情况下什么都不做，为了加快缓冲对象的访问速度，除非必要情况下，可以让该方法不需要进行任何的陈旧判定校验。<br>
	 * 
	 * @param key
	 * @param value
	 * @return 对象陈旧返回true，否则返回false
	 */
	protected boolean isStale(String key, Object value) {
		return false;
	}
	
	/**
	 * 将缓存中的一个对象删除
	 */
	public void remove(String key){
		for (int i = 0; i < this.entries.size(); i++) {
			if (((NameValuePair) this.entries.get(i)).name
					.equals(key)) {
				this.entries.remove(i);
				break;
			}
		}
	}

	/**
	 * 清空所有缓存
	 */
	public void clear() {
		this.entries.clear();
	}

	/**
	 * 将对象放进缓存队列中
	 */
	public void put(String key, Object obj) {
		// When the cache is full, the last entry is evicted and the new one is appended at the
		// tail; for example, capacity 2 holding [a, b] becomes [a, c] after put(c).
		if (capacity > 0 && this.entries.size() >= capacity) { // 缓存容量已满
			this.entries.remove(this.entries.size() - 1); // 将末尾的一个对象删除
		}

		this.entries.add(new NameValuePair(key, obj));
	}

	/**
	 * 获取指定对象键值的对象，该方法通常应该返回一个私有的非共享的新创建对象。<br>
	 * 但在某些特殊情况下，这个键值一一对应的对象可以是共享对象，即多个用户可以同时使用同一个对象<br>
	 * 
	 * @return 创建的对象
	 * @throws HgException
	 */
	protected Object create(String key) throws HgException {
		return new Object();
	}

	/**
	 * init runs before enabled is assigned, so a subclass init still sees the default value true.
	 */
	public ObjectCache(boolean enabled) {
		init();

		this.enabled = enabled;
	}

	public ObjectCache() {
		init();
	}

}
