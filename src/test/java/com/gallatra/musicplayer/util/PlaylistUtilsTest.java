/*
 * Checks PlaylistUtils over a scanned music tree: song, album, artist and folder queries;
 * creating, renaming and deleting playlists; and favorites and history stored as id lists in
 * preferences. Setup places a and b in Ann/First, c one level deeper in Ann/First/Extra, and d in
 * Bob/Second. It then takes the four scanned songs, in order, as a to d.
 */
package com.gallatra.musicplayer.util;

import android.content.Context;

import com.gallatra.musicplayer.TestMedia;
import com.gallatra.musicplayer.model.Album;
import com.gallatra.musicplayer.model.Artist;
import com.gallatra.musicplayer.model.PlayList;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File album1;
    private Song a, b, c, d;

    @Before
    public void setUp() {
        TestMedia.register();
        album1 = TestMedia.folder("Music", "Ann", "First");
        TestMedia.wav(album1, "a.wav", 2);
        TestMedia.wav(album1, "b.wav", 3);
        TestMedia.wav(TestMedia.folder("Music", "Ann", "First", "Extra"), "c.wav", 1);
        TestMedia.wav(TestMedia.folder("Music", "Bob", "Second"), "d.wav", 4);
        TestMedia.scan(TestMedia.folder("Music"));
        // A null selection returns every song, and the test relies on them coming back ordered a,
        // b, c, d.
        List<Song> songs = PlaylistUtils.getSongs(context, null);
        a = songs.get(0);
        b = songs.get(1);
        c = songs.get(2);
        d = songs.get(3);
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    @Test
    public void songsAlbumsArtistsAndFolders() {
        assertEquals(List.of("a", "b", "c", "d"), titles(List.of(a, b, c, d)));
        // The artist and album come from the folders above the file: Ann and First for a.
        assertEquals("Ann", a.getArtist());
        assertEquals("First", a.getAlbum());
        assertEquals(3000, b.getDuration());
        // The selection is passed on as a where clause. c sits in another album, so only a and b
        // match.
        assertEquals(List.of("a", "b"), titles(PlaylistUtils.getSongs(context, "album_id = " + a.getAlbumId())));

        List<Album> albums = PlaylistUtils.getAlbums(context);
        assertEquals(3, albums.size());
        // There is one album per folder that holds songs (First, Extra and Second). First is at
        // index 1 and counts a and b.
        assertEquals("First", albums.get(1).getTitle());
        assertEquals(2, albums.get(1).getNumOfTracks());

        List<Artist> artists = PlaylistUtils.getArtists(context);
        // c lies one folder deeper, so its artist is the folder "First"
        assertEquals(3, artists.size());
        assertEquals("Ann", artists.get(0).getTitle());
        // Ann counts only a and b, because c is filed under First.
        assertEquals(2, artists.get(0).getNumOfTrack());
        // getArtists also fills the static artistAlbumIds map from artist name to an album id; for
        // Bob this is d's album.
        assertEquals(Long.valueOf(d.getAlbumId()), PlaylistUtils.artistAlbumIds.get("Bob"));

        // only the songs directly inside, and the count that the folder list shows
        assertEquals(List.of("a", "b"), titles(PlaylistUtils.getFolderSongs(context, album1.getPath())));
        // The folder preferences store, per folder path, the number of songs directly inside. The
        // three entries match the three folders that hold songs.
        assertEquals(2, PreferenceUtils.getFolderPreferences(context).getInt(album1.getPath(), 0));
        assertEquals(3, PreferenceUtils.getFolderPreferences(context).getAll().size());
    }

    @Test
    public void createRenameOverwriteAndDeletePlaylist() {
        assertTrue(PlaylistUtils.createPlaylist(context, "Rock", b.getId()));
        assertTrue(PlaylistUtils.createPlaylist(context, "Rock", a.getId()));
        // Creating with an existing name adds to that playlist rather than making a second one. A
        // song already in it is not added again, so Rock holds b and then a.
        assertTrue(PlaylistUtils.createPlaylist(context, "Rock", b.getId()));
        List<PlayList> playlists = PlaylistUtils.getPlaylists(context);
        assertEquals(1, playlists.size());
        assertEquals(2, playlists.get(0).getNumOfSong());
        long id = playlists.get(0).getId();
        assertEquals(List.of("b", "a"), titles(PlaylistUtils.getPlaylistSongs(context, id)));

        // Renaming reports one changed row.
        assertEquals(1, PlaylistUtils.renamePlaylist(context, id, "Jazz"));
        assertEquals("Jazz", PlaylistUtils.getPlaylists(context).get(0).getTitle());

        // overwrite as the pickers do: delete, then create with the one song
        PlaylistUtils.deletePlaylist(context, id);
        PlaylistUtils.createPlaylist(context, "Jazz", d.getId());
        playlists = PlaylistUtils.getPlaylists(context);
        assertEquals(1, playlists.size());
        assertEquals(List.of("d"), titles(PlaylistUtils.getPlaylistSongs(context, playlists.get(0).getId())));

        // Deleting reports one removed row and leaves no playlist.
        assertEquals(1, PlaylistUtils.deletePlaylist(context, playlists.get(0).getId()));
        assertTrue(PlaylistUtils.getPlaylists(context).isEmpty());
    }

    @Test
    public void favoritesAndHistoryKeepStoredOrder() {
        AppLinkUtils.getPreferences(context).edit()
                .putString("pref_list_favorites", d.getId() + "," + a.getId() + ",")
                .putString("pref_list_history", c.getId() + ",999," + b.getId() + "," + d.getId() + ",")
                .apply();
        // Ids come back in stored order, not scan order.
        assertEquals(List.of("d", "a"), titles(PlaylistUtils.getFavoriteSongs(context)));
        // Id 999 matches no scanned song and is skipped; the others keep their stored order.
        assertEquals(List.of("c", "b", "d"), titles(PlaylistUtils.getRecentSongs(context)));
    }
}
