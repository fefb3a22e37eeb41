/*
 * Pairs with AudioCacheSaver: it decodes the UTF-8 JSON that the saver writes back into an
 * AudioCacheMap and returns that map inside the broadcast, so the map travels as a parcelable.
 * Every reply, success or failure, carries the FILENAME it was asked for.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map from the app-private file named by the FILENAME extra, on its own worker
 * thread, and answers with a LOADED broadcast that carries the map, or with ERROR. A file that does
 * not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.FILENAME");
        // The reply is built before the file is read so that both outcomes echo the same filename
        // and category.
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.melnedex.pbdsmguiyw.extra.FILENAME", filename);
        AudioCacheMap map;
        // Try-with-resources closes the stream on every path, including the parse failures below.
        try (InputStream in = openFileInput(filename)) {
            map = AudioCacheMap.fromJson(new JSONObject(new String(in.readAllBytes(), "UTF-8")));
        } catch (FileNotFoundException e) {
            map = new AudioCacheMap();
        } catch (IOException | JSONException e) {
            reply.setAction("com.melnedex.pbdsmguiyw.AudioCacheLoader.broadcast.ERROR");
            sendBroadcast(reply);
            return;
        }
        reply.setAction("com.melnedex.pbdsmguiyw.AudioCacheLoader.broadcast.LOADED");
        reply.putExtra("com.melnedex.pbdsmguiyw.extra.AUDIO_CACHE", map);
        sendBroadcast(reply);
    }
}
