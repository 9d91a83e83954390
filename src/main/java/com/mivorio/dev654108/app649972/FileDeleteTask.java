package com.mivorio.dev654108.app649972;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it was deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	/** Told whether the file was deleted. */
	interface DeleteCallback {
		void onResult(boolean wasDeleted);
	}

	private final DeleteCallback callback;

	FileDeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		final File file = new File(paths[0]);
		// A file that is already gone counts as deleted, so a repeated delete or a missing path
		// reports true.
		return Boolean.valueOf(file.delete() || !file.exists());
	}

	@Override
	protected void onPostExecute(final Boolean wasDeleted) {
		// With a null callback the file is still deleted, but no result is reported.
		if (callback != null) {
			callback.onResult(wasDeleted.booleanValue());
		}
	}
}
