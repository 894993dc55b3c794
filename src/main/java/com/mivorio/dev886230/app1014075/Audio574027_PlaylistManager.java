/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so static helpers such as isLoadingOrExpanding
 * can check progress from another component through readStatus. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. A loaded or expanded playlist is kept in the
 * static sharedPlaylist, which later expand and save requests read. Cancel requests are caught in
 * onStartCommand before they are queued.
 */
package com.mivorio.dev886230.app1014075;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio574027_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by loadPlaylist and savePlaylist on the worker thread; volatile because onStartCommand
	 * and onDestroy read it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Builder for the expand action; onStartCommand or onDestroy may cancel it from the main
	 * thread while the worker thread is building.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Last value passed to setStatus; broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance; holds the last loaded or expanded playlist,
	 * which expand and save requests work on.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Set to true by a cancel intent in onStartCommand and never reset in this class, so later
	 * requests handled by the same instance also see it.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Preference file shared by setStatus (writer) and readStatus (reader).
	 */
	private static final String PREFS_NAME = "com.mivorio.dev886230.app1014075.Audio574027.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	public static final String ACTION_PREFIX = "com.mivorio.dev886230.app1014075.Audio574027.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLISTMANAGER_TASK = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 24 × 3600 × 1000 = 86,400,000 ms; the age limit used when a load intent has no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	protected static final long MAX_PLAYLIST_AGE = 24 * 3600 * 1000;
	
	public Audio574027_PlaylistManager()
	{
		super("Audio574027_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylist skip the staleness check, because ages are compared only
	 * when the limit is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio574027_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or has an error, the file is stale, missing or
	 * unreadable; status is set in all but the cancelled case.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		
		if (playlistLoader != null)
		{
			try
			{
				// Taken before open, so time spent opening the file does not add to the computed
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				
				if (playlistLoader.isCancelled() || playlistLoader.hasError())
				{
					if (playlistLoader.hasError())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// A negative age means the stored timestamp lies in the future and, with a
				// positive limit, counts as stale. Example: limit 86,400,000 and a file saved
				// 90,000,000 ms ago gives STALE.
				long playlistAge = now - playlistLoader.timestamp;
				
				if (maxAgeMilliseconds > 0
						&& (playlistAge < 0 || playlistAge > maxAgeMilliseconds))
				{
					// The stale file is not read; control falls to the final return null, and the
					// caller then sends BROADCAST_PLAYLIST_NOT_LOADED with status STALE.
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					loadedPlaylist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told about the playlist before the caller stores it in
					// sharedPlaylist and broadcasts it.
					AudioService.playlistLoaded(loadedPlaylist);

					return loadedPlaylist;
				}
			}
			catch (FileNotFoundException e)
			{
				// NOT_FOUND is kept apart from ERROR_LOADING so receivers can tell a missing file
				// from a read failure through EXTRA_STATUS.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored yet; valueOf throws IllegalArgumentException if the
	 * stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences
		(
			PREFS_NAME,
			Context.MODE_PRIVATE
		);

		if (settings != null && settings.contains(PREF_STATUS))
		{
			String statusString = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			ret = PlaylistStatus.valueOf(statusString);
		}
		
		return ret;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setSharedPlaylist(Playlist value)
	{
		sharedPlaylist = value;
	}
	
	/**
	 * Writes through a new PlaylistLoader wrapping the playlist; a null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and a BROADCAST_ERROR carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null
			&& filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try
			{
				if (playlistLoader != null)
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
			
					intent.setAction(Audio574027_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				// Returning here means the error handling below is reached only when the guard
				// fails or save throws.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously so static readers such as isLoadingOrExpanding see the new status right
	 * away.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences
		(
			PREFS_NAME,
			Context.MODE_PRIVATE
		);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * Sends the name of the current status field, so callers must call setStatus first; the
	 * filename and playlist id extras are present only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		
		intent.setAction(Audio574027_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	/**
	 * This helper and the two below read the stored status, so any component with a ContextWrapper
	 * can use them without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		
		return (currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		
		return (currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because onHandleIntent and every helper it calls send their results through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Compared with the status field, which the worker thread updates through setStatus.
		if (status != PlaylistStatus.SAVING
			&& playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			// Cancel only if loading (not if saving!)
			playlistLoader.loadMode = Playlist.LoadMode.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// LOADING is stored before any checks so isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to MAX_PLAYLIST_AGE; intents from createLoadIntent
				// carry 0, which turns the age check off.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// Checked after loadPlaylist returns, because a cancel from onStartCommand
					// only sets flags; a cancelled load reports CANCELLED_LOADING instead of a
					// loaded or not-loaded broadcast.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (loadedPlaylist != null)
						{
							if (loadedPlaylist != null)
							{
								Intent loadedIntent = new Intent();
								
								loadedIntent.setAction(Audio574027_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out, so receivers can fetch the
								// playlist through getSharedPlaylist.
								sharedPlaylist = loadedPlaylist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
						else
						{
							Intent notLoadedIntent = new Intent();
							
							notLoadedIntent.setAction(Audio574027_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist set, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why nothing was loaded.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				Playlist sourcePlaylist = null;
				
				// Expanding works on sharedPlaylist, so an earlier load, expand or
				// setSharedPlaylist must have filled it.
				setStatus(PlaylistStatus.EXPANDING);
				
				sourcePlaylist = sharedPlaylist;
				
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = sourcePlaylist.id;
				
				// Each resource id is 0 when its extra is absent; getStringArray throws
				// Resources.NotFoundException for an id that names no string array.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is requested only when the filename is not empty; a null filename still
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				
				Playlist expandedPlaylist = null;
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else
				{
					if (sourcePlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The builder gets the source's id and title, and the lines below copy
							// the source's description, author, image URL and link.
							playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null)
							{
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.link = sourcePlaylist.link;
								
								expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// Checked after build because cancel() may be called from the main thread while
				// addTracks or build runs.
				if ((playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the source playlist, before sharedPlaylist is
						// replaced by the expanded one.
						AudioService.playlistExpanded(sourcePlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							
							expandedIntent.setAction(Audio574027_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// The save runs on the same worker thread right after expanding, so the
						// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// savePlaylist sets SAVING again; a null sharedPlaylist or a missing filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL_PLAYLISTMANAGER_TASK.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a request that is
	 * still inside onHandleIntent; the cancel intent is then passed to super and queued like the
	 * others.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL_PLAYLISTMANAGER_TASK.equals(action))
			{
				cancelled = true;
				
				if (playlistLoader != null)
				{
					playlistLoader.loadMode = Playlist.LoadMode.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// that is still running or pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
