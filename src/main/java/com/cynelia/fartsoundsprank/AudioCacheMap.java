/*
 * Keeps the cache records of one file in a concurrent map keyed by URL and saves them as
 * tab-separated text through AtomicFile. Setters create a record the first time a key is touched.
 * Getters fall back to a fresh empty CacheItem, so reading an unknown key never adds it. read
 * builds a new map from a file, write saves every record back, and merge lets one map take over
 * another's records. Each item keeps only a file name, and full paths are rebuilt from the fixed
 * external cache folder.
 */
package com.cynelia.fartsoundsprank;

import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file, by URL key. A cache file holds one line per item: key, state,
 * downloaded flag, file name and progress, separated by tabs.
 */
public class AudioCacheMap {
    public interface CacheListener {
        void onDeleted(String key, String filepath, boolean success);
    }

    /**
     * One shared instance with no cache listener; anything put into it is seen by every holder of
     * EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Set from outside; setStatus reports each change to it when it is not null.
     */
    CacheController.CacheStatusListener statusListener;
    CacheListener cacheListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    // The item of the key, made on first use
    private CacheItem item(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.State status) {
        item(key).state = status;

        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).cached = downloaded;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    // The full path of the key's file, or "" when it has none
    public String getPath(String key) {
        String fileName = getItem(key).fileName;

        // An item that was never given a file has fileName "" from CacheItem, so this returns ""
        // rather than the bare folder path.
        if (fileName.length() > 0) {
            return new File(getDirectory(), fileName).getPath();
        }

        return "";
    }

    // The file always lives in the cache folder, so only its name is kept
    public void setPath(String key, String path) {
        // For example, "/sdcard/x/a.mp3" keeps only "a.mp3", and getPath then rebuilds the path
        // under getDirectory(), whatever folder was passed in.
        item(key).fileName = new File(path).getName();
    }

    // The key's hash keeps two URLs that end in the same name apart
    public String getDefaultPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        String fileName = Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "");

        return new File(getDirectory(), fileName).getPath();
    }

    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.cynelia.fartsoundsprank/files/audio_cache").getPath();
    }

    public CacheItem.State getStatus(String key) {
        return getItem(key).state;
    }

    public boolean contains(String key) {
        // The null check is needed because ConcurrentHashMap.containsKey throws on a null key.
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        // The empty item is new on each call and not stored, so changes made to it are lost.
        return contains(key) ? items.get(key) : CacheItem.empty();
    }

    // The other map's items replace this map's items of the same key
    public void merge(AudioCacheMap other) {
        // putAll copies references, so both maps then hold the same CacheItem objects and later
        // changes through either show in both.
        items.putAll(other.items);
    }

    public static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(new AtomicFile(file).openRead(), "UTF-8"));

        try {
            String line;

            while ((line = reader.readLine()) != null) {
                // The limit of -1 keeps trailing empty fields, so "k\tNONE\tfalse\t\t0" still
                // gives five fields with an empty file name.
                String[] fields = line.split("\t", -1);

                if (fields.length != 5) {
                    throw new IOException("Bad cache line: " + line);
                }

                // A key that appears on two lines ends up with the values of the later line.
                CacheItem item = map.item(fields[0]);

                item.state = CacheItem.State.valueOf(fields[1]);
                item.cached = Boolean.parseBoolean(fields[2]);
                item.fileName = fields[3];
                item.progress = Integer.parseInt(fields[4]);
            }
        } catch (IllegalArgumentException e) {
            // An unknown state name from valueOf and a bad number from parseInt are both
            // IllegalArgumentExceptions, rethrown here so callers only handle IOException.
            throw new IOException("Bad cache file: " + file, e);
        } finally {
            reader.close();
        }

        return map;
    }

    public void write(File file) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        // AtomicFile writes to a separate file; finishWrite puts it in place of the old one, and
        // failWrite drops it and leaves the old file as it was.
        FileOutputStream out = atomicFile.startWrite();

        try {
            Writer writer = new OutputStreamWriter(out, "UTF-8");

            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();

                // The field order must match the order read parses: key, state, cached, file name,
                // progress.
                writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.cached + "\t" + item.fileName + "\t" + item.progress + "\n");
            }

            writer.flush();
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }
}
