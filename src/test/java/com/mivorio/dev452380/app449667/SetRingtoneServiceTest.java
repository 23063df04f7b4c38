/*
 * Checks SetRingtoneService, which copies an asset track into the public ringtones folder, adds it
 * to the media store and sets it as the default sound of a given type. It announces success or an
 * error through a local broadcast. setSound() starts the service directly with an AudioItem and
 * waits on the main looper for that broadcast. The success test swaps the media store for
 * MediaStoreProvider so the inserted row can be checked.
 */
package com.mivorio.dev452380.app449667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The media store of a device where the app's target SDK (28) may set a file's path; Robolectric's
     * own refuses the path column, as it is for apps of API 29 and later.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Set by insert and read by the tests and by getType; it holds the values of the last
         * insert only.
         */
        ContentValues inserted;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Every insert gets id 7, so the test knows which URI the service receives back.
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the MIME type from the values the service inserted.
            return inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries find nothing, and delete and update change nothing; only insert matters
            // here.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Starts the service for an asset of Audio58054 and returns the broadcast it sends. */
    private Intent setSound(String file, int type) throws InterruptedException {
        final Intent[] result = new Intent[1];
        // Both the success broadcast and the error broadcast are caught, so either one ends the
        // wait.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                result[0] = intent;
            }
        }, filter);
        // Only created, not started through the system, so onStartCommand is called by hand below.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(file, "Tone", null, PlayerType.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio58054")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        service.onStartCommand(intent, 0, 1);
        // onHandleIntent runs on its own thread; the broadcast comes through the main looper.
        for (int i = 0; i < 200 && result[0] == null; i++) {
            // Up to 200 waits of 50 ms each, 10 s in all; result stays null when no broadcast
            // came.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void anAssetBecomesTheDefaultRingtone() throws Exception {
        // Registered under the media store's authority, so the service's inserts reach this
        // provider.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Intent result = setSound("tuning_tone.mp3", RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, result.getAction());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tuning_tone.mp3");
        assertTrue(copy.length() > 0);
        assertEquals(copy.getPath(), media.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(media.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // insert returned its URI with id 7 appended, so when the service inserted into the
        // external audio URI, the default ringtone is that URI with 7.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aMissingTrackGivesError() throws Exception {
        // No asset has this name, so the service must answer with the error broadcast and a
        // message.
        Intent result = setSound("missing.mp3", RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, result.getAction());
        assertNotNull(result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
    }
}
