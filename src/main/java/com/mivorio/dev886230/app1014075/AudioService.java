package com.mivorio.dev886230.app1014075;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The playback service that the screens bind and drive with intents: it plays its playlist's
 * current track with a MediaPlayer and tells the screens what it does by local broadcasts. Also
 * the registry of the playlists that the PlaylistManagers loaded, by id, which the managers update
 * from their worker threads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
	public enum PlaybackState
	{
		Playing, Paused, Stopped, Preparing
	}

	private static final String PREFIX = "com.mivorio.dev886230.app1014075.";
	private static final String ACTION = PREFIX + "audio.action.";
	private static final String EXTRA = PREFIX + "extra.";
	private static final String BROADCAST = PREFIX + "broadcast.";
	/**
	 * Uses PlaylistManager's extra prefix, not EXTRA, as it names the extra of the manager's own
	 * broadcast.
	 */
	private static final String EXTRA_MANAGER_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	/** The cache file whose map both screens have AudioCacheService keep their downloads in. */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String NOTIFICATION_CHANNEL = "audio_playback";

	/**
	 * Synchronized because PlaylistManagers update it from their worker threads while the service
	 * reads it.
	 */
	private static final Map<String, Playlist> knownPlaylists = Collections.synchronizedMap(new HashMap<String, Playlist>());

	/** Where the next track that is prepared starts, in milliseconds; used once. */
	public int resumePosition;

	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean prepared;
	private boolean streaming;
	private boolean autoResume;
	/**
	 * Kept from the last PLAY that carried PLAYER_TYPE and sent with every state broadcast.
	 */
	private int playerType = PlayerType.STREAM.ordinal();
	private String nowPlayingText = "";
	/** Waits for the PLAYLIST_LOADED broadcast of a PLAY whose playlist is being loaded. */
	private BroadcastReceiver playlistReceiver;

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

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/** Whether a PLAY of the paused track goes on where it was paused; a pause sets it. */
	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** The current track is played from its address on the network, not from a local file. */
	public boolean isStreaming()
	{
		return streaming;
	}

	/** A track is loaded in the player: it plays or is paused. */
	public boolean isPrepared()
	{
		return prepared;
	}

	/** The track that was last given to the player, or null. */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	/** In milliseconds; -1 when not known. */
	public int getDuration()
	{
		// prepared guards the calls, as player is null or not yet prepared otherwise.
		return prepared ? player.getDuration() : -1;
	}

	/** In milliseconds; -1 when not known. */
	public int getCurrentPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position)
	{
		if (prepared)
		{
			player.seekTo(position);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The channel must exist before setState calls startForeground on Android O and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent is handled, so any start without an action does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action))
		{
			play(intent);
		}
		else if (getPauseAction().equals(action) && state == PlaybackState.Playing)
		{
			player.pause();
			// Lets the next PLAY of the same track go on from the pause instead of preparing
			// again.
			autoResume = true;
			setState(PlaybackState.Paused);
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getPreviousAction().equals(action) && playlist != null && playlist.previous())
		{
			moved();
		}
		else if (getNextAction().equals(action) && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
		{
			moved();
		}
		// A service stopped by the system is not restarted.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		release();
		// A PLAY still waiting for its playlist is dropped with the service.
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Plays the track at TRACK_INDEX. A PLAY that names another playlist (a download's autoplay)
	 * takes it from the registry, or has its manager load it first.
	 */
	private void play(Intent intent)
	{
		// Without the extra, the earlier player type is kept.
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		if (id != null && (playlist == null || !id.equals(playlist.id)))
		{
			Playlist known = findPlaylist(id);
			if (known == null)
			{
				// This same intent is replayed once the playlist arrives, so nothing below runs
				// now.
				awaitPlaylist(intent, id);
				return;
			}
			playlist = known;
		}
		if (playlist == null)
		{
			return;
		}
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
		// An autoplay's playlist may have changed since the download was queued: its title finds the track.
		String title = intent.getStringExtra(EXTRA + "TITLE");
		if (title != null && !isTitled(playlist.getItem(index), title))
		{
			// The first track with that title wins; when none has it, the index is kept.
			for (int i = 0; i < playlist.size(); i++)
			{
				if (isTitled(playlist.getItem(i), title))
				{
					index = i;
					break;
				}
			}
		}
		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			return;
		}
		// Set before playing, so playCurrent takes this track from the playlist.
		playlist.setCurrentIndex(index);
		// Resumes the existing player without preparing it again, keeping the paused position.
		if (autoResume && state == PlaybackState.Paused && item.isSameAs(currentItem))
		{
			player.start();
			setState(PlaybackState.Playing);
		}
		else
		{
			playCurrent();
		}
	}

	private static boolean isTitled(AudioItem item, String title)
	{
		// title is never null here; the caller checks it.
		return item != null && title.equals(item.title);
	}

	/** Sends the PLAY's load intent and plays once the manager announces the playlist. */
	private void awaitPlaylist(final Intent play, final String id)
	{
		// Without a prefix or a load intent the PLAY is dropped.
		String prefix = play.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
		PendingIntent load = play.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		if (prefix == null || load == null)
		{
			return;
		}
		// Only the latest waiting PLAY is kept; an earlier one is replaced.
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
		}
		playlistReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The registry is checked too, so the replayed PLAY finds the playlist and does
				// not wait again.
				if (id.equals(intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID)) && findPlaylist(id) != null)
				{
					broadcastManager.unregisterReceiver(this);
					// Cleared before play, which may register a new receiver into this field.
					playlistReceiver = null;
					play(play);
				}
			}
		};
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is sent, so a broadcast that arrives at once is not missed.
		broadcastManager.registerReceiver(playlistReceiver, filter);
		try
		{
			load.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	}

	/** Next or previous moved the playlist's current track: it plays unless the player is stopped. */
	private void moved()
	{
		if (state == PlaybackState.Stopped)
		{
			// A stopped service only tells the screens of the new current track; nothing plays.
			broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		}
		else
		{
			playCurrent();
		}
	}

	/**
	 * Gives the playlist's current track to a new player: an asset from the playlist's folder, a
	 * download that AudioCacheService holds from its file, any other track from its address.
	 */
	private void playCurrent()
	{
		// Released first, so only one MediaPlayer exists at a time.
		release();
		currentItem = playlist.getCurrentItem();
		// currentItem is set before TRACK_CHANGED, so receivers that ask for it get the new track.
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		// The text is set before Preparing, so the foreground notification shows it.
		setNowPlayingText(getString(R.string.audio_loading));
		setState(PlaybackState.Preparing);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				String folder = playlist.folder;
				// A null or empty folder opens the url at the assets' root; otherwise folder/url.
				AssetFileDescriptor asset = getAssets().openFd(folder == null || folder.isEmpty() ? currentItem.url : folder + "/" + currentItem.url);
				try
				{
					player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				}
				finally
				{
					// The player keeps its own copy of the descriptor, so closing it after
					// setDataSource is allowed.
					asset.close();
				}
			}
			else
			{
				AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
				String path = cache != null && cache.hasCachedFile(currentItem.url) ? cache.getPath(currentItem.url) : null;
				// A recorded file that no longer exists falls back to streaming the url.
				streaming = path == null || !new File(path).exists();
				player.setDataSource(streaming ? currentItem.url : path);
			}
			// Asynchronous: onPrepared or onError follows later.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		if (resumePosition > 0)
		{
			// Seeks before start, so playback begins at the resume position.
			mp.seekTo(resumePosition);
		}
		// Reset so later tracks start from the beginning.
		resumePosition = 0;
		mp.start();
		// Set before Playing, so the notification shows the track's name.
		setNowPlayingText(describe(currentItem));
		setState(PlaybackState.Playing);
	}

	/** The track came to its end: the playlist's repeat and shuffle modes say what plays next. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
		{
			playCurrent();
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true keeps MediaPlayer from also calling onCompletion after the error.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		// A released player clears prepared, so a late seek callback is not broadcast.
		if (prepared)
		{
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
		}
	}

	/** The current track cannot be played: Stopped, then ERROR, whose message the screens then show. */
	private void fail()
	{
		// Stopped is broadcast before ERROR.
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				getString(R.string.audio_unable_to_play, describe(currentItem))));
	}

	private void stop()
	{
		release();
		setState(PlaybackState.Stopped);
		// The service ends only when no screen is still bound to it.
		stopSelf();
	}

	private void release()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		// With prepared false, duration and position read as -1.
		prepared = false;
		streaming = false;
	}

	private static String describe(AudioItem item)
	{
		// An empty or null title falls back to the url.
		return item.title != null && item.title.length() > 0 ? item.title : item.url;
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text;
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
	}

	/** Broadcasts the state; the service is in the foreground, with its notification, while it plays or prepares. */
	private void setState(PlaybackState newState)
	{
		// The playlist mirrors the state, so it still holds it if the playlist is used elsewhere.
		state = newState;
		if (playlist != null)
		{
			playlist.playerState = newState;
		}
		if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing)
		{
			Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
					.setContentTitle(nowPlayingText).setSmallIcon(android.R.drawable.ic_media_play)
					.setCategory(Notification.CATEGORY_SERVICE).setOngoing(true).setShowWhen(false).build();
			// The same notification id is reposted, so a new text replaces the old notification.
			startForeground(R.id.audio_playback_notification, notification);
		}
		else
		{
			// Pausing or stopping removes the notification and leaves the foreground.
			stopForeground(true);
		}
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private void broadcast(Intent intent)
	{
		broadcastManager.sendBroadcast(intent);
	}
}
