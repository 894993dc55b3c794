/*
 * Drives the Audio574027 screen under Robolectric the way a user would. Each test builds a fresh
 * AppHost, whose services and local HTTP server do the device's and the network's part, then opens
 * the screen. It clicks rows, buttons and menu items and checks the views, toasts, dialogs and
 * AudioService state. A host.settle or host.waitFor follows the actions, because started intents
 * reach the services, and the main looper runs, only when the host is told to.
 */
package com.mivorio.dev886230.app1014075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Audio574027 screen as a user drives it, with the app's services run by {@link AppHost}. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Audio574027Test extends ScreenTest<Audio574027> {

    /**
     * Each test gets its own host, so the services, delivered intents and proxy settings start
     * fresh for it.
     */
    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The live track's info reads this status page. The first field is the listener count 3
        // and the fifth the 2 unique listeners. Everything after the sixth comma, including its
        // own comma, is the song title, as the live track's info test checks.
        host.server.createContext("/7.html", exchange -> TestSupport.respond(exchange, 200, "text/html",
                "<html><body>3,1,9,50,2,128,Song, with a comma</body></html>".getBytes()));
        open();
    }

    private void open() {
        // setup runs create, start, post-create, resume and visible. settle then delivers the
        // services the screen started, so that the playlist is loaded before a test looks at rows.
        controller = Robolectric.buildActivity(Audio574027.class, new Intent(Intent.ACTION_MAIN)).setup();
        screen = controller.get();
        host.settle();
    }

    /**
     * findViewByPosition gives null for a row that is not laid out, so index must be a row that is
     * visible at the configured screen size.
     */
    private View row(int index) {
        return list().getLayoutManager().findViewByPosition(index);
    }

    /**
     * Creates and then prepares the menu as the framework would, so that items checked or hidden
     * in onPrepareOptionsMenu are in their real state when the item is selected.
     */
    private void option(int id) {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(id));
        host.settle();
    }

    /** Closes the info dialog with its button; Robolectric prepares a managed dialog only when it creates it, so it is dropped. */
    private void closeInfo() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(!screen.showingTrackInfo);
        screen.removeDialog(2);
    }

    /**
     * Fails unless the newest dialog is showing. The view can still be null while the info is
     * loading, which is why callers wait on it.
     */
    private View infoView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    @Test
    public void opensWithTheTracksListedAndNoTrackPlaying() {
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Track 1", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Live", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        // Before anything plays, the header shows the no-track text and both times read 0:00,
        // which is what TimeFormatter gives for 0 ms.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals("Audio 574027", screen.getTitle().toString());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowIt() {
        row(0).performClick();
        // waitFor keeps delivering started intents until the service plays, and settle then lets
        // the screen's updates run before the views are read.
        host.waitFor(() -> service().isPlaying());
        host.settle();
        assertEquals("Track 1", text(R.id.track_title));
        // 2:30 is AppHost.DURATION, 150000 ms: 150 s is 2 minutes and 30 seconds.
        assertEquals("2:30", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(screen.getString(R.string.state_playing), ((TextView) row(0).findViewById(R.id.row_state)).getText().toString());

        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());

        // Next and previous change tracks through the service, so each step waits for the title
        // instead of reading it at once.
        click(R.id.next);
        host.waitFor(() -> "Track 2".equals(text(R.id.track_title)));
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        click(R.id.prev);
        host.waitFor(() -> "Track 1".equals(text(R.id.track_title)));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. The time label follows
        // at once (61000 ms reads 1:01), but the seek reaches the service only after settle.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        assertEquals("1:01", text(R.id.time_current));
        host.settle();
        // The check uses at least, not equals, because the player may have moved past the seek
        // point while the host idled.
        assertTrue(service().getCurrentPosition() >= 61000);

        option(R.id.stop);
        host.waitFor(() -> service().isStopped());
        host.settle();
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKeptWhenTheScreenOpensAgain() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Each tap on the repeat indicator moves to the next mode: off, then current song, then
        // all songs, as the toasts and icons show.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // Building the screen again shows that shuffle and the last repeat mode are kept outside
        // the old activity.
        controller.pause().stop().destroy();
        open();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // Switching both off through the menu puts the cycles back at their start, so the next
        // taps give current-song repeat and shuffle on again.
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsEachKindOfTrackAndIsKeptWhenTheDeviceTurns() {
        contextItem(0, R.string.audio_context_menu_track_info);
        // The wait accepts either AlertDialog class, the framework one or the support one.
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog || ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals("Track 1", ((TextView) infoView(R.id.title_text)).getText().toString());
        assertEquals("The first track", ((TextView) infoView(R.id.description_text)).getText().toString());
        // A plain file has no stream status, so the SHOUTCAST text stays gone.
        assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());
        closeInfo();

        // Episode 1 is a remote URL, yet its info also shows no SHOUTCAST text.
        contextItem(2, R.string.audio_context_menu_track_info);
        host.waitFor(() -> infoView(R.id.title_text) != null);
        assertEquals("Episode 1", ((TextView) infoView(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());
        closeInfo();

        contextItem(3, R.string.audio_context_menu_track_info);
        // The live track's status comes over HTTP through the host's proxy, so the wait lasts
        // until the SHOUTCAST text turns visible.
        host.waitFor(() -> infoView(R.id.shoutcast_text) != null && infoView(R.id.shoutcast_text).getVisibility() == View.VISIBLE);
        // The title text joins the track title and the song title with a blank line, built from
        // the platform line separator.
        String eol = System.getProperty("line.separator");
        assertEquals("Live" + eol + eol + "Song, with a comma", ((TextView) infoView(R.id.title_text)).getText().toString());
        assertTrue(((TextView) infoView(R.id.shoutcast_text)).getText().toString().contains("Listeners: 3 (2 unique)"));

        // recreate acts as a rotation: the dialog must come back with the same title and with the
        // track's description.
        screen = controller.recreate().get();
        host.settle();
        assertEquals("Live" + eol + eol + "Song, with a comma", ((TextView) infoView(R.id.title_text)).getText().toString());
        assertEquals("The live stream", ((TextView) infoView(R.id.description_text)).getText().toString());
    }

    @Test
    public void shareAndTheSoundItemsGoThroughTheirRequests() {
        contextItem(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to", then the track title and its URL.
        assertEquals("Listening to Episode 1 http://media.example.com/audio/episode_1.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without the write-settings permission, the ringtone item first sends the user to the
        // system settings screen, and only then asks for storage.
        allowWriteSettings(false);
        contextItem(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        // Returning from settings with the permission now granted moves the flow on to the runtime
        // storage permission request.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

        // With both permissions held, these items go straight to SetRingtoneService without asking
        // again.
        contextItem(1, R.string.audio_context_menu_notification_sound);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        java.util.List<Integer> types = new java.util.ArrayList<>();
        for (Intent intent : host.delivered) {
            if (intent.getComponent().getClassName().endsWith("SetRingtoneService")) {
                assertEquals("Audio574027", intent.getStringExtra("com.mivorio.dev886230.app1014075.SetRingtoneService.AUDIO_FOLDER"));
                types.add(intent.getIntExtra("com.mivorio.dev886230.app1014075.SetRingtoneService.RINGTONE_TYPE", 0));
            }
        }
        // RingtoneManager's constants appear in request order: TYPE_RINGTONE is 1,
        // TYPE_NOTIFICATION 2 and TYPE_ALARM 4. Each request also names the screen's asset folder.
        assertEquals(java.util.Arrays.asList(1, 2, 4), types);
    }

    @Test
    public void optionsShareTheNowPlayingTrackGoToItAndStop() {
        // Row 2 is Episode 1, so the share option acts on the track the service is playing.
        row(2).performClick();
        host.waitFor(() -> service().isPlaying());
        option(R.id.share);
        assertEquals("Listening to Episode 1 http://media.example.com/audio/episode_1.mp3",
                shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        option(R.id.stop);
        host.waitFor(() -> service().isStopped());
        // Stopping ends playback but leaves the playlist in the service.
        assertNotNull(service().getPlaylist());
    }
}
