/*
 * Shows the current playlist's track titles in a list and, on a tap, that track's info in dialog
 * 2. onCreate registers a local receiver for the playlist manager's broadcasts before it starts
 * loading playlist.json. A loaded or expanded playlist refills the list, while a failed load
 * starts expanding the bundled track arrays into a playlist saved under the same file. The six
 * trackInfo fields feed makeTrackInfoText, whose text dialog 2 shows. showShoutcastInfo fills
 * those fields for a stream and shows the dialog afresh.
 */
package com.elrerex.camilacabellosongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the cover over the current playlist's track titles. A tap on a track shows its
 * info in dialog 2, with dialog 3 shown while the lookup runs.
 */
public class Audio566762 extends Activity {

	static final String PLAYLIST_FILE = "playlist.json";
	private static final String PLAYLIST_ID = "main";
	/**
	 * The receiver's actions are this prefix plus an event name, for example BROADCAST +
	 * "PLAYLIST_LOADED".
	 */
	private static final String BROADCAST = Audio566762_PlaylistManager.getActionPrefix() + "broadcast.";
	private static final String EXTRA = "com.elrerex.camilacabellosongs.PlaylistManager.extra.";
	private static final String TRACK_TYPE_SHOUTCAST = "shoutcast";

	/**
	 * Read only by makeTrackInfoText, so they must all be set before it runs.
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	String lastBad7Html;
	boolean showingTrackInfo;

	/**
	 * onCreateDialog(2) reads this once and keeps the dialog until removeDialog(2), so new text
	 * needs dropTrackInfoDialog first.
	 */
	private String trackInfoText = "";
	/**
	 * Kept so onDestroy can cancel a lookup that is still running.
	 */
	private TrackInfoTask trackInfoTask;
	/**
	 * Filled in the same order as titles, so a list position is also an index into this list.
	 */
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private ArrayAdapter<String> titles;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter's other two actions, LOADED and EXPANDED, both mean the manager has a
			// current playlist to show.
			if ((BROADCAST + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandBundledPlaylist();
			} else {
				showPlaylist();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		titles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		final ListView list = (ListView) findViewById(R.id.tracks);
		list.setAdapter(titles);
		list.setOnItemClickListener((parent, view, position, id) -> showTrackInfo(tracks.get(position)));

		// An intent with a category only matches a filter that lists it, so the filter names
		// CATEGORY_DEFAULT.
		final IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_LOADED");
		filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
		filter.addAction(BROADCAST + "PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before startService below, so the load's result broadcast cannot arrive
		// before the receiver is in place.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		startService(Audio566762_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * A first run has no saved playlist: the bundled tracks are expanded into an empty one and saved.
	 */
	private void expandBundledPlaylist() {
		Audio566762_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.app_name)).build());
		// FILENAME is the same PLAYLIST_FILE that onCreate loads.
		startService(new Intent(Audio566762_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
				Audio566762_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private void showPlaylist() {
		// Both lists are cleared first, so a second broadcast replaces the tracks instead of
		// appending them.
		tracks.clear();
		tracks.addAll(Audio566762_PlaylistManager.getCurrentPlaylist().tracks);
		titles.clear();
		for (AudioItem item : tracks) {
			titles.add(item.title);
		}
	}

	private void showTrackInfo(AudioItem item) {
		// Shoutcast tracks skip dialog 3 and the connection check.
		if (TRACK_TYPE_SHOUTCAST.equals(item.type)) {
			new ShoutcastInfoTask(new ShoutcastInfoListener(this, item)).execute(item.file);
			return;
		}
		// Shown before the branch, so both the offline fallback and the lookup start with the
		// progress dialog up.
		showDialog(3);
		if (!ConnectionUtils.isConnected()) {
			new ShowTrackInfoFallback(this, item).run();
			return;
		}
		// Stored so onDestroy can cancel it.
		trackInfoTask = new TrackInfoTask(new ShowTrackInfoCallback(this, item), new TrackInfoErrorToast(this));
		trackInfoTask.execute(item.file);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		if (id == 3) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.looking_up_track_info));
			return progress;
		}
		// Any other id goes to the base class.
		return super.onCreateDialog(id);
	}

	void forgetTrackInfoTask() {
		trackInfoTask = null;
	}

	void dropTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Dialog 2's text: a line for each of the six fields, blank ones left out.
	 */
	void makeTrackInfoText() {
		// Fields and labels are paired by index, and the last two fields share the track_info_line
		// label. With only title and year set, the text has two lines.
		final String[] fields = {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
		final int[] labels = {R.string.track_info_title, R.string.track_info_artist, R.string.track_info_album,
				R.string.track_info_year, R.string.track_info_line, R.string.track_info_line};
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] != null && !fields[i].isEmpty()) {
				// A newline goes only between entries, so the text has no leading break. Each
				// label is a format string that takes its field as the argument.
				text.append(text.length() > 0 ? "\n" : "").append(getString(labels[i], fields[i]));
			}
		}
		trackInfoText = text.toString();
	}

	/**
	 * A Shoutcast stream's info: the item's own title and description with the stream's current
	 * song, bitrate and listeners.
	 */
	void showShoutcastInfo(AudioItem item, ShoutcastInfo info) {
		// Clears dialog 3, the stored task and the kept dialog 2, so showDialog(2) below builds a
		// new dialog from the fresh text.
		removeDialog(3);
		forgetTrackInfoTask();
		dropTrackInfoDialog();

		trackInfoTitle = item.title;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = getString(R.string.shoutcast_info, info.songTitle, info.bitrate, info.currentListeners);
		trackInfoDescription = item.description;

		makeTrackInfoText();
		showingTrackInfo = true;
		showDialog(2);
	}
}
