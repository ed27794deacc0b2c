/*
 * Downloads one URL per intent into a file on the IntentService worker thread. Every report is a
 * local broadcast that carries the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. The
 * stopped flag, set in onDestroy, is checked between reads to end a download early. A file that
 * already exists is reported as downloaded without any network use unless OVERWRITE is set.
 */
package com.elrerex.camilacabellosongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH over HTTP and tells how it goes through local broadcasts:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED (stopped before the end) or ERROR. A failed or
 * stopped download leaves no file.
 */
public class FileDownloader extends IntentService {

	private static final String BROADCAST = "com.example.camilacabellosongs.FileDownloader.broadcast.";
	private static final String EXTRA = "com.example.camilacabellosongs.extra.";
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	private volatile boolean stopped;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// A null intent has no request to act on.
		if (request == null) {
			return;
		}
		final File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		// Sent even for a file that already exists, so listeners always see DOWNLOADING before the
		// outcome.
		send(result(request, "DOWNLOADING"));
		if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			sendDownloaded(request);
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			// Any status but 200 counts as a failure and goes to the catch below.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			// Parameters are cut off, so "audio/mpeg; charset=x" becomes "audio/mpeg". A missing
			// type becomes "null" through String.valueOf.
			final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(type)) {
				throw new IOException("Unacceptable type " + type);
			}
			// This is -1 when the server sends no length, and TOTAL_BYTES carries that value as it
			// is.
			final long total = connection.getContentLengthLong();
			long done = 0;
			long lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[16384];
				// stopped is checked before each read, so a stop ends the copy after at most one
				// more 16 KB chunk.
				for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					done += n;
					final long now = System.currentTimeMillis();
					// Progress goes out at most every 250 ms. Because lastProgress starts at 0,
					// the first chunk always reports.
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
						lastProgress = now;
						send(result(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
								.putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
			// The loop also ends at the end of the stream, and stopped tells the two cases apart.
			if (stopped) {
				file.delete();
				send(result(request, "CANCELLED"));
			} else {
				sendDownloaded(request);
			}
		} catch (IOException e) {
			// Deleting the partial file keeps the existence check above from taking it as a
			// finished download later.
			file.delete();
			send(result(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void sendDownloaded(Intent request) {
		send(result(request, "DOWNLOADED")
				.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
				.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
	}

	/**
	 * Copying the request's keys lets receivers match each broadcast to the download it belongs
	 * to.
	 */
	private static Intent result(Intent request, String event) {
		return new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
				.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"))
				.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
