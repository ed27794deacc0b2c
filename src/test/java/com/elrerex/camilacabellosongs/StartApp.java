/*
 * Launches the activity twice under Robolectric and prints the list titles and playlist status
 * after each launch, the second time with the current playlist cleared. It then goes through each
 * list row in order. For tracks that are not shoutcast, it fetches the file and registers its
 * ID3v1 fields, or a failure, with the shadow metadata retriever. It then clicks the row and waits
 * for a track-info dialog, a kept bad 7.html or a new toast, and prints whichever appeared.
 */
package com.elrerex.camilacabellosongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The app's start here (README): launches Audio566762 in Robolectric, does the host's part for the
 * services it starts and for the media framework, and prints what the screen shows: the track
 * titles, then the info shown for each track tapped. Its tracks' host is the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.reset();
		final Application app = RuntimeEnvironment.getApplication();
		System.out.println("First start: " + titles(launch()) + ", playlist " + Audio566762_PlaylistManager.readStatus(app));
		// With the in-memory playlist cleared, the second launch cannot reuse the one the first
		// launch built.
		Audio566762_PlaylistManager.setCurrentPlaylist(null);
		final ListView list = launch();
		System.out.println("Next start: " + titles(list) + ", playlist " + Audio566762_PlaylistManager.readStatus(app));
		final Audio566762 activity = (Audio566762) list.getContext();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Row i is read from the playlist's tracks at the same index, so adapter order must
			// match track order.
			final AudioItem item = Audio566762_PlaylistManager.getCurrentPlaylist().tracks.get(i);
			if (!"shoutcast".equals(item.type)) {
				readTags(item.file);
			}
			// Both flags and the toast count are reset or recorded before each click, so the wait
			// only reacts to this tap.
			activity.showingTrackInfo = false;
			activity.lastBad7Html = null;
			final int toasts = ShadowToast.shownToastCount();
			shadowOf(list).performItemClick(i);
			final boolean shown = Host.waitFor(() -> activity.showingTrackInfo || activity.lastBad7Html != null
					|| ShadowToast.shownToastCount() > toasts);
			// The latest dialog is only printed when showingTrackInfo is set; otherwise it may be
			// left over from an earlier tap.
			final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("\nTapped " + item.title + ":\n" + (!shown ? "nothing shown (no answer from the stream's server)"
					: activity.showingTrackInfo ? shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage()
					: activity.lastBad7Html != null ? "bad 7.html kept: " + activity.lastBad7Html
					: "toast: " + ShadowToast.getTextOfLatestToast()));
		}
	}

	private static String titles(ListView list) {
		final StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items A and B give "[A, B]", using each item's toString.
			titles.append(i > 0 ? ", " : "").append(list.getAdapter().getItem(i));
		}
		return "[" + titles + "]";
	}

	private static ListView launch() throws Exception {
		final Audio566762 activity = Robolectric.buildActivity(Audio566762.class).setup().get();
		// Services that the activity started during setup run only here, after setup() has
		// returned.
		Host.runStartedServices();
		return (ListView) activity.findViewById(R.id.tracks);
	}

	/**
	 * The media framework's part: reads the file's ID3v1 tag for the retriever, or makes it fail
	 * as a device does when the file can't be fetched.
	 */
	private static void readTags(String url) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new URL(url).openStream()) {
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// The retriever throws this exception when the app sets the same URL as its data
			// source.
			ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException(e.toString()));
			return;
		}
		final byte[] data = bytes.toByteArray();
		// An ID3v1 tag is the last 128 bytes; a file shorter than that gives a negative offset and
		// no metadata.
		final int tag = data.length - 128;
		if (tag >= 0 && new String(data, tag, 3, StandardCharsets.ISO_8859_1).equals("TAG")) {
			// After the 3-byte marker comes a 30-byte title that is skipped, so artist starts at
			// 33, album at 63 and the 4-byte year at 93.
			ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, field(data, tag + 33, 30));
			ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, field(data, tag + 63, 30));
			ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, field(data, tag + 93, 4));
		}
	}

	private static String field(byte[] data, int offset, int length) {
		// NUL padding is removed and then spaces are trimmed, so "AB\0\0 " becomes "AB".
		return new String(data, offset, length, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
	}
}
