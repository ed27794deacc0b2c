/*
 * Checks Audio566762_PlaylistManager by sending it explicit intents, run in order within one
 * service instance, and reading its local broadcasts and the status it keeps in shared
 * preferences. setUp installs a current playlist with index 2, position 1500 and repeat mode 1, so
 * SAVE has something to write and the tests can see those values survive a round trip.
 */
package com.elrerex.camilacabellosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String ACTION = Audio566762_PlaylistManager.getActionPrefix();
	/**
	 * Extras are named by this prefix plus a key such as FILENAME or STATUS.
	 */
	private static final String EXTRA = "com.elrerex.camilacabellosongs.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> broadcasts;

	@Before
	public void setUp() {
		Host.reset();
		broadcasts = Host.record(ACTION + "broadcast.PLAYLIST_LOADED", ACTION + "broadcast.PLAYLIST_NOT_LOADED",
				ACTION + "broadcast.PLAYLIST_EXPANDED", ACTION + "broadcast.PLAYLIST_SAVED", ACTION + "broadcast.ERROR");
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("main", "Songs");
		builder.currentIndex = 2;
		builder.currentPosition = 1500;
		builder.repeatMode = 1;
		Audio566762_PlaylistManager.setCurrentPlaylist(builder.build());
	}

	private Intent intent(String action, String filename) {
		// An explicit intent for the manager, carrying the action and the file name it reads or
		// writes.
		return new Intent(ACTION + "action." + action, null, app, Audio566762_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	private Intent expand(String filename) {
		// Expanding fills the current playlist from the four string arrays whose resource ids are
		// passed, then saves it when asked.
		return intent("EXPAND", filename)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private void run(Intent... intents) {
		broadcasts.clear();
		// Several intents reach one service in the given order, which the cancel test relies on.
		Host.run(Audio566762_PlaylistManager.class, intents);
	}

	/** The last broadcast: its action's last word and its status extra. */
	private String last() {
		final Intent intent = broadcasts.get(broadcasts.size() - 1);
		// An intent with no status extra yields "null", so a save without a status reads
		// "PLAYLIST_SAVED null".
		return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void expandSavesAndLoadReadsItBack() {
		run(expand("playlist.json"));
		// The first broadcast is PLAYLIST_EXPANDED and the last PLAYLIST_SAVED, so expanding comes
		// before the save.
		assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(ACTION.length() + 10));
		assertEquals("PLAYLIST_SAVED null", last());
		// Clearing the current playlist means what follows can only come from the file.
		Audio566762_PlaylistManager.setCurrentPlaylist(null);

		run(Audio566762_PlaylistManager.createLoadIntent(app, "playlist.json"));
		assertEquals("PLAYLIST_LOADED null", last());
		assertEquals("main", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Audio566762_PlaylistManager.readStatus(app));
		final Playlist playlist = Audio566762_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, playlist.tracks.size());
		assertEquals("Never Be the Same", playlist.tracks.get(1).title);
		assertEquals("shoutcast", playlist.tracks.get(2).type);
		// The index, position and repeat mode set in setUp survive expansion, saving and loading.
		assertEquals(2, playlist.currentIndex);
		assertEquals(1500, playlist.currentPosition);
		assertEquals(1, playlist.repeatMode);
	}

	@Test
	public void loadTellsStaleMissingUnreadableAndBadRequests() throws Exception {
		run(intent("SAVE", "playlist.json"));
		assertEquals("PLAYLIST_SAVED null", last());
		// The pause makes the file older than the one-millisecond maximum age, so the load reports
		// STALE.
		Thread.sleep(5);
		run(intent("LOAD", "playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("PLAYLIST_NOT_LOADED STALE", last());

		run(intent("LOAD", "missing.json"));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());

		try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("{\"id\":".getBytes("UTF-8"));
		}
		// Truncated JSON is reported as ERROR_LOADING under PLAYLIST_NOT_LOADED.
		run(intent("LOAD", "bad.json"));
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());

		// An empty file name is reported through the ERROR action instead of PLAYLIST_NOT_LOADED,
		// with the same ERROR_LOADING status.
		run(intent("LOAD", ""));
		assertEquals("ERROR ERROR_LOADING", last());
	}

	@Test
	public void saveAndExpandFailWithoutFilenameOrPlaylist() {
		run(intent("SAVE", null));
		assertEquals("ERROR ERROR_SAVING", last());

		Audio566762_PlaylistManager.setCurrentPlaylist(null);
		run(expand("playlist.json"));
		assertEquals("ERROR ERROR_EXPANDING", last());
		// The failed expansion leaves no current playlist behind.
		assertNull(Audio566762_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandWithoutSaveWritesNothing() {
		// With saving turned off an empty file name is accepted, the expanded playlist is the very
		// object AudioService holds, and no file is written.
		run(expand("").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false));
		assertEquals("PLAYLIST_EXPANDED null", last());
		assertEquals(3, Audio566762_PlaylistManager.getCurrentPlaylist().tracks.size());
		assertSame(Audio566762_PlaylistManager.getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
		assertEquals(0, app.fileList().length);
	}

	@Test
	public void cancelMakesTheFollowingLoadEndCancelled() {
		run(intent("SAVE", "playlist.json"));
		// CANCEL, handled first, makes the LOAD after it end with CANCELLED_LOADING on the ERROR
		// action.
		run(intent("CANCEL", null), Audio566762_PlaylistManager.createLoadIntent(app, "playlist.json"));
		assertEquals("ERROR CANCELLED_LOADING", last());
	}

	@Test
	public void statusIsReadBackByOtherComponents() {
		assertEquals(PlaylistStatus.UNKNOWN, Audio566762_PlaylistManager.readStatus(app));
		for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
			// Writing a status straight into the manager's preferences mimics the status another
			// component would leave; commit writes it before the checks read it back.
			app.getSharedPreferences("com.elrerex.camilacabellosongs.Audio566762.PlaylistManager", Context.MODE_PRIVATE)
					.edit().putString("STATUS", status.name()).commit();
			// Expected: LOADING counts only as loading, SAVING only as saving, and EXPANDING as
			// all three.
			assertEquals(status != PlaylistStatus.SAVING, Audio566762_PlaylistManager.isLoadingOrExpanding(app));
			assertEquals(status != PlaylistStatus.LOADING, Audio566762_PlaylistManager.isSavingOrExpanding(app));
			assertEquals(status == PlaylistStatus.EXPANDING, Audio566762_PlaylistManager.isExpanding(app));
		}
		run(intent("SAVE", "playlist.json"));
		assertEquals(PlaylistStatus.SAVED, Audio566762_PlaylistManager.readStatus(app));
		assertFalse(Audio566762_PlaylistManager.isSavingOrExpanding(app));
		assertTrue(app.getFileStreamPath("playlist.json").exists());
	}
}
