/*
 * Tracks whether the on-device database file exists and starts a copy from the same-named asset
 * when it does not. getState resolves UNKNOWN by checking the file: present gives READY, missing
 * gives IN_PROGRESS and starts a CopyDatabaseTask. With a listener set, onCopyFinished then marks
 * READY on success, or deletes the file and resets to UNKNOWN on failure, and tells the listener.
 */
package com.dalvevio.PicMessages.databasesetup;

import android.content.Context;

import java.io.File;

public class DatabaseInitializer {
	private final Context context;
	private final String databaseName;
	private CompletionListener completionListener;
	private State state;

	public enum State {
		UNKNOWN,
		IN_PROGRESS,
		READY
	}

	public interface CompletionListener {
		void complete(boolean success, Exception ex);
	}

	public DatabaseInitializer(Context context) {
		this.context = context;
		databaseName = "Messag.db";
		state = State.UNKNOWN;
	}

	public synchronized State getState() {
		File databaseFile = getDatabaseFile();

		// Only UNKNOWN is checked, so repeated calls while IN_PROGRESS do not start a second copy.
		if (state == State.UNKNOWN) {
			if (databaseFile.exists()) {
				state = State.READY;
			} else {
				// Database file has not been copied yet...
				// so start the process and update the state.
				state = State.IN_PROGRESS;
				new CopyDatabaseTask(context, databaseFile, databaseName, this)
						.execute((Void[]) null);
			}
		}
		return state;
	}

	private synchronized File getDatabaseFile() {
		return context.getDatabasePath(databaseName);
	}

	public synchronized void setListener(CompletionListener listener) {
		completionListener = listener;
	}

	void onCopyFinished(Exception ex) {
		if (completionListener != null) {
			if (ex != null) {
				// Delete the database file on error.
				getDatabaseFile().delete();
				state = State.UNKNOWN;
				completionListener.complete(false, ex);
			} else {
				state = State.READY;
				completionListener.complete(true, null);
			}
		}
	}
}
