package com.elrerex.camilacabellosongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap, registers it with the cache service, and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the MERGE_AND_DELETE it got.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA = AudioCacheSaver.EXTRA;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.putCacheMap(fileName, load(this, fileName));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
				"com.example.camilacabellosongs.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FILENAME", fileName)
				.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
	}

	/**
	 * Throws FileNotFoundException when there is no such file, and IOException when it can't be
	 * read or parsed.
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException {
		try (InputStream in = context.openFileInput(fileName)) {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			map.putJson(new JSONArray(bytes.toString("UTF-8")));
			return map;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
