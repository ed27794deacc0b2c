package com.elrerex.camilacabellosongs;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gets http://host:port/7.html of a Shoutcast stream's URL off the main thread and reads the seven
 * comma-separated values inside its body: current listeners, stream status, peak, max and unique
 * listeners, bitrate and song title. Answers the listener on the main thread.
 */
final class ShoutcastInfoTask extends AsyncTask<String, Void, ShoutcastInfo> {

	interface Listener {
		void onShoutcastInfo(ShoutcastInfo shoutcastInfo);

		/**
		 * reason: NOT_IN_FORM or STREAM_DOWN with the answer's html, CONNECTION_FAILED with null.
		 */
		void onError(String errorHtml, int reason);
	}

	static final int NOT_IN_FORM = -1;
	static final int CONNECTION_FAILED = -2;
	static final int STREAM_DOWN = -3;

	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final Listener listener;
	private String html;
	private int reason;

	ShoutcastInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... streamUrls) {
		try {
			final URL stream = new URL(streamUrls[0]);
			final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			// Shoutcast servers answer 7.html only to browsers; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream()) {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				html = bytes.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			reason = CONNECTION_FAILED;
			return null;
		}
		final Matcher body = BODY.matcher(html);
		final String[] values = body.find() ? body.group(1).split(",", 7) : new String[0];
		reason = NOT_IN_FORM;
		if (values.length == 7) {
			try {
				if (Integer.parseInt(values[1].trim()) == 0) {
					reason = STREAM_DOWN;
					return null;
				}
				return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[5].trim()), values[6]);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info != null) {
			listener.onShoutcastInfo(info);
		} else {
			listener.onError(html, reason);
		}
	}
}
