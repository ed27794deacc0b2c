package com.elrerex.camilacabellosongs;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries, keyed by source URI, at most maxItems of them. Setting a value of an
 * unknown key adds its entry; adding one past maxItems drops the least recently used entry and
 * deletes its file. The service, the saver and the updater use it from different threads.
 */
final class AudioCacheMap {

	interface FileDeleteListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

	volatile TrackLoadTask.StatusListener statusListener;
	volatile FileDeleteListener deleteListener;

	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(final int maxItems, FileDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= maxItems) {
					return false;
				}
				final File file = new File(eldest.getValue().path);
				final FileDeleteListener listener = AudioCacheMap.this.deleteListener;
				if (file.isFile()) {
					final boolean success = file.delete();
					if (listener != null) {
						listener.onFileDeleted(eldest.getKey(), file.getPath(), success);
					}
				}
				return true;
			}
		};
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	synchronized boolean hasCacheItem(String key) {
		return items.containsKey(key);
	}

	synchronized CacheItem getCacheItem(String key) {
		final CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized boolean isCachedFile(String key) {
		final CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	synchronized void setItemFlag(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	synchronized void setItemSize(String key, int size) {
		item(key).size = size;
	}

	void setItemStatus(String key, CacheItem.CacheState status) {
		synchronized (this) {
			item(key).status = status;
		}
		final TrackLoadTask.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	void setItemSizeStatus(String key, int size, CacheItem.CacheState status) {
		setItemSize(key, size);
		setItemStatus(key, status);
	}

	synchronized String getItemPath(String key) {
		return getCacheItem(key).path;
	}

	synchronized void setItemPath(String key, String path) {
		item(key).path = path;
	}

	/**
	 * A path in the cache folder, named after the URI's last segment, that no file and no entry
	 * has yet.
	 */
	synchronized String getNewItemPath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.isEmpty()) {
			name = "track";
		}
		for (int n = 0; ; n++) {
			final File file = new File(getCachePath(), n == 0 ? name : n + "_" + name);
			boolean taken = file.exists();
			for (CacheItem item : items.values()) {
				taken |= file.getPath().equals(item.path);
			}
			if (!taken) {
				return file.getPath();
			}
		}
	}

	synchronized String getItemName(String key) {
		return new File(getItemPath(key)).getName();
	}

	/**
	 * The folder downloads go to, in the device's public music folder.
	 */
	String getCachePath() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				"camilacabellosongs").getPath();
	}

	/**
	 * Takes the other map's entries that this one lacks.
	 */
	void mergeFrom(AudioCacheMap other) {
		final List<Map.Entry<String, CacheItem>> entries;
		synchronized (other) {
			entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				if (!items.containsKey(entry.getKey())) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * The entries, least recently used first, as the saver writes them.
	 */
	synchronized JSONArray toJson() throws JSONException {
		final JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path).put("size", item.size)
					.put("downloaded", item.downloaded).put("status", item.status.name()));
		}
		return array;
	}

	synchronized void putJson(JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			final JSONObject json = array.getJSONObject(i);
			final CacheItem item = item(json.getString("key"));
			item.path = json.getString("path");
			item.size = json.getInt("size");
			item.downloaded = json.getBoolean("downloaded");
			item.status = CacheItem.CacheState.valueOf(json.getString("status"));
		}
	}
}
