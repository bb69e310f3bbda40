package com.cynelia.fartsoundsprank;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service handles load, expand and save requests on its worker thread. It persists each
 * status change to shared preferences and reports each outcome with a broadcast.
 */
public class Audio545640_PlaylistManager extends IntentService {

    public Audio545640_PlaylistManager() {
        super("Audio545640_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String strFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio545640_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, strFilename);
        // A max age of 0 turns off the staleness check in load(). A LOAD intent sent without this
        // extra falls back to 86400000 ms (24 × 60 × 60 × 1000, one day).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * This returns the playlist read from the file, or null if the file is stale, missing, failed,
     * or was cancelled. A cancel leaves the status unchanged; the other paths set it to FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist load(String strFilename, long maxAgeMillisecs) { // Gera Playlist a partir de um arquivo (se existir)
        mobjStore = new Playlist.PlaylistStore(); // Cria um novo objeto Store para poder realizar leitura do arquivo
        if(mobjStore == null) return null;

        Playlist playlist = null;

        long fStart = 0L;
        
        try {
            fStart = System.currentTimeMillis();
            mobjStore.read(this, strFilename); // Realiza leitura do arquivo
            // On cancel this returns null without changing the status. The caller decides what to
            // report. A failure is an error.
            if(mobjStore.hasFailed()) setStatus(ERROR_LOADING);
            if(mobjStore.isCancelled() || mobjStore.hasFailed()) return playlist;  // Cancelado ou erro no meio da leitura

            long fAge = fStart - mobjStore.timestamp;
            // The staleness check applies only when the max age is positive. A timestamp later
            // than the start time gives a negative age, which also counts as stale. For example,
            // with a max age of 86400000, a file stamped 90000000 ms before the start is STALE and
            // yields null.
            if(maxAgeMillisecs > 0L && (fAge < 0L || fAge > maxAgeMillisecs)) {
                setStatus(STALE);
                return null;
            }
            playlist = mobjStore.toPlaylist(this); // Gera Playlist a partir do arquivo lido
            setStatus(FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        android.content.SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The stored string must be a PlaylistStatus name, as written by setStatus(). If nothing
        // is stored, the result is UNKNOWN.
        if(settings != null && settings.contains(KEY_STATUS)) status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, UNKNOWN.name()));

        return status;
    }

    /**
     * These helpers read the persisted status rather than a service field, so they work without a
     * running service. EXPANDING counts as busy for both loading and saving.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == EXPANDING;
    }

    public static final String PREFERENCES_NAME = "com.cynelia.fartsoundsprank.Audio545640.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED     = PREFERENCES_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFERENCES_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED      = PREFERENCES_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED   = PREFERENCES_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_ERROR                = PREFERENCES_NAME + ".broadcast.ERROR";

    public static final String ACTION_LOAD   = PREFERENCES_NAME + ".action.LOAD";
    public static final String ACTION_EXPAND = PREFERENCES_NAME + ".action.EXPAND";
    public static final String ACTION_SAVE   = PREFERENCES_NAME + ".action.SAVE";
    public static final String ACTION_CANCEL = PREFERENCES_NAME + ".action.CANCEL";

    public static final String EXTRA_FILENAME = "com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS   = "com.cynelia.fartsoundsprank.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID      = "com.cynelia.fartsoundsprank.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS     = "com.cynelia.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID         = "com.cynelia.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID        = "com.cynelia.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.cynelia.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.cynelia.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cynelia.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * This is static, so it is shared by every instance of the service. It outlives a single
     * service instance for as long as the process lives.
     */
    private static Playlist currentPlaylist = null;

    // Status
    private static final PlaylistStatus UNKNOWN = PlaylistStatus.UNKNOWN;
    private static final PlaylistStatus CANCELLED_LOADING = PlaylistStatus.CANCELLED_LOADING;
    private static final PlaylistStatus CANCELLED_EXPANDING = PlaylistStatus.CANCELLED_EXPANDING;
    private static final PlaylistStatus LOADING = PlaylistStatus.LOADING;
    private static final PlaylistStatus EXPANDING = PlaylistStatus.EXPANDING;
    private static final PlaylistStatus STALE = PlaylistStatus.STALE;
    private static final PlaylistStatus FRESH = PlaylistStatus.FRESH;
    private static final PlaylistStatus NOT_FOUND = PlaylistStatus.NOT_FOUND;
    private static final PlaylistStatus ERROR_LOADING = PlaylistStatus.ERROR_LOADING;
    private static final PlaylistStatus ERROR_EXPANDING = PlaylistStatus.ERROR_EXPANDING;
    private static final PlaylistStatus SAVING = PlaylistStatus.SAVING;
    private static final PlaylistStatus SAVED = PlaylistStatus.SAVED;
    private static final PlaylistStatus ERROR_SAVING = PlaylistStatus.ERROR_SAVING;
    private static final PlaylistStatus EXPANDED = PlaylistStatus.EXPANDED;

    private volatile PlaylistStatus status = UNKNOWN;
    private volatile boolean cancelled = false;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private volatile Playlist.PlaylistStore mobjStore;
    private volatile Playlist.PlaylistExpander expander;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() { // Sobreescrever o método da super classe
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { // O cancelamento é tratado aqui, antes de entrar na fila de onHandleIntent
        if(intent != null) {
            String action = intent.getAction(); // Pega a Ação que o service foi acionado
            if(ACTION_CANCEL.equals(action)) { // service recebeu ordem para cancelar a operação
                cancelled = true;
                if(mobjStore != null) mobjStore.state = Playlist.PlaylistStore.LoadState.CANCELLED; // cancela a leitura/gravação
                if(expander != null) expander.cancel();
                stopSelf(); // Encerra o serviço
            }
        }
        
        // The CANCEL intent is still passed on and queued. When it reaches onHandleIntent, it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() { // O serviço será destruído
        // A write in progress (status SAVING) is left to finish. Only reads and expansion are
        // cancelled when the service is destroyed.
        if(status != SAVING && mobjStore != null && (mobjStore.isPending() || mobjStore.isRunning())) mobjStore.state = Playlist.PlaylistStore.LoadState.CANCELLED; // cancela a leitura
        if(expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    /**
     * Manipula os parâmetros do método onStartService, cada método que será chamado aqui será referente a uma ação, como carregar (ACTION_LOAD)
     *
     * @param intent the users intent to start this service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist currentPlaylist = null;

                // A missing or empty filename is reported as ERROR_LOADING. When the filename is
                // null, the error broadcast carries no filename extra.
                if(filename != null && !"".equals(filename)) {
                    currentPlaylist = load(filename, maxAge); // Gera Playlist a partir de um arquivo
                    // Cancellation is checked before the result, so a cancel that arrives after a
                    // successful read still reports CANCELLED_LOADING. In that case the current
                    // playlist is not replaced.
                    if (cancelled || (mobjStore != null && mobjStore.isCancelled()) || (expander != null && expander.isCancelled()) ) { // Operação cancelada
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(currentPlaylist != null) {/* Gerou a playlist */
                        if(currentPlaylist != null) { // Esse segundo "if" não está fazendo nada
                            // Enviar broadcast para avisar de que a Playlist foi criada
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
                            Audio545640_PlaylistManager.setCurrentPlaylist(currentPlaylist); // Guarda a Playlist atual
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                        
                    } else { // Envia um intent para avisar de que não foi gerada a Playlist
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        responseIntent.putExtra(EXTRA_STATUS, status.name());
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) { // Requisição de expansão da Playlist atual com faixas dos recursos
                setStatus(EXPANDING);
                Playlist oldPlaylist = null;
                boolean saveAfterExpanding = false;
                // Playlist atual, a ser expandida
                oldPlaylist = Audio545640_PlaylistManager.getCurrentPlaylist();
                if(oldPlaylist == null) { // Não há Playlist para expandir
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String strCurId = oldPlaylist.id;
                    
                // Each id must name a string array resource. A missing extra reads as 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int tracksResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                Playlist newPlaylist = null; // Futura Playlist expandida a ser gerada atráves de oldPlaylist

                // Only an empty filename is excluded here. A null filename still reaches save(),
                // which reports ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if(cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, strCurId);
                    return;
                } else if(oldPlaylist != null) { // Começa o processo de expansão na Playlist existente
                    Resources res = getResources();
                    if(res != null) { // Começa fazendo as ligações de Playlist velha e nova
                        // The builder reuses the old id, name and metadata, so the expanded
                        // playlist keeps the same identity. The old playlist stays current until
                        // setCurrentPlaylist() runs.
                        this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if(this.expander != null) { // Faz a ligação do expander com a Playlist nova
                            String[] arrFiles = res.getStringArray(filesResId);
                            String[] arrTitles = res.getStringArray(titlesResId);
                            String[] arrDescriptions = res.getStringArray(descriptionsResId);
                            String[] arrTrackTypes = res.getStringArray(tracksResId);

                            this.expander.description = oldPlaylist.description;
                            this.expander.artwork = oldPlaylist.artwork;
                            this.expander.category = oldPlaylist.category;
                            this.expander.version = oldPlaylist.version;
                            newPlaylist = this.expander.addTracks(arrFiles, arrTitles, arrDescriptions, arrTrackTypes).build();
                        }
                    }
                }

                // A cancel on the builder takes precedence over a playlist that was already built.
                if (this.expander != null && this.expander.isCancelled()) { // Ativa o status de cancelado
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, strCurId);

                } else if(newPlaylist != null) { // A nova Playlist foi criada com sucesso
                    setStatus(EXPANDED);
                    // AudioService receives the old playlist before the current playlist is
                    // swapped for the new one.
                    AudioService.onPlaylistExpanded(oldPlaylist);
					// Manda broadcast avisando que a Playlist foi expandida
                    if(newPlaylist != null) {
	        		Intent responseIntent = new Intent();
        	        	responseIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
	        	        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
                		Audio545640_PlaylistManager.setCurrentPlaylist(newPlaylist);
	                	responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		                broadcastManager.sendBroadcast(responseIntent);
                    }
            	    // Saving runs within the same intent, so the final stored status becomes SAVED
            	    // or ERROR_SAVING rather than EXPANDED.
            	    if (saveAfterExpanding) save(newPlaylist, filename); // Salva a Playlist expandida
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, strCurId); // Não foi possível criar a nova Playlist
                }

            } else if (ACTION_SAVE.equals(action)) { // Salvar Playlist em um arquivo
                setStatus(SAVING);
                save(Audio545640_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME)); // Salva a playlist atual no Filesystem
            } else if (ACTION_CANCEL.equals(action)) { // Tratado em onStartCommand
            }
        }
    }

