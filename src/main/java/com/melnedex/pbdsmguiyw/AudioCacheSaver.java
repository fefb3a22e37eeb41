/*
 * Runs one save per intent on the IntentService worker thread. It takes the parcelled map, writes
 * its JSON as UTF-8 to the app-private file, and broadcasts the outcome with the filename so it
 * can be matched to the request. AudioCacheLoader reads the same format back.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map of the AUDIO_CACHE extra to the app-private file named by the FILENAME
 * extra, on its own worker thread, and answers with a SAVED or ERROR broadcast.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.melnedex.pbdsmguiyw.extra.AUDIO_CACHE");
        // The reply starts as SAVED and is switched to ERROR only if the write fails.
        Intent reply = new Intent("com.melnedex.pbdsmguiyw.AudioCacheSaver.broadcast.SAVED");
        // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
        try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
            // UTF-8 here matches the decoding in AudioCacheLoader.
            out.write(map.toJson().toString().getBytes("UTF-8"));
        } catch (IOException | JSONException e) {
            reply.setAction("com.melnedex.pbdsmguiyw.AudioCacheSaver.broadcast.ERROR");
        }
        // The category and filename are added after the action is chosen, so both outcomes carry
        // them.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.melnedex.pbdsmguiyw.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
