package com.elrerex.camilacabellosongs;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A foreground service that writes the cache map registered under FILENAME to the app's private
 * file of that name, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	static final String EXTRA = "com.example.camilacabellosongs.extra.";
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(this, NOTIFICATION_ID);
		final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		final boolean saved = map != null && save(this, fileName, map);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
				"com.example.camilacabellosongs.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"))
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FILENAME", fileName));
	}

	/**
	 * Started with startForegroundService, a service must show a notification on the audio cache
	 * channel while it works.
	 */
	static void startForeground(Service service, int id) {
		final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
		service.startForeground(id, notification);
	}

	static boolean save(Context context, String fileName, AudioCacheMap map) {
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(map.toJson().toString().getBytes("UTF-8"));
			return true;
		} catch (IOException | JSONException e) {
			return false;
		}
	}
}
