/*
 * Checks that an AudioCacheMap holding at most two items drops and deletes its least recently used
 * item when a third key arrives, and reports that to its listener.
 */
package com.elrerex.camilacabellosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	@Test
	public void addingPastMaxItemsDeletesTheLeastRecentlyUsedFile() throws Exception {
		final List<String> deleted = new ArrayList<String>();
		final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		// createNewFile below fails when the cache directory is absent, so the directory is made
		// first.
		new File(map.getCachePath()).mkdirs();
		for (String key : new String[] {"http://host/a.mp3", "http://host/b.mp3"}) {
			map.setItemPath(key, map.getNewItemPath(key));
			assertTrue(new File(map.getItemPath(key)).createNewFile());
		}
		final File b = new File(map.getItemPath("http://host/b.mp3"));
		// Reading a makes it the more recent of the two; queuing c then brings the count over the
		// limit of two, so b is the one evicted, and the listener gets its key with true.
		map.getCacheItem("http://host/a.mp3");
		map.setItemStatus("http://host/c.mp3", CacheItem.CacheState.QUEUED);

		assertEquals("[http://host/b.mp3 true]", deleted.toString());
		assertFalse(b.exists());
		assertFalse(map.hasCacheItem("http://host/b.mp3"));
		assertTrue(map.hasCacheItem("http://host/a.mp3"));
		// A new path asked for a key that already has one is expected to differ from the path it
		// holds.
		assertNotEquals(map.getItemPath("http://host/a.mp3"), map.getNewItemPath("http://host/a.mp3"));
	}
}
