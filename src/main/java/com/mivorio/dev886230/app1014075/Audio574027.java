package com.mivorio.dev886230.app1014075;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev886230.app1014075.CacheItem.CacheState;
import com.mivorio.dev886230.app1014075.Playlist.AdvanceReason;
import com.mivorio.dev886230.app1014075.Playlist.RepeatMode;
import com.mivorio.dev886230.app1014075.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity listens to its own list rows (selection and context menu) and is the click listener
 * for the play, pause, prev, next, shuffle and repeat buttons wired in onCreate.
 */
public class Audio574027 extends MivorioActivity
    implements PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener, View.OnClickListener {
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Registered in onStart for the playback service's five broadcast actions and unregistered in
   * onStop, so it updates the views only while the activity is started.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      AudioService.PlaybackState state;
      String action = intent.getAction();

      if (!isPlayingThisPlaylist()) {
        // Nothing to update if the service isn't playing this playlist.
        return;
      }
  
      if ("com.mivorio.dev886230.app1014075.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.STATE");
        intent.getIntExtra("com.mivorio.dev886230.app1014075.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws IllegalArgumentException when the extra names no PlaybackState
        // constant, and NullPointerException when the extra is missing.
        state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          case Playing: {
            // refreshControls re-reads duration and position from the service and schedules
            // progressUpdater, which keeps the seek bar moving once a second while playback lasts.
            refreshControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }
          case Paused: {
            updatePlayPauseButtons(false);
            // The blinker toggles the current-time label to mark a paused track; the other states
            // call stopBlinking, which makes the label visible again.
            if (blinker != null) {
              blinker.start();
            }
            break;
          }
          case Stopped: {
            // onStop clears the seekBar field, so a Stopped broadcast that arrives before
            // refreshControls has run looks the view up again here.
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              // This stops the "Loading..." text from lingering on the title when you stop audio while buffering.
              setTitleText("");
            }
            break;
          }
          case Preparing: {
            // While a track prepares, the title shows the service's now-playing text, and passing
            // true shows the pause button in place of play.
            if (service != null) {
              setTitleText(service.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          default: {
            // Nothing to do.
            break;
          }
        }
        // After every STATE_CHANGED broadcast that gets this far, the adapter is told its data
        // changed, so each visible row is bound again with the new player state.
        RecyclerView.Adapter curAdapter = trackList.getAdapter();
        if (curAdapter != null) {
          curAdapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev886230.app1014075.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra is in the same unit as the seek bar's max, which refreshControls
          // sets from service.getDuration(); TimeFormatter turns it into the label text.
          int position = intent.getIntExtra("com.mivorio.dev886230.app1014075.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev886230.app1014075.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String newText = intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.NOW_PLAYING_TEXT");
        // A missing or empty text falls back to the no-track string. A non-empty text is blanked
        // when the service is stopped and the title currently shows something other than no-track.
        if (newText != null && newText.length() != 0) {
          if (service != null && service.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            // This stops the "Loading..." text from lingering on the title when you stop audio while buffering.
            newText = "";
          }
        } else {
          newText = getString(R.string.no_track);
        }
        setTitleText(newText);
      } else if ("com.mivorio.dev886230.app1014075.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do.
      } else if ("com.mivorio.dev886230.app1014075.broadcast.ERROR".equals(action)) {
        // A broadcast without a message leaves the title unchanged.
        String errorMessage = intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }
    }
  }

  /**
   * Handles the result broadcasts of Audio574027_PlaylistManager. The playlist does not travel in
   * the intent; it is read from the manager's shared static slot.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if ("com.mivorio.dev886230.app1014075.Audio574027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // syncToService is worked out before the playlist field is replaced, so it compares the
        // service with the old playlist. It is true when the service has no playlist or holds the
        // same one.
        boolean syncToService = service != null
            && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));
        // The modes come from preferences, so the user's current choice overrides whatever the
        // loaded file recorded.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio574027_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          // mixInService may move the loaded playlist's current index onto the track the service
          // is playing, and it hands the playlist to the service.
          mixInService(playlist);
          
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // savePlaylist writes the merged playlist back through the manager, so the saved file
          // records the modes just applied.
          savePlaylist();
          if (syncToService) {
            service.setPlaylist(playlist);
            // resumePosition is zeroed each time this class gives the service a playlist.
            service.resumePosition = 0;
          }
          refreshControls();
          if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
            // Playback is paused, so blink the current time.
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev886230.app1014075.Audio574027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When a load finds no usable saved file, the track list is expanded from the resource
        // arrays, which later arrives here as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.mivorio.dev886230.app1014075.Audio574027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as PLAYLIST_LOADED, but without a save, because the expand request already
        // asks the manager to save, and without refreshing the controls.
        boolean syncToService = service != null
            && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio574027_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          mixInService(playlist);
          
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (syncToService) {
            service.setPlaylist(playlist);
            service.resumePosition = 0;
          }
        }
        // The refresh progress started by expandPlaylist is collapsed whether or not a playlist
        // came back.
        hideRefreshAction();
      } else if ("com.mivorio.dev886230.app1014075.Audio574027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do.
      } else if ("com.mivorio.dev886230.app1014075.Audio574027.PlaylistManager.broadcast.ERROR".equals(action)) {
        String encoded = intent.getStringExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.STATUS");
        if (encoded != null) {
          // valueOf throws when the status string names no PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(encoded);
          switch (status) {
            case ERROR_SAVING: {
              break;
            }
            case ERROR_LOADING: {
              break;
            }
            case ERROR_EXPANDING: {
              // Only an expand failure clears the refresh progress; save and load errors leave the
              // screen as it is.
              hideRefreshAction();
              break;
            }
            default: {
              // Do nothing.
              break;
            }
          }
        }
      }
    }
  }
  
  /**
   * Started from cacheConnection once the cache service binds, and cancelled in onStop. It walks
   * the playlist off the main thread, reconciles each tracked URL's cache entry with the files on
   * disk and with the playback service's state, and then rebinds the list if anything changed.
   */
  @SuppressWarnings("unchecked")
  final class CacheSyncTask extends AsyncTask {
    @Override protected final void onCancelled() {
    }

    /**
     * Returns Boolean true when at least one setDownloaded or setStatus call was made. It reads
     * the activity's fields from a background thread and checks isCancelled before each item, so
     * onStop can end the loop early.
     */
    @Override protected final Object doInBackground(Object[] params) {
      int size;
      boolean result = false;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean cachingAllowed = NetworkPolicy.isCachingAllowed();
        boolean downloadingAllowed = NetworkPolicy.isDownloadingAllowed();
        AudioItem currentItem = null;
        boolean syncService = false;
        if (activity.service != null) {
          // Playback state is mirrored onto cache entries only when the service holds this
          // playlist. Otherwise currentItem is AudioItem.empty(), and isCurrent is only ever used
          // together with syncService.
          syncService = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
          currentItem = syncService ? activity.service.getCurrentItem() : AudioItem.empty();
          size = activity.playlist.size();
          for (int i = 0; i < size; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.cacheService.isTracked(url)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                if (cacheItem.cached) {
                  // A file counts as present only when caching is allowed, a file name is recorded
                  // and getCachedPath names an existing file. With caching turned off, every entry
                  // flagged cached is marked not downloaded.
                  boolean cacheFileExists = (cachingAllowed && activity.cacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      new File(activity.cacheService.getCachedPath(url)).exists());
                  if (!cacheFileExists) {
                    activity.cacheService.setDownloaded(url, false);
                    result = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  boolean cacheFileExists = (cachingAllowed && activity.cacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      new File(activity.cacheService.getCachedPath(url)).exists());
                  if (cacheFileExists) {
                    activity.cacheService.setDownloaded(url, true);
                  } else {
                    activity.cacheService.setStatus(url, CacheState.NONE);
                  }
                  result = true;
                }
                CacheState cacheState = cacheItem.state;
                // Queued entries are started only when downloading is allowed and the item is
                // downloadable and not a live stream.
                if (downloadingAllowed && cacheState == CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLiveStream()) {
                    activity.cacheService.download(item.url);
                  }
                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) &&
                    (!syncService || !isCurrent)) {
                  activity.cacheService.setStatus(url, CacheState.STOPPED);
                  result = true;
                }
              }
              // The current track's entry is set to STREAMING or PLAYING while the service plays,
              // or to PAUSED, whether or not its URL was tracked before.
              if (syncService && isCurrent) {
                if (activity.service.isPlaying()) {
                  if (activity.service.isStreaming()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  result = true;
                } else if (activity.service.isPaused()) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        } else {
          // Without a playback service only the file checks run; queued downloads are not started
          // and no playback state is written.
          size = activity.playlist.size();
          for (int i = 0; i < size; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (activity.cacheService.isTracked(url)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                if (cacheItem.cached) {
                  boolean cacheFileExists = (cachingAllowed && activity.cacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      new File(activity.cacheService.getCachedPath(url)).exists());
                  if (!cacheFileExists) {
                    activity.cacheService.setDownloaded(url, false);
                    result = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  boolean cacheFileExists = (cachingAllowed && activity.cacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      new File(activity.cacheService.getCachedPath(url)).exists());
                  if (cacheFileExists) {
                    activity.cacheService.setDownloaded(url, true);
                  } else {
                    activity.cacheService.setStatus(url, CacheState.NONE);
                  }
                  result = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService idleCacheService = activity.cacheService;
      }
      // The task is a raw AsyncTask, so the flag is boxed as an Object; onPostExecute casts it
      // back.
      return new Boolean(result);
    }

    @Override protected final void onPostExecute(Object booleanHolder) {
      Boolean resultHolder = (Boolean)booleanHolder;
      // onPostExecute runs on the main thread. Rows are rebound only when the background pass
      // changed some cache entry.
      if (!this.isCancelled() && resultHolder.booleanValue()) {
        if (activity.trackList != null) {
          RecyclerView.Adapter curAdapter = activity.trackList.getAdapter();
          if (curAdapter != null) {
            curAdapter.notifyDataSetChanged();
          }
        }
      }
    }

    /**
     * Set by cacheConnection before execute; the task reaches the playlist, both services and
     * trackList through it.
     */
    Audio574027 activity;
  }
  
  private static boolean initialized = true;
  /**
   * Last header colour from onToolbarSwatchReady, applied to the music-controls bar.
   */
  private int toolbarColor;
  
  /**
   * Builds share text from the title, an optional parenthesised album, artist and year, and the
   * URL if the item is shareable, then wraps it in the listening_to string. For example, title
   * "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)". Without a title the
   * URL alone is used, shareable or not. A null item, or one with neither title nor URL, gives an
   * empty string.
   */
  private String describeTrack(AudioItem selected) {
    String selectedString = "";
    if (selected != null) {
      String title = selected.title;
      if (title != null && title.length() > 0) {
        String album = selected.album;
        String artist = selected.artist;
        String year = selected.year;
        boolean includeAlbum = album != null && album.length() > 0;
        boolean includeArtist = artist != null && artist.length() > 0;
        boolean includeYear = year != null && year.length() > 0;
        if (includeAlbum || includeArtist || includeYear) {
          title += " (";
          if (includeAlbum) {
            title += album;
            if (includeArtist) {
              title += ", " + artist;
            }
            if (includeYear) {
              title += ", " + year;
            }
          } else if (includeArtist) {
            title += artist;
            if (includeYear) {
              title += ", " + year;
            }
          } else if (includeYear) {
            title += year;
          }
          title += ")";
        }
        // Title is non-empty on this path, so a shareable URL is joined to it with a single space.
        if (selected.isUrlShareable()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += selected.url;
        }
        selectedString = title;
      } else {
        String url = selected.url;
        if (url != null && url.length() > 0) {
          selectedString = selected.url;
        }
      }
    }
    // An empty description stays empty, so the callers share the app name instead.
    if (selectedString.length() > 0) {
      selectedString = getString(R.string.listening_to, selectedString);
    }
    return selectedString;
  }
  
  /**
   * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is granted.
   * type is a MENU_GROUP_* constant that also serves as the permission request code, so
   * onRequestPermissionsResult can tell which sound to set, and the track index waits in
   * pendingTrackIndex until then.
   */
  private void setSoundWithPermission(int type, int trackIndex) {
    boolean foundPermission = false;
    // Stored before any dialog appears, because the rationale dialog's OK handler runs later and
    // uses pendingRequestCode as its request code.
    pendingRequestCode = type;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      foundPermission = true;
    }
              
    if (!foundPermission) {
      // When the system says an explanation should be shown, the request waits for the user's OK;
      // Cancel or dismissing the dialog clears the pending values.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    ActivityCompat.requestPermissions(Audio574027.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                      break;
                  }
                  case DialogInterface.BUTTON_NEUTRAL:
                  case DialogInterface.BUTTON_NEGATIVE:
                  default: {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    // Do nothing.
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // No explanation needed, request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    } else {
      // With the permission already held, the sound is set at once and the pending values are
      // cleared. A type outside the three sound groups sets nothing.
      switch (type) {
        case MENU_GROUP_RINGTONE: {
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case MENU_GROUP_NOTIFICATION_SOUND: {
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case MENU_GROUP_ALARM_SOUND: {
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }
  
  /**
   * Asks the playlist manager service to read PLAYLIST_FILE_NAME, accepting a saved file no older
   * than maxAgeMillisecs. The result arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
   * PLAYLIST_NOT_LOADED, which starts an expand.
   */
  private void requestPlaylistLoad(long maxAgeMillisecs) {
    Intent load = new Intent("com.mivorio.dev886230.app1014075.Audio574027.PlaylistManager.action.LOAD", null, this, Audio574027_PlaylistManager.class);
    load.putExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    load.putExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(load);
  }

  /**
   * Hands newPlaylist to the service and copies the service's player state onto it. If the
   * service's playlist does not match the current one but is the same playlist as newPlaylist, the
   * service's current track is located in newPlaylist and made current there. If it is a different
   * playlist altogether, the method returns without touching the service. With no service
   * playlist, newPlaylist is handed over unchanged.
   */
  private void mixInService(Playlist newPlaylist) {
    if (service != null && newPlaylist != null) {
      Playlist servicePlaylist = service.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepareMerge();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Carry the service's current track over to the new playlist.
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is kept only when the item at that index is the one the
          // service reports as current; otherwise the item is searched for in newPlaylist, first
          // as an item and then by URL. For example, a service index of -1 with the current item
          // at position 5 of newPlaylist gives 5.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
            AudioItem currentItem = service.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOfItem(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUrl(currentItem.url);
              }
            } else {
              index = -1;
            }
          }
          // The index is applied only if isValidIndex accepts it for newPlaylist.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = service.getState();
      }
      service.setPlaylist(newPlaylist);
      service.resumePosition = 0;
    }
  }
  
  /**
   * Clears the request state, then posts the dialog work to mainHandler, which is created with the
   * activity and so runs it on the main thread. The posted code fills the trackInfo* fields that
   * onPrepareDialog reads and swaps the progress dialog for the info dialog.
   */
  void onTrackInfoReady(final AudioItem selectedTrack, final ShoutcastMetadata metadata) {
    activeTask = null;
    pendingTrack = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override public void run() {
          removeDialog(PREPARE_TRACK_INFO_DIALOG);
          final String metadataText;
          // Unknown or missing metadata gives a dialog with the title alone. Otherwise the
          // stream's song title goes under the track title after a blank line (track "Radio" and
          // song "Tune" give "Radio", two line breaks, "Tune"), and the status and listener counts
          // fill the metadata section.
          if (metadata == null || metadata == ShoutcastMetadata.unknown()) {
            trackInfoTitle = selectedTrack.title;
            metadataText = "";
          } else {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? selectedTrack.title + eol + eol + metadata.getSongTitle() : selectedTrack.title;
            // A streamStatus of 0 is shown as offline, and any other value as online.
            String status = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            metadataText = status + eol +
                getString(R.string.metadata_current_listeners, new Integer(metadata.currentListeners), new Integer(metadata.uniqueListeners)) + eol +
                getString(R.string.metadata_peak_listeners, new Integer(metadata.peakListeners)) + eol +
                getString(R.string.metadata_max_listeners, new Integer(metadata.maxListeners)) + eol +
                getString(R.string.metadata_bitrate, new Integer(metadata.bitrate));
          }
          trackInfoShoutcast = metadataText;
          // Artist, album and year are set empty, so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = selectedTrack.description;
          // A new result is shown from the top of the scroll view.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          isNewFailure(selectedTrack.url);
        }});
    }
  }
  
  /** Forgets the running track-info request, so that a late result of it is dropped. */
  void clearTrackInfoRequest() {
    activeTask = null;
    pendingTrack = null;
  }

  /** The info dialog shows a newly filled track from its top. */
  void refreshTrackInfo() {
    trackInfoScrollY = 0;
  }

  /** Drops the info dialog of an earlier track, so that the next showDialog builds it anew. */
  void prepareTrackInfoDialog() {
    removeDialog(TRACK_INFO_DIALOG);
  }

  /**
   * In SHUFFLE the button's image is left as it is and tinted with the primary colour. SEQUENTIAL,
   * and any other mode, set the shuffle drawable and tint it with the secondary colour.
   */
  private void updateShuffleIcon(ShuffleMode newMode) {
    int tint = primaryIconColor;
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (newMode) {
        case SHUFFLE: {
          tint = primaryIconColor;
          break;
        }
        case SEQUENTIAL: {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          tint = secondaryIconColor;
          break;
        }
        default: {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies a mode to the local playlist and to the service's playlist, redraws the icon, stores
   * the mode and shows the toast if one is given. Turning shuffle on reshuffles the local
   * playlist. The service playlist is reshuffled only when its order differs from the local one,
   * so a service playlist already in the local order is not shuffled again.
   */
  private void setShuffleMode(ShuffleMode newMode, String toastMessage) {
    Playlist activePlaylist = null;
    if (playlist != null) {
      playlist.shuffleMode = newMode;
      if (newMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    if (service != null) {
      activePlaylist = service.getPlaylist();
    }
    if (activePlaylist != null) {
      activePlaylist.shuffleMode = newMode;
      if (newMode == ShuffleMode.SHUFFLE) {
        boolean alreadyShuffled = (playlist != null ? activePlaylist.hasSameOrder(playlist) : false);
        if (!alreadyShuffled) {
          activePlaylist.shuffle();
        }
      }
    }
    // Update the icon.
    updateShuffleIcon(newMode);
    // Save the mode to prefs.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored as the enum name; getShuffleMode parses it back with valueOf.
        editor.putString(PREFKEY_SHUFFLE_MODE, newMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }
  
  /**
   * ONE_TRACK uses the repeat-one drawable, while ALL_TRACKS and OFF use the plain repeat
   * drawable. OFF is tinted with the secondary colour and the other two with the primary colour.
   */
  private void updateRepeatIcon(RepeatMode newMode) {
    int tint = primaryIconColor;
    ImageView repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (newMode) {
        case ONE_TRACK: {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          tint = primaryIconColor;
          break;
        }
        case ALL_TRACKS: {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
          tint = primaryIconColor;
          break;
        }
        case OFF: {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          tint = secondaryIconColor;
          break;
        }
        default: {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service receives the repeat mode through setRepeatMode rather than through its playlist.
   * The local playlist, the icon and the PREFKEY_REPEAT_MODE preference follow.
   */
  private void setRepeatMode(RepeatMode newMode, String toastMessage) {
    if (service != null) {
      service.setRepeatMode(newMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }
    // Update the icon.
    updateRepeatIcon(newMode);
    // Save the mode to prefs.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFKEY_REPEAT_MODE, newMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }
  
  /**
   * OK and Cancel share one click listener, which tells them apart by the button constant it
   * receives; the back key or a touch outside goes to cancelListener.
   */
  private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }
  
  /**
   * One of play and pause is visible at a time: pause while trackIsActive is true and the service
   * holds this playlist, play otherwise. The button lookups are cached in the fields.
   */
  private void updatePlayPauseButtons(boolean trackIsActive) {
    boolean isActive = trackIsActive && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isActive) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isActive) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * True for any non-null URL other than lastFailedUrl; onPrepareDialog uses it to decide whether
   * to fetch stream metadata.
   */
  private boolean isNewFailure(String url) {
    return url != null && !url.equals(lastFailedUrl);
  }
  
  /**
   * Used for sound types when the app may not write system settings. It asks the user, then opens
   * the system write-settings screen for this package. onActivityResult with
   * REQUEST_WRITE_SETTINGS continues with setSoundWithPermission, using the pending values stored
   * here.
   */
  private void requestWriteSettingsAndSet(final int type, int trackIndex) {
    pendingRequestCode = type;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent write_settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                write_settings.setData(Uri.parse("package:com.mivorio.dev886230.app1014075"));
                startActivityForResult(write_settings, REQUEST_WRITE_SETTINGS);
                break;
              }
              case DialogInterface.BUTTON_NEUTRAL:
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                // Do nothing.
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }
  
  /**
   * A single Toast is created on first use and reused afterwards, with only its text changed.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * A textColor of -1 means the colours come from the theme's toolbar_theme attribute; if that
   * attribute is 0 as well, primaryIconColor keeps its earlier value. The secondary colour comes
   * from the same theme, with the primary colour passed as the fallback. Play, pause, prev, next
   * and the title and time labels get the primary colour, and shuffle and repeat get the secondary
   * one.
   */
  private void applyToolbarTheme(int textColor) {
    int toolbarTheme;
    int tbTheme;
    if (textColor == -1) {
      toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        primaryIconColor = textColor;
      }
    } else {
      primaryIconColor = textColor;
    }
    secondaryIconColor = primaryIconColor;
    tbTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
    if (tbTheme != 0) {
      secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, tbTheme), primaryIconColor);
    }
    ImageView playImage = findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView currentTitle = findViewById(R.id.track_title);
    if (currentTitle != null) {
      currentTitle.setTextColor(primaryIconColor);
    }
    TextView currentTime = findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(primaryIconColor);
    }
    ImageView prevImage = findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImage = findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(primaryIconColor);
    }
  }
  
  /**
   * Checks in order that external storage is mounted, a playlist exists, the index gives an item,
   * the item is not a live stream, and, for ringtones, that the device has a phone radio. Each
   * failure shows a toast. Otherwise SetRingtoneService receives the item, the playlist folder and
   * the type.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    AudioItem selected = null;
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex)) {
          selected = playlist.getItem(trackIndex);
        }
        if (selected != null) {
          if (selected.source.isLiveStream()) {
            Toast.makeText(Audio574027.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          } else if (!hasCellularRadio() && ringtoneType == RINGTONE_TYPE) {
            Toast.makeText(Audio574027.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent setRingtone = new Intent(Audio574027.this, SetRingtoneService.class);
          setRingtone.putExtra("com.mivorio.dev886230.app1014075.SetRingtoneService.AUDIO_ITEM", selected);
          setRingtone.putExtra("com.mivorio.dev886230.app1014075.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          setRingtone.putExtra("com.mivorio.dev886230.app1014075.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(setRingtone);
        } else {
          Toast.makeText(Audio574027.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio574027.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio574027.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }
  
  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }
  
  /**
   * Makes selectedIndex current, hands the playlist to the service with auto-resume off, and sends
   * the play action with the index. If the service is not bound yet, the same intent is used to
   * bind, and onServiceConnected refreshes the controls; if it is bound, the controls refresh now.
   * Nothing is sent when the adapter has no item at the index or no service is connected.
   */
  private void playTrackAt(int selectedIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(selectedIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
    AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(selectedIndex) : null;
    if (selectedItem != null) {
      if (service != null) {
        service.setPlaylist(playlist);
        service.resumePosition = 0;
        service.setAutoResume(false);
        Intent selectTrack = new Intent(service.getPlayAction(), null, Audio574027.this, service.getClass());
        selectTrack.putExtra("com.mivorio.dev886230.app1014075.extra.TRACK_INDEX", selectedIndex);
        startService(selectTrack);
        titleView = null;  // Clear the cached title view so it is looked up again.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(selectTrack, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshControls();
        }
      }
    }
  }
  
  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }
  /**
   * Stays -1 until onCreate looks it up; it names the app in share text when no track description
   * is available.
   */
  int appNameResId = -1;
  
  /**
   * Returns "audio_event".
   */
  private static String getAnalyticsEvent() {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Maps 1, 2 and 4 to the ringtone, notification and alarm names; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    final int nameResourceId;
    switch (ringtoneType) {
      case RINGTONE_TYPE:
        nameResourceId = R.string.ringtone;
        break;
      case NOTIFICATION_SOUND_TYPE:
        nameResourceId = R.string.notification_sound;
        break;
      case ALARM_SOUND_TYPE:
        nameResourceId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(nameResourceId);
  }
  
  /**
   * statusText keeps the last title even when no view is found. onSaveInstanceState saves it, and
   * several checks compare it with the no-track string.
   */
  private void setTitleText(String titleText) {
    statusText = titleText;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(titleText);
    }
  }
  
  /**
   * Rebuilds the track list from the resource arrays in the manager service. A playlist built with
   * this screen's name, id and current modes, without tracks added, goes into the manager's shared
   * slot first. The EXPAND intent then names the four arrays and asks for a save afterwards. The
   * refresh action shows progress until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
   */
  private void expandPlaylist() {
    Intent expand = new Intent("com.mivorio.dev886230.app1014075.Audio574027.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio574027_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio574027.this);
    builder.name = "Audio574027/playlist_1014075_886230_574027";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    // The id is this activity's class name, set the same way when onCreate builds the fixed list.
    builder.id = Audio574027.this.getClass().getName();
    Audio574027_PlaylistManager.setSharedPlaylist(builder.build());
    expand.putExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574027_track_files);
    expand.putExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574027_track_titles);
    expand.putExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574027_track_descriptions);
    expand.putExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574027_track_types);
    expand.putExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    expand.putExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expand);
    updateRefreshAction();
  }
  /**
   * Creates the adapter on the first call and otherwise points it at the current playlist, then
   * scrolls to the row saved by savePlaybackState. A track named by the launch intent, or
   * pendingAutoPlay, starts only when the service is stopped, or paused on another playlist.
   * Either request is cleared once it has been checked with both a playlist and a service present.
   */
  private void refreshList() {
    if (trackList == null) {
      return;
    }
    final boolean wasEmpty = trackList.getAdapter() == null;
    final int lastScrolledPosition;
    if (wasEmpty) {
      trackList.setAdapter(new PlaylistAdapter(Audio574027.this, Audio574027.this, Audio574027.this, playlist, R.layout.audio_list_row_audio574027));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // getPreferences is the activity's private file, separate from getPrefs, which holds the
    // modes; savePlaybackState writes listIndex here.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      lastScrolledPosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(lastScrolledPosition);
      }
    }
    if (playlist != null && service != null) {
      if (autoPlayTrack >= 0) {
        if (service != null) {
          boolean isSamePlaylist = playlist.isSamePlaylist(service.getPlaylist());
          boolean isStopped = service.isStopped();
          boolean isPaused = service.isPaused();
          if (isStopped || (isPaused && !isSamePlaylist)) {
            playTrackAt(autoPlayTrack);
          }
        }
        autoPlayTrack = -1;
        pendingAutoPlay = false;
      } else if (pendingAutoPlay) {
        if (service != null) {
          boolean isSamePlaylist = playlist.isSamePlaylist(service.getPlaylist());
          boolean isStopped = service.isStopped();
          boolean isPaused = service.isPaused();
          if (isStopped || (isPaused && !isSamePlaylist)) {
            playTrackAt(0);
          }
        }
        pendingAutoPlay = false;
      }
    }
  }
  
  /**
   * Named preference file holding the shuffle and repeat modes.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev886230.app1014075.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * The preference comes first and defaults to OFF when unset; valueOf throws for a stored name
   * with no matching constant. The fallbacks to playlist, service and OFF apply only if getPrefs
   * returns null.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String encoded = prefs.getString(PREFKEY_REPEAT_MODE, RepeatMode.OFF.name());
      mode = RepeatMode.valueOf(encoded);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (service != null) {
        mode = service.getRepeatMode();
      } else {
        mode = RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same order as getRepeatMode, with SEQUENTIAL as the default.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String encoded = prefs.getString(PREFKEY_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name());
      mode = ShuffleMode.valueOf(encoded);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (service != null) {
        mode = service.getShuffleMode();
      } else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  /**
   * Saves the first fully visible row (0 when none is), plus the playlist's player state and
   * current index, to the activity's private preferences; nothing is saved without a layout
   * manager.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == RecyclerView.NO_POSITION) {
        firstVisiblePosition = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisiblePosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * True when a service and a local playlist both exist and isSamePlaylist accepts the service's
   * playlist, which may be null. The playback state is not consulted, so a stopped service holding
   * the same playlist counts.
   */
  private boolean isPlayingThisPlaylist() {
    Playlist servicePlaylist = null;
    if (service != null) {
      servicePlaylist = service.getPlaylist();
    }
    return service != null && playlist != null && playlist.isSamePlaylist(servicePlaylist);
  }
  
  /**
   * Before Android 6.0 (M) the write-settings permission is granted at install, so true is
   * returned; from M on, Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    boolean canWrite;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    return canWrite;
  }
  
  /**
   * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
   */
  private boolean hasCellularRadio() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  /**
   * Expands the refresh item's action view to show progress. Before the menu exists refreshItem is
   * null, so progressPending records the request and onCreateOptionsMenu replays it.
   */
  private void updateRefreshAction() {
    boolean showProgressLater = true;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      showProgressLater = false;
    }
    progressPending = showProgressLater;
  }
  
  /**
   * Collapses the progress and drops any request still waiting for the menu.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressPending = false;
  }
  
  /**
   * Re-reads the controls from the service. Without a service holding this playlist they reset to
   * a disabled bar, 0:00 times and the no-track title. Otherwise the bar's max is the duration,
   * the labels follow the service (a value of -1 shows as 0:00), progressUpdater is scheduled
   * while playing, and a new seek listener is installed.
   */
  private void refreshControls() {
    // Looked up on every call, since onStop clears the field.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (service == null || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
          setTotalTimeText("0:00");
        setTitleText(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);
        if (service.isPrepared()) {
          seekBar.setMax(service.getDuration());
          // Titles such as an error or loading text are kept; the title is replaced only when the
          // view is missing, no text is stored, or the no-track text is showing.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTitleText(service.getNowPlayingText());
          }
          int currentPosition = service.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = service.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (service.isPlaying()) {
            // The updater reschedules itself every second while the service plays.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only while the service holds this playlist; the label
                // follows the thumb in either case.
                if (fromUser && service != null) {
                  if (isPlayingThisPlaylist()) {
                    service.seekTo(progress);
                  }
                  setCurrentTimeText(TimeFormatter.format(progress));
                }
              }
              @Override public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing.
              }
              @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing.
              }});
        updatePlayPauseButtons(service.isPlaying());
      }
    }
  }
  
  /**
   * The playlist must be in the manager's shared slot before startService, because the SAVE intent
   * carries only the file name.
   */
  private void savePlaylist() {
    Intent save = new Intent("com.mivorio.dev886230.app1014075.Audio574027.PlaylistManager.action.SAVE", null, this, Audio574027_PlaylistManager.class);
    save.putExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    Audio574027_PlaylistManager.setSharedPlaylist(playlist);
    startService(save);
  }
  
  /**
   * Stops the blinker and makes the time label visible again in case a blink left it hidden;
   * nothing happens until currentTimeView has been looked up.
   */
  private void stopBlinking() {
    if (blinker != null) {
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  
  /**
   * Adapter callback for a tapped row; negative indexes are ignored.
   */
  @Override
  public void onTrackSelected(int trackIndex) {
    if (trackIndex < 0) return;
    playTrackAt(trackIndex);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Every item uses the track index as its item id and the action as its group id, which
   * onContextItemSelected reads back. Nothing is added for an invalid index, the info entry needs
   * a loaded item, and the ringtone entry needs a phone radio.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
    AudioItem selected;
    selected = null;
    if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
    selected = playlist.getItem(trackIndex);
    if (selected != null) {
      contextMenu.setHeaderTitle(selected.title);
    contextMenu.add(MENU_GROUP_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
    } else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled && hasCellularRadio()) {
      contextMenu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      contextMenu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      contextMenu.add(MENU_GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      contextMenu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio574027_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray () {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  @Override
  protected boolean isParentReachable() {
    return sNavigationHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
    
  /**
   * Back from the write-settings screen: when the permission was granted and a sound request is
   * pending, the request moves on to the storage-permission step.
   */
  @Override
  protected void onActivityResult(
      int requestCode,
      int resultCode,
      Intent data) {
    switch(requestCode) { 
      case REQUEST_WRITE_SETTINGS: { 
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          // Do nothing --- the user aborted granting permission.
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break; 
      } 
    } 
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * Play starts the playlist's current index (0 without a playlist). Prev and next go through the
   * service when it holds this playlist and otherwise only move the local current index. Shuffle
   * toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (service != null) {
          Intent play = null;
          // The service receives this playlist before the play intent, so TRACK_INDEX refers to
          // it.
          service.setPlaylist(playlist);
          service.resumePosition = 0;
          play = new Intent(service.getPlayAction(), null, Audio574027.this, service.getClass());
          int trackIndex = 0;
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          play.putExtra("com.mivorio.dev886230.app1014075.extra.TRACK_INDEX", trackIndex);
          play.putExtra("com.mivorio.dev886230.app1014075.extra.PLAYER_TYPE", 0);
          startService(play);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (service != null) {
          Intent pause = new Intent(service.getPauseAction(), null, Audio574027.this, service.getClass());
          startService(pause);
        }
      } else if (id == R.id.stop) {
        if (service != null) {
          Intent stop = new Intent(service.getStopAction(), null, Audio574027.this, service.getClass());
          startService(stop);
        }
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          Intent prev = new Intent(service.getPreviousAction(), null, Audio574027.this, service.getClass());
          startService(prev);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio574027.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent next = new Intent(service.getNextAction(), null, Audio574027.this, service.getClass());
          startService(next);
        } else if (playlist != null) {
          playlist.advance(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio574027.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        ShuffleMode currentMode = getShuffleMode();
        if (currentMode == ShuffleMode.SEQUENTIAL) {
          String msg = getString(R.string.audio_shuffle_is_on);
          setShuffleMode(ShuffleMode.SHUFFLE, msg);
        } else {
          String msg = getString(R.string.audio_shuffle_is_off);
          setShuffleMode(ShuffleMode.SEQUENTIAL, msg);
        }
      } else if (id == R.id.indicator_repeat) {
        RepeatMode currentMode = getRepeatMode();
        String msg;
        switch (currentMode) {
          case OFF: {
            msg = getString(R.string.repeating_current_song);
            setRepeatMode(RepeatMode.ONE_TRACK, msg);
            break;
          }
          case ONE_TRACK: {
            msg = getString(R.string.repeating_all_songs);
            setRepeatMode(RepeatMode.ALL_TRACKS, msg);
            break;
          }
          case ALL_TRACKS: {
            msg = getString(R.string.repeat_is_off);
            setRepeatMode(RepeatMode.OFF, msg);
            break;
          }
        }
      }
    }
  }
  
  /**
   * The item id is the track index and the group id the action, as set in
   * onCreateTrackContextMenu. A recognised group returns true even when its guard skips the
   * action; other groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    AudioItem selected;
    boolean handled = false;
    int menuGroup = item.getGroupId();
    switch (menuGroup) {
      case MENU_GROUP_RINGTONE: {
        if (ringtoneEnabled) {
          // A sound needs two grants: write-settings first, through the settings screen, then
          // external storage through setSoundWithPermission.
          if (!canWriteSettings()) {
            requestWriteSettingsAndSet(MENU_GROUP_RINGTONE, trackIndex);
          } else {
            setSoundWithPermission(MENU_GROUP_RINGTONE, trackIndex);
          }
        }
        handled = true;
        break;
      }
      case MENU_GROUP_NOTIFICATION_SOUND: {
        if (notificationEnabled) {
          if (!canWriteSettings()) {
            requestWriteSettingsAndSet(MENU_GROUP_NOTIFICATION_SOUND, trackIndex);
          } else {
            setSoundWithPermission(MENU_GROUP_NOTIFICATION_SOUND, trackIndex);
          }
        }
        handled = true;
        break;
      }
      case MENU_GROUP_ALARM_SOUND: {
        if (alarmEnabled) {
          if (!canWriteSettings()) {
            requestWriteSettingsAndSet(MENU_GROUP_ALARM_SOUND, trackIndex);
          } else {
            setSoundWithPermission(MENU_GROUP_ALARM_SOUND, trackIndex);
          }
        }
        handled = true;
        break;
      }
      case MENU_GROUP_PLAY: {
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackIndex);
          if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
            // Each PendingIntent gets its own code from RequestCodes.next(), because
            // PendingIntents that differ only in extras and share a code are treated as one. The
            // play intent is handed to the cache service with the download request.
            int requestCode = RequestCodes.next();
            
            Playlist currentPlaylist = playlist;
            String currentTrackTitle = track.title;
            Intent play = new Intent("com.mivorio.dev886230.app1014075.audio.action.PLAY", null, Audio574027.this, AudioService.class);
            play.putExtra("com.mivorio.dev886230.app1014075.extra.TRACK_INDEX", trackIndex);
            play.putExtra("com.mivorio.dev886230.app1014075.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              String playlistId = currentPlaylist.id;
              play.putExtra("com.mivorio.dev886230.app1014075.extra.PLAYLIST_ID", playlistId);
            }
            play.putExtra("com.mivorio.dev886230.app1014075.extra.PLAYLIST_MANAGER_PREFIX", Audio574027_PlaylistManager.getActionPrefix());
            if (currentTrackTitle != null && !currentTrackTitle.isEmpty()) {
              play.putExtra("com.mivorio.dev886230.app1014075.extra.TITLE", currentTrackTitle);
            }
            Intent load = Audio574027_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
            PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), load, 0);
            play.putExtra("com.mivorio.dev886230.app1014075.extra.PLAYLIST_LOAD_INTENT", loadIntent);
            PendingIntent pending = PendingIntent.getService(this, requestCode, play, 0);
            
            if (pending != null) {
              if (cacheService != null) {
                cacheService.startDownload(track.url, false, true, pending);
              } else {
                // Without a bound cache service, the same request goes out as a DOWNLOAD intent
                // with AUTOPLAY set and the pending play intent attached.
                Intent cacheIntent = new Intent(
                    "com.mivorio.dev886230.app1014075.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(),
                    AudioCacheService.class);
                cacheIntent.putExtra(
                    "com.mivorio.dev886230.app1014075.extra.FROM_URI",
                    track.url);
                cacheIntent.putExtra(
                    "com.mivorio.dev886230.app1014075.extra.AUTOPLAY",
                    true);
                cacheIntent.putExtra(
                    "com.mivorio.dev886230.app1014075.extra.AUTOPLAY_INTENT",
                    pending);
                startService(cacheIntent);
              }
            } else {
              Toast.makeText(Audio574027.this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              return true;
            }
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
          }
        }
        handled = true;
        break;
      }
      // Downloads without autoplay, by a direct call or, when the cache service is not bound, by
      // intent.
      case MENU_GROUP_DOWNLOAD: {
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackIndex);
          if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(track.url);
            } else {
              Intent cache = new Intent("com.mivorio.dev886230.app1014075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cache.putExtra(
                  "com.mivorio.dev886230.app1014075.extra.FROM_URI",
                  track.url);
              cache.putExtra("com.mivorio.dev886230.app1014075.extra.AUTOPLAY", false);
              startService(cache);
            }
          }
        }
        handled = true;
        break;
      }
      // Pause and stop apply only when the chosen row is the current track of the playlist the
      // service holds.
      case MENU_GROUP_PAUSE: {
        if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          service.resumePosition = 0;
          service.setAutoResume(false);
          Intent pause = new Intent(service.getPauseAction(), null, Audio574027.this, service.getClass());
          startService(pause);
        }
        handled = true;
        break;
      }
      case MENU_GROUP_STOP: {
        if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          service.resumePosition = 0;
          service.setAutoResume(false);
          Intent stop = new Intent(service.getStopAction(), null, Audio574027.this, service.getClass());
          startService(stop);
        }
        handled = true;
        break;
      }
      // Resume and restart take the same path here: playTrackAt zeroes resumePosition and turns
      // auto-resume off before playing.
      case MENU_GROUP_RESUME: {
        playTrackAt(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case MENU_GROUP_RESTART: {
        playTrackAt(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      // Clears the saved playback progress for the track under playlist.getCacheKey; if it is the
      // service's current track, playback also seeks to 0.
      case MENU_GROUP_DELETE: {
        boolean needUpdate = false;
        if (service != null && playlist != null) {
          if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            service.resumePosition = 0;
            service.setAutoResume(false);
            service.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getCacheKey(trackIndex), 0);
            }
            needUpdate = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getCacheKey(trackIndex), 0);
            needUpdate = true;
          }
          if (needUpdate) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        handled = true;
        break;
      }
      // When describeTrack gives an empty string, the share text names the app instead.
      case MENU_GROUP_SHARE: {
        if (shareEnabled) {
          Intent share = null;
          if (playlist != null) {
            selected = playlist.getItem(trackIndex);
            if (selected != null) {
              String selectedString = describeTrack(selected);
              if (selectedString.length() == 0) {
                selectedString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
              }
              share = new Intent(Intent.ACTION_SEND);
              share.setType("text/plain");
              share.putExtra(Intent.EXTRA_TEXT, selectedString);
            } else {
              Toast.makeText(Audio574027.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(Audio574027.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (share != null) {
            startActivity(share);
          }
        }
        handled = true;
        break;
      }
      case MENU_GROUP_INFO: {
        if (playlist != null) {
          selected = playlist.getItem(trackIndex);
          if (selected != null) {
            selected.source.isLiveStream();
            // The item waits in pendingTrack; when the progress dialog is prepared,
            // onPrepareDialog reads it and starts the fetch.
            pendingTrack = selected;
            showDialog(PREPARE_TRACK_INFO_DIALOG);
          }
        }
        handled = true;
        break;
      }
      case MENU_GROUP_CANCEL_DOWNLOAD: {
        if (playlist != null && cacheService != null) {
          selected = playlist.getItem(trackIndex);
          if (selected != null) {
            cacheService.cancelDownload(selected.url);
          }
        }
        handled = true;
        break;
      }
      // Deletes the cached file by a direct call or, when the cache service is not bound, by a
      // DELETE intent.
      case MENU_GROUP_DELETE_DOWNLOAD: {
        if (playlist != null) {
          selected = playlist.getItem(trackIndex);
          if (selected != null) {
            if (cacheService != null) {
              cacheService.deleteCached(selected.url);
            } else {
              Intent delete = new Intent("com.mivorio.dev886230.app1014075.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              delete.putExtra(
                "com.mivorio.dev886230.app1014075.extra.FROM_URI",
                selected.url);
              startService(delete);
            }
          }
        }
        handled = true;
        break;
      }
      default: {
        handled = false;
        break;
      }
    }
    return handled || super.onContextItemSelected(item);
  }
  
  /**
   * Inflates the controls, wires the buttons and the list, restores track-info and refresh-menu
   * state from a saved bundle, then gets a playlist. A fixed list is built at once; an expandable
   * one is requested from the manager unless the manager is already loading or expanding. The
   * services are bound later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio574027_activity_title);

    ViewStub musicControlsStub = findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated controls keep the id from their own layout. Lookups such
      // as R.id.music_controls rely on that.
      musicControlsStub.setInflatedId(View.NO_ID);
      View playControls = musicControlsStub.inflate();
      if (playControls == null) {
        // Could not inflate the stub.
        musicControlsStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // The layout set by setContentView must contain R.id.recycler, since the result is used
    // without a check.
    trackList = findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);
    if (appNameResId == -1) {
      appNameResId = AppInfo.getAppNameResId(this);
    }
    
    boolean trackInfoInterrupted = false;
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean(PREFKEY_SHOWING_TRACK_INFO);
      this.lastFailedUrl = savedInstanceState.getString(PREFKEY_LAST_BAD_7_HTML);
      // A parcelled pendingTrack means a track-info fetch was running when the activity was torn
      // down.
      this.pendingTrack = savedInstanceState.getParcelable(PREFKEY_GETTING_TRACK_INFO);
      if (this.pendingTrack != null) {
        trackInfoInterrupted = true;
      }
      this.trackInfoTitle = savedInstanceState.getString(PREFKEY_TRACK_INFO_TITLE);
      this.trackInfoAlbum = savedInstanceState.getString(PREFKEY_TRACK_INFO_ALBUM);
      this.trackInfoArtist = savedInstanceState.getString(PREFKEY_TRACK_INFO_ARTIST);
      this.trackInfoYear = savedInstanceState.getString(PREFKEY_TRACK_INFO_YEAR);
      this.trackInfoShoutcast = savedInstanceState.getString(PREFKEY_TRACK_INFO_SHOUTCAST);
      this.trackInfoDescription = savedInstanceState.getString(PREFKEY_TRACK_INFO_DESCRIPTION);
      this.trackInfoScrollY = savedInstanceState.getInt(PREFKEY_TRACK_INFO_SCROLLY, 0);
      String savedTitle = savedInstanceState.getString(PREFKEY_STATUS_TEXT);
      if (savedTitle != null) {
        setTitleText(savedTitle);
      }
      this.progressPending = savedInstanceState.getBoolean(PREFKEY_START_PROGRESS_WHEN_ACTION_READY);
      this.needRefreshAction = savedInstanceState.getBoolean(PREFKEY_NEED_REFRESH_ACTION);
      this.playlistExpandable = savedInstanceState.getBoolean(PREFKEY_PLAYLIST_IS_EXPANDABLE);
    }
    
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the launch intent names no track; refreshList and onServiceConnected act on it.
      autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
      intent.getBooleanExtra(fromNotificationKey, false);
    }
    pendingAutoPlay = false;  // Don't start playback automatically.

    // When the manager is already loading or expanding, its broadcast will deliver the playlist,
    // so no new request is made.
    if (!Audio574027_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio574027_track_types,
          R.array.Audio574027_track_files);
      if (playlistExpandable) {
        // Makes the "refresh" action appear in the options menu.
        needRefreshAction = true;
        // A max age of 0 forces a fresh load when track info was showing or a track-info fetch was
        // interrupted. Otherwise a saved playlist up to a day old is accepted.
        requestPlaylistLoad(showingTrackInfo || trackInfoInterrupted ? 0L : DateUtils.DAY_IN_MILLIS);
      } else {
        // For a fixed list the playlist is built from the four arrays with the current modes and
        // shown at once; onServiceConnected later pushes it to a service whose playlist is empty.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio574027.this);
        builder.name = "Audio574027/playlist_1014075_886230_574027";
        builder = builder.addTracks(this,
            R.array.Audio574027_track_files,
            R.array.Audio574027_track_titles,
            R.array.Audio574027_track_descriptions,
            R.array.Audio574027_track_types);
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = Audio574027.this.getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    } else {
      // Expandability is only worked out here on a fresh start; after recreation the flags come
      // from the bundle.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio574027_track_types,
            R.array.Audio574027_track_files);
        // Makes the "refresh" action appear in the options menu.
        needRefreshAction = this.playlistExpandable;
      }
      if (Audio574027_PlaylistManager.isExpanding(this)) {
        // onCreateOptionsMenu() will replace the refresh button with a progress item.
        updateRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    LinearLayout layout = findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);
    
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    
    // -1 makes applyToolbarTheme take its colours from the toolbar theme until
    // onToolbarSwatchReady supplies one.
    applyToolbarTheme(-1);
  }
  
  /**
   * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView so
   * onPrepareDialog can fill it, and closing it by OK or cancel clears showingTrackInfo.
   * Cancelling the progress dialog cancels the running fetch and drops the request.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case TRACK_INFO_DIALOG: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case PREPARE_TRACK_INFO_DIALOG: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            // With no task running, cancelling only closes the dialog; removeDialog makes the next
            // showDialog build a new one.
            if (activeTask != null) {
              activeTask.cancel(true);
              activeTask = null;
              pendingTrack = null;
              Audio574027.this.removeDialog(PREPARE_TRACK_INFO_DIALOG);
            }
          }
        });
        dialog = progressDialog;
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }
  
  /**
   * Removes the share or refresh item when it is disabled, keeps the refresh item for
   * updateRefreshAction, and replays a progress request made before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater;
    
    inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    MenuItem shareMenu;
    if (shareMenuEnabled) {
      shareMenu = menu.findItem(R.id.share);
      if (shareMenu != null) {
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenu != null) {
          shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenu.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.progressPending) {
        updateRefreshAction();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout layout = findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);
  }
  
  /**
   * Cancels a running track-info fetch and drops the service reference; unbinding happens in
   * onStop.
   */
  @Override
  protected void onDestroy() {
    if (activeTask != null) {
      activeTask.cancel(true);
      activeTask = null;
    }
    pendingTrack = null;

    service = null;
    super.onDestroy();
  }
  
  /**
   * refresh saves the scroll position and expands the list again. share uses the service's
   * now-playing text and shareable URL when the service is prepared, otherwise describes the
   * playlist's current track, and falls back to naming the app. The shuffle entries return false,
   * so the superclass also sees them, and the repeat entries need a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    String subTitle;
    int itemId;
    
    itemId = item.getItemId();
    switch (itemId) {
      case R.id.stop: {
        handled = true;
        if (service != null) {
          Intent stop = new Intent(service.getStopAction(), null, Audio574027.this, service.getClass());
          startService(stop);
        }
        break;
      }
      case R.id.refresh: {
        handled = true;
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;
      }
      case R.id.goto_current_track: {
        handled = true;
        Toast.makeText(Audio574027.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.share: {
        handled = true;
        subTitle = "";
        if (service != null && service.isPrepared()) {
          String nowPlayingText = service.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
            subTitle = getString(R.string.listening_to, nowPlayingText);
          }
          AudioItem currentSelection = service.getCurrentItem();
          if (currentSelection != null && currentSelection.isUrlShareable()) {
            if (subTitle.length() > 0) {
              subTitle += " ";
            }
            subTitle += currentSelection.url;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            subTitle = describeTrack(playlist.getCurrentItem());
          }
        }
        if (subTitle.length() == 0) {
          subTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, subTitle);
        startActivity(sendIntent);
        break;
      }
      case R.id.shuffle_mode_on: {
        handled = false;
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        handled = false;
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.repeat_mode_off: {
        handled = false;
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        handled = false;
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        handled = false;
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      default: {
        handled = false;
        break;
      }
    }
    return handled || super.onOptionsItemSelected(item);
  }
  
  /**
   * Saves the scroll position and player state each time the activity leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }
  
  /**
   * Runs before each showing. For the info dialog it sets the title and shows only the non-empty
   * sections, restoring the scroll. For the progress dialog it starts the fetch for pendingTrack,
   * which later calls onTrackInfoReady.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG) {
      // The view is filled only while showingTrackInfo is set; onTrackInfoReady sets it, and the
      // dialog's OK and cancel clear it.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          String defaultTitle = getString(R.string.track_has_no_title);
          // A missing or empty title shows the track_has_no_title string.
          String preferredTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : defaultTitle;
          titleTextView.setText(preferredTitle);
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
        // Each optional section, made of a heading, a divider line and a text, is shown or hidden
        // as a unit depending on whether its field is non-empty.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);;
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);;
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);;
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);;
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);;
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);;
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);;
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);;
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);;
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            // The scroll is restored by posting so it runs after layout; trackInfoScrollY is 0 for
            // a new result and the saved offset after a restore.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);;
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == PREPARE_TRACK_INFO_DIALOG) {
      final AudioItem selectedTrack = pendingTrack;
      if (selectedTrack != null) {
        boolean isLiveStream;
        isLiveStream = selectedTrack.source.isLiveStream();
        // Only live streams fetch Shoutcast metadata, and only when isNewFailure says the URL
        // differs from lastFailedUrl. Otherwise the dialog shows at once with unknown metadata.
        if (isLiveStream) {
          if (isNewFailure(selectedTrack.url)) {
            pendingTrack = selectedTrack;
            TrackInfoApi callback = new TrackInfoApi() {
              @Override public void onTrackInfoReceived(TrackInfoTask task) {
                // The result is delivered only if this task is still activeTask; a cancelled or
                // replaced request has cleared or changed that field, so its late result is
                // dropped.
                if (task == Audio574027.this.activeTask) {
                  AudioItem currentTrack = Audio574027.this.pendingTrack;
                  onTrackInfoReady(currentTrack, task.getShoutcastMetadata());
                }
              }};
            activeTask = new MetadataFetchTask(callback);
            ((MetadataFetchTask)activeTask).execute(selectedTrack.url);
          } else {
            onTrackInfoReady(selectedTrack, ShoutcastMetadata.unknown());
          }
        } else {
          pendingTrack = selectedTrack;
          TrackInfoApi callback = new TrackInfoApi() {
            @Override public void onTrackInfoReceived(TrackInfoTask task) {
              // This has the same stale-result guard as the Shoutcast callback. The file's tags are
              // not used, and the "no metadata" value is passed on, so only title and description show.
              if (task == Audio574027.this.activeTask) {
                AudioItem currentTrack = Audio574027.this.pendingTrack;
                onTrackInfoReady(currentTrack, ShoutcastMetadata.unknown());
              }
            }};
          // Bundled asset tracks are read through an asset file descriptor; other tracks that are
          // not live streams are fetched by URL with ShoutcastInfoTask.
          boolean islocalTrack = selectedTrack.isAsset();
          if (islocalTrack) {
            activeTask = new AssetInfoTask(callback);
            try {
              String path = selectedTrack.url;
              // The playlist is still loading when the dialog is prepared again after the device
              // turns; without its folder the url is used as it is.
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
              }
              ((AssetInfoTask)activeTask).execute(getAssets().openFd(path));
            } catch (IOException e) {
              e.printStackTrace();

              // If the asset cannot be opened, the request is dropped and the dialog still
              // appears, with title and description only, posted to mainHandler.
              activeTask = null;
              pendingTrack = null;
              if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                  @Override public void run() {
                    onTrackInfoReady(selectedTrack, ShoutcastMetadata.unknown());
                  }});
              }
            }
          } else {
            activeTask = new ShoutcastInfoTask(callback);
            ((ShoutcastInfoTask)activeTask).execute(selectedTrack.url);
          }
        }
      } else {
        if (mainHandler != null) {
          mainHandler.post(new Runnable() {
            @Override public void run() {
              // We didn't have a track, so get rid of the dialog.
              removeDialog(PREPARE_TRACK_INFO_DIALOG);
            }});
        }
      }
    }
  }
  
  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * is about to show.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem subMenuItem;
    MenuItem subOption;
    
    subMenuItem = menu.findItem(R.id.shuffle_mode);
    if (subMenuItem != null) {
      SubMenu subMenu = subMenuItem.getSubMenu();
      if (subMenu != null) {
        int id = -1;
        ShuffleMode mode = getShuffleMode();
        if (mode == ShuffleMode.SEQUENTIAL) {
          id = R.id.shuffle_mode_off;
        } else {
          id = R.id.shuffle_mode_on;
        }
        subOption = subMenu.findItem(id);
        if (subOption != null) {
          subOption.setChecked(true);
        }
      }
    }
    subMenuItem = menu.findItem(R.id.repeat_mode);
    if (subMenuItem != null) {
      SubMenu subMenu = subMenuItem.getSubMenu();
      if (subMenu != null) {
        int id = R.id.repeat_mode_off;
        RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        subOption = subMenu.findItem(id);
        if (subOption != null) {
          subOption.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * The request code is the sound's MENU_GROUP_* value, so each case maps to its RingtoneManager
   * type, and pendingTrackIndex supplies the track. A denial or an empty result sets nothing, and
   * the pending values are cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      case MENU_GROUP_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case MENU_GROUP_NOTIFICATION_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case MENU_GROUP_ALARM_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    // Coming back from the background, an expanded list is expanded again and a saved one is
    // reloaded; any other status does nothing.
    if (playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Audio574027_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // This uses the same one-day max age as a normal start.
        requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the activity is kept across a configuration change; onPause resets it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Saves what onCreate reads back: the track-info texts and scroll offset, a fetch in progress,
   * the refresh-menu flags and the title. The scroll offset is read from the live view only while
   * the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrack != null) {
      outState.putParcelable(PREFKEY_GETTING_TRACK_INFO, pendingTrack);
    }
    outState.putString(PREFKEY_LAST_BAD_7_HTML, lastFailedUrl);
    outState.putBoolean(PREFKEY_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(PREFKEY_TRACK_INFO_SCROLLY, this.trackInfoScrollY);
      }
    }
    outState.putString(PREFKEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(PREFKEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(PREFKEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(PREFKEY_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(PREFKEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(PREFKEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(PREFKEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
    outState.putBoolean(PREFKEY_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PREFKEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
    outState.putString(PREFKEY_STATUS_TEXT, statusText);
  }
  
  /**
   * Binds the playback service unless it is already bound or binding, binds the cache service,
   * registers each of the three local receivers once, and refreshes the controls, which
   * onServiceConnected refreshes again.
   */
  @Override
  protected void onStart() {
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      // The START action goes with the bind intent; BIND_AUTO_CREATE creates the service if it is
      // not running.
      Intent start = new Intent("com.mivorio.dev886230.app1014075.audio.action.START", null, Audio574027.this, AudioService.class);
      start.putExtra("com.mivorio.dev886230.app1014075.extra.PLAYER_TYPE", 0);
      bindService(start, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    IntentFilter filter;
    if (audioReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev886230.app1014075.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev886230.app1014075.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev886230.app1014075.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev886230.app1014075.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev886230.app1014075.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev886230.app1014075.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev886230.app1014075.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev886230.app1014075.Audio574027.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev886230.app1014075.Audio574027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev886230.app1014075.Audio574027.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev886230.app1014075.Audio574027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev886230.app1014075.Audio574027.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    refreshControls();
  }
  
  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache check, unbinds both services, unregisters the receivers, and drops the cached views so
   * the next onStart looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio574027_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    unbindService(cacheConnection);
    cacheBound = false;
    // Unbinding clears both flags so onStart binds again; a bind still in flight is undone too.
    if (serviceBound || serviceBinding) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The paused time blinks again once the service is bound on the next start.
    stopBlinking();
    titleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int headerColor, final int bodyFontColor) {
    // A header colour of -1 means none was found; the font colour goes to applyToolbarTheme, where
    // -1 means use the theme.
    if (headerColor != -1) {
      toolbarColor = headerColor;
      LinearLayout layout = findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(bodyFontColor);
  }
  
  @Override
  protected void onUserLeaveHint() {
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  /**
   * Last text given to setTitleText, kept across recreation and compared with no_track to decide
   * whether to replace it.
   */
  private String statusText;
  private View trackInfoView;
  int trackInfoScrollY;
  /**
   * Content of the info dialog, filled by onTrackInfoReady, read by onPrepareDialog and saved in
   * the instance bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; non-null while a fetch is pending, and parcelled across
   * recreation.
   */
  AudioItem pendingTrack;
  /**
   * The running fetch; callbacks compare themselves with it to drop stale results.
   */
  TrackInfoTask activeTask;
  /**
   * Read by isNewFailure: a stream URL equal to it skips the metadata fetch. Declared volatile, so
   * a write on one thread is seen by reads on others.
   */
  volatile String lastFailedUrl;
  private boolean playlistExpandable;
  private boolean pendingAutoPlay;

  private static MivorioActivity.ActivityHelper sNavigationHelper = new MivorioActivity.ActivityHelper();

  /**
   * File the playlist manager loads from and saves to.
   */
  private static final String PLAYLIST_FILE_NAME = "Audio574027_playlist.json";
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate.
   */
  private static final String PREFKEY_LAST_BAD_7_HTML = "LastBad7Html";
  private static final String PREFKEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String PREFKEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
  private static final String PREFKEY_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String PREFKEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String PREFKEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String PREFKEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String PREFKEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String PREFKEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String PREFKEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String PREFKEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String PREFKEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PREFKEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String PREFKEY_STATUS_TEXT = "StatusText";
  /**
   * Launch-intent extra naming the track to play, read in onCreate.
   */
  private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
  /**
   * These hold the same values as RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
   * TYPE_ALARM (4), so a RingtoneManager type passed to setRingtone compares equal to them.
   */
  private final static int RINGTONE_TYPE = 1;
  private final static int NOTIFICATION_SOUND_TYPE = 2;
  private final static int ALARM_SOUND_TYPE = 4;
  private final static String fromNotificationKey = "fromNotification";

  /**
   * Sound request waiting for a permission or settings result; -1 when none is waiting.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Set when refresh progress was requested before the menu existed.
   */
  private boolean progressPending;
  /**
   * Whether the options menu keeps the refresh item; it is true for expandable lists.
   */
  private boolean needRefreshAction;
  private Toast toast = null;
  boolean showingTrackInfo;
  // Menu groups
  private static final int MENU_GROUP_RINGTONE = Menu.FIRST;
  /**
   * The ringtone, notification and alarm groups, Menu.FIRST to Menu.FIRST + 2, also serve as
   * permission request codes in setSoundWithPermission and onRequestPermissionsResult.
   */
  private static final int MENU_GROUP_NOTIFICATION_SOUND = Menu.FIRST + 1;
  private static final int MENU_GROUP_ALARM_SOUND = Menu.FIRST + 2;
  private static final int MENU_GROUP_SHARE = Menu.FIRST + 3;
  private static final int MENU_GROUP_INFO = Menu.FIRST + 5;
  private static final int MENU_GROUP_PLAY = Menu.FIRST + 10;
  private static final int MENU_GROUP_DOWNLOAD = Menu.FIRST + 11;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = Menu.FIRST + 12;
  private static final int MENU_GROUP_RESUME = Menu.FIRST + 13;
  private static final int MENU_GROUP_RESTART = Menu.FIRST + 14;
  private static final int MENU_GROUP_PAUSE = Menu.FIRST + 15;
  private static final int MENU_GROUP_STOP = Menu.FIRST + 16;
  private static final int MENU_GROUP_DELETE = Menu.FIRST + 17;
  private static final int MENU_GROUP_DELETE_DOWNLOAD = Menu.FIRST + 18;
  
  /**
   * Keys in getPrefs; the stored values are enum names.
   */
  private static final String PREFKEY_REPEAT_MODE = "REPEAT_MODE";
  private static final String PREFKEY_SHUFFLE_MODE = "PLAYLIST_MODE";
  /**
   * Ids of the managed dialogs built in onCreateDialog.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int PREPARE_TRACK_INFO_DIALOG = 3;
  private Playlist playlist;
  /**
   * serviceBinding is set when a bind is requested and serviceBound when the connection arrives;
   * onStart binds only when both are false, and onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioService service;
  private AudioCacheService cacheService;
  private AudioCacheApi cacheApi;
  private boolean cacheBound;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Request code for the system write-settings screen, checked in onActivityResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  private LocalBroadcastManager broadcastManager;

  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Icon tints, replaced by applyToolbarTheme.
   */
  private int primaryIconColor = 0xDFFFFFFF;
  private int secondaryIconColor = 0xDFFFFFFF;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;

  private TextView titleView;
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it run there.
   */
  private final Handler mainHandler = new Handler();
  private int displayRotation = -1;
  private int autoPlayTrack = -1;
  private CacheSyncTask cacheSyncTask;
  /**
   * Called when the bind from onStart or playTrackAt completes. It takes the service from the
   * binder, refreshes the controls and restarts blinking if the service is paused on this
   * playlist. It then settles the shared playlist: the service's playlist is adopted when it has
   * tracks and is the same one, and the local playlist is pushed when the service has none or an
   * empty one. Deferred auto-play runs last.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      LocalBinder local = (LocalBinder)binder;
      service = (AudioService)local.serviceReference.get();
      serviceBound = true;
      refreshControls();
      if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
        // Playback is paused, so blink the current time.
        if (blinker != null) {
          blinker.start();
        }
      }
      if (playlist != null && service != null) {
        Playlist servicePlaylist = service.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // The service already has a playlist with tracks; adopt it if it is this one.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // After this assignment the local field and the service refer to one playlist object,
            // so changes on either side apply to both.
            playlist = servicePlaylist;
            service.resumePosition = 0;
            service.setAutoResume(false);
            PlaylistAdapter curAdapter = (PlaylistAdapter)trackList.getAdapter();
            if (curAdapter != null) {
              curAdapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // If there wasn't a playlist with any contents, push the main playlist over to the service
          // and clear out its index.
          service.setPlaylist(playlist);
          service.resumePosition = 0;
          service.setAutoResume(false);
        }
        // Auto-play is deferred until the service is connected and its playlist is settled. As
        // in refreshList, it starts only if the service is stopped, or paused on another playlist.
        if (autoPlayTrack >= 0) {
          if (service.isStopped() || (service.isPaused() && !isPlayingThisPlaylist())) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrackAt(0);
          pendingAutoPlay = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; the service field keeps its last reference.
      serviceBound = false;
    }
  };
  /**
   * On connect it switches the cache file, preloads this screen's entries and starts a new
   * CacheSyncTask, which onStop cancels.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      LocalBinder local = (LocalBinder)binder;
      cacheService = (AudioCacheService)local.serviceReference.get();
      cacheBound = true;
      cacheService.switchFile("audio_cache.dat");
      cacheService.preload("Audio574027_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio574027.this;
      cacheSyncTask.execute();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheApi = null;
    }
  };
  /**
   * Each tick flips the time label between visible and invisible; BlinkTimer decides the timing.
   */
  private BlinkTimer blinker = new BlinkTimer(
      new Runnable() {
        @Override
        public final void run() {
          if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
          }
        }});
  /**
   * Moves the seek bar and time label to the service's position and reschedules itself a second
   * later while the service plays, so it stops once playback stops or the seek bar field is
   * cleared.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (service != null) {
        if (seekBar != null) {
          int currentPosition = service.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }
          if (service.isPlaying()) {
            // Update every second.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev886230.app1014075.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev886230.app1014075.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  /**
   * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
   */
  private boolean retainingInstance;
}
