/*
 * Reads songs, albums, artists and playlists from MediaStore into model lists, edits playlists
 * through the media provider, and rearranges the shared PlaybackState queue for whole lists of
 * songs. Every song reader goes through readSongs, which swaps in the id column its source needs,
 * so playlist members (keyed by audio_id) come back in the same Song shape as library rows.
 * Loading all songs rewrites the folder song counts, and loading albums fills artistAlbumIds,
 * which is why getArtists loads albums after the artists. The queue actions change playingList,
 * shuffleList and currentPosition together so that shuffleList keeps naming valid positions, then
 * refresh the player and show a toast.
 */
package com.gallatra.musicplayer.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.model.Album;
import com.gallatra.musicplayer.model.Artist;
import com.gallatra.musicplayer.model.PlayList;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.playback.PlaybackCommands;
import com.gallatra.musicplayer.utils.PreferenceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The music lists read from and written to MediaStore, and the queue actions on a whole list. */
public class PlaylistUtils {
    /** Artist title -> id of one of that artist's albums (for the artist's picture). */
    public static final Map<String, Long> artistAlbumIds = new ConcurrentHashMap<>();

    private static final Uri SONGS = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri PLAYLISTS = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    /**
     * The column order is fixed: readSongs reads indexes 0 to 7 in this order into the Song
     * constructor, and replaces index 0 with the source's id column.
     */
    private static final String[] SONG_COLUMNS = {"_id", "title", "artist", "album", "album_id",
            "_data", "duration", "date_added"};

    /**
     * Builds the albumart row Uri for one album by appending its id, e.g. album 7 gives
     * .../albumart/7; AlbumArtUtils deletes this row before it inserts new art.
     */
    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    private static List<Song> readSongs(Context context, Uri uri, String idColumn, String selection,
                                        String[] args, String order) {
        List<Song> songs = new ArrayList<>();
        // Cloned so that replacing the id column never changes the shared SONG_COLUMNS array.
        String[] columns = SONG_COLUMNS.clone();
        columns[0] = idColumn;
        // try-with-resources closes the cursor even when reading a row throws, and it skips a null
        // resource; a null cursor gives an empty list through the c != null check.
        try (Cursor c = context.getContentResolver().query(uri, columns, selection, args, order)) {
            while (c != null && c.moveToNext()) {
                songs.add(new Song(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getLong(4), c.getString(5), c.getLong(6), c.getLong(7)));
            }
        }
        return songs;
    }

