package com.elrerex.camilacabellosongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the callback on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface FileDeleteCallback {
		void onDeleted(boolean success);
	}

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleted(success);
	}
}
