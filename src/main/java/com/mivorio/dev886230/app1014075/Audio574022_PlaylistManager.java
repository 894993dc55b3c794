/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Callers build start intents (createLoadIntent for
 * loads) and read progress through the static getStatus family, which reads the status that
 * setStatus mirrors into private SharedPreferences alongside the volatile field. A successful load
 * or expand replaces the static currentPlaylist. An expand starts from that playlist and a save
 * writes it out, so both need an earlier load or a setCurrentPlaylist call. A cancel request is
 * caught in onStartCommand on the main thread, flags the loader and expander the worker thread is
 * using, and stops the service.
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

/**
 * Asynchronously loads, expands, and saves Playlists. This class runs on a background thread in
 * an IntentService so that the calling activity's UI is not unresponsive.
 */
public class Audio574022_PlaylistManager extends IntentService {
    //From the Android Developer Reference
    //An IntentService is a base class for Service that handles asynchronous requests (expressed as Intents) on demand. Clients send requests through startService(Intent) calls; 
    //the service is started as needed, handles each Intent in turn using a worker thread, and stops itself when it runs out of work.

   private static final String ACTION_LOAD = "com.mivorio.dev886230.app1014075.Audio574022.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.mivorio.dev886230.app1014075.Audio574022.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.mivorio.dev886230.app1014075.Audio574022.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.mivorio.dev886230.app1014075.Audio574022.PlaylistManager.action.CANCEL";
   /**
    * Broadcast actions are sent through the LocalBroadcastManager, so only receivers registered
    * with it in this process get them; the EXTRA_ keys below use a prefix without the Audio574022
    * part, unlike the actions.
    */
   private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev886230.app1014075.Audio574022.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev886230.app1014075.Audio574022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev886230.app1014075.Audio574022.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev886230.app1014075.Audio574022.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String ACTION_ERROR = "com.mivorio.dev886230.app1014075.Audio574022.PlaylistManager.broadcast.ERROR";
   private static final String EXTRA_FILENAME = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev886230.app1014075.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * Name of the private SharedPreferences file that holds the status name under the STATUS key,
    * which getStatus reads from any Context.
    */
   private static final String PREFERENCES = "com.mivorio.dev886230.app1014075.Audio574022.PlaylistManager";
   private static final String STATUS = "STATUS";
   /**
    * Maximum playlist age when a load intent carries no max-age extra: 86400000 ms is 24 hours, so
    * a file stamped 25 hours ago counts as stale.
    */
   private static final long PL_DATA_EXPIRED_TIME = 86400000L;

   /**
    * Set only by a cancel request in onStartCommand and never cleared, so every later load or
    * expand handled by this same instance ends as cancelled; volatile because the main thread
    * writes it and the worker thread reads it.
    */
   private volatile boolean cancelled;
   /**
    * Volatile because the worker thread replaces these per request while onStartCommand and
    * onDestroy, on the main thread, cancel whichever one is current.
    */
   private volatile Playlist.PlaylistBuilder playlistExpander;
   private volatile Playlist.PlaylistLoader playlistLoader;
   private LocalBroadcastManager broadcastManager;

   /**
    * Static, so it outlives each service instance, which stops itself once its queue is empty;
    * callers reach it through getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;

   /**
    * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
    * broadcast send its name, so setStatus has to run before them.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * A constructor is required, and must call the super<code>IntentService(String)</code>
    * constructor with a name for the worker thread.
    */
   public Audio574022_PlaylistManager() {
       super("Audio574022_PlaylistManager");
   }

   /**
    * Gets the start intent that will be used to load a playlist.
    * @param context the calling Context
    * @param playlistLocation the file name of the playlist to load
    * @return the start intent
    */
   static Intent createLoadIntent(Context context, String playlistLocation) {
       //a max age of 0 disables the age check when loading
       Intent intent = new Intent(ACTION_LOAD, null, context, Audio574022_PlaylistManager.class);
       intent.putExtra(EXTRA_FILENAME, playlistLocation);
       intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
       return intent;
   }

