package com.elrerex.camilacabellosongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's artist, album and year off the main thread, from the file at its URL, then
 * answers the callback on the main thread, or runs onError when the file can't be read.
 */
final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {

	private final TrackInfoCallback callback;
	private final Runnable onError;
	private volatile boolean failed;

	TrackInfoTask(TrackInfoCallback callback, Runnable onError) {
		this.callback = callback;
		this.onError = onError;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			final TrackInfo info = new TrackInfo(
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
			return info.artist == null && info.album == null && info.year == null ? null : info;
		} catch (RuntimeException e) {
			failed = true;
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to free.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (failed) {
			onError.run();
		} else {
			callback.onTrackInfo(info);
		}
	}
}
