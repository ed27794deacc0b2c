package com.elrerex.camilacabellosongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: marks KEY downloaded at
 * PATH in that file's map (its registered map, else the file, else a new one), saves it, and
 * broadcasts SAVED with KEY, PATH and the autoplay extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String EXTRA = AudioCacheSaver.EXTRA;
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.example.camilacabellosongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
		final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA + "KEY");
		final String path = intent.getStringExtra(EXTRA + "PATH");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		boolean saved;
		try {
			if (map == null) {
				try {
					map = AudioCacheLoader.load(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			map.setItemPath(key, path);
			map.setItemFlag(key, true);
			map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
			saved = AudioCacheSaver.save(this, fileName, map);
		} catch (IOException e) {
			saved = false;
		}
		final Intent broadcast = new Intent("com.example.camilacabellosongs.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"))
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "KEY", key);
		if (saved) {
			broadcast.putExtra(EXTRA + "PATH", path)
					.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
					.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
