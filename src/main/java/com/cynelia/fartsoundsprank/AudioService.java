package com.cynelia.fartsoundsprank;

/**
 * The player. The playlist managers tell it here about the playlists they load and expand.
 */
public class AudioService {

    /**
     * The playlist a manager loaded last, for a player that was started without its playlist (it
     * asks a manager to load the saved one). Null once that playlist has been expanded anew.
     */
    static volatile Playlist loadedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Gets the playlist as it was before expansion: a loaded copy of it is out of date.
     */
    static void onPlaylistExpanded(Playlist oldPlaylist) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSameAs(oldPlaylist)) {
            loadedPlaylist = null;
        }
    }
}
