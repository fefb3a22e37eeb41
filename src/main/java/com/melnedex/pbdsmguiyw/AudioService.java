/*
 * Plays one playlist through a single reused MediaPlayer. onStartCommand maps each action to play,
 * pause, stop, next or previous. play resets the player, announces the new track, sets a data
 * source and prepares asynchronously; onPrepared then seeks once to startIndex and starts.
 * onCompletion advances through next with AUTOMATIC, and onError, also used for setup failures,
 * stops and broadcasts ERROR. Every state change goes through setState, so receivers always get a
 * STATE_CHANGED with the new state.
 */
package com.melnedex.pbdsmguiyw;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands over, through one MediaPlayer: a bundled asset,
 * a remote file or a live stream. Screens bind it for the getters and drive it with the five
 * actions below through startService; it reports back with global broadcasts in the DEFAULT
 * category. It keeps the playlist instance it was given, so the screen sees the index move.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state, sent by name in the STATE_CHANGED broadcast. */
    public static enum PlaybackState {
        Preparing, Playing, Paused, Stopped;

        /** The state of that name, or null for a null or unknown name (the broadcast is exported). */
        public static PlaybackState fromName(String name) {
            if (name == null) {
                return null;
            }
            try {
                return valueOf(name);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    private static final String PLAY_ACTION = "com.melnedex.pbdsmguiyw.audio.action.PLAY";
    private static final String PAUSE_ACTION = "com.melnedex.pbdsmguiyw.audio.action.PAUSE";
    private static final String STOP_ACTION = "com.melnedex.pbdsmguiyw.audio.action.STOP";
    private static final String NEXT_ACTION = "com.melnedex.pbdsmguiyw.audio.action.NEXT";
    private static final String PREVIOUS_ACTION = "com.melnedex.pbdsmguiyw.audio.action.PREVIOUS";

    /**
     * Position in ms at which the next prepared track starts. Screens set it to 0 with every
     * hand-over, so a new playlist never resumes a stale offset.
     */
    public int startIndex;

    /**
     * Read only by setPlaylist.
     */
    private boolean autoPlay;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next reset in play or stop. The position, duration,
     * seek and streaming getters all test it before asking the player.
     */
    private boolean prepared;
    /**
     * Starts as Stopped, so before any track is played the getters report stopped and
     * getNowPlayingText gives no_track.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Null until setPlaylist is called; play, next and previous all check for this before using
     * it.
     */
    private Playlist playlist;
    /**
     * Set by play and never cleared by stop, so after a stop it still names the last track;
     * getNowPlayingText checks the state as well for that reason.
     */
    private AudioItem currentItem;
    /**
     * OFF by default: reaching the end of the playlist stops playback until a screen sets another
     * mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    @Override
    public void onCreate() {
        super.onCreate();
        // One player for the service's life; tracks are switched by reset() and a new data source,
        // not by new players.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        // After release the player must not be used, so this runs only when the service is going
        // away.
        player.release();
        super.onDestroy();
    }

    /** Every binding gets the service, whatever its action (START, or PLAY before a bind). */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * PLAY starts extra.TRACK_INDEX of the playlist (the current item when it is -1 or absent),
     * or resumes it when that track is paused. NEXT and PREVIOUS move within the playlist.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null, which matches no branch, so the call only returns.
        String action = (intent != null ? intent.getAction() : null);

        if (PLAY_ACTION.equals(action)) {
            int index = intent.getIntExtra("com.melnedex.pbdsmguiyw.extra.TRACK_INDEX", -1);

            // A missing index means the playlist's current item; a current index of -1 becomes 0.
            // With no playlist the index stays -1, and play then does nothing.
            if (index == -1 && playlist != null) {
                index = Math.max(0, playlist.getCurrentIndex());
            }

            // Resumes only when the requested track is the paused one; for example, paused on
            // index 2 with PLAY for index 2 continues from the same position without reloading.
            if (state == PlaybackState.Paused && playlist != null
                    && AudioItem.areSame(playlist.getItem(index), currentItem)) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (PAUSE_ACTION.equals(action)) {
            // Pause is ignored while Preparing or Stopped, since only a playing player is paused.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (STOP_ACTION.equals(action)) {
            stop();
        } else if (NEXT_ACTION.equals(action)) {
            next(Playlist.AdvanceReason.MANUAL);
        } else if (PREVIOUS_ACTION.equals(action)) {
            previous();
        }

        // START_NOT_STICKY: if the system kills the service it is not restarted just to receive a
        // null intent.
        return START_NOT_STICKY;
    }

    /** Starts the track at index, from startIndex ms; an invalid index does nothing. */
    private void play(int index) {
        // Both a missing playlist and an out-of-range index return before the player or the
        // broadcasts are touched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        // The playlist index moves first, so a receiver of TRACK_CHANGED that reads the shared
        // playlist already sees the new position.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // prepared is cleared before reset so that no getter queries the player between reset and
        // the next onPrepared.
        prepared = false;
        player.reset();
        sendBroadcast(broadcast("TRACK_CHANGED"));
        // The state is set to Preparing before the text is built, so getNowPlayingText returns the
        // new title rather than no_track.
        setState(PlaybackState.Preparing);
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT", getNowPlayingText()));

        try {
            if (currentItem.isAsset()) {
                // The asset path is relative to the playlist folder: folder "sounds" and uri
                // "a.mp3" give "sounds/a.mp3", and an empty folder uses the uri alone.
                String path = (playlist.folder.isEmpty() ? currentItem.uri : playlist.folder + "/" + currentItem.uri);
                AssetFileDescriptor fd = getAssets().openFd(path);

                // The descriptor is closed in finally whether or not setDataSource throws.
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }

            // Returns at once; either onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures go through onError, so they get the same stop and ERROR broadcast as
            // playback errors.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Moves to the next track: at the end of a track ONE_TRACK plays it again; past the last
     * track only ALL_TRACKS wraps to the first, otherwise playback stops.
     */
    private void next(Playlist.AdvanceReason reason) {
        // Next on an empty or missing playlist stops playback instead of failing.
        if (playlist == null || playlist.size() == 0) {
            stop();
        } else if (reason == Playlist.AdvanceReason.AUTOMATIC && repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else if (playlist.getCurrentIndex() == playlist.size() - 1 && repeatMode != Playlist.RepeatMode.ALL_TRACKS) {
            stop();
        } else {
            // The advance itself is left to the playlist, which is told whether it was manual or
            // automatic.
            playlist.advance(reason);
            play(playlist.getCurrentIndex());
        }
    }

    /** Moves to the previous track; before the first only ALL_TRACKS wraps to the last. */
    private void previous() {
        if (playlist == null || playlist.size() == 0) {
            stop();
            return;
        }

        // At index 0 with OFF the index stays put and the first track restarts; with ALL_TRACKS
        // the playlist steps back.
        if (playlist.getCurrentIndex() > 0 || repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            playlist.previous();
        }

        // Math.max keeps a current index of -1 from reaching play as an invalid index.
        play(Math.max(0, playlist.getCurrentIndex()));
    }

    /** Unloads the track; the position goes back to 0. */
    private void stop() {
        // prepared is cleared first so the getters stop asking the player before it is reset.
        prepared = false;
        player.reset();
        setState(PlaybackState.Stopped);
        // A position of 0 is broadcast so screens reset their progress display.
        sendBroadcast(broadcast("POSITION_CHANGED").putExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", 0));
        // Sent after the state has become Stopped, so the text is always no_track here.
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.melnedex.pbdsmguiyw.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;

        // A positive startIndex, such as 30000, seeks 30 s into this one track and is then
        // cleared, so later tracks start at 0.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }

        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets next honour ONE_TRACK repeat.
        next(Playlist.AdvanceReason.AUTOMATIC);
    }

    /** A source that cannot be opened or played stops playback and reports an ERROR. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The text is taken before stop(), which would turn it into no_track, so the message names
        // the failed track.
        String text = getNowPlayingText();
        stop();
        sendBroadcast(broadcast("ERROR").putExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play, text)));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The state goes by name, read back with PlaybackState.fromName; the player type is always
        // 0.
        Intent intent = broadcast("STATE_CHANGED")
                .putExtra("com.melnedex.pbdsmguiyw.extra.STATE", state.name())
                .putExtra("com.melnedex.pbdsmguiyw.extra.PLAYER_TYPE", 0);

        // Before the first play there is no current item, so the extra is left out.
        if (currentItem != null) {
            intent.putExtra("com.melnedex.pbdsmguiyw.extra.CURRENT_ITEM", currentItem);
        }

        sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        // For example, "TRACK_CHANGED" becomes com.melnedex.pbdsmguiyw.broadcast.TRACK_CHANGED in
        // the DEFAULT category.
        return new Intent("com.melnedex.pbdsmguiyw.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** Keeps this instance; with auto-play on, its current item starts at once. */
    public void setPlaylist(Playlist playlist) {
        // The same object is kept, so later index moves here are visible to the screen that passed
        // it.
        this.playlist = playlist;

        if (autoPlay && playlist != null) {
            // Starts the current item, or the first when the index is -1; with auto-play off this
            // only stores the playlist.
            play(Math.max(0, playlist.getCurrentIndex()));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a track is loaded, so that its position and duration are valid. */
    public boolean isPrepared() {
        return prepared;
    }

    /** True when the loaded track comes from the network rather than from the assets. */
    public boolean isStreaming() {
        return prepared && !currentItem.isAsset();
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** Position in ms, or -1 when no track is loaded. */
    public int getPosition() {
        return (prepared ? player.getCurrentPosition() : -1);
    }

    /** Duration in ms, or -1 when no track is loaded. */
    public int getDuration() {
        return (prepared ? player.getDuration() : -1);
    }

    public void seekTo(int ms) {
        // Ignored when no track is loaded; only an accepted seek is broadcast.
        if (prepared) {
            player.seekTo(ms);
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra("com.melnedex.pbdsmguiyw.extra.SEEK_POSITION", ms));
        }
    }

    /** The current track's title, or its uri when it has none; the no_track text when stopped. */
    public String getNowPlayingText() {
        if (currentItem == null || state == PlaybackState.Stopped) {
            return getString(R.string.no_track);
        }

        // A track with an empty title shows its uri instead, for example a URL.
        return (currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
    }

    /** The mode used when a track ends and on NEXT and PREVIOUS. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /** The shuffle is the playlist's own order, which the screen shuffles in place. */
    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist this reports SEQUENTIAL.
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    /**
     * These getters let screens build action intents without copying the action strings.
     */
    public String getPlayAction() {
        return PLAY_ACTION;
    }

    public String getPauseAction() {
        return PAUSE_ACTION;
    }

    public String getStopAction() {
        return STOP_ACTION;
    }

    public String getNextAction() {
        return NEXT_ACTION;
    }

    public String getPreviousAction() {
        return PREVIOUS_ACTION;
    }

    /** Off by default: a hand-over then never starts playback by itself. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }
}
