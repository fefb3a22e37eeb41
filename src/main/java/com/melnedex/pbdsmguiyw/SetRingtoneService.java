/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * the asset folder and the sound type from the extras. copy writes the bytes into shared storage
 * and registers a media-store row, and only a non-null row uri becomes the default for that type.
 * Any IOException or RuntimeException along the way ends as the error broadcast and the failure
 * toast.
 */
package com.melnedex.pbdsmguiyw;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound, on its own worker thread. It
 * copies the asset, or downloads the remote file, into the public folder for that sound type,
 * adds the copy to the media store with the matching flag and makes it the default. The screens
 * have already checked storage, permissions and that the track is not a live stream. The outcome
 * is broadcast as RINGTONE_SET or ERROR, and shown in a toast because the screens' receivers
 * ignore it.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.AUDIO_FOLDER");
        // When the extra is missing the type is the ringtone, so the file goes to Ringtones and is
        // flagged IS_RINGTONE.
        int type = intent.getIntExtra("com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Becomes true only after setActualDefaultRingtoneUri returns, so a copy that worked but
        // could not become the default still reports an error.
        boolean set = false;

        try {
            Uri uri = copy(item, folder, type);

            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            }
        } catch (IOException | RuntimeException e) {
            // set stays false, so ERROR is sent.
        }

        // The category lets receivers whose filters list CATEGORY_DEFAULT, such as the test host's
        // recorders, match this broadcast.
        sendBroadcast(new Intent(set ? "com.melnedex.pbdsmguiyw.SetRingtoneService.RINGTONE_SET"
                : "com.melnedex.pbdsmguiyw.SetRingtoneService.ERROR").addCategory(Intent.CATEGORY_DEFAULT));
        // A track with an empty title is named by its uri instead.
        final String message = (set ? getString(R.string.sound_set, item.title.length() > 0 ? item.title : item.uri)
                : getString(R.string.unable_to_set_sound));
        // The worker thread has no looper for a toast, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies the track into the public Ringtones, Notifications or Alarms folder and adds it to the
     * media store with the flag of that type. The source is the asset folder/uri (the uri alone
     * when the folder is empty) or the remote file at the uri. From Android 10 the media store
     * writes the file; before, the file is written there and then added by its path.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // Every type other than notification and alarm, the default included, goes to the
        // Ringtones folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        String name = Uri.parse(item.uri).getLastPathSegment();
        name = (name != null ? name : "sound");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
        // Exactly one of the three sound flags is true, and IS_MUSIC is false, so the copy is not
        // marked as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // The source is opened before any output exists, so a missing asset or an unreachable URL
        // throws before any file or row is created.
        InputStream in = (item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream());
        Uri uri = null;

        try {
            OutputStream out;

            // From Android 10 (Q), insert returns the uri at once and the media store places the
            // file under RELATIVE_PATH. Before that, the public folder is written directly, DATA
            // records the path, and uri stays null until the row is inserted after the copy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is not used; if the folder cannot be made, the FileOutputStream below
                // throws FileNotFoundException, which is an IOException.
                dir.mkdirs();
                File file = new File(dir, name);
                out = new FileOutputStream(file);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }

            try {
                byte[] buffer = new byte[8192];
                int count;

                // read returns -1 only at the end of the stream; each chunk of up to 8192 bytes is
                // written as it is read, so the whole file is never held in memory.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Each stream is closed in its own finally, output first, so neither stays open
                // when the copy throws.
                out.close();
            }
        } finally {
            in.close();
        }

        // Only the branch for versions before Q leaves uri null, so this registers the file just
        // written.
        if (uri == null) {
            String path = values.getAsString(MediaStore.MediaColumns.DATA);
            // getContentUriForPath picks the internal or external audio table from where the path
            // lies.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // A copy set before is replaced, so its old row goes first.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            uri = getContentResolver().insert(table, values);
        }

        // Null when insert made no row; onHandleIntent then reports an error.
        return uri;
    }
}
