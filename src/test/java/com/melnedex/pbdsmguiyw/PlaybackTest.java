/*
 * Binds AudioService with its START action and hands it the three-track Audio291120 playlist with
 * autoplay off. It then sends play, pause, next, previous and stop intents as the screens do,
 * checking the STATE_CHANGED sequence and the service's getters. Each send pumps the main looper
 * so the intent is handled before states are awaited. A track end is simulated by idling the main
 * looper for AppHost.DURATION, the length the service reports for a track. A shadowed exception
 * makes one source fail, and SetRingtoneService is checked through its own broadcasts.
 */
package com.melnedex.pbdsmguiyw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService bound and commanded as the screens do it, and SetRingtoneService started as they do. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * B prefixes the service's broadcasts, X the extras, and R_S SetRingtoneService's extras and
     * broadcasts.
     */
    private static final String B = "com.melnedex.pbdsmguiyw.broadcast.";
    private static final String X = "com.melnedex.pbdsmguiyw.extra.";
    private static final String R_S = "com.melnedex.pbdsmguiyw.SetRingtoneService.";

    /**
     * Assigned in the binder callback, so it stays null until AppHost.pump lets the connection
     * run.
     */
    private AudioService service;
    private Playlist playlist;
    private AppHost.Broadcasts broadcasts;

    /** Binds the service and hands over Audio291120's playlist: an asset, a remote file, a live stream. */
    @Before
    public void handOver() throws Exception {
        AppHost.start();
        broadcasts = new AppHost.Broadcasts(B + "STATE_CHANGED", B + "POSITION_CHANGED",
                B + "NOW_PLAYING_TEXT_CHANGED", B + "ERROR", R_S + "RINGTONE_SET", R_S + "ERROR");
        Context app = AppHost.app();
        Intent bind = new Intent("com.melnedex.pbdsmguiyw.audio.action.START", null, app, AudioService.class);
        app.bindService(bind.putExtra(X + "PLAYER_TYPE", 0), new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // The binder's serviceRef gives the service instance itself, so tests can
                        // call its methods directly as well as through intents.
                        service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered on the main looper, so this pump must run before service
        // is used below.
        AppHost.pump();
        playlist = new Playlist.PlaylistExpander(app).withResources(app, R.array.Audio291120_track_files,
                R.array.Audio291120_track_titles, R.array.Audio291120_track_descriptions, R.array.Audio291120_track_types).build();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    private void send(String action, int index) {
        // Commands that name no track pass -1 as TRACK_INDEX; play passes the index to start.
        AppHost.app().startService(new Intent(action, null, AppHost.app(), service.getClass()).putExtra(X + "TRACK_INDEX", index));
        AppHost.pump();
    }

    /** Awaits these states, in this order, as STATE_CHANGED broadcasts. */
    private void expect(String... states) {
        for (String state : states) {
            // Each await takes the next STATE_CHANGED broadcast, so an extra or missing state
            // fails as a mismatch at its place in the order.
            assertEquals(state, broadcasts.await(B + "STATE_CHANGED", 5000).getStringExtra(X + "STATE"));
        }
    }

    @Test
    public void playStartsTheTrackAndShowsItsTitle() {
        send(service.getPlayAction(), 1);
        expect("Preparing", "Playing");
        // A wait of 0 means the title broadcast must already have arrived by the time Playing was
        // seen.
        assertEquals("Remote track 291120", broadcasts.await(B + "NOW_PLAYING_TEXT_CHANGED", 0).getStringExtra(X + "NOW_PLAYING_TEXT"));
        assertEquals("Remote track 291120", service.getNowPlayingText());
        assertEquals(AppHost.DURATION, service.getDuration());
        // Track 1 is the remote file served over HTTP, so the service reports itself as streaming.
        assertEquals(true, service.isStreaming());
    }

    @Test
    public void nextPreviousAndTrackEndFollowTheRepeatMode() {
        send(service.getPlayAction(), 0);
        expect("Preparing", "Playing");
        // previous from index 0 with repeat off stays on index 0 and prepares it again rather than
        // stopping.
        send(service.getPreviousAction(), -1);
        expect("Preparing", "Playing");
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        expect("Preparing", "Playing");
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Idling for one track's duration lets the track end; with ONE_TRACK the same index 1 is
        // prepared again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.DURATION));
        expect("Preparing", "Playing");
        assertEquals(1, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, the end of track 1 moves on to index 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.DURATION));
        expect("Preparing", "Playing");
        assertEquals(2, playlist.getCurrentIndex());
        // next past the last track with repeat OFF gives only Stopped, with no Preparing.
        send(service.getNextAction(), -1);
        expect("Stopped");

        // ALL_TRACKS wraps next from 2 to 0 and previous from 0 back to 2.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        expect("Preparing", "Playing");
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        expect("Preparing", "Playing");
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void seekPauseResumeAndStop() {
        send(service.getPlayAction(), 0);
        expect("Preparing", "Playing");
        service.seekTo(30000);
        // seekTo answers at once with POSITION_CHANGED carrying the new position, hence the wait
        // of 0.
        assertEquals(30000, broadcasts.await(B + "POSITION_CHANGED", 0).getIntExtra(X + "SEEK_POSITION", -1));
        assertEquals(30000, service.getPosition());

        send(service.getPauseAction(), -1);
        Intent paused = broadcasts.await(B + "STATE_CHANGED", 5000);
        assertEquals("Paused", paused.getStringExtra(X + "STATE"));
        // The paused broadcast carries the current item as a parcelable whose uri is the plain
        // "track.wav" from the resource array, not the served URL.
        assertEquals("track.wav", ((AudioItem) paused.getParcelableExtra(X + "CURRENT_ITEM")).uri);
        // Playing while paused resumes, so only Playing follows, with no Preparing.
        send(service.getPlayAction(), 0);
        expect("Playing");
        send(service.getStopAction(), -1);
        expect("Stopped");
        // Stop resets the position to -1 and the now-playing text to the no_track string.
        assertEquals(-1, service.getPosition());
        assertEquals(AppHost.app().getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void aFailingSourceGivesAnError() {
        // The shadow player throws on setting the live stream's source, so playing index 2 fails
        // and the message names that item's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AppHost.url("/live")), new IOException("unreachable"));
        send(service.getPlayAction(), 2);
        assertEquals("Unable to play Live stream 291120",
                broadcasts.await(B + "ERROR", 5000).getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(true, service.isStopped());
    }

    @Test
    public void setRingtoneServiceSetsTheNotificationSoundOrRefusesAMissingFile() {
        Context app = AppHost.app();
        // The default is read first so the test proves only a change, not a particular uri.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(R_S + "AUDIO_ITEM", playlist.getItem(0))
                .putExtra(R_S + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // The same intent is copied twice, differing only in AUDIO_FOLDER: with an empty folder
        // the notification sound changes, and with "missing" the service answers ERROR.
        app.startService(new Intent(intent).putExtra(R_S + "AUDIO_FOLDER", ""));
        broadcasts.await(R_S + "RINGTONE_SET", 5000);
        assertNotEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        app.startService(new Intent(intent).putExtra(R_S + "AUDIO_FOLDER", "missing"));
        broadcasts.await(R_S + "ERROR", 5000);
    }
}
