/*
 * Checks the object cache's fill-on-miss, staleness and capacity rules, the expiry of a timed
 * value, and the format of the MAC address string.
 */
package com.hg.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class CacheTest {
	@Test
	public void objectCacheCreatesOnMissAndDropsStaleEntries() throws Exception {
		// A one-element array lets the anonymous subclass count calls. Each value is the key plus
		// the running count, which shows which call created it.
		final int[] created = {0};
		ObjectCache cache = new ObjectCache() {
			protected Object create(String key) {
				created[0]++;
				return key + created[0];
			}

			protected boolean isStale(String key, Object value) {
				return key.startsWith("old");
			}
		};
		cache.capacity = 2;
		assertEquals("a1", cache.get("a"));
		assertEquals("a1", cache.get("a"));
		// Keys starting with "old" are always stale, so each get creates a new value: old2, then
		// old3. After "b" the count is 4 and the capacity keeps two entries. Removing "a" forces a
		// fifth creation.
		assertEquals("old2", cache.get("old"));
		assertEquals("old3", cache.get("old"));
		cache.get("b");
		assertEquals(2, cache.entries.size());
		cache.remove("a");
		assertEquals("a5", cache.get("a"));
		cache.clear();
		cache.enabled = false;
		assertNull(cache.get("a"));
	}

	@Test
	public void expiringValueExpiresAfterItsTimeout() throws Exception {
		ExpiringValue v = new ExpiringValue("x", 50);
		assertFalse(v.isExpired());
		Thread.sleep(80);
		assertTrue(v.isExpired());
		v.reset();
		assertFalse(v.isExpired());
		// A value built without a timeout is not expired right away.
		assertFalse(new ExpiringValue("y").isExpired());
	}

	@Test
	public void macAddressIsHexPairsOrEmpty() {
		String mac = MacAddressUtil.getMacAddress();
		// Either empty, or six to eight upper-case hex pairs joined by dashes or colons.
		assertTrue(mac, mac.length() == 0 || mac.matches("[0-9A-F]{2}([-:][0-9A-F]{2}){5,7}"));
	}
}