    private void save(Playlist playlist, String filename) {
        // This rejects the case where there is no current playlist, as well as a missing or empty
        // filename.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // This is set again because the expand path arrives here with status EXPANDED.
        setStatus(SAVING);
        // The store is kept in a field so that a CANCEL handled in onStartCommand can reach the
        // write.
        mobjStore = new Playlist.PlaylistStore(playlist);
        if(mobjStore == null) return;
        try {
            mobjStore.write(this, filename);

            setStatus(SAVED);
            // Envia broadcast avisando que a Playlist foi salva
            Intent responseIntent = new Intent();
            responseIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

            responseIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(responseIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Execution reaches this point only when write() threw an IOException.
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) { // Altera o "status" da Transação de serviço (LOADING, EXPANDING...)
        // broadcastError() and the NOT_LOADED broadcast send this field, so the status must be set
        // before they are called.
        this.status = status;
        // commit() writes synchronously, so readStatus() in other components sees the new value
        // before any broadcast that follows. Mode 0 keeps the preferences private to the app.
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) { // Salva em modo Private de Preferences:
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every ACTION_ constant starts with this prefix. The extras use a different prefix.
     */
    public static String getActionPrefix() {
        return PREFERENCES_NAME + ".";
    }

    private void broadcastError(String curFilename, String curPlaylistId) { // Envia um Intent de ERRO
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status sent is whatever was set last, so callers set the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(curFilename != null) {
            intent.putExtra(EXTRA_FILENAME, curFilename);
        }
        if(curPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, curPlaylistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { // Retorna o objeto Playlist atual
        return currentPlaylist;
    }
}
