/*
 * Handles one request at a time on IntentService's worker thread. First it copies the track's
 * bytes from an asset or a URL into a public sound folder, deleting a partial copy on failure.
 * Then it describes the file to MediaStore and makes the new entry the system default for the
 * chosen type. Each failure broadcasts ERROR with a message naming the track, and success
 * broadcasts RINGTONE_SET with the type.
 */
package com.mivorio.dev452380.app449667;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: it copies the track into the shared
 * folder for that sound type, adds it to the media store and makes it the default sound of the
 * type. It reports the result with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev452380.app449667.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev452380.app449667.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev452380.app449667.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev452380.app449667.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.dev452380.app449667.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev452380.app449667.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry the item: the code below reads its fields without a null check.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // A track with no title is named by its URI in messages and in the media store.
        String title = TextUtils.isEmpty(item.title) ? item.uri : item.title;
        // Any type other than notification or alarm, including the default TYPE_RINGTONE, goes to
        // the Ringtones folder.
        File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        // Uses the URI's last path segment as the file name, so an existing file with that name in
        // the folder is overwritten; the tests expect tuning_tone.mp3 for the tuning tone.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        dir.mkdirs();
        try {
            InputStream in = open(item, folder);
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // InputStream.read returns -1 at the end and blocks rather than return 0 for a
                    // non-empty buffer, so the loop ends only at the end of the data.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Removes a partly written copy so a failed copy leaves no file behind.
            file.delete();
            broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_ringtone_not_copied, title)));
            return;
        }

        String path = file.getAbsolutePath();
        // The type comes from the file extension, for example ".mp3" gives audio/mpeg; with no
        // known extension it falls back to audio/mpeg below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Exactly one of the three flags is true, matching the folder chosen above.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Marking the entry as not music keeps it out of players that list only music.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // A null URI means the provider rejected the row; the copied file is kept but not made a
        // default.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_ringtone_not_added, title)));
            return;
        }
        // Sets the system-wide default for this type only; the other two sound types keep their
        // current defaults.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        broadcast(new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_RINGTONE_TYPE, type));
    }

    /** An asset from assets/folder/, or any other URL (the web). */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the assets root, so an item uri of "a.mp3" in folder
            // "tones" opens tones/a.mp3.
            return getAssets().open(folder + "/" + item.uri);
        }
        return new URL(item.uri).openStream();
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager matches categories, so a receiver's IntentFilter must list
        // CATEGORY_DEFAULT to get these broadcasts.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
