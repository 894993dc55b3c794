package com.mivorio.dev886230.app1014075;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The playback service. Here: its states and its registry of the playlists that the
 * PlaylistManagers loaded, by id, which the managers update from their worker threads.
 */
public class AudioService extends Service
{
	public enum PlaybackState
	{
		Playing, Paused, Stopped, Preparing
	}

	private static final Map<String, Playlist> knownPlaylists = Collections.synchronizedMap(new HashMap<String, Playlist>());

	/** A PlaylistManager loaded this playlist: it is known under its id from now on. */
	public static void playlistLoaded(Playlist playlist)
	{
		knownPlaylists.put(playlist.id, playlist);
	}

	/** A PlaylistManager expanded this playlist: the playlist known under its id is stale and dropped. */
	public static void playlistExpanded(Playlist playlist)
	{
		knownPlaylists.remove(playlist.id);
	}

	/** The known playlist with this id, or null. */
	static Playlist findPlaylist(String id)
	{
		return knownPlaylists.get(id);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