    /**
     * Opens the file, checks its timestamp against the maximum age and reads the playlist only
     * when it passes, returning null otherwise. Each outcome leaves a status: FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING. A cancelled open without an error sets nothing and leaves
     * LOADING, which the caller's cancel check then replaces.
     */
    private Playlist loadPlaylist(String filename, long maxageMilliSecs) {
        Playlist result = null;
        // A new loader for each call, kept in the field so that a cancel arriving during this load
        // reaches it.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                //milliseconds since 1970
                final long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                    //cancelled or failed: there is no playlist to return
                    if (playlistLoader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Passes when the check is disabled (max age 0 or less) or when the age lies
                    // between 0 and the max age. With 86400000 ms, a playlist stamped 3600000 ms
                    // ago has age 3600000 and is read; one stamped in the future has a negative
                    // age and counts as stale.
                    final long age = now - playlistLoader.timestamp;
                    if (maxageMilliSecs <= 0 || age >= 0 && age <= maxageMilliSecs) {
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist before onHandleIntent stores it
                        // in currentPlaylist and broadcasts it.
                        AudioService.playlistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
    * Gets the playlist manager's current status. Useful for checking if the PlaylistManager is currently working.
    * @param context the calling Context
    * @return the current PlaylistStatus
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
       // Reads preferences rather than the instance field, so it works from any Context even while
       // no service instance exists; before any status was stored it returns UNKNOWN.
       PlaylistStatus result = PlaylistStatus.UNKNOWN;
       SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
       if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
           // The stored string goes through valueOf, which throws IllegalArgumentException if it
           // is not the name of a PlaylistStatus constant.
           result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
       }
       return result;
   }

   /**
    * Returns the prefix shared by this service's action names.
    */
   public static String getActionPrefix() {

       // Matches the start of every ACTION_ constant, so receivers can recognize this service's
       // actions; the EXTRA_ keys start differently.
       return "com.mivorio.dev886230.app1014075.Audio574022.PlaylistManager.";
   }

   /**
    * Sets the currently loaded playlist, which can be queried with getCurrentPlaylist().
    * @param playlist the playlist to set.
    */
   static void setCurrentPlaylist(Playlist playlist) {
       // Nothing is broadcast or written to preferences here; the next expand or save works on
       // this playlist.
       Audio574022_PlaylistManager.currentPlaylist = playlist;
   }

   /**
    * Accepts only a non-null playlist and a non-empty file name. On success it sends
    * PLAYLIST_SAVED with the file name and returns. A rejected argument or an IOException from the
    * loader falls through to ERROR_SAVING and an error broadcast carrying the same file name.
    */
   private void savePlaylist(Playlist playlist, String filename) {
       if (playlist != null && filename != null && !"".equals(filename)) {
           setStatus(PlaylistStatus.SAVING);
           // The loader is built around the playlist to write and kept in the field, which
           // onDestroy leaves alone while the status is SAVING.
           playlistLoader = new Playlist.PlaylistLoader(playlist);
           if (playlistLoader != null) {
               try {
                   playlistLoader.save(this, filename);
                   setStatus(PlaylistStatus.SAVED);
                   Intent  broadcastIntent = new Intent();
                   broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                   broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                   broadcastManager.sendBroadcast(broadcastIntent);
                   return;
               } catch (IOException e) {
                   e.printStackTrace();
               }
           }
       }
       setStatus(PlaylistStatus.ERROR_SAVING);
       broadcastError(filename, null);
   }

   private void setStatus(PlaylistStatus status) {
       // The field is updated first for this instance; commit then writes synchronously, so a
       // getStatus call elsewhere sees the new value once this returns.
       this.status = status;
       SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
       if (sharedPreferences != null) {
           SharedPreferences.Editor editor = sharedPreferences.edit();
           if (editor != null) {
               editor.putString(STATUS, status.name());
               editor.commit();
           }
       }
   }

   /**
    * Sends ACTION_ERROR with the current status name, which tells receivers which step failed,
    * plus the file name and playlist id when they are not null.
    */
   private void broadcastError(String filename, String playlistId) {
       Intent  broadcastIntent = new Intent();
       broadcastIntent.setAction(ACTION_ERROR);
       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       broadcastIntent.putExtra(EXTRA_STATUS, status.name());
       if (filename != null) {
           broadcastIntent.putExtra(EXTRA_FILENAME, filename);
       }
       if (playlistId != null) {
           broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
       }
       broadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Gets the PlaylistManager's currently loaded playlist.
    * @return the current playlist
    */
   static Playlist getCurrentPlaylist() {
       return currentPlaylist;
   }

   /**
    * Gets the expanding status. Useful for checking if the PlaylistManager is currently expanding a Playlist.
    * @param context the calling Context
    * @return <code>true</code> is the PlaylistManager is expanding a Playlist.
    */
   static boolean isExpanding(ContextWrapper context) {
       return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * Gets the loading or expanding status. Useful for checking if the PlaylistManager is currently expanding or loading a Playlist.
    * @param context the calling Context
    * @return <code>true</code> is the PlaylistManager is loading or expanding a Playlist.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
       PlaylistStatus status = getStatus(context);
       return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Gets the saving or expanding status. Useful for checking if the PlaylistManager is currently expanding or saving a Playlist.
    * @param context the calling Context
    * @return <code>true</code> is the PlaylistManager is saving or expanding a Playlist.
    */
   static boolean isSavingOrExpanding(ContextWrapper context) {
       PlaylistStatus status = getStatus(context);
       return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
       super.onCreate();
       // Created here, before any intent reaches onStartCommand or the worker thread, so every
       // broadcast path can use it.
       broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
       // A loader still running or pending is marked cancelled when the service is destroyed,
       // except while saving, so a save in progress is left to finish; a running or pending
       // expander is always cancelled.
       if (status != PlaylistStatus.SAVING && playlistLoader != null &&
               (playlistLoader.isRunning() || playlistLoader.isPending())) {
           playlistLoader.loadMode = Playlist.LoadMode.CANCELLED;
       }
       if (playlistExpander != null) {
           if (playlistExpander.isRunning() || playlistExpander.isPending()) {
               playlistExpander.cancel();
           }
       }
       super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
       // Runs on the single worker thread, one intent at a time, so loads, expands and saves never
       // overlap within one instance.
       if (intent != null) {
           final String action = intent.getAction();
           if (ACTION_LOAD.equals(action)) {
               // Set first so that isLoadingOrExpanding reports true for the whole load.
               setStatus(PlaylistStatus.LOADING);
               Playlist playlist = null;
               final String fileName = intent.getStringExtra(EXTRA_FILENAME);
               // A missing extra falls back to the 24-hour default; intents from createLoadIntent
               // carry 0, which disables the age check.
               long maxage_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PL_DATA_EXPIRED_TIME);
               if (fileName != null && !"".equals(fileName)) {
                   //this value is only passed to the playlistLoader
                   playlist = loadPlaylist(fileName, maxage_millisecs);

                   // Checked after loading returns, so a cancel arriving during the load wins even
                   // when a playlist was read; nothing is then stored or broadcast as loaded.
                   if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                       setStatus(PlaylistStatus.CANCELLED_LOADING);
                       broadcastError(fileName, null);
                       return;
                   }

                   if (playlist != null) {
                       if (playlist != null) {
                           Intent  broadcastIntent = new Intent();
                           broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                           broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                           // Stored before broadcasting so that a receiver calling
                           // getCurrentPlaylist sees the new playlist.
                           currentPlaylist = playlist;
                           broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                           broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                           broadcastManager.sendBroadcast(broadcastIntent);
                       }
                       return;
                   } else {
                       Intent  broadcastIntent = new Intent();
                       broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                       // The status tells receivers why nothing was loaded: NOT_FOUND, STALE or
                       // ERROR_LOADING.
                       broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                       broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                       broadcastManager.sendBroadcast(broadcastIntent);
                       return;
                   }
               } else {
                   // A null or empty file name fails at once, without creating a loader.
                   setStatus(PlaylistStatus.ERROR_LOADING);
                   broadcastError(fileName, null);
                   return;
               }
           } else if (ACTION_EXPAND.equals(action)) {
               setStatus(PlaylistStatus.EXPANDING);
               Playlist playlist = null;
               // Read once into a local, so that a setCurrentPlaylist call from another thread
               // cannot swap the playlist partway through the expand.
               final Playlist currPlaylist = currentPlaylist;
               if (currPlaylist != null) {
                   final String playlistId = currPlaylist.id;
                   // Each resource id defaults to 0 when missing and is later passed to
                   // getStringArray, so the intent has to carry the ids of four string-array
                   // resources.
                   int playlistResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                   int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                   int trackDescriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                   int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                   // Saving after the expand needs the boolean extra set and a file name other
                   // than the empty string; a missing file name still passes this check, and
                   // savePlaylist then rejects it with ERROR_SAVING.
                   String fileName = intent.getStringExtra(EXTRA_FILENAME);

                   //whether or not to save the playlist after expanding
                   final boolean savePlaylist =
                       !"".equals(fileName) &&
                       intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                   if (cancelled) {
                       setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                       broadcastError(null, currPlaylist.id);
                       return;
                   } else {
                       if (currPlaylist != null) {
                           final Resources resources = getResources();
                           if (resources != null) {
                               playlistExpander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.title);
                               if (playlistExpander != null) {
                                   String[] files = resources.getStringArray(playlistResId);//playlist files (from resource)
                                   String[] titles = resources.getStringArray(trackTitlesResId);//titles
                                   String[] descriptions = resources.getStringArray(trackDescriptionResId);//descriptions
                                   String[] trackTypes = resources.getStringArray(trackTypesResId);

                                   playlistExpander.author = currPlaylist.author;
                                   playlistExpander.imageUrl = currPlaylist.imageUrl;
                                   playlistExpander.description = currPlaylist.description;
                                   playlistExpander.copyright = currPlaylist.copyright;
                                   
                                   playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                               }
                           }
                       }
                   }
                   // A cancel during the build is detected through the expander, and any playlist
                   // it built is dropped.
                   if (playlistExpander != null && playlistExpander.isCancelled()) {
                       setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                       broadcastError(null, playlistId);
                       return;
                   }

                   if (playlist != null) {
                       setStatus(PlaylistStatus.EXPANDED);
                       // AudioService receives the playlist as it was before expanding;
                       // currentPlaylist is replaced by the expanded one only afterwards, just
                       // before the broadcast.
                       AudioService.playlistExpanded(currPlaylist);
                       if (playlist != null) {
                           Intent  broadcastIntent = new Intent();
                           broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                           broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                           currentPlaylist = playlist;
                           broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                           broadcastManager.sendBroadcast(broadcastIntent);
                       }
                       // The save runs on the same worker thread right after the expanded
                       // broadcast, so the status moves from EXPANDED to SAVING and then to SAVED
                       // or ERROR_SAVING.
                       if (savePlaylist) {
                           savePlaylist(playlist, fileName);
                       }
                   } else {
                       setStatus(PlaylistStatus.ERROR_EXPANDING);
                       broadcastError(null, playlistId);
                   }
               } else {
                   // Without a current playlist there is nothing to expand, so the error broadcast
                   // carries neither file name nor id.
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
                   broadcastError(null, null);
               }
           } else if (ACTION_SAVE.equals(action)) {
               // Saves the static currentPlaylist, so a save sent before any load or
               // setCurrentPlaylist ends in ERROR_SAVING.
               setStatus(PlaylistStatus.SAVING);
               savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
           } else if (ACTION_CANCEL.equals(action)) {
               //cancelling is handled in onStartCommand
           }
       }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
       // Runs on the main thread as the intent arrives, before it is queued, so it can reach the
       // loader or expander the worker thread is using now and then ask the service to stop.
       if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
           cancelled = true;
           if (playlistLoader != null) {
               playlistLoader.loadMode = Playlist.LoadMode.CANCELLED;
           }
           if (playlistExpander != null) {
               playlistExpander.cancel();
           }
           stopSelf();
       }
       // The cancel intent still goes to super, which queues it; onHandleIntent does nothing with
       // it.
       return super.onStartCommand(intent, flags, startId);
   }
}
