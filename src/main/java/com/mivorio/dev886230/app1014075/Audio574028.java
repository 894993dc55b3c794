/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, with play,
 * pause, previous, next, seek, shuffle and repeat controls. The playlist is either built at once
 * from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio574028_PlaylistManager, whose broadcasts swap the result into the list adapter and the
 * service. onStart binds the player and cache services and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them, so service references and cached view fields
 * are current only between those calls. Long-pressing a track offers track info, sharing, and
 * setting it as a system sound once the needed permissions are granted. CacheSyncTask brings each
 * track's cache record in line with the files on disk and with the player's state.
 */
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
import android.content.res.AssetFileDescriptor;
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the control bar and both adapter callbacks, so the adapter
 * created in refreshAdapter reports row taps and context menus back to this activity.
 */
public class Audio574028 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Shared by every instance of this screen; isParentReachable is the only method here that
     * consults it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * -1 means not yet looked up. onCreate fills it once from AppInfo, and both share fallbacks
     * pass it to AppInfo.getAppName.
     */
    int appNameResId = -1;
    /**
     * These two hold the sound request code (1 ringtone, 2 notification, 3 alarm) and the track
     * position while a permission dialog or the system settings screen is open. -1 in both means
     * nothing is pending, and each finishing or declining path sets them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The playlist shown in the list. For an expandable playlist it stays null until a
     * PlaylistManager broadcast delivers one, which is why most users check it for null;
     * onServiceConnected may replace it with the service's own instance.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across configuration changes and compared with the no_track string to decide whether a newer
     * text may overwrite it.
     */
    private String statusText;
    /**
     * Set only from onToolbarSwatchReady and used there as the control bar's background.
     */
    private int toolbarColor;
    private AudioCacheService audioCacheService;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick taps on shuffle or repeat replace the message on
     * screen rather than queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting colours until applyThemeColors runs at the end of onCreate and again from
     * onToolbarSwatchReady. accentColor marks the active controls and labels, tintColor the
     * inactive shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * The inflated content of dialog 2, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected. With bindPending,
     * it guards unbindService in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called for the player and cleared only in onStop, not on
     * connection. Together with serviceBound it keeps onStart from binding again while a
     * connection is still on its way.
     */
    private boolean bindPending = false;
    /**
     * Cleared in onStop after the unconditional unbind of the cache service.
     */
    private boolean cacheBound;
    /**
     * These five flags start true and nothing in this class changes them. Each one gates both
     * adding its entry to a menu and acting on that entry when it is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * The visibility the next blink tick applies: true shows the current time, false hides it, and
     * it flips after every tick.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run their dialog work on the main thread.
     */
    private final Handler handler = new Handler();
    // Toggles the current time display on and off
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Skipped until setCurrentTime has looked the view up, so ticks before that do
            // nothing.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Polls the service once a second to move the seek bar and the current time. It reschedules
     * itself only while the service reports playing, so a pause or stop ends the chain;
     * updateControls starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar still receives -1, which a
                    // SeekBar clamps to its minimum, and the label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // onStop sets seekBar to null, so the next tick finds no bar and the chain
                        // stops without an explicit removeCallbacks.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    private AudioCacheApi cacheApi;
    /**
     * Started on every cache-service connection and cancelled in onStop, so each visible period of
     * the screen runs one sync.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder, then settles which Playlist instance the activity and
        // the service share before applying any pending autoplay. The indicators are refreshed
        // last, after the playlist may have changed.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceReference; the null checks that follow
            // cover a null result.
            Audio574028.this.audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            Audio574028.this.serviceBound = true;
            // Refreshes seek bar, times and buttons from whatever playlist each side holds at this
            // moment, before the hand-over below.
            Audio574028.this.updateControls();
            // A service already paused on this playlist makes the current time blink, as the
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If the service already holds this playlist, use the service's instance
            if (Audio574028.this.playlist != null && Audio574028.this.audioService != null) {
                Playlist svcPlaylist = Audio574028.this.audioService.getPlaylist();
                // An empty service playlist counts as none and is replaced by this one.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // Adopting the service's instance keeps its current index and shuffle
                        // order, so the list marks the track that is actually loaded. Resume
                        // position 0 and no auto-resume make the next play start from the
                        // beginning.
                        Audio574028.this.playlist = svcPlaylist;
                        Audio574028.this.audioService.resumePosition = 0;
                        Audio574028.this.audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet, give it this playlist
                    Audio574028.this.audioService.setPlaylist(playlist);
                    Audio574028.this.audioService.resumePosition = 0;
                    Audio574028.this.audioService.setAutoResume(false);
                }
                // An AutoPlayTrack extra from the launching intent takes priority over a pending
                // reload. Both are cleared here so the track plays only once. As in
                // refreshAdapter, it starts only if the service is stopped, or paused on another
                // playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        Audio574028.this.playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingReload = false;
                } else if (pendingReload) {
                    // A pending reload here starts track 0 without checking the service state,
                    // unlike the matching branch in refreshAdapter.
                    Audio574028.this.playTrack(0);
                    pendingReload = false;
                }
            }
            // Both indicators read the stored preferences, which take precedence over the playlist
            // and service values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Each connection points the cache service at this screen's files and starts a new
        // CacheSyncTask, so every onStart begins a fresh sync.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio574028_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground dereferences it at once.
            cacheSyncTask.owner = Audio574028.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the cache API reference, since that service is gone.
            cacheApi = null;
        }
    };
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent. It is used once, by
     * whichever of onServiceConnected or refreshAdapter first finds both a playlist and a service,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * These texts feed dialog 2. showTrackInfo or the file-tag callback in onPrepareDialog fill
     * them, onPrepareDialog shows each non-empty one, and they are saved across configuration
     * changes.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while dialog 3, the progress dialog, is up. Non-null at
     * save time marks an interrupted fetch, which onCreate reads back.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch for pendingTrack. It is cancelled by the progress dialog's cancel and by
     * onDestroy, and each callback checks isCancelled so a cancelled fetch shows nothing.
     */
    TrackInfoTask metadataTask;
    /**
     * Holds the URL of the last live stream whose metadata fetch returned nothing. isNewFailure
     * compares against it, so that stream is not fetched again on the next request.
     */
    volatile String lastFailedUrl; // URL or address of stream that had no shoutcast info
    /**
     * True when the track resources need the PlaylistManager. It decides whether onStop saves the
     * playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean pendingReload;
    private boolean resumed;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item whose action view is expanded while the manager works. It is null before
     * the menu is built or when the menu has no refresh item, and showRefreshAction then records
     * progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Asks onCreateOptionsMenu to expand the refresh action once the item exists; it survives
     * configuration changes through the saved state.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be showing. The dialog's OK and cancel clear it, and onCreate
     * uses it to choose an age limit of 0 for the playlist load after a rotation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog. It is saved on rotation, reapplied by onPrepareDialog, and
     * reset to 0 for each newly filled track.
     */
    int trackInfoScrollY;
    private int displayRotation = -1;
    String trackInfoShoutcast;

    /**
     * Lower-cases "Audio" and appends "_event", which gives "audio_event" on every call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text from the title plus whatever of artist, album and year are present, in
     * that order inside parentheses. Example: title "Song", artist "A", year "1999" gives "Song
     * (A, 1999)". A remote item also gets its URL appended after a space. With no title, only the
     * URL is used. A null item or an empty URL gives an empty text, which is not wrapped in the
     * listening_to string, so the callers share the app name instead.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // It has a title, append other available info
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: no artist, album "B" and year "2001" append " (B, 2001)"; a year alone
                // appends " (2001)"; none of the three appends nothing.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // title is non-empty in this branch, so a shareable URL is always preceded by a
                // space.
                if (item.isUrlShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                text = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Runs the WRITE_EXTERNAL_STORAGE step for codes 1 to 3. With the permission already granted
     * it sets the sound at once and clears the pending fields; otherwise code and index wait in
     * the pending fields until onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again once the user accepts it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        // The request uses the stored pendingRequestCode rather
                                        // than the argument, since the dialog's listener runs
                                        // after this call has returned.
                                        ActivityCompat.requestPermissions(Audio574028.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    // The negative button drops the pending request, since no
                                    // permission result will follow.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Any code other than 1, 2 or 3 sets nothing and only clears the pending fields.
            switch (requestCode) {
                case 1 :
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2 :
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3 :
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Adapter callback for a tapped row; negative positions are ignored, and any other position
     * goes to playTrack.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file, giving maxAge in
     * milliseconds as the cache age limit. onCreate passes 0 after a rotation with track info
     * involved and one day otherwise. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        final Intent serviceIntent = new Intent("com.mivorio.dev886230.app1014075.Audio574028.PlaylistManager.action.LOAD",
                null, this, Audio574028_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.FILENAME", "Audio574028_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    // Carries the current track and player state over to the new playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepareMerge();
                // When the service's playlist matches the activity's current one, the index search
                // below is skipped and only the player state is copied.
                if (!svcPlaylist.matches(playlist)) {
                    // A service busy with some other playlist keeps it, and the new playlist is
                    // not handed over at all.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item the
                    // service reports as current. Otherwise that item is looked up in the new
                    // playlist, first as an item and then by URL, giving -1 when neither finds it.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOfItem(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, so a fresh service receives the new
            // one; resumePosition 0 keeps an older offset from being applied.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Used for live streams and failed asset reads. It clears the request, then on the main thread
     * swaps the progress dialog for the info dialog. Null or unknown metadata shows only the
     * item's title; otherwise the song title follows a blank line and a listener summary fills the
     * stream section.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // unknown() is compared by reference, so only the very instance it returns
                    // counts as having no data.
                    if (metadata == null || metadata == ShoutcastMetadata.unknown()) {
                        trackInfoShoutcast = "";
                        trackInfoTitle = item.title;
                    } else {
                        // The platform line separator, which is "\n" on Android.
                        String eol = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A streamStatus of 0 shows offline; any other value shows online.
                        String stationStatus = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        // Five lines: status, current and unique listeners, peak listeners,
                        // maximum listeners, bitrate.
                        trackInfoShoutcast = stationStatus + eol
                                + listeners + eol
                                + peakListeners + eol
                                + maxListeners + eol
                                + bitrate;
                    }
                    // Streams carry no file tags, so artist, album and year are emptied and their
                    // sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailure(item.url);
                }
            });
        }
    }

    /** Forgets the running track-info request, so that a late result of it is dropped. */
    void clearTrackInfoRequest() {
        metadataTask = null;
        pendingTrack = null;
    }

    /** The info dialog shows a newly filled track from its top. */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** Drops the info dialog of an earlier track, so that the next showDialog builds it anew. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the
     * indicator and stores the name under PLAYLIST_MODE, which getShuffleMode reads first. A
     * non-empty toastText is shown as confirmation.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled again only when hasSameOrder reports an order
                // different from the freshly shuffled local playlist, or when there is no local
                // playlist.
                if ((playlist == null) || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is on disk before a following
                // getShuffleMode reads it.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the accent colour; every other mode sets the
     * shuffle icon with the tint colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service, then to the local playlist, the indicator and the REPEAT_MODE
     * preference, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and the others use the plain repeat icon; OFF is
     * tinted with tintColor, ONE_TRACK and ALL_TRACKS end up with accentColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int themeColorPrimary = ThemeUtils.getColorAttribute(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(themeColorPrimary);
                    color = accentColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both modes live in this one private preferences file shared by every instance of the screen,
     * unlike the activity-level getPreferences that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev886230.app1014075.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getString falls back to OFF's name, so with preferences present the result is never null,
     * and the playlist and service fallbacks are reached only if the preferences object were null.
     * A stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        // Try pulling from the playlist
        if (playlist != null) {
            return playlist.repeatMode;
        } else if (audioService != null) {
            return audioService.getRepeatMode();
        } else {
            return Playlist.RepeatMode.OFF;
        }
    }

    /**
     * Follows the same order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        } else if (audioService != null) {
            return audioService.getShuffleMode();
        } else {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    /**
     * Stores the first fully visible row under listIndex, 0 when no row is fully visible, together
     * with the playlist's player state and current track, in this activity's own preferences.
     * refreshAdapter scrolls back to listIndex.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * True when the service holds a playlist that isSamePlaylist considers this one, whether
     * playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * From API 23 writing system settings, as setting a default sound does, needs the user's
     * grant, which Settings.System.canWrite reports; earlier releases have no such grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the control bar, wires its buttons, restores saved dialog and refresh state, then
     * either starts a PlaylistManager load or builds the playlist straight from the resource
     * arrays. Themed colours are applied last, once all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio574028_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with its own id, so findViewById(R.id.music_controls)
            // in onToolbarSwatchReady still finds it.
            stub.setInflatedId(View.NO_ID);
            // inflate replaces the stub in the layout; a null result hides the stub.
            View mc = stub.inflate();
            if (mc == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The button fields are looked up only when still null; updatePlayPauseButtons uses the
        // same lazy lookup.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio574028.this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio574028.this);
        }
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio574028.this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio574028.this);
        }
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(Audio574028.this);
        }
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(Audio574028.this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Item changes do not alter the RecyclerView's own size, so it can skip a full layout pass
        // when the adapter is notified.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoInterrupted = false;
        // Restores the track-info and refresh state from a configuration change. A saved in-flight
        // info request (GettingTrackInfo) counts as an interrupted fetch, which makes the playlist
        // load below cache-only.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoInterrupted = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title line before any service connection updates it.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingReload = false;
        // When the manager is already busy, no new request is started here; its broadcast will
        // deliver the playlist.
        if (!Audio574028_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574028_track_types, R.array.Audio574028_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The playlist is expandable, so try to load it
                // If we are returning from a configuration change, we should expect
                // that the playlist has been loaded, so force a load of the cache only.
                loadPlaylist(showingTrackInfo || trackInfoInterrupted ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Not expandable, there's no need to wait for the PlaylistManager, just load the playlist now.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist sets the same name, modes and id on the playlist it hands to the
                // manager.
                builder.name = "Audio574028/playlist_1014075_886230_574028";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio574028_track_files,
                        R.array.Audio574028_track_titles,
                        R.array.Audio574028_track_descriptions,
                        R.array.Audio574028_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                // audioService is still null in a new instance, so refreshAdapter only fills the
                // list here and any autoplay waits for onServiceConnected.
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else { // Playlist loading or expanding, restore previous state
            // A fresh start works out the expandable state itself; after a rotation it was read
            // from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio574028_track_types, R.array.Audio574028_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio574028_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Builds the long-press menu for a valid position. Each entry's item id is the track position
     * and its group id the action, which onContextItemSelected switches on. The ringtone entry
     * appears only where hasPhoneService reports a phone.
     */
    @Override public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for an existing item; otherwise the header falls back
                // to the generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id: 1 to 3 set a system sound, 4 shares, 6 shows track info, 11 to
     * 19 act on one track's download, playback or cache state, and anything else goes to the
     * superclass. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position set in onCreateTrackContextMenu. -1 marks an item that is not
        // a track action.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent activityIntent;
        int menuItemGroup = menuItem.getGroupId();
        switch (menuItemGroup) {
            case 1 : // ringtone
                if (ringtoneMenuEnabled) {
                    // When settings can already be written, the storage permission step runs next;
                    // otherwise the user is sent to the system settings screen first and
                    // onActivityResult continues the chain.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2 : // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3 : // alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4 : // share
                if (shareMenuEnabled) {
                    activityIntent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            // An item with neither title nor URL is shared as the app name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            activityIntent = new Intent(Intent.ACTION_SEND);
                            activityIntent.setType("text/plain");
                            activityIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (activityIntent != null) {
                        startActivity(activityIntent);
                    }
                }
                break;
            // Downloads the track and plays it once the download is done. The play intent is
            // wrapped in a PendingIntent for the cache service to fire, carrying the playlist id,
            // the manager's action prefix and a PendingIntent for loading the playlist file.
            case 11 :
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // it is not matched with another one whose intent differs only in its
                        // extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev886230.app1014075.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev886230.app1014075.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev886230.app1014075.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev886230.app1014075.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev886230.app1014075.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio574028_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev886230.app1014075.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio574028_PlaylistManager.createLoadIntent(this, "Audio574028_playlist.json");
                        playIntent.putExtra("com.mivorio.dev886230.app1014075.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; without it the same request
                        // goes out as a DOWNLOAD intent with the autoplay extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.url, false, true, autoplayIntent);
                        } else {
                            activityIntent = new Intent("com.mivorio.dev886230.app1014075.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            activityIntent.putExtra("com.mivorio.dev886230.app1014075.extra.FROM_URI", item.url);
                            activityIntent.putExtra("com.mivorio.dev886230.app1014075.extra.AUTOPLAY", true);
                            activityIntent.putExtra("com.mivorio.dev886230.app1014075.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(activityIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download only, for a track that is downloadable and not a live stream, with autoplay
            // off.
            case 12 :
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.url);
                        } else {
                            activityIntent = new Intent("com.mivorio.dev886230.app1014075.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            activityIntent.putExtra("com.mivorio.dev886230.app1014075.extra.FROM_URI", item.url);
                            activityIntent.putExtra("com.mivorio.dev886230.app1014075.extra.AUTOPLAY", false);
                            startService(activityIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13 :
                if (playlist != null) {
                    if (audioCacheService != null) {
                        final AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                }
                break;
            case 14 :
            case 15 :
                // Treat it like a regular track activation
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause here, and stop in the next group, act only when the chosen row is the current
            // track of the playlist the service holds, so another row's menu cannot pause the
            // player.
            case 16 :
                if (audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    activityIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(activityIntent);
                }
                break;
            case 17 :
                if (audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    activityIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(activityIntent);
                }
                break;
            // Restarts a track from 0. If it is the one loaded, the player seeks to 0 and its
            // saved cache progress is reset; otherwise only the saved progress is reset. The list
            // is redrawn only when one of these happened.
            case 18 :
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (playing) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getCacheKey(trackIndex), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getCacheKey(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19 :
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.url);
                        } else {
                            activityIntent = new Intent("com.mivorio.dev886230.app1014075.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            activityIntent.putExtra("com.mivorio.dev886230.app1014075.extra.FROM_URI", item.url);
                            startService(activityIntent);
                        }
                    }
                }
                break;
            // Both branches store the item and open the progress dialog; onPrepareDialog then
            // picks the kind of fetch from the item's source.
            case 6 : // track info
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.source.isLiveStream()) {
                            pendingTrack = item;
                            showDialog(3);
                        } else {
                            pendingTrack = item;
                            showDialog(3);
                        }
                    }
                }
                break;
            default :
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Binds the player when it is neither bound nor pending, binds the cache service, and
     * registers the three local receivers. Each receiver is created only when its field is null,
     * so a start without a stop in between does not register twice. updateControls then shows the
     * idle state until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent play = new Intent("com.mivorio.dev886230.app1014075.audio.action.START",
                null, this, AudioService.class);
            play.putExtra("com.mivorio.dev886230.app1014075.extra.PLAYER_TYPE", 0);
            bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop with no flag check,
        // so these two calls must stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev886230.app1014075.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev886230.app1014075.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev886230.app1014075.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev886230.app1014075.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev886230.app1014075.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev886230.app1014075.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev886230.app1014075.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev886230.app1014075.Audio574028.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev886230.app1014075.Audio574028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev886230.app1014075.Audio574028.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev886230.app1014075.Audio574028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev886230.app1014075.Audio574028.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services and unregisters the receivers. The
     * refresh progress is collapsed, since its broadcast can no longer arrive.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio574028_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        // A bind still in flight is undone too, so its late connection is not left bound.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stops the paused time's blink; it blinks again once the service is bound on the next
        // start.
        showStatusText();
        // Dropping both cached views makes the next start look them up again and ends the
        // once-a-second progress chain.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write the
     * playlist file. The PLAYLIST_SAVED broadcast that follows needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev886230.app1014075.Audio574028.PlaylistManager.action.SAVE",
            null, this, Audio574028_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.FILENAME", "Audio574028_playlist.json");
        Audio574028_PlaylistManager.setCurrentPlaylist(playlist);    // Don't let the manager load it again
        startService(intent);
    }

    /**
     * Keeps the refresh item only for expandable playlists. If a load began before the menu
     * existed, progressPending now expands its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view while the manager works; before the item exists it
     * records progressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the action view and clears any deferred request, so a menu built later does not
     * expand it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Handles refresh, stop, shuffle, repeat and share from the options menu. Shuffle choices are
     * also passed to the superclass, and repeat choices only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.refresh :
                // Saves the list position first, so refreshAdapter can scroll back after the
                // PLAYLIST_EXPANDED broadcast.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track :
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop :
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_off :
                // Without a playlist the repeat choice is not stored here and is left to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.share : {
                // Prefers the service's now-playing text while it is prepared, skipping the
                // no_track text, and appends a shareable URL. Without a prepared service it builds
                // text from the playlist's current item, and finally falls back to the app name.
                // Example: now-playing "X" with a shareable URL u gives listening_to("X"), then a
                // space, then u.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null 
                        && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.isUrlShareable()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.url;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(Audio574028.this, appNameResId));
                }
                intent  = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
                }
            default :
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. A repeat
     * mode outside the three falls to the default branch, which selects OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleItem = subMenu.findItem(
                    (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem repeatItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;
                switch (repeatMode) {
                    default :
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                repeatItem = subMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list position on every pause so refreshAdapter can restore it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any info fetch, so its callback finds isCancelled and shows nothing, and drops the
     * service reference; unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE hides the ringtone
     * entry and refuses ringtones in setAsRingtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Redraws the control bar from the service. With this playlist in the service it enables
     * seeking, sets the bar's max to the duration, shows position and times, and starts the
     * once-a-second poll while playing. Otherwise it shows the idle state: disabled bar, 0:00
     * times, the no_track title and a redrawn list.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no view is cached yet, no text
                    // is stored, or no_track is showing, so a title set by a broadcast is kept.
                    if (trackTitleView == null
                        || this.statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while the
                // service holds this playlist; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showStatusText();
                
                // The list is redrawn too, so the rows reflect that the service is not on this
                // playlist.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * colorPrimary -1 means no swatch: the accent then comes from the toolbar theme's primary text
     * colour when that theme attribute is set, and otherwise stays as it was. tintColor is the
     * theme's secondary text colour derived from the accent, or the accent itself without a theme.
     * Play, pause, previous, next, title and both times take the accent; shuffle and repeat take
     * the tint.
     */
    private void applyThemeColors(int colorPrimary) {
        if (colorPrimary == -1) {
            int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                colorPrimary = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = colorPrimary;
            }
        } else {
            accentColor = colorPrimary;
        }
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView icon = findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(accentColor);
        }
        label = findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(accentColor);
        }
        icon = findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        label = findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(accentColor);
        }
    }

    /**
     * Puts a playlist with this screen's name, modes and id but no tracks into the manager's
     * static slot, then asks the manager to expand the resource track lists into it and save the
     * file afterwards. The result arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast that
     * collapses the refresh progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev886230.app1014075.Audio574028.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio574028_PlaylistManager.class);
        
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio574028/playlist_1014075_886230_574028";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio574028_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574028_track_files);
        intent.putExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574028_track_titles);
        intent.putExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574028_track_descriptions);
        intent.putExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574028_track_types);
        intent.putExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.FILENAME", "Audio574028_playlist.json");
        intent.putExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the saved listIndex. Once both a playlist and a service exist it runs a pending autoplay,
     * but only when the service is stopped, or paused on a different playlist, so playback already
     * under way is not interrupted.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio574028));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null && this.layoutManager != null) {
            // listIndex defaults to 0 when it was never saved.
            int pos = prefs.getInt("listIndex", 0);
            this.layoutManager.scrollToPosition(pos);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingReload = false;
            } else if (pendingReload) {
                boolean isAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying)) {
                    playTrack(0);
                }
                pendingReload = false;
            }
        }
    }

    /**
     * True when url differs from the last stream whose fetch returned nothing; null counts as not
     * new. Example: after a failed fetch of URL a, asking again for a gives false and the dialog
     * opens without a fetch.
     */
    private boolean isNewFailure(final String url) {
        return url == null ? false : !url.equals(lastFailedUrl);
    }

    /**
     * On return from the background, an expanded playlist is expanded again and a saved one is
     * reloaded with a one-day age limit; any other status starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio574028_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);  // 24 hour max cache age
            }
        }
    }

    /**
     * Saves the dialog texts and flags that onCreate reads back, under the same keys. An in-flight
     * info request is saved as its item, which onCreate treats as an interrupted fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is read from the live view only while the dialog shows; otherwise the
                // key is absent and onCreate's default of 0 applies.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumed = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dispatches the control-bar buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            switch(v.getId()) {
                case R.id.play :
                    if (audioService != null) {
                        // Play hands the activity's playlist to the service and starts its current
                        // index from the beginning; with no playlist the service receives null and
                        // index 0.
                        audioService.setPlaylist(playlist);  // reset the original playlist
                        audioService.resumePosition = 0;  // play from beginning
                        Intent activityIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                        activityIntent.putExtra("com.mivorio.dev886230.app1014075.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        activityIntent.putExtra("com.mivorio.dev886230.app1014075.extra.PLAYER_TYPE", 0);
                        startService(activityIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause :
                    if (audioService != null) {
                        Intent activityIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(activityIntent);
                    }
                    break;
                case R.id.stop :
                    if (audioService != null) {
                        Intent activityIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(activityIntent);
                    }
                    break;
                case R.id.prev: {
                    // Previous and next go to the service only when it holds this playlist.
                    // Otherwise they just move the local current index and redraw the list,
                    // without starting playback.
                    if (isPlayingThisPlaylist()) {
                        Intent activityIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                        startService(activityIntent);
                    } else {
                        if (playlist != null) {
                            (playlist).previous();
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent activityIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                        startService(activityIntent);
                    } else {
                        if (playlist != null) {
                            (playlist).advance(Playlist.AdvanceReason.MANUAL);
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                case R.id.indicator_shuffle : {
                    // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
                    // toast naming the new state.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                            getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                            getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat :
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step confirmed
                    // by a toast.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                                getString(R.string.repeating_current_song));
                        }
                        break;
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                                getString(R.string.repeating_all_songs));
                        }
                        break;
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, 
                                getString(R.string.repeat_is_off));
                        }
                        break;
                    }
                    break;
            }
        }
    }

    /**
     * Empty text shows nothing; otherwise the one Toast gets the new text, replacing any message
     * still on screen.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Loads the content ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION : 
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                resId = R.string.alarm_sound;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Looks the view up on first use and ignores the call when the layout has no such view.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Moves the local current index, then, when the adapter has an item there and the service
     * reference is set, gives the service this playlist and starts that index from the beginning
     * with a play intent. If the binding is not live it binds with the same intent; otherwise the
     * controls are refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            (playlist).setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);  // set the current playlist
                audioService.resumePosition = 0; // start from the beginning
                audioService.setAutoResume(false);
                Intent activityIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                activityIntent.putExtra("com.mivorio.dev886230.app1014075.extra.TRACK_INDEX", index);
                startService(activityIntent);
                // With no cached title view, updateControls takes the new now-playing text from
                // the service, and setTrackTitle looks the view up again.
                trackTitleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(activityIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Remembers the request, then asks the user to open the system write-settings screen for this
     * package with request code 50, which onActivityResult checks. Declining or cancelling clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + "com.mivorio.dev886230.app1014075"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button argument; a
     * cancel, such as the back key, goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                       DialogInterface.OnClickListener onClickListener,
                                       DialogInterface.OnCancelListener onCancelListener) {
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
        dialog.show();
    }

    /**
     * For request 50 it checks canWriteSettings again rather than the result code. Granted, the
     * pending request moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 set the matching sound for pendingTrackIndex when the first result is granted;
     * an empty result, as when the request is interrupted, sets nothing. The pending fields are
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)  {
            case 1 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // end switch
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, that the device has phone service, with a
     * toast for each failure. SetRingtoneService then receives the item, the playlist folder and
     * the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackIndex)
                    ? playlist.getItem(trackIndex)
                    : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, 
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 
                            Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev886230.app1014075.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev886230.app1014075.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev886230.app1014075.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dialog 2 shows track info from an inflated layout whose fields onPrepareDialog fills on each
     * show; dialog 3 is the indeterminate progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            } 
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        // Cancelling stops the fetch, forgets the request and removes the dialog,
                        // so the next showDialog(3) builds a new one.
                        if (Audio574028.this.metadataTask != null) {
                            Audio574028.this.metadataTask.cancel(true);
                            Audio574028.this.metadataTask = null;
                            Audio574028.this.pendingTrack = null;
                            Audio574028.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default :
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574028_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * For dialog 2 it fills the title and shows each of artist, album, year, stream info and
     * description only when its text is non-empty. For dialog 3 it starts the fetch for
     * pendingTrack, so each showDialog(3) starts one request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Each section is looked up by id on every show; a layout without one just
                    // leaves that section out.
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved offset is applied only when there is a description, and is
                            // posted so it runs after the new text has been laid out.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scrollView.post(r);
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use MetadataFetchTask unless their URL failed last time; asset items
            // are read through an AssetFileDescriptor by AssetInfoTask; other URLs go to
            // ShoutcastInfoTask. A null pendingTrack just removes the progress dialog.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (isNewFailure(item.url)) {
                        pendingTrack = item;
                        TrackInfoApi trackInfoApi = new TrackInfoApi() {
                            @Override
                            public void onTrackInfoReceived(final TrackInfoTask task) {
                                // A null result is recorded as the last failed URL, so the next
                                // request for the same stream skips the fetch.
                                ShoutcastMetadata metadata = task.getShoutcastMetadata();
                                if (!task.isCancelled()) {
                                    if (metadata == null) {
                                        metadata = ShoutcastMetadata.unknown();
                                        lastFailedUrl = item.url;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(trackInfoApi);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[] {item.url});    // get metadata from address
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.unknown());
                    }
                } else {
                    pendingTrack = item;
                    TrackInfoApi trackInfoApi = new TrackInfoApi() {
                        @Override
                        public void onTrackInfoReceived(final TrackInfoTask task) {
                            // File results fill title, artist, album and year from the task and
                            // empty the stream section.
                            if (!task.isCancelled()) {
                                metadataTask = null;
                                pendingTrack = null;
                                removeDialog(3);
                                trackInfoTitle = task.getTitle();
                                trackInfoArtist = task.getArtist();
                                trackInfoAlbum = task.getAlbum();
                                trackInfoYear = task.getYear();
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoApi);
                        metadataTask = assetTask;
                        try {
                            String uri = item.url;
                            // After the device turns, the playlist may still be loading.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                // Example: folder "music" and url "a.mp3" open "music/a.mp3" from
                                // the assets.
                                uri = audioFolder + "/" + uri;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, ShoutcastMetadata.unknown());
                                    }
                                });
                            }
                        }
                    } else {
                        ShoutcastInfoTask infoTask = new ShoutcastInfoTask(trackInfoApi);
                        metadataTask = infoTask;
                        infoTask.execute(new String[] {item.url});    // get metadata from address
                    }
                }
            } else {
                // Posting lets the dialog finish its preparation before it is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it survives in the saved
     * state.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Stops the pause blink and leaves the time visible; it does nothing until the time view has
     * been looked up.
     */
    private void showStatusText() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Walks the playlist off the main thread and brings each tracked item's cache record in line
     * with the files and network policy. Entries marked cached whose file is gone, or when caching
     * is not allowed, are unmarked; DOWNLOADED entries are confirmed or reset to NONE. With the
     * player bound it also starts queued downloads, stops stale PLAYING or STREAMING marks and
     * marks the current track.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio574028 owner;
        /**
         * Returns a Boolean telling onPostExecute whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                final boolean cachingAllowed = NetworkPolicy.isCachingAllowed();
                final boolean downloadingAllowed = NetworkPolicy.isDownloadingAllowed();
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another playlist is loaded, isCurrent is tested against an empty item.
                    AudioItem playingItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    // isCancelled is checked for each track, so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            boolean isCurrent = item.isSameAs(playingItem);
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                // Example: an item marked cached whose file was deleted fails
                                // isCachedOnDisk, is unmarked, and the list is redrawn after the
                                // task ends.
                                if (cacheItem.cached) {
                                    if (!cachingAllowed 
                                        || !isCachedOnDisk(owner, cacheItem.fileName, url)) {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed
                                        && isCachedOnDisk(owner, cacheItem.fileName, url)) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // See if there's anything that needs downloading
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only while policy allows
                                // downloading; otherwise they stay QUEUED.
                                if (downloadingAllowed
                                    && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        owner.audioCacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // service's current track becomes STOPPED.
                                    if (!playingThisPlaylist || !isCurrent) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's mark then follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when
                            // stopped.
                            if (playingThisPlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) { // streaming
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without the player service only the disk checks run.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = (owner.playlist).getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!cachingAllowed 
                                        || !isCachedOnDisk(owner, cacheItem.fileName, url)) {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed
                                        && isCachedOnDisk(owner, cacheItem.fileName, url)) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    if (owner.audioCacheService != null) {
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the task was not cancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * cacheKey, the item's file name, must be non-empty, but existence is tested on the path
         * the service gives for the URL.
         */
        private boolean isCachedOnDisk(Audio574028 owner, String cacheKey, String url) {
            return owner.audioCacheService != null 
                && cacheKey != null 
                && cacheKey.length() > 0 
                && new File(owner.audioCacheService.getCachedPath(url)).exists();
        }
    }

    /**
     * A primary colour of -1 leaves the bar background as it is; the accent, which may also be -1,
     * goes to applyThemeColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout mc = findViewById(R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(colorAccent);
    }

    /**
     * Receives both outcomes of SetRingtoneService and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev886230.app1014075.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev886230.app1014075.SetRingtoneService.ERROR".equals(action)) {
            }
        }
        
    }

    /**
     * Reacts to player broadcasts only while the service holds this playlist, so playback from
     * another playlist leaves these controls unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev886230.app1014075.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.STATE");
                intent.getIntExtra("com.mivorio.dev886230.app1014075.extra.PLAYER_TYPE", 0);
                // A missing or unknown state extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing resets bar and time and shows the pause button before playback
                    // starts.
                    case Preparing :
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showStatusText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing :
                        // Playing goes through updateControls to set the bar's max and start the
                        // poll.
                        updateControls();
                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;
                    case Stopped :
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showStatusText();
                        // Stopping clears a real title but keeps the no_track text.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            // clear the player status line
                            setTrackTitle("");
                        }
                        break;
                    // Paused starts the blinking time; showStatusText in the other states stops
                    // it.
                    case Paused :
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default :
                        break;
                }
                // Every state change redraws the list so the rows follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev886230.app1014075.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Seeks reported by the service move the bar and label directly.
                    int position = intent.getIntExtra("com.mivorio.dev886230.app1014075.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev886230.app1014075.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track))) {
                    // While stopped, clear the title instead of showing the new text
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev886230.app1014075.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev886230.app1014075.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line and is stored in statusText.
                final String error = intent.getStringExtra("com.mivorio.dev886230.app1014075.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist becomes the activity's playlist
     * with the stored modes, is synced into the service and shown; a failed load falls back to
     * expanding from resources; an expand error collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev886230.app1014075.Audio574028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes, so it compares the service with the
                // old playlist: true when the service has none or holds that same one.
                final boolean syncToService = audioService != null
                    && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio574028_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    (playlist).repeatMode = repeatMode;
                    (playlist).shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back at once, carrying the stored modes.
                    savePlaylist();
                    if (syncToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;  // reset the original playlist
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev886230.app1014075.Audio574028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev886230.app1014075.Audio574028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean syncToService = audioService != null
                    && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio574028_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    (playlist).repeatMode = repeatMode;
                    (playlist).shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The progress shown since expandPlaylist ends whether or not a playlist came
                // back.
                hideRefreshAction();
            } else if ("com.mivorio.dev886230.app1014075.Audio574028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev886230.app1014075.Audio574028.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev886230.app1014075.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // A status name outside PlaylistStatus makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING :
                            break;
                        case ERROR_LOADING :
                            break;
                        // Only an expand error has a visible effect, ending the refresh progress.
                        case ERROR_EXPANDING :
                            hideRefreshAction();
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }

}
