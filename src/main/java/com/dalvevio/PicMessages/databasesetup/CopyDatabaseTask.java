/*
 * Copies a bundled asset into the app's database path on a background thread and reports the
 * result to a DatabaseInitializer. doInBackground deletes old files that share the target's name,
 * streams the asset into a ".tmp" sibling, then renames it to the target, so the target name
 * appears only after the copy finishes. Errors are returned, not thrown, and onPostExecute passes
 * them, or null on success, to onCopyFinished.
 */
package com.dalvevio.PicMessages.databasesetup;

import android.content.Context;
import android.os.AsyncTask;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CopyDatabaseTask extends AsyncTask<Void, Integer, Exception> {
	private final DatabaseInitializer initializer;
	private final Context context;
	private final File databaseFile;
	private final String assetName;
	/**
	 * Static, so it is shared by every instance; it is set true on entry to doInBackground and
	 * false on both of its exits.
	 */
	public static boolean  copying;

	public CopyDatabaseTask(Context context, File databaseFile,
			String assetName, DatabaseInitializer initializer) {
		this.assetName = assetName;
		this.context = context;
		this.databaseFile = databaseFile;
		this.initializer = initializer;
	}

	@Override
	protected synchronized Exception doInBackground(Void... arg0) {
		copying = true;
		try {
			// This deletes the target file and the files named after it (journal, temp file).
			deleteExistingFiles();

			// Copy to a temp file, then rename to the real file.
			File tempDBFile = new File(databaseFile.getAbsolutePath() + ".tmp");
			copyAssetTo(tempDBFile);
			tempDBFile.renameTo(databaseFile);
		} catch (Exception ex) {
			copying = false;
			// The returned exception reaches onPostExecute, where a non-null value means the copy
			// failed.
			return ex;
		}
		copying = false;
		return null;
	}

	private synchronized void deleteExistingFiles() {
		File parentDir = databaseFile.getParentFile();
		if (parentDir.exists()) {
			for (File f : parentDir.listFiles()) {
				// Prefix match: for a target "x.db" this also removes "x.db-journal" and a
				// leftover "x.db.tmp".
				if (f.getName().startsWith(databaseFile.getName()))
					f.delete();
			}
		}
	}

	private synchronized void copyAssetTo(File destination) throws IOException {
		File parentDir = databaseFile.getParentFile();
		if (!parentDir.exists()) {
			// FileOutputStream cannot create a file in a missing directory, so the parent is
			// created first.
			parentDir.mkdirs();
		}
		InputStream asset = context.getAssets().open(assetName);
		FileOutputStream output = new FileOutputStream(destination);
		byte[] buffer = new byte[4096];

		try {
			// read returns -1 at end of stream, and only the bytes read are written, so a
			// 10000-byte asset goes out as 4096, 4096 and 1808 bytes.
			for (int length = asset.read(buffer); length > 0; length = asset
					.read(buffer)) {
				output.write(buffer, 0, length);
			}
			publishProgress(5);
		} finally {
			// Both streams are closed, also when an IOException ends the copy.
			closeQuietly(asset);
			closeQuietly(output);
		}
	}

	@Override
	protected synchronized void onPostExecute(Exception ex) {
		initializer.onCopyFinished(ex);
	}

	/**
	 * A failed close is ignored, so it neither replaces the copy's own exception nor fails a
	 * finished copy.
	 */
	private synchronized void closeQuietly(Closeable thing) {
		if (thing != null) {
			try {
				thing.close();
			} catch (Exception ex) {
				// Ignore..
			}
		}
	}
}
