package com.elrerex.camilacabellosongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, where playback stands (track index, position, shuffle and repeat
 * modes) and its tracks. PlaylistFile reads and writes it as JSON in the app's private files;
 * PlaylistBuilder makes it from the bundled track arrays.
 */
final class Playlist {

	final String id;
	final String name;
	int currentIndex;
	int currentPosition;
	int shuffleMode;
	int repeatMode;
	final List<AudioItem> tracks;

	private Playlist(PlaylistBuilder builder) {
		this.id = builder.id;
		this.name = builder.name;
		this.currentIndex = builder.currentIndex;
		this.currentPosition = builder.currentPosition;
		this.shuffleMode = builder.shuffleMode;
		this.repeatMode = builder.repeatMode;
		this.tracks = builder.tracks;
	}

	/**
	 * The playlist that the file has just read.
	 */
	Playlist(PlaylistFile file, Context context) {
		this(file.read);
	}

	static final class PlaylistFile {

		enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

		volatile State state = State.PENDING;
		/**
		 * When the file was written, in ms.
		 */
		long timestamp;

		private PlaylistBuilder read;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and IOException when it can't
		 * be read or parsed. A cancelled read stops and keeps nothing.
		 */
		void read(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				if (isCancelled()) {
					return;
				}
				final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				final PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.getString("name"));
				builder.currentIndex = json.getInt("currentIndex");
				builder.currentPosition = json.getInt("currentPosition");
				builder.shuffleMode = json.getInt("shuffleMode");
				builder.repeatMode = json.getInt("repeatMode");
				final JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					builder.tracks.add(new AudioItem(track.getString("file"), track.getString("title"),
							track.getString("description"), track.getString("type")));
				}
				if (isCancelled()) {
					return;
				}
				timestamp = json.getLong("timestamp");
				read = builder;
				state = State.FINISHED;
			} catch (JSONException | IOException e) {
				throw failed(e);
			}
		}

		private IOException failed(Exception e) {
			state = State.FAILED;
			return e instanceof IOException ? (IOException) e : new IOException(e);
		}

		/**
		 * Writes the playlist and stamps the time.
		 */
		void write(Context context, String filename) throws IOException {
			state = State.RUNNING;
			timestamp = System.currentTimeMillis();
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				final JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
							.put("description", item.description).put("type", item.type));
				}
				final JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("timestamp", timestamp).put("currentIndex", playlist.currentIndex)
						.put("currentPosition", playlist.currentPosition).put("shuffleMode", playlist.shuffleMode)
						.put("repeatMode", playlist.repeatMode).put("tracks", tracks);
				out.write(json.toString().getBytes("UTF-8"));
				state = State.FINISHED;
			} catch (JSONException | IOException e) {
				throw failed(e);
			}
		}
	}

	static final class PlaylistBuilder {

		enum BuilderState { PENDING, RUNNING, FINISHED, CANCELLED }

		volatile BuilderState state = BuilderState.PENDING;

		int currentIndex;
		int currentPosition;
		int shuffleMode;
		int repeatMode;

		private final String id;
		private final String name;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		void cancel() {
			state = BuilderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == BuilderState.CANCELLED;
		}

		/**
		 * One track per file; its title, description and type are at the same index.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == BuilderState.PENDING) {
				state = BuilderState.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * Null once cancelled.
		 */
		Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = BuilderState.FINISHED;
			return new Playlist(this);
		}
	}
}
