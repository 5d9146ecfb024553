/*
 * Holds the playlist as maps with the keys songTitle and songPath, indexed by insertion order.
 */
package com.velteza.osho;

import java.util.ArrayList;
import java.util.HashMap;

// The one playlist: Player fills it, MusicService plays from it
public class SongsManager {

	/**
	 * Static, so every SongsManager instance, including the one inside MusicService, shares this
	 * single list.
	 */
	private static final ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();

	public void clearList() {
		songsList.clear();
	}

	public void addSong(String title, String url) {
		HashMap<String, String> song = new HashMap<String, String>();
		song.put("songTitle", title);
		song.put("songPath", url);
		songsList.add(song);
	}

	public int playListSize() {
		return songsList.size();
	}

	public HashMap<String, String> getSong(int index) {
		return songsList.get(index);
	}
}
