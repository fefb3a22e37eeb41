package com.melnedex.pbdsmguiyw;

/** Placeholder so the playlist model compiles; the playback part replaces this file. */
public class AudioService extends android.app.Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public android.os.IBinder onBind(android.content.Intent i) { return null; }
}
