/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome by local broadcast. Every step records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so other components can poll it through the
 * static helpers without binding. The loaded or expanded playlist is kept in a static field that
 * the broadcast methods set just before sending. Cancellation arrives in onStartCommand on the
 * calling thread and flags the active loader or expander, which the worker checks after each
 * stage.
 */
package com.elrerex.camilacabellosongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio566762_PlaylistManager extends IntentService {

	/**
	 * The loader and expander are created on the worker thread but cancelled from onStartCommand
	 * and onDestroy on the main thread, hence volatile. loader is also reused for writing, so it
	 * holds whichever file operation ran last.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL request. The worker checks it after loading and before expanding.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Shared with other classes through the static accessors. The broadcast methods assign it
	 * before sending, so a receiver that reads it sees the new playlist.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		Audio566762_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio566762_PlaylistManager.currentPlaylist;
	}

	public Audio566762_PlaylistManager() {
		super("Audio566762_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// LocalBroadcastManager keeps every result broadcast inside this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While status is SAVING the loader is left alone, so stopping the service does not cut
		// off a write. Only PENDING or RUNNING reads are marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null && (
				loader.state == Playlist.PlaylistFile.State.PENDING ||
				loader.state == Playlist.PlaylistFile.State.RUNNING
				)) {
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}

		if (expander != null && (
				expander.state == Playlist.PlaylistBuilder.BuilderState.PENDING ||
				expander.state == Playlist.PlaylistBuilder.BuilderState.RUNNING
				)) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// CANCEL is handled here on the calling thread because onHandleIntent runs requests one by
		// one, so a queued cancel would run only after the job it should stop. The intent still
		// goes to super and later reaches onHandleIntent, which ignores it.
		if (intent != null && "com.elrerex.camilacabellosongs.Audio566762.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();

		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.elrerex.camilacabellosongs.Audio566762.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.FILENAME");

				// The default age limit is 24 hours (86,400,000 ms). A value of 0 or less, as
				// createLoadIntent sends, accepts a file of any age.
				final long maxAgeMilliSecs = intent.getLongExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
				// even if a playlist was read. Otherwise a null result carries whatever status
				// loadPlaylist left, such as STALE or NOT_FOUND.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}

			} else if ("com.elrerex.camilacabellosongs.Audio566762.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist last published through currentPlaylist.
				final Playlist playlist = currentPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlist.id;

                final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				final String filename;
				final boolean doSave;

				Playlist newPlaylist = null;

				// Each id must name a string-array resource. The four arrays are handed to
				// addTracks together.
				filesResId = intent.getIntExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				filename = intent.getStringExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.FILENAME");

				// A save needs both the flag and a filename other than "". A null filename passes
				// this test, but savePlaylist then reports ERROR_SAVING.
				doSave = (!"".equals(filename) &&
						intent.getBooleanExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {

					final Resources resources = getResources();

					if (resources != null) {

						final String[] files, titles, descriptions, trackTypes;

						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);

						// Copying the index, position and modes carries playback state over to the
						// expanded playlist.
						expander.currentIndex = playlist.currentIndex;
						expander.currentPosition = playlist.currentPosition;
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
						newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

					}

				}

				// expander.cancel() may run on the main thread during addTracks or build, so
				// cancellation is checked again before any result is reported.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (newPlaylist != null) {

					setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before the broadcast makes it
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(newPlaylist);
					broadcastPlaylistExpanded(newPlaylist);

					// The save starts only after the expanded broadcast, so listeners hear of the
					// expansion first. Status then moves on to SAVED or ERROR_SAVING.
					if (doSave) {
						savePlaylist(newPlaylist, filename);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);

				}

			} else if ("com.elrerex.camilacabellosongs.Audio566762.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current. A null playlist or an empty filename is
				// reported by savePlaylist as ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);

			} else if ("com.elrerex.camilacabellosongs.Audio566762.PlaylistManager.action.CANCEL".equals(action)) {

				// Cancellation is handled in onStartCommand.

			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();

		try {
			// The time is taken before reading, so the read itself does not add to the file's age.
			final long now = System.currentTimeMillis();
			loader.read(this, filename);
			// A cancelled or FAILED read leaves status at LOADING and returns null.
			if (!loader.isCancelled() && loader.state != Playlist.PlaylistFile.State.FAILED) {
				final long ageMillisecs = now - loader.timestamp;
				// A negative age, meaning a timestamp later than now, counts as stale unless the
				// limit is off. Example: a limit of 86,400,000 and a file written 25 hours ago
				// give an age of 90,000,000, so the status is STALE and the result is null.
				if (maxAgeMilliSecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMilliSecs)) {
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;

	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The loader field now holds a writer, and onDestroy's SAVING check is what keeps it from
		// being cancelled.
		loader = new Playlist.PlaylistFile(playlist);

		boolean success = false;
		try {
			loader.write(this, filename);
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every change is persisted so the static readers below see it from any component.
		saveStatusPref("STATUS", status);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {

		final SharedPreferences pref
		= getSharedPreferences(
				"com.elrerex.camilacabellosongs.Audio566762.PlaylistManager",
				Context.MODE_PRIVATE);

		if (pref != null) {

			final SharedPreferences.Editor editor = pref.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the stored value is current before the next
				// broadcast goes out.
				editor.commit();
			}

		}

	}

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise it parses the stored enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		final String key = "STATUS";

		final PlaylistStatus result;

		final SharedPreferences pref
		= context.getSharedPreferences(
				"com.elrerex.camilacabellosongs.Audio566762.PlaylistManager",
				Context.MODE_PRIVATE);

		if (pref != null && pref.contains(key)) {
			final String valueString = pref.getString(key, defaultValue.name());
			result = PlaylistStatus.valueOf(valueString);
		} else {
			result = defaultValue;
		}

		return result;

	}

	/**
	 * Each helper reads the last persisted status, not the live field, so it works without a
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * The age limit of 0 makes loadPlaylist accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.elrerex.camilacabellosongs.Audio566762.PlaylistManager.action.LOAD", null, context,
				Audio566762_PlaylistManager.class);
		intent.putExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * currentPlaylist is assigned before sending. Only the filename and id travel in the intent,
	 * and receivers get the object itself through getCurrentPlaylist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

		if (playlist == null) {
			return;
		}

		final Intent intent = new Intent();

		intent.setAction("com.elrerex.camilacabellosongs.Audio566762.PlaylistManager.broadcast.PLAYLIST_LOADED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		currentPlaylist = playlist;

		intent.putExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.FILENAME", filename);

		intent.putExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

		broadcaster.sendBroadcast(intent);

	}

	private void broadcastPlaylistNotLoaded(String filename) {

		final Intent intent = new Intent();

		intent.setAction("com.elrerex.camilacabellosongs.Audio566762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name lets receivers tell NOT_FOUND, STALE and other outcomes apart.
		intent.putExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.STATUS", status.name());

		intent.putExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.FILENAME", filename);

		broadcaster.sendBroadcast(intent);

	}

	private void broadcastPlaylistExpanded(Playlist playlist) {

		if (playlist == null) {
			return;
		}

		final Intent intent = new Intent();

		intent.setAction("com.elrerex.camilacabellosongs.Audio566762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		currentPlaylist = playlist;

		intent.putExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

		broadcaster.sendBroadcast(intent);

	}

	private void broadcastPlaylistSaved(String filename) {

		final Intent intent = new Intent();

		intent.setAction("com.elrerex.camilacabellosongs.Audio566762.PlaylistManager.broadcast.PLAYLIST_SAVED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.FILENAME", filename);

		broadcaster.sendBroadcast(intent);

	}

	/**
	 * Filename and playlist id are optional and are added only when non-null, while the status
	 * name is always included.
	 */
	private void broadcastError(String filename, String playlistId) {

		final Intent intent = new Intent();

		intent.setAction("com.elrerex.camilacabellosongs.Audio566762.PlaylistManager.broadcast.ERROR");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("com.elrerex.camilacabellosongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcaster.sendBroadcast(intent);

	}

	/**
	 * Every action and broadcast string in this class starts with this prefix; extra keys use a
	 * different one.
	 */
	public static String getActionPrefix() {
		return "com.elrerex.camilacabellosongs.Audio566762.PlaylistManager.";
	}

}
