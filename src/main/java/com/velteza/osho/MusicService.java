/*
 * Plays one track at a time from the shared playlist with a single MediaPlayer, which clients
 * reach through LocalBinder. initialize must run before playSong so that onPrepared starts each
 * track and onCompletion advances to the next one. playSong prepares asynchronously, and the
 * prepared flag blocks pause, seek and toggle until onPrepared sets it. Loading and toggling are
 * reported as SERVICE_IS_PREPARING and SERVICE_IS_PLAYING broadcasts.
 */
package com.velteza.osho;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.util.HashMap;

// Streams the playlist that SongsManager holds and tells Player what it does by broadcasts
public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private static final int SEEK_STEP = 5000; // milliseconds
	private final IBinder mBinder = new LocalBinder();
	private final MediaPlayer mp = new MediaPlayer();
	private final SongsManager songManager = new SongsManager();
	private int currentSongIndex = 0;
	/**
	 * False from playSong until onPrepared, because MediaPlayer rejects start, pause and seekTo
	 * before it is prepared.
	 */
	private boolean prepared = false;

	public class LocalBinder extends Binder {
		MusicService getService() {
			return MusicService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void initialize() {
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
	}

	public void playSong(int index) {
		// Set first because broadcastPreparing reads the title at this index; an index outside the
		// playlist makes ArrayList.get throw here.
		currentSongIndex = index;
		prepared = false;
		broadcastPreparing(true);
		try {
			// reset returns the player to idle, so setDataSource is accepted whatever state the
			// previous track left it in.
			mp.reset();
			mp.setDataSource(getSong(index).get("songPath"));
			mp.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		prepared = true;
		player.start();
		broadcastPreparing(false);
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		nextSong();
	}

	private void broadcastPreparing(boolean preparing) {
		String title = getSong(currentSongIndex).get("songTitle");
		Intent intent = new Intent("SERVICE_IS_PREPARING");
		intent.putExtra("IS_PREPARING", preparing);
		intent.putExtra("PROGRESS_MESSAGE", "Buffering " + title + "...");
		intent.putExtra("PROGRESS_TITLE", "Loading");
		intent.putExtra("PLAYING_TITLE", title);
		sendBroadcast(intent);
	}

	public void playOrPause() {
		if (!prepared) return;
		if (mp.isPlaying()) {
			mp.pause();
		} else {
			mp.start();
		}
		sendBroadcast(new Intent("SERVICE_IS_PLAYING").putExtra("IS_PLAYING", mp.isPlaying()));
	}

	public void forwardSong() {
		// Clamped to the duration: at 58000 of 60000 ms one step lands on 60000, not 63000.
		if (prepared) mp.seekTo(Math.min(mp.getCurrentPosition() + SEEK_STEP, mp.getDuration()));
	}

	public void backwardSong() {
		if (prepared) mp.seekTo(Math.max(mp.getCurrentPosition() - SEEK_STEP, 0));
	}

	public void nextSong() {
		// Does nothing at the last index, so when the last track completes, playback simply stops.
		if (currentSongIndex + 1 < playlistSize()) playSong(currentSongIndex + 1);
	}

	public void previousSong() {
		if (currentSongIndex > 0) playSong(currentSongIndex - 1);
	}

	public int playlistSize() {
		return songManager.playListSize();
	}

	public HashMap<String, String> getSong(int index) {
		return songManager.getSong(index);
	}

	public int getDuration() {
		return mp.getDuration();
	}

	public int getCurrentPosition() {
		return mp.getCurrentPosition();
	}

	public void seekTo(int position) {
		mp.seekTo(position);
	}
}