    /**
     * The songs the selection picks (all when null). Loading all songs also records each
     * folder's song count in PreferenceUtils' folder preferences.
     */
    public static List<Song> getSongs(Context context, String selection) {
        // A null selection returns every song, sorted by title.
        List<Song> songs = readSongs(context, SONGS, "_id", selection, null, "title");
        // Only a full load counts folders, because a filtered list would count too few songs; the
        // folder preferences are cleared first, so folders that no longer hold songs drop out.
        if (selection == null) {
            Map<String, Integer> counts = new HashMap<>();
            for (Song song : songs) {
                String parent = new File(song.getPath()).getParent();
                // For example, songs /m/a/x.mp3 and /m/a/y.mp3 give the entry /m/a -> 2.
                counts.put(parent, counts.containsKey(parent) ? counts.get(parent) + 1 : 1);
            }
            SharedPreferences.Editor editor = PreferenceUtils.getFolderPreferences(context).edit().clear();
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                editor.putInt(entry.getKey(), entry.getValue());
            }
            // apply saves the counts asynchronously and does not block the caller.
            editor.apply();
        }
        return songs;
    }

    /** The songs directly inside the folder. */
    public static List<Song> getFolderSongs(Context context, String folderPath) {
        // The LIKE pattern matches every path under the folder, subfolders included, so the loop
        // below keeps only the songs whose parent is exactly folderPath.
        List<Song> songs = readSongs(context, SONGS, "_id", "_data LIKE ?",
                new String[]{folderPath + "/%"}, "title");
        // Walks backward so that removing index i doesn't shift the entries not yet checked.
        for (int i = songs.size() - 1; i >= 0; i--) {
            if (!folderPath.equals(new File(songs.get(i).getPath()).getParent())) {
                songs.remove(i);
            }
        }
        return songs;
    }

    /** The songs whose ids the preference holds ("12,40,"), in that order. */
    private static List<Song> getSongsOfPreference(Context context, String key) {
        List<String> ids = new ArrayList<>();
        // Splits the comma list and keeps only pieces made of digits, so "12,40," gives 12 and 40
        // and the empty piece after the last comma is skipped; a missing key reads as an empty
        // string and ends in an empty list.
        for (String id : AppLinkUtils.getPreferences(context).getString(key, "").split(",")) {
            if (id.trim().matches("\\d+")) {
                ids.add(id.trim());
            }
        }
        List<Song> songs = new ArrayList<>();
        if (ids.isEmpty()) {
            return songs;
        }
        Map<Long, Song> byId = new HashMap<>();
        // One query with a ? for each id; its row order is unspecified, so the songs are mapped by
        // id and then put back into the preference's order.
        for (Song song : readSongs(context, SONGS, "_id", "_id IN (" + TextUtils.join(",",
                Collections.nCopies(ids.size(), "?")) + ")", ids.toArray(new String[0]), null)) {
            byId.put(song.getId(), song);
        }
        for (String id : ids) {
            Song song = byId.get(Long.parseLong(id));
            // Ids with no song left in MediaStore are dropped, and a repeated id maps to the same
            // Song object, so contains keeps it from being added twice.
            if (song != null && !songs.contains(song)) {
                songs.add(song);
            }
        }
        return songs;
    }

    public static List<Song> getFavoriteSongs(Context context) {
        return getSongsOfPreference(context, "pref_list_favorites");
    }

    /** The songs played last, newest first. */
    public static List<Song> getRecentSongs(Context context) {
        return getSongsOfPreference(context, "pref_list_history");
    }

    public static List<Album> getAlbums(Context context) {
        List<Album> albums = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "album", "artist", "numsongs"}, null, null, "album")) {
            while (c != null && c.moveToNext()) {
                albums.add(new Album(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3)));
                // Only albums with an artist get an entry, and each later album of the same artist
                // overwrites it, so the id kept is that of the artist's last album in album-name
                // order.
                if (c.getString(2) != null) {
                    artistAlbumIds.put(c.getString(2), c.getLong(0));
                }
            }
        }
        return albums;
    }

    public static List<Artist> getArtists(Context context) {
        List<Artist> artists = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "artist", "number_of_tracks"}, null, null, "artist")) {
            while (c != null && c.moveToNext()) {
                artists.add(new Artist(c.getLong(0), c.getString(1), c.getInt(2)));
            }
        }
        // Called for its side effect of refilling artistAlbumIds, which the artists' pictures use;
        // the returned album list is discarded.
        getAlbums(context);
        return artists;
    }

    public static List<PlayList> getPlaylists(Context context) {
        List<PlayList> playlists = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        try (Cursor c = resolver.query(PLAYLISTS, new String[]{"_id", "name"}, null, null, "name")) {
            while (c != null && c.moveToNext()) {
                int count = 0;
                // One members query per playlist, used only to count its rows and closed straight
                // away; a null cursor leaves the count at 0.
                try (Cursor members = resolver.query(membersUri(c.getLong(0)), new String[]{"_id"},
                        null, null, null)) {
                    if (members != null) {
                        count = members.getCount();
                    }
                }
                playlists.add(new PlayList(c.getLong(0), c.getString(1), count));
            }
        }
        return playlists;
    }

    private static Uri membersUri(long playlistId) {
        return MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
    }

    public static List<Song> getPlaylistSongs(Context context, long playlistId) {
        // Member rows carry the song's id in audio_id, so that column replaces _id; songs come
        // back in play_order.
        return readSongs(context, membersUri(playlistId), "audio_id", null, null, "play_order");
    }

    /**
     * Adds the song to the playlist of that name, making the playlist when there is none yet
     * (a song already in it is not added twice).
     */
    public static boolean createPlaylist(Context context, String name, long songId) {
        ContentResolver resolver = context.getContentResolver();
        long playlistId = -1;
        // Finds an existing playlist by exact name; when several share the name, the first row
        // returned is used.
        try (Cursor c = resolver.query(PLAYLISTS, new String[]{"_id"}, "name = ?", new String[]{name}, null)) {
            if (c != null && c.moveToFirst()) {
                playlistId = c.getLong(0);
            }
        }
        // -1 means no playlist matched, so one is inserted with DATE_ADDED in seconds rather than
        // milliseconds.
        if (playlistId < 0) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, name);
            values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
            Uri uri = resolver.insert(PLAYLISTS, values);
            // A failed insert returns false before any member is written.
            if (uri == null) {
                return false;
            }
            playlistId = ContentUris.parseId(uri);
        }
        Uri members = membersUri(playlistId);
        // order ends one past the member count, so with 3 members the new song gets play_order 4;
        // finding the song already present returns true early, so it is never added twice.
        int order = 1;
        try (Cursor c = resolver.query(members, new String[]{"audio_id"}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if (c.getLong(0) == songId) {
                    return true;
                }
                order++;
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order);
        // Returns true only when the member row was inserted.
        return resolver.insert(members, values) != null;
    }

    /**
     * Returns the number of rows updated, which is 0 when no playlist has that id.
     */
    public static int renamePlaylist(Context context, long playlistId, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        return context.getContentResolver().update(ContentUris.withAppendedId(PLAYLISTS, playlistId),
                values, null, null);
    }

    /**
     * Returns the number of rows deleted, which is 0 when no playlist has that id.
     */
    public static int deletePlaylist(Context context, long playlistId) {
        return context.getContentResolver().delete(ContentUris.withAppendedId(PLAYLISTS, playlistId),
                null, null);
    }

    /** Makes the songs the queue in shuffle order and starts playing it. */
    public static void shuffleAll(Context context, List<Song> songs, long listId, int type) {
        // Passes no folder, so playback starts through playShuffle.
        shuffleAll(context, songs, listId, type, null);
    }

    public static void shuffleAll(Context context, List<Song> songs, long listId, int type, String folder) {
        // An empty list only shows a toast and leaves the queue and the shuffle setting untouched.
        if (songs.isEmpty()) {
            ToastUtils.show(context, R.string.no_have_song, Toast.LENGTH_SHORT);
            return;
        }
        PlaybackState.isShuffle = true;
        // Stores shuffle mode in the preferences as well as the in-memory flag.
        AppLinkUtils.getPreferences(context).edit().putBoolean("pref_shuffle", true).apply();
        PlaybackState.playingList.clear();
        PlaybackState.playingList.addAll(songs);
        // shuffleList is only emptied here and not rebuilt by this method.
        PlaybackState.shuffleList.clear();
        PlaybackState.songType = type;
        PlaybackState.songListId = listId;
        PlaybackState.folderPath = folder;
        // A folder queue starts through playShuffleFolder with its path, and any other list
        // through playShuffle with listId.
        if (folder == null) {
            PlaybackCommands.playShuffle(context, listId);
        } else {
            PlaybackCommands.playShuffleFolder(context, listId, folder);
        }
    }

    /**
     * Puts the songs right after the current one, in their order, as SongListFragment does for
     * one song: a queued copy is moved, and shuffle mode plays them next too.
     */
    public static void playNext(Context context, List<Song> songs) {
        // Each song is inserted at currentPosition + 1, so walking the list backward keeps the
        // given order: A, B, C are inserted as C, then B, then A, and end up as A, B, C after the
        // current song.
        for (int s = songs.size() - 1; s >= 0; s--) {
            Song song = songs.get(s);
            // The playing song is skipped, so it is neither moved nor queued a second time.
            if (song.getId() == PlaybackState.currentSongId) {
                continue;
            }
            // Removes every queued copy, walking backward so indexes below i stay valid; a copy
            // before the current song moves currentPosition down by one so it still names the same
            // song, and removeFromShuffleList renumbers the shuffle positions to match.
            for (int i = PlaybackState.playingList.size() - 1; i >= 0; i--) {
                if (PlaybackState.playingList.get(i).getId() == song.getId()) {
                    if (i < PlaybackState.currentPosition) {
                        PlaybackState.currentPosition--;
                    }
                    PlaybackState.removeFromShuffleList(i);
                    PlaybackState.playingList.remove(i);
                }
            }
            // The insert shifts every later song up by one, and the loop below raises the shuffle
            // positions above currentPosition to match before the new position is added.
            PlaybackState.playingList.add(PlaybackState.currentPosition + 1, song);
            for (int i = 0; i < PlaybackState.shuffleList.size(); i++) {
                int position = PlaybackState.shuffleList.get(i);
                if (position > PlaybackState.currentPosition) {
                    PlaybackState.shuffleList.set(i, position + 1);
                }
            }
            // Putting the new position at the front of shuffleList makes it the next shuffle pick
            // as well; because the songs are handled last to first, the first given song ends up
            // at the very front.
            PlaybackState.shuffleList.add(0, PlaybackState.currentPosition + 1);
        }
        queueChanged(context, R.string.msg_play_next);
    }

    /** Adds the songs not yet queued (nor playing) to the end of the queue. */
    public static void addToQueue(Context context, List<Song> songs) {
        for (Song song : songs) {
            // Skips the playing song and any song already queued (contains relies on Song's
            // equals); each appended song's index, size - 1, is added to the end of shuffleList as
            // well.
            if (song.getId() != PlaybackState.currentSongId && !PlaybackState.playingList.contains(song)) {
                PlaybackState.playingList.add(song);
                PlaybackState.shuffleList.add(PlaybackState.playingList.size() - 1);
            }
        }
        queueChanged(context, R.string.msg_add_to_queue);
    }

    /**
     * Refreshes the player only when the context is MainActivity; the toast is shown for any
     * non-null context.
     */
    private static void queueChanged(Context context, int messageId) {
        if (context instanceof MainActivity) {
            ((MainActivity) context).refreshPlayer();
        }
        ToastUtils.show(context, messageId, Toast.LENGTH_SHORT);
    }
}
