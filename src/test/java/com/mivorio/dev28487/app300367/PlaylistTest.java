/*
 * Builds three-track playlists and checks how the current index moves under each repeat mode and
 * playlist mode, along with index checks, identity and a Parcel round trip. COMPLETED stands for a
 * track that finished and MANUAL for a user skip. A current index of -1 means that playback ran
 * off the end.
 */
package com.mivorio.dev28487.app300367;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(String id, PlaylistMode mode, RepeatMode repeat) {
        // The tracks are a, b and c with titles A, B and C, one of each of the three type names,
        // and the playlist starts at index 0.
        return new PlaylistBuilder(id, "Name").setPlaylistMode(mode).setRepeatMode(repeat).setCurrentIndex(0)
                .addTracks(new String[] {"http://a.example.com/", "http://b.example.com/", "http://c.example.com/"},
                        new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"},
                        new String[] {"live_stream", "remote_file", "asset"})
                .build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist("x", PlaylistMode.SEQUENTIAL, RepeatMode.OFF);
        // With repeat off, previous at the first track stays at 0. Then 0 to 1 by COMPLETED, 1 to
        // 2 by MANUAL, and one more COMPLETED move past 2 gives -1.
        off.moveToPrevious();
        assertEquals(0, off.getCurrentIndex());
        off.moveToNext(TrackAdvanceReason.COMPLETED);
        off.moveToNext(TrackAdvanceReason.MANUAL);
        assertEquals(2, off.getCurrentIndex());
        off.moveToNext(TrackAdvanceReason.COMPLETED);
        assertEquals(-1, off.getCurrentIndex());

        Playlist all = playlist("x", PlaylistMode.SEQUENTIAL, RepeatMode.ALL_TRACKS);
        // Repeat all wraps both ways: previous from 0 goes to 2, and next from 2 returns to 0.
        all.moveToPrevious();
        assertEquals(2, all.getCurrentIndex());
        all.moveToNext(TrackAdvanceReason.COMPLETED);
        assertEquals(0, all.getCurrentIndex());

        Playlist one = playlist("x", PlaylistMode.SEQUENTIAL, RepeatMode.ONE_TRACK);
        // Repeat one keeps index 0 when a track completes, but a MANUAL move still advances to 1.
        one.moveToNext(TrackAdvanceReason.COMPLETED);
        assertEquals(0, one.getCurrentIndex());
        one.moveToNext(TrackAdvanceReason.MANUAL);
        assertEquals(1, one.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEachItemOnceAndRandomNeverEnds() {
        Playlist shuffled = playlist("x", PlaylistMode.SHUFFLE, RepeatMode.OFF);
        // Starting from -1, three COMPLETED moves must visit each of the three indexes exactly
        // once.
        shuffled.setCurrentIndex(-1);
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 3; i++) {
            shuffled.moveToNext(TrackAdvanceReason.COMPLETED);
            seen.add(shuffled.getCurrentIndex());
        }
        assertEquals(3, seen.size());
        assertFalse(seen.contains(-1));
        int last = shuffled.getCurrentIndex();
        // Going back and then forward must return to the same shuffled position, and a COMPLETED
        // move after the whole order has played ends at -1.
        shuffled.moveToPrevious();
        shuffled.moveToNext(TrackAdvanceReason.MANUAL);
        assertEquals(last, shuffled.getCurrentIndex());
        shuffled.moveToNext(TrackAdvanceReason.COMPLETED);
        assertEquals(-1, shuffled.getCurrentIndex());

        Playlist random = playlist("x", PlaylistMode.RANDOM, RepeatMode.OFF);
        for (int i = 0; i < 20; i++) {
            random.moveToNext(TrackAdvanceReason.COMPLETED);
            // RANDOM never runs off the end even with repeat off, so all 20 moves land on a valid
            // index.
            assertTrue(random.isValidIndex(random.getCurrentIndex()));
        }
    }

    @Test
    public void indexesAndSamePlaylist() {
        Playlist p = playlist("x", PlaylistMode.SEQUENTIAL, RepeatMode.OFF);
        assertFalse(p.isValidIndex(-1));
        assertFalse(p.isValidIndex(3));
        assertNull(p.getItem(3));
        // An out-of-range index such as 7 is not stored; the playlist is expected to fall back to
        // 0.
        p.setCurrentIndex(7);
        assertEquals(0, p.getCurrentIndex());
        // isSameAs goes by id: the same id with a different mode matches, while a different id or
        // null does not.
        assertTrue(p.isSameAs(playlist("x", PlaylistMode.SHUFFLE, RepeatMode.OFF)));
        assertFalse(p.isSameAs(playlist("y", PlaylistMode.SEQUENTIAL, RepeatMode.OFF)));
        assertFalse(p.isSameAs(null));
        assertEquals(2, p.indexOfUri("http://c.example.com/"));
    }

    @Test
    public void parcelRoundTripKeepsItems() {
        Playlist p = playlist("Radio1/list", PlaylistMode.SHUFFLE, RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(1);
        p.setPlayerState(PlayerState.Playing);
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Playlist copy = (Playlist) Playlist.CREATOR.createFromParcel(parcel);
        assertEquals("Radio1/list", copy.getId());
        // The folder is the part of the id before the slash, so "Radio1/list" gives "Radio1".
        assertEquals("Radio1", copy.getFolder());
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(PlaylistMode.SHUFFLE, copy.getPlaylistMode());
        assertEquals(RepeatMode.ALL_TRACKS, copy.getRepeatMode());
        assertEquals(PlayerState.Playing, copy.getPlayerState());
        for (int i = 0; i < 3; i++) {
            assertTrue(AudioItem.isSameItem(p.getItem(i), copy.getItem(i)));
            assertEquals(p.getItem(i).getTitle(), copy.getItem(i).getTitle());
            assertEquals(p.getItem(i).getType(), copy.getItem(i).getType());
        }
        // Advancing both playlists in step must give equal indexes, so the shuffle order itself
        // survives the parcel, not just the current index.
        for (int i = 0; i < 3; i++) {
            p.moveToNext(TrackAdvanceReason.MANUAL);
            copy.moveToNext(TrackAdvanceReason.MANUAL);
            assertEquals(p.getCurrentIndex(), copy.getCurrentIndex());
        }
    }
}
