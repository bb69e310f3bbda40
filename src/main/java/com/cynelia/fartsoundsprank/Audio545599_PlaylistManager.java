/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, choosing the job
 * from the intent action. Each step records a PlaylistStatus through setStatus, which keeps it in
 * a volatile field and also commits it to SharedPreferences, so the static helpers can read it
 * from any ContextWrapper. The static currentPlaylist links the jobs: LOAD and EXPAND replace it
 * on success, and EXPAND and SAVE read it. Results go out as local broadcasts. A CANCEL intent is
 * acted on in onStartCommand on the main thread, which sets flags that the worker checks after
 * loading and around expanding.
 */
package com.cynelia.fartsoundsprank;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545599_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives a single service instance. It is replaced by a successful LOAD or
    * EXPAND and by setCurrentPlaylist, and it is the input for EXPAND and SAVE.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Volatile because onStartCommand and onDestroy read it on the main thread while onHandleIntent
    * writes it on the worker thread.
    */
   private volatile PlaylistStatus status;
   /**
    * Holds the store of the latest load or save, so onStartCommand and onDestroy can mark it
    * CANCELLED.
    */
   private volatile Playlist.PlaylistStore store;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Once set by a CANCEL intent, nothing in this class clears it, so every later LOAD and EXPAND
    * on this instance reports cancellation.
    */
   private volatile boolean cancelled;
   
   public Audio545599_PlaylistManager()
   {
      super("Audio545599_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }
   
   /**
    * A maximum age of 0 switches off the staleness check in loadPlaylist, because that check needs
    * a positive maximum. Without the extra, onHandleIntent falls back to 86400000 ms, which is one
    * day.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent("com.cynelia.fartsoundsprank.Audio545599.PlaylistManager.action.LOAD", null, context, Audio545599_PlaylistManager.class);
      intent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }
   
   /**
    * Returns null on every failure. Missing file, read error and stale data each set their own
    * status. If the store was cancelled during read, it returns null and leaves the status at
    * LOADING, and the caller then reports CANCELLED_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist playlist = null;
      this.store = new Playlist.PlaylistStore();
      if (this.store != null) {
         try
         {
            // Taken before read, so time spent reading does not count toward the file's age.
            long now = System.currentTimeMillis();
            this.store.read(this, filename);
            if (!this.store.isCancelled())
            {
               if (this.store.hasFailed()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  return playlist;
               }
               // For example, with now = 1000 and timestamp = 400, age is 600: a maximum of 500
               // gives STALE, and a maximum of 0 accepts the file.
               long age = now - this.store.timestamp;
               // A positive maximum age rejects files that are too old or dated in the future
               if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
               {
                  setStatus(PlaylistStatus.STALE);
                  playlist = null;
               }
               else
               {
                  playlist = this.store.toPlaylist(this);
                  // FRESH is set only after toPlaylist returns. An IOException from read ends in
                  // ERROR_LOADING instead.
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService hears of the playlist here, before onHandleIntent publishes it as
                  // currentPlaylist and sends PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch (FileNotFoundException notFound)
         {
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioException)
         {
            playlist = null;
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }
   
   /**
    * Falls back to UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for a
    * stored string that names no constant, which is why setStatus writes name().
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = contextWrapper.getSharedPreferences("com.cynelia.fartsoundsprank.Audio545599.PlaylistManager", Context.MODE_PRIVATE);
      PlaylistStatus result;
      if ((preferences != null) && (preferences.contains("STATUS"))) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      } else {
         result = defaultStatus;
      }
      return result;
   }
   
   /**
    * Covers the action and broadcast strings only; the extra keys use a different prefix.
    */
   public static String getActionPrefix()
   {
      return "com.cynelia.fartsoundsprank.Audio545599.PlaylistManager.";
   }
   
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   
   private void savePlaylist(Playlist playlist, String filename)
   {
      // A null playlist or a null or empty filename reports ERROR_SAVING without creating a store.
      if ((playlist == null) || (filename == null) || ("".equals(filename))) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      // The SAVING status also stops onDestroy from marking this store cancelled while it writes.
      setStatus(PlaylistStatus.SAVING);
      this.store = new Playlist.PlaylistStore(playlist);
      if (this.store != null) {
         try
         {
            this.store.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.cynelia.fartsoundsprank.Audio545599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME", filename);
            this.localBroadcastManager.sendBroadcast(intent);
         }
         catch (IOException ioException)
         {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
      }
   }
   
   /**
    * commit() writes synchronously, so once this returns, readStatus on any thread sees the new
    * value. A status persists across runs until the next call here.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      this.status = newStatus;
      SharedPreferences preferences = getSharedPreferences("com.cynelia.fartsoundsprank.Audio545599.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }
   
   /**
    * Sends the status current at the time of the call, so callers call setStatus first. Filename
    * and playlist id are added only when they are non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction("com.cynelia.fartsoundsprank.Audio545599.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null) {
         intent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
         intent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      this.localBroadcastManager.sendBroadcast(intent);
   }
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }
   
   /**
    * Reads the persisted value, not the field, so it works without a reference to the running
    * service.
    */
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus currentStatus = readStatus(contextWrapper);
      return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
   }
   
   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus currentStatus = readStatus(contextWrapper);
      return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
   }
   
   public void onCreate()
   {
      super.onCreate();
      // The broadcast manager must exist before any job runs; IntentService calls onCreate before
      // it hands any intent to onHandleIntent.
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   public void onDestroy()
   {
      // A store that is saving is left alone, while a pending or running load is marked cancelled.
      if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isPending()) || (this.store.isRunning()))) {
         this.store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
      }
      if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
         this.expander.cancel();
      }
      super.onDestroy();
   }
   
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if ("com.cynelia.fartsoundsprank.Audio545599.PlaylistManager.action.LOAD".equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME");
            // The default is one day when the extra is absent; createLoadIntent always passes 0.
            long maxAgeMillis = intent.getLongExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename == null) || ("".equals(filename)))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            // Checked even after a successful load, so a cancel discards the loaded playlist and
            // currentPlaylist stays unchanged.
            if ((this.cancelled) || ((this.store != null) && (this.store.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }
            if (loadedPlaylist != null)
            {
               if (loadedPlaylist != null)
               {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction("com.cynelia.fartsoundsprank.Audio545599.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loadedIntent.addCategory("android.intent.category.DEFAULT");
                  currentPlaylist = loadedPlaylist;
                  loadedIntent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME", filename);
                  loadedIntent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                  this.localBroadcastManager.sendBroadcast(loadedIntent);
                  return;
               }
               return;
            }
            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.cynelia.fartsoundsprank.Audio545599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME", filename);
            this.localBroadcastManager.sendBroadcast(notLoadedIntent);
            return;
         }
         if ("com.cynelia.fartsoundsprank.Audio545599.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once, so the whole expansion works on one snapshot even if currentPlaylist is
            // replaced meanwhile.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            String playlistId = sourcePlaylist.id;
            // All four ids default to 0, and Resources.getStringArray(0) throws NotFoundException,
            // so callers must supply every one.
            int filesResId = intent.getIntExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME");
            // True only when the extra is true and filename is not "". A null filename still gives
            // true, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = ("".equals(filename)) || (!intent.getBooleanExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? false : true;
            Playlist expandedPlaylist = null;
            if (this.cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, sourcePlaylist.id);
               expandedPlaylist = null;
               return;
            }
            else if (sourcePlaylist != null)
            {
               Resources resources = getResources();
               if (resources != null)
               {
                  // The expander copies artwork, category, description and version from the
                  // source; id and name go through the constructor.
                  this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                  if (this.expander != null)
                  {
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     this.expander.artwork = sourcePlaylist.artwork;
                     this.expander.category = sourcePlaylist.category;
                     this.expander.description = sourcePlaylist.description;
                     this.expander.version = sourcePlaylist.version;
                     // The four arrays are passed in the same order, as parallel lists of track
                     // fields.
                     expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                  }
               }
            }
            // Catches a cancel that arrived from onStartCommand while addTracks or build was
            // running.
            if ((this.expander != null) && (this.expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }
            if (expandedPlaylist != null)
            {
               setStatus(PlaylistStatus.EXPANDED);
               // Receives the source playlist, before currentPlaylist is replaced by the expanded
               // one.
               AudioService.onPlaylistExpanded(sourcePlaylist);
               if (expandedPlaylist != null)
               {
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.cynelia.fartsoundsprank.Audio545599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory("android.intent.category.DEFAULT");
                  // Replacing currentPlaylist here means a later SAVE action writes the expanded
                  // playlist.
                  currentPlaylist = expandedPlaylist;
                  expandedIntent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                  this.localBroadcastManager.sendBroadcast(expandedIntent);
               }
               if (saveAfterExpanding)
               {
                  // The status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                  savePlaylist(expandedPlaylist, filename);
                  return;
               }
               return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }
         if ("com.cynelia.fartsoundsprank.Audio545599.PlaylistManager.action.SAVE".equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME"));
            return;
         }
         // Cancellation is handled in onStartCommand
         if ("com.cynelia.fartsoundsprank.Audio545599.PlaylistManager.action.CANCEL".equals(action)) {}
      }
   }
   
   /**
    * Runs on the main thread before the intent is queued, so a cancel takes effect while another
    * job is still running. The CANCEL intent is still passed to super and queued, where
    * onHandleIntent ignores it.
    */
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if ((intent != null) && ("com.cynelia.fartsoundsprank.Audio545599.PlaylistManager.action.CANCEL".equals(intent.getAction())))
      {
         this.cancelled = true;
         if (this.store != null) {
            this.store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
         }
         if (this.expander != null) {
            this.expander.cancel();
         }
         // stopSelf ends the service, which leads to onDestroy.
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
