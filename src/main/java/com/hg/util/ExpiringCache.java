package com.hg.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Values kept by key until their ExpiringValue expires. Expired entries are swept out at most
 * once per interval.
 */
public class ExpiringCache {
	private final Map entries = new HashMap();
	private final int interval;
	private long lastSweep = System.currentTimeMillis();

	public ExpiringCache(int interval) {
		this.interval = interval;
	}

	/** The value of a live entry, which starts its timeout again; null if none. */
	public synchronized Object get(String key) {
		sweep();
		ExpiringValue v = (ExpiringValue) entries.get(key);
		if (v == null)
			return null;
		if (v.isExpired()) {
			entries.remove(key);
			v.onExpire();
			return null;
		}
		v.reset();
		return v.value;
	}

	public synchronized void put(String key, ExpiringValue value) {
		sweep();
		entries.put(key, value);
	}

	private void sweep() {
		long now = System.currentTimeMillis();
		if (now - lastSweep < interval)
			return;
		lastSweep = now;
		for (Iterator it = entries.values().iterator(); it.hasNext();) {
			ExpiringValue v = (ExpiringValue) it.next();
			if (v.isExpired()) {
				it.remove();
				v.onExpire();
			}
		}
	}
}
