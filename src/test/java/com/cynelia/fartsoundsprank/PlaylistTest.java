/*
 * Checks how Playlist moves between tracks under each repeat mode, and that the shipped playlist
 * resources are reported as not expandable. Each navigation case builds a fresh three-track
 * playlist through threeTracks, so an index moved in one case cannot affect the next.
 */
package com.cynelia.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of three asset tracks; the repeat mode is set on the expander before
     * addTracks and build are called.
     */
    private Playlist threeTracks(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Audio545598/playlist");
        expander.repeatMode = repeatMode;
        String[] texts = {"a", "b", "c"};
        String[] types = {"asset", "asset", "asset"};
        // The texts array fills two arguments, so both get a, b and c for the three tracks.
        return expander.addTracks(new String[] {"1.ogg", "2.ogg", "3.ogg"}, texts, texts, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With OFF, moving past the last of three tracks (index 2) is expected to leave no current
        // track (-1), and previous from there lands on 0.
        off.next(Playlist.ChangeReason.MANUAL);
        assertEquals(-1, off.getCurrentIndex());
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // With ALL_TRACKS the index wraps both ways: 2 goes to 0 going forward, and 0 goes back to
        // 2.
        all.next(Playlist.ChangeReason.MANUAL);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK keeps index 1 when a track completes, but a manual next still moves from 1 to
        // 2.
        one.next(Playlist.ChangeReason.COMPLETED);
        assertEquals(1, one.getCurrentIndex());
        one.next(Playlist.ChangeReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shippedAssetPlaylistsAreNotExpandable() {
        assertFalse(Playlist.isExpandable(app, R.array.Audio545598_track_types, R.array.Audio545598_track_files));
    }
}
