/*
 * Checks the main screen, Audio566762, against playlists written to its playlist file and a local
 * server for a stream's 7.html. open() writes a two-track playlist and starts the screen, tap()
 * clicks a track and waits for one of three outcomes, and the tests read the resulting dialog,
 * toast or kept 7.html. Song metadata comes from Robolectric's MediaMetadataRetriever shadow,
 * keyed by the song's URL, not from the server.
 */
package com.elrerex.camilacabellosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String song;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		// The current playlist is static, so it is cleared to make the screen load from its file
		// instead of reusing the last test's.
		Audio566762_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	private Audio566762 start() throws Exception {
		final Audio566762 activity = Robolectric.buildActivity(Audio566762.class).setup().get();
		// Runs the services the screen started on creation, such as the playlist load, before its
		// list is read.
		Host.runStartedServices();
		return activity;
	}

	private static List<String> titles(Audio566762 activity) {
		final ListView list = (ListView) activity.findViewById(R.id.tracks);
		final List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add((String) list.getAdapter().getItem(i));
		}
		return titles;
	}

	/** Serves a playlist of a song and a stream whose 7.html is given, and starts the screen. */
	private Audio566762 open(String html7) throws Exception {
		// open can run more than once in a test, so any earlier server is stopped before a new one
		// takes its place.
		tearDown();
		// Only /7.html is served; the song's URL serves as a key for the metadata shadow.
		server = Host.serve("/7.html", "text/html", html7);
		song = Host.url(server, "/song.mp3");
		new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("main", "Songs").addTracks(
				new String[] {song, Host.url(server, "/stream")}, new String[] {"Song", "Radio"},
				new String[] {"A song", "A stream"}, new String[] {"file", "shoutcast"}).build())
				.write(app, Audio566762.PLAYLIST_FILE);
		return start();
	}

	private static Audio566762 tap(Audio566762 activity, int position) throws Exception {
		shadowOf((ListView) activity.findViewById(R.id.tracks)).performItemClick(position);
		// A click ends in a track info dialog, a kept 7.html or a toast, so the wait stops on
		// whichever comes first, for up to ten seconds.
		Host.waitFor(() -> activity.showingTrackInfo || activity.lastBad7Html != null || ShadowToast.shownToastCount() > 0);
		return activity;
	}

	private static String dialogText() {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void aFirstRunShowsTheBundledTracksAndTheNextStartLoadsThem() throws Exception {
		final List<String> bundled = titles(start());
		// With no playlist file yet, the screen shows the tracks from its bundled arrays and saves
		// them, leaving status SAVED.
		assertEquals("[Havana, Never Be the Same, Camila Radio]", bundled.toString());
		assertEquals(PlaylistStatus.SAVED, Audio566762_PlaylistManager.readStatus(app));

		Audio566762_PlaylistManager.setCurrentPlaylist(null);
		// The second start finds the saved file and loads it, so the titles match and the status
		// is FRESH.
		assertEquals(bundled, titles(start()));
		assertEquals(PlaylistStatus.FRESH, Audio566762_PlaylistManager.readStatus(app));
	}

	@Test
	public void tappingAFileTrackShowsWhatItsFileSays() throws Exception {
		final Audio566762 activity = open("");
		// The metadata is added after the screen starts but before the tap, which is when it is
		// read.
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Camila Cabello");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Camila");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		tap(activity, 0);
		assertEquals("Title: Song\nArtist: Camila Cabello\nAlbum: Camila\nYear: 2018\nA song", dialogText());
	}

	@Test
	public void withoutAConnectionTheFallbackShowsTitleAndDescription() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap(open(""), 0);
		// Without a connection the dialog holds only the title and the playlist's description.
		assertEquals("Title: Song\nA song", dialogText());
	}

	@Test
	public void aFailedReadShowsTheToastAndNoDialog() throws Exception {
		final Audio566762 activity = open("");
		// Making the read of this URL throw leads TrackInfoTask to run its error action, so a
		// toast appears and neither dialog is created.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(song), new IllegalArgumentException("unreadable"));
		tap(activity, 0);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(shadowOf(activity).getDialogById(2));
	}

	@Test
	public void tappingTheStreamShowsItsCurrentSong() throws Exception {
		tap(open("<html><body>5,1,9,32,7,128,Havana, Live</body></html>"), 1);
		// The body's fields are split at commas: the first, 5, is the listener count, the sixth,
		// 128, the bitrate, and everything after the sixth comma, its own comma included, is the
		// song title.
		assertEquals("Title: Radio\nNow playing: Havana, Live\nBitrate: 128 kbps\nListeners: 5\nA stream", dialogText());
	}

	@Test
	public void a7HtmlNotInFormOrOfAStreamThatIsDownIsKept() throws Exception {
		// The first body has no comma-separated fields and the second has 0 in its second field;
		// both are expected to be kept as lastBad7Html with no dialog shown.
		for (String html : new String[] {"<html><body>no stream here</body></html>", "<html><body>0,0,9,32,7,128,</body></html>"}) {
			assertEquals(html, tap(open(html), 1).lastBad7Html);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
	}
}
