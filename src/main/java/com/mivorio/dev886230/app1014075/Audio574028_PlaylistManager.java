package com.mivorio.dev886230.app1014075;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared current playlist on one worker thread,
 * one intent at a time, and reports each outcome through local broadcasts. Its status is also
 * persisted so other components can query it while the service is not running.
 */
public class Audio574028_PlaylistManager extends IntentService
{
	public static String getActionPrefix() {
    	return "com.mivorio.dev886230.app1014075.Audio574028.PlaylistManager.";
    }

	/**
	 * Action strings are built from the shared prefix, so changing getActionPrefix() changes every
	 * action, every broadcast action and the preferences file name together.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.STATUS";

	/**
	 * Static so the playlist outlives this service instance and other components can read it; it
	 * is written from the worker thread without synchronization.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Mirrors the last value passed to saveStatus so failure broadcasts can report it without
	 * reading preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile; it
	 * is never reset, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Every error broadcast carries the current status name; the filename and playlist id extras
	 * are added only when non-null, so receivers must handle their absence.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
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

	/**
	 * Creates an intent to load the given playlist file.
	 *
	 * @param context
	 *            The context.
	 * @param filename
	 *            The filename.
	 * @return An Intent to start this service loading the specified file.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio574028_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so an intent from here
		// accepts a cached file of any age. Without this extra the handler would default to one
		// day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads persisted state, so after the process dies mid-load this can keep reporting LOADING
	 * until a later status is saved.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Loads the specified playlist from local storage.
	 *
	 * @param filename
	 *            The local file containing the playlist description.
	 * @param maxAgeMilliseconds
	 *            The maximum age of the playlist file, in milliseconds. (If more than
	 *            this, treated as a cache miss).
	 * @return The loaded Playlist, or null on failure.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// The age is measured from before open(), so time spent opening does not count
				// against the file.
				final long start = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A cancelled open returns null without saving a status, and onHandleIntent then
				// reports the cancel; a file that is not a saved playlist is ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
					if (playlistLoader.hasError()) {
						saveStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				final long age = start - playlistLoader.timestamp;
				// A negative age (file timestamp in the future) is treated as stale along with
				// anything older than the limit. For example, with a limit of 86400000 ms, a file
				// 90000000 ms old is STALE.
				if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
					saveStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.readPlaylist(this);
				saveStatus(PlaylistStatus.FRESH);
				AudioService.playlistLoaded(playlist);
			}
			catch (final FileNotFoundException e)
			{
				saveStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status of the PlaylistManager.
	 * @param context The context.
	 * @return The retrieved status (UNKNOWN if not present).
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot; saveStatus must
		// use the same name or reads and writes would diverge.
		final SharedPreferences sharedPreferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains("STATUS")) {
				// valueOf throws if the stored name no longer matches a PlaylistStatus constant,
				// for example after an enum constant is renamed.
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public Audio574028_PlaylistManager()
	{
		super("Audio574028_PlaylistManager");
	}

	/**
	 * Saves the specified playlist to local storage.
	 * @param playlist The playlist to save.
	 * @param filename The local file in which to persist the playlist.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			saveStatus(PlaylistStatus.SAVING);
			// Reusing playlistLoader marks the work as in progress, and onDestroy checks the
			// SAVING status before cancelling this loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null)
			{
				return;
			}

			try
			{
				playlistLoader.save(this, filename);

				saveStatus(PlaylistStatus.SAVED);

				// We have now successfully saved the playlist - broadcast a success message.

				final Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}

		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Saves the status of the PlaylistManager.
	 * @param status The status to save.
	 */
	private void saveStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("STATUS", status.name());
				// commit() writes synchronously so another component calling readStatus sees the
				// new value at once; this runs on the worker thread except where onDestroy reaches
				// no save.
				edit.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel any ongoing load, unless the playlist is being saved.

		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.loadMode = Playlist.LoadMode.CANCELLED;
		}

		// Cancel any ongoing expansion.

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handle intents sent to this IntentService.
	 *
	 * The following intents are handled:
	 *
	 * <ul>
	 * <li>LOAD - Loads the specified playlist from local storage.
	 * <li>EXPAND - Expands the current playlist with the track details from resource arrays.
	 * <li>SAVE - Saves the current playlist to local storage.
	*  <li>CANCEL - Cancels any ongoing loading / expansion and stops the service.
	 * </ul>
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				saveStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // Defaults to one day

				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading, so a playlist read before the cancel
					// is discarded rather than published.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
					{
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null)
					{
						if (playlist != null)
						{
							// Persisted playlist loaded successfully. Store it in memory and broadcast result.

							final Intent successIntent = new Intent();
							successIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast so receivers
							// read the new one.
							setCurrentPlaylist(playlist);
							successIntent.putExtra(EXTRA_FILENAME, filename);
							successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(successIntent);
						}
					}
					else
					{
						// There was a problem loading the persisted playlist. Broadcast this.

						final Intent failureIntent = new Intent();
						failureIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist saved (STALE, NOT_FOUND,
						// ERROR_LOADING).
						failureIntent.putExtra(EXTRA_STATUS, status.name());
						failureIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(failureIntent);
					}
				}
				else
				{
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				saveStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				final Playlist playlist = Audio574028_PlaylistManager.getCurrentPlaylist();

				if (playlist != null)
				{
					final String playlistId = playlist.id;

					// Missing resource id extras default to 0, and getStringArray with 0 throws
					// Resources.NotFoundException, which is not caught here.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so savePlaylist must handle it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

							if (playlistExpander != null)
							{
								// Expand the playlist with the track details from the resource arrays.

								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;

								// The builder is seeded with the current playlist's id, title and
								// metadata, so the expanded playlist keeps the same id.
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after build so a cancel that arrived during expansion wins over a
					// built result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null)
					{
						saveStatus(PlaylistStatus.EXPANDED);

						// Let the playback service know that the playlist has been expanded.
						AudioService.playlistExpanded(playlist);

						if (expandedPlaylist != null)
						{
							final Intent successIntent = new Intent();
							successIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(successIntent);
						}

						if (saveAfterExpanding)
						{
							// Saving happens after the EXPANDED broadcast, so listeners see the
							// expansion before any save result.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				saveStatus(PlaylistStatus.SAVING);

				// The save runs on whatever playlist is current when this intent is handled; a
				// null playlist ends as ERROR_SAVING.
				savePlaylist(Audio574028_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/* (non-Javadoc)
         * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here on the main thread because onHandleIntent only runs after
			// queued intents finish; the intent is still queued afterwards and does nothing there.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.loadMode = Playlist.LoadMode.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf stops the service and onDestroy then cancels the loader and expander
				// again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
