/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in a private SharedPreferences file under the key "STATUS", so the static readStatus
 * and is... helpers can answer from any ContextWrapper without a reference to the service. A
 * loaded or expanded playlist is kept in a static field, and EXPAND and SAVE act on whatever the
 * last load, expand or setLoadedPlaylist left there. Cancel intents are caught in onStartCommand
 * on the main thread, which flags the running loader or builder instead of waiting behind it in
 * the queue.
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

public class Audio574025_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for action names; with its trailing dot removed it also names the SharedPreferences
	 * file that setStatus writes and readStatus reads.
	 */
	final static private String actionsPrefix = "com.mivorio.dev886230.app1014075.Audio574025.PlaylistManager.";
	final static private String extrasPrefix = "com.mivorio.dev886230.app1014075.PlaylistManager.";
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile; broadcastError and the not-loaded broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the current loader or saver; volatile so onStartCommand can mark it cancelled from the
	 * main thread while the worker is still using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static so the playlist outlives this service instance; load and expand set it, and expand
	 * and save read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set by a cancel intent and never cleared in this class, so every later request handled by
	 * the same instance is also treated as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates a new PlaylistManager with name "Audio574025_PlaylistManager".
	 */
	public Audio574025_PlaylistManager() {
		super("Audio574025_PlaylistManager");
	}
	
	/**
	 * A max age of 0 disables the age check in loadPlaylist, so the saved playlist is read however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio574025_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
 
	/**
	 * Opens the file, compares its stored timestamp with maxAgeMilliSecs and reads the tracks only
	 * if it is fresh enough. It returns null on cancel, error, staleness or a missing file, and
	 * leaves the reason in status. Example: with the default limit of 86,400,000 ms, a file saved
	 * 90,000,000 ms ago is STALE.
	 */
	private Playlist loadPlaylist(String filePathAndName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if(loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filePathAndName);
				// A cancel without an error leaves status at LOADING; onHandleIntent then sees
				// loader.isCancelled() and reports CANCELLED_LOADING.
				if(loader.isCancelled() || loader.hasError()) {
					// the loading was interrupted, or the file is not a saved playlist
					if(loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long playlistAge = now - loader.timestamp;
				// A negative age means the stored timestamp is later than now, which also counts
				// as stale; a limit of zero or less skips the check entirely.
				if(maxAgeMilliSecs > 0L && (playlistAge < 0L || playlistAge > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent stores
					// it and sends the loaded broadcast.
					AudioService.playlistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		// The file name is actionsPrefix without its last character, the same name setStatus uses,
		// so the two must change together.
		SharedPreferences prefs = context.getSharedPreferences(actionsPrefix.substring(0, actionsPrefix.length()-1), Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}

	/**
	 * Checks whether the loaded playlist expanding is currently in progress.
	 * 
	 * @param context	A ContextWrapper object used to get the SharedPreferences for this component.
	 * @return			True if the status is {@link PlaylistStatus#EXPANDING}, else false
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether loading or expanding is currently in progress.
	 * 
	 * @param context	A ContextWrapper object used to get the SharedPreferences for this component.
	 * @return			True if the status is {@link PlaylistStatus#LOADING} or 
	 * 					{@link PlaylistStatus#EXPANDING}, else false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus prefsStatus = readStatus(context);
		return prefsStatus == PlaylistStatus.LOADING
		|| prefsStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether saving or expanding is currently in progress.
	 * 
	 * @param context	A ContextWrapper object used to get the SharedPreferences for this component.
	 * @return			True if the status is {@link PlaylistStatus#SAVING} or 
	 * 					{@link PlaylistStatus#EXPANDING}, else false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus prefsStatus = readStatus(context);
		return prefsStatus == PlaylistStatus.SAVING
		|| prefsStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Retrieves the action names prefix.
	 * 
	 * @return					the action names prefix
	 */
	public static String getActionPrefix() {
		return actionsPrefix;
	}

	/**
	 * Sets the loaded playlist.
	 * 
	 * @param playlist			the playlist to keep as loaded
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Gets the loaded playlist.
	 * 
	 * @return					the loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * error starts as true, so a null playlist or a null or empty name goes straight to
	 * ERROR_SAVING and an error broadcast. A successful save sets SAVED and broadcasts the file
	 * name.
	 */
	private void savePlaylist(Playlist playlist, String filePathAndName) {
		boolean error = true;
		
		if(playlist != null && filePathAndName != null && !"".equals(filePathAndName)) {
			setStatus(PlaylistStatus.SAVING);
			error = false;
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filePathAndName);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filePathAndName);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePathAndName, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus sees the new status before any broadcast that
		// follows.
		SharedPreferences prefs = getSharedPreferences(actionsPrefix.substring(0, actionsPrefix.length()-1), Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, so callers must call setStatus before calling this.
	 */
	private void broadcastError(String filePathAndName, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filePathAndName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filePathAndName);
		}
		if(playlistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    // Every broadcast path uses this manager, so it must be set up here before any intent is
	    // handled.
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish, while a running or pending load or expansion is
		// cancelled.
		if(status != PlaylistStatus.SAVING
		&& loader != null
		&& (loader.isRunning() || loader.isPending())) {
			loader.loadMode = Playlist.LoadMode.CANCELLED;
		}
		if(expander != null
		&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
	    super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filePathAndName = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the limit defaults to one day; createLoadIntent passes
				// 0 to turn it off.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if(filePathAndName != null && !"".equals(filePathAndName)) {
					playlist = loadPlaylist(filePathAndName, maxAgeMilliSecs);
					// Cancellation wins over the result, so a playlist read just before the cancel
					// is neither stored nor announced.
					if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePathAndName, null);
					} else if(playlist == null) {
						// Sends the status that loadPlaylist left (STALE, NOT_FOUND or
						// ERROR_LOADING) so receivers can tell why nothing loaded.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filePathAndName);
						broadcastManager.sendBroadcast(notLoadedIntent);
					} else {
						if(playlist != null) {
						    Intent loadedIntent = new Intent();
						    loadedIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
						    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // Stored before the broadcast goes out, so receivers that call
						    // getLoadedPlaylist already get the new playlist.
						    loadedPlaylist = playlist;
						    loadedIntent.putExtra(EXTRA_FILENAME, filePathAndName);
						    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePathAndName, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without an earlier LOAD or setLoadedPlaylist this is null, and the request ends
				// in ERROR_EXPANDING with no playlist ID.
				Playlist oldPlaylist = loadedPlaylist;
				Playlist newPlaylist = null;
				String newPlaylistID = null;
				if(oldPlaylist != null) {
					newPlaylistID = oldPlaylist.id;
					// All four array IDs must be supplied, because 0, the default, is not a valid
					// resource ID, and getStringArray throws Resources.NotFoundException for an
					// unknown ID.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filePathAndName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes this test, because "".equals(null) is false; savePlaylist
					// then rejects it with ERROR_SAVING.
					boolean save = !"".equals(filePathAndName);
					save &= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if(oldPlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							// The builder takes the old ID, title and metadata, so the expanded
							// playlist keeps the same ID as the one it replaces.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if(expander != null) {
								String[] fileNames = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								expander.description = oldPlaylist.description;
								expander.category = oldPlaylist.category;
								expander.author = oldPlaylist.author;
								expander.imageUrl = oldPlaylist.imageUrl;
								newPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistID);
					} else if(newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist here, before loadedPlaylist is
						// replaced by the new one.
						AudioService.playlistExpanded(oldPlaylist);
						if(newPlaylist != null) {
						    Intent expandedIntent = new Intent();
						    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
						    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    loadedPlaylist = newPlaylist;
						    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						    broadcastManager.sendBroadcast(expandedIntent);
						}
						// The save runs after the expanded broadcast, so listeners get EXPANDED
						// first and then a saved or error broadcast.
						if(save) {
							savePlaylist(newPlaylist, filePathAndName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the task
		// now running instead of waiting until it ends.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.loadMode = Playlist.LoadMode.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// stopSelf without a start ID stops the service even if requests are still queued, and
			// this leads to onDestroy.
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}

	final static private String ACTION_LOAD = actionsPrefix + "action.LOAD";
	final static private String ACTION_SAVE = actionsPrefix + "action.SAVE";
	final static private String ACTION_EXPAND = actionsPrefix + "action.EXPAND";
	final static private String ACTION_CANCEL = actionsPrefix + "action.CANCEL";
	final static private String ACTION_PLAYLIST_LOADED_BROADCAST = actionsPrefix + "broadcast.PLAYLIST_LOADED";
	final static private String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = actionsPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	final static private String ACTION_PLAYLIST_SAVED_BROADCAST = actionsPrefix + "broadcast.PLAYLIST_SAVED";
	final static private String ACTION_PLAYLIST_EXPANDED_BROADCAST = actionsPrefix + "broadcast.PLAYLIST_EXPANDED";
	final static private String ACTION_ERROR_BROADCAST = actionsPrefix + "broadcast.ERROR";
	final static private String EXTRA_FILENAME = extrasPrefix + "extra.FILENAME";
	final static private String EXTRA_STATUS = extrasPrefix + "extra.STATUS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before it is widened to long.
	 */
	final static private long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;	// one day
    final static private String EXTRA_MAX_AGE_MILLISECS = extrasPrefix + "extra.MAX_AGE_MILLISECS";
	final static private String EXTRA_FILES_RES_ID = extrasPrefix + "extra.FILES_RES_ID";
	final static private String EXTRA_TITLES_RES_ID = extrasPrefix + "extra.TITLES_RES_ID";
	final static private String EXTRA_DESCRIPTIONS_RES_ID = extrasPrefix + "extra.DESCRIPTIONS_RES_ID";
	final static private String EXTRA_TRACK_TYPES_RES_ID = extrasPrefix + "extra.TRACK_TYPES_RES_ID";
    final static private String EXTRA_SAVE_AFTER_EXPANDING = extrasPrefix + "extra.SAVE_AFTER_EXPANDING";
    final static private String EXTRA_PLAYLIST_ID = extrasPrefix + "extra.PLAYLIST_ID";
}
