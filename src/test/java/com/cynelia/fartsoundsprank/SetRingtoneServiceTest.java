/*
 * Runs SetRingtoneService under Robolectric against a content provider registered for the "media"
 * authority, and reads the outcome from local broadcasts. setUp registers the provider and a
 * receiver before any test starts the service. setSound then starts the service with an asset
 * intent and waits for RINGTONE_SET or ERROR. The tests check the copied file, the inserted row
 * and the default sound URI of each type.
 */
package com.cynelia.fartsoundsprank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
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

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Common prefix of the service's extras and broadcast actions; the receiver strips it, so
     * tests compare bare names such as RINGTONE_SET.
     */
    private static final String PREFIX = "com.cynelia.fartsoundsprank.SetRingtoneService.";

    /**
     * Stands in for the device's MediaStore provider (authority "media"), which Robolectric does not
     * have: keeps the inserted rows and answers their MIME type, as RingtoneManager asks for it.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Inserted rows in insert order; a row's list position plus one is the id in the URI that
         * insert returns.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids start at 1: the first insert on a content URI yields .../1, and the second
            // yields .../2.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            // Maps the id back to index id - 1. An id with no row throws
            // IndexOutOfBoundsException, and a non-numeric last segment throws
            // NumberFormatException.
            return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        /**
         * Delete, query and update change nothing: they report zero rows or return a null cursor.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Action names of received broadcasts with the prefix removed, oldest first; setSound takes
     * them off one at a time.
     */
    private final List<String> received = new ArrayList<>();
    private Context app;
    private MediaStoreStandIn mediaStore;

    @Before
    public void setUp() {
        // Reports external storage as mounted, for code that checks the storage state before it
        // writes there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // "media" is the authority of MediaStore content URIs, so inserts and MIME type lookups on
        // those URIs reach this provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter matches only if it lists every category the intent carries, so adding DEFAULT
        // lets broadcasts carrying that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the prefix; for example, PREFIX + "ERROR" is stored as
                // ERROR.
                received.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    // Starts the service as the screens do and waits for its broadcast
    private String setSound(String uri, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Fart 1", null, uri, AudioItem.Type.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio545598");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Passes flags 0 and start id 1. The service may answer later, so the loop below waits for
        // its broadcast.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls for up to 10 seconds and idles the main looper on each 5 ms round, because
        // LocalBroadcastManager delivers broadcasts through the main looper.
        for (long end = System.currentTimeMillis() + 10000; received.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (received.isEmpty()) {
            fail("no broadcast");
        }
        // Removing the answer makes the next call in the same test wait for a fresh broadcast.
        return received.remove(0);
    }

    @Test
    public void assetBecomesTheDefaultSoundOfEachType() throws Exception {
        byte[] sound;
        // The asset's bytes are the expected content of every copy made below.
        try (InputStream in = app.getAssets().open("Audio545598/fart1.ogg")) {
            sound = new byte[in.available()];
            in.read(sound);
        }
        // Each entry pairs a public directory with its MediaStore flag column, matching the
        // RingtoneManager code at the same index in codes.
        String[][] types = {
                {Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
                {Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                {Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM}};
        int[] codes = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("RINGTONE_SET", setSound("fart1.ogg", codes[i]));
            // The copy is expected under the folder name and the asset name joined by an
            // underscore, here Audio545598_fart1.ogg.
            File copy = new File(Environment.getExternalStoragePublicDirectory(types[i][0]), "Audio545598_fart1.ogg");
            assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
            // Each pass inserts one row, so pass i reads index i, and that row's id in the URI is
            // i + 1.
            ContentValues row = mediaStore.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Fart 1", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(row.getAsBoolean(types[i][1]));
            // The default is expected to be the external audio URI with id i + 1; for example,
            // notifications (i = 1) give .../2.
            assertEquals(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1)),
                    RingtoneManager.getActualDefaultRingtoneUri(app, codes[i]));
        }
    }

    @Test
    public void missingAssetIsAnErrorAndChangesNoDefault() throws Exception {
        assertEquals("ERROR", setSound("missing.ogg", RingtoneManager.TYPE_RINGTONE));
        // The failed copy leaves the provider with no rows and the ringtone default unset.
        assertTrue(mediaStore.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
