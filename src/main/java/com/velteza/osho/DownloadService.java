/*
 * Runs on IntentService's single worker thread, so queued downloads copy one after another, never
 * on the main thread. A broadcast goes out whether the copy succeeded or not.
 */
package com.velteza.osho;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Saves "urlpath" as "filename" in the app's music folder and broadcasts DOWNLOAD with the result
public class DownloadService extends IntentService {

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File output = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), intent.getStringExtra("filename"));
		// Stays RESULT_CANCELED unless the copy loop reaches its end without an IOException.
		int result = Activity.RESULT_CANCELED;
		try (InputStream in = new URL(intent.getStringExtra("urlpath")).openStream();
				OutputStream out = new FileOutputStream(output)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			result = Activity.RESULT_OK;
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written file is removed, but the broadcast still carries its path.
			output.delete();
		}
		Intent done = new Intent("DOWNLOAD");
		done.putExtra("filepath", output.getAbsolutePath());
		done.putExtra("result", result);
		sendBroadcast(done);
	}
}
