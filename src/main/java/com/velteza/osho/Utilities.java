/*
 * Stateless helpers for time labels, seek-bar arithmetic, toasts and a background reachability
 * check of the media server.
 */
package com.velteza.osho;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utilities {

	// The media server that the catalogue's files live on
	static final String MEDIA_SERVER = System.getProperty("osho.media", "http://localhost:8765/");

	/**
	 * Milliseconds to Timer format: Hours:Minutes:Seconds
	 * */
	public String milliSecondsToTimer(long milliseconds) {
		long hours = milliseconds / 3600000;
		long minutes = milliseconds % 3600000 / 60000;
		long seconds = milliseconds % 60000 / 1000;
		// Hours appear only when non-zero, and then minutes are padded: 3723000 ms gives 1, 2 and
		// 3, which is "1:02:03", while 65000 gives "1:05".
		return (hours > 0 ? hours + ":" + (minutes < 10 ? "0" : "") : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
	}

	/**
	 * Progress percentage of the current position in the total duration
	 * */
	public int getProgressPercentage(long currentDuration, long totalDuration) {
		// Multiplies in long before the cast: 15000 of 60000 gives 25, and a total of zero or less
		// gives 0 instead of dividing.
		return totalDuration > 0 ? (int) (currentDuration * 100 / totalDuration) : 0;
	}

	/**
	 * Progress (0-100) to the position in milliseconds
	 * */
	public int progressToTimer(int progress, long totalDuration) {
		// Multiplies before dividing to keep precision: 25 of 60000 gives 15000.
		return (int) (progress * totalDuration / 100);
	}

	public void toastMaker(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Asks the media server off the main thread; the handler gets 1 when it answered within the timeout, 0 when not
	 * */
	public void isNetworkAvailable2(final Handler handler, final int timeout) {
		new Thread(new Runnable() {
			public void run() {
				int answered;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(MEDIA_SERVER).openConnection();
					connection.setConnectTimeout(timeout);
					connection.setReadTimeout(timeout);
					// Any HTTP status counts as an answer; only a failure to connect or read
					// within the timeout throws and gives 0.
					connection.getResponseCode();
					connection.disconnect();
					answered = 1;
				} catch (IOException e) {
					answered = 0;
				}
				handler.sendEmptyMessage(answered);
			}
		}).start();
	}
}
