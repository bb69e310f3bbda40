/*
 * An IntentService, so each intent is handled on the service's worker thread, one at a time.
 * onHandleIntent reads the track, its asset folder and the RingtoneManager type from extras and
 * passes them to setSound. It then turns the outcome into exactly one local broadcast. setSound
 * picks a shared folder and a MediaStore flag from the type, copies the sound into that folder,
 * replaces any MediaStore row for the copy's path, and points the system default for the type at
 * the new row.
 */
package com.cynelia.fartsoundsprank;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the device's ringtone, notification sound or alarm sound: copies its sound to the
 * shared folder for that kind of sound, adds the copy to the MediaStore and makes it the default.
 * Reports RINGTONE_SET, or ERROR with a message, as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.cynelia.fartsoundsprank.SetRingtoneService.";
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";
    private static final String MESSAGE = PREFIX + "MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Intent result;
        try {
            // A missing RINGTONE_TYPE falls back to the ringtone. A missing AUDIO_ITEM leaves item
            // null, so setSound fails with a RuntimeException, which is reported as ERROR just
            // like an IOException.
            setSound((AudioItem) intent.getParcelableExtra(AUDIO_ITEM), intent.getStringExtra(AUDIO_FOLDER),
                    intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            result = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ERROR);
            result.putExtra(MESSAGE, e.toString());
        }
        // The intent's categories must all appear in a receiver's filter, so receivers of these
        // broadcasts must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(final AudioItem item, final String folder, final int type) throws IOException {
        final String directory;
        final String kind;
        // For example, TYPE_NOTIFICATION copies into the Notifications folder and flags
        // IS_NOTIFICATION. Any other value, such as a combined type mask, is rejected before any
        // file is touched.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kind = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        // Assets of different playlists share file names, so the copy's name starts with the folder.
        final String name = new File(item.uri).getName();
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // For example, an asset with uri "fart1.mp3" in folder "Audio545598" becomes
        // Audio545598_fart1.mp3. Other items keep the last part of their path, so an earlier copy
        // with the same name is overwritten.
        final File file = new File(dir, item.isAsset() ? folder + "_" + name : name);
        // Assets are opened under their folder in the app's assets, and other items are read as a
        // file path. Both streams close when the block ends, even on error, and a folder that
        // could not be made fails here as an IOException.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new FileInputStream(item.uri);
                OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The type comes from the copy's extension, e.g. "mp3" gives audio/mpeg; an unknown
        // extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        values.put(kind, true);
        final ContentResolver resolver = getContentResolver();
        // A copy set before already has its row; the MediaStore takes one row per file.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
        final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null URI means the provider did not add the row; it becomes an IOException so it is
        // broadcast as ERROR.
        if (uri == null) {
            throw new IOException("MediaStore refused " + file);
        }
        // The new row's content URI, not the file path, becomes the default for this type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
