/*
 * Answers the app's media queries and writes from one SQLite database, and scan fills that
 * database from folders. target turns each Uri into a table plus a WHERE clause and arguments,
 * which query, insert, update and delete all share.
 */
package com.gallatra.musicplayer.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the phone's media provider (authority "media") and its media scanner, which the
 * host (Robolectric) does not have. Audio and video rows share one "files" table as on a phone;
 * albums and artists are grouped views of its audio rows. Registered by the start and by tests
 * (Robolectric.setupContentProvider(MediaProviderStub.class, "media")), not by the manifest.
 */
public class MediaProviderStub extends ContentProvider {
    private static final int AUDIO = 0, ALBUMS = 1, ARTISTS = 2, PLAYLISTS = 3, MEMBERS = 4,
            ALBUMART = 5, VIDEO = 6, FILES = 7;
    private static final String[] PATHS = {"audio/media", "audio/albums", "audio/artists",
            "audio/playlists", "audio/playlists/#/members", "audio/albumart", "video/media", "file"};
    private static final String[] TABLES = {"files", "albums", "artists", "playlists", "members",
            "albumart", "files", "files"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < PATHS.length; i++) {
            MATCHER.addURI("media", "*/" + PATHS[i], 2 * i);
            MATCHER.addURI("media", "*/" + PATHS[i] + "/#", 2 * i + 1);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media_stub.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, artist TEXT, artist_id INTEGER,"
                        + " album TEXT, album_id INTEGER, duration INTEGER, date_added INTEGER,"
                        + " date_modified INTEGER, mime_type TEXT, _size INTEGER, media_type INTEGER,"
                        + " is_music INTEGER, bucket_id TEXT, bucket_display_name TEXT,"
                        + " resolution TEXT, width INTEGER, height INTEGER)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " audio_id INTEGER, playlist_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE TABLE albumart (album_id INTEGER PRIMARY KEY, _data TEXT)");
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist,"
                        + " artist_id, COUNT(*) AS numsongs, (SELECT _data FROM albumart a"
                        + " WHERE a.album_id = f.album_id) AS album_art FROM files f"
                        + " WHERE media_type = 2 GROUP BY album_id");
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist_id, artist,"
                        + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS"
                        + " number_of_tracks FROM files WHERE media_type = 2 GROUP BY artist_id");
                db.execSQL("CREATE VIEW members_view AS SELECT m._id AS _id, m.audio_id,"
                        + " m.playlist_id, m.play_order, f.title, f.artist, f.artist_id, f.album,"
                        + " f.album_id, f._data, f.duration, f.date_added, f.mime_type, f._size"
                        + " FROM members m JOIN files f ON f._id = m.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table a Uri names, its selection with the Uri's own conditions, and their arguments. */
    private static final class Target {
        int kind;
        String table;
        String where;
        String[] args;
    }

    private static Target target(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Target t = new Target();
        t.kind = match / 2;
        t.table = TABLES[t.kind];
        List<String> conditions = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if (!TextUtils.isEmpty(selection)) {
            conditions.add("(" + selection + ")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        if (t.kind == AUDIO || t.kind == VIDEO) {
            conditions.add("media_type = ?");
            args.add(t.kind == AUDIO ? "2" : "3");
        } else if (t.kind == MEMBERS) {
            conditions.add("playlist_id = ?");
            args.add(uri.getPathSegments().get(3));
        }
        if (match % 2 == 1) {
            conditions.add((t.kind == ALBUMART ? "album_id" : "_id") + " = ?");
            args.add(uri.getLastPathSegment());
        }
        t.where = conditions.isEmpty() ? null : TextUtils.join(" AND ", conditions);
        t.args = args.toArray(new String[0]);
        return t;
    }

    /** Adds the columns a write names that the files table does not have yet. */
    private static void addColumns(SQLiteDatabase db, String table, ContentValues values) {
        // The phone's provider fails a write that names a column its table does not have. This one
        // adds that column to files instead, so such writes succeed here.
        if (!table.equals("files")) {
            return;
        }
        // the table's columns as they are now, with those added earlier in the run
        try (Cursor c = db.rawQuery("PRAGMA table_info(files)", null)) {
            List<String> have = new ArrayList<>();
            while (c.moveToNext()) {
                have.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
            for (String key : values.keySet()) {
                if (!have.contains(key)) {
                    db.execSQL("ALTER TABLE files ADD COLUMN " + key);
                }
            }
        }
    }

    /** The id that the rows with this name in column already have, or a new one. */
    private static long groupId(SQLiteDatabase db, String idColumn, String column, String name) {
        try (Cursor c = db.rawQuery("SELECT " + idColumn + " FROM files WHERE media_type = 2 AND "
                + column + " = ? LIMIT 1", new String[]{String.valueOf(name)})) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        try (Cursor c = db.rawQuery("SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM files", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Target t = target(uri, selection, selectionArgs);
        String table = t.kind == MEMBERS ? "members_view" : t.table;
        Cursor c = helper.getReadableDatabase().query(table, projection, t.where, t.args, null,
                null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        Target t = target(uri, null, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues(initial);
        if (t.kind == AUDIO || t.kind == VIDEO) {
            values.put("media_type", t.kind == AUDIO ? 2 : 3);
        }
        if (t.kind == AUDIO) {
            if (!values.containsKey("album_id")) {
                values.put("album_id", groupId(db, "album_id", "album", values.getAsString("album")));
            }
            if (!values.containsKey("artist_id")) {
                values.put("artist_id", groupId(db, "artist_id", "artist", values.getAsString("artist")));
            }
        } else if (t.kind == MEMBERS) {
            values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        }
        addColumns(db, t.table, values);
        long id = db.insertWithOnConflict(t.table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (id < 0) {
            return null;
        }
        if (t.kind == ALBUMART) {
            id = values.getAsLong("album_id");
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri, selection, selectionArgs);
        SQLiteDatabase db = helper.getWritableDatabase();
        addColumns(db, t.table, values);
        int rows = db.update(t.table, values, t.where, t.args);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri, selection, selectionArgs);
        SQLiteDatabase db = helper.getWritableDatabase();
        int rows = db.delete(t.table, t.where, t.args);
        // members of deleted songs and playlists go with them, as on a phone
        db.execSQL("DELETE FROM members WHERE audio_id NOT IN (SELECT _id FROM files)"
                + " OR playlist_id NOT IN (SELECT _id FROM playlists)");
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        // The phone's media provider gives a MIME type for its Uris; this one always gives null.
        return null;
    }

    /** Opens the file of one row (an album's art, a song, a video). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst() || c.getString(0) == null) {
                throw new FileNotFoundException("No file for " + uri);
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }

    /**
     * The media scanner: indexes the audio (wav, mp3) and video files under dir. Title from the
     * file name, album and artist from the parent and grandparent folders.
     */
    public static void scan(Context context, File dir) {
        // A phone's scanner takes the title, album, artist and duration from the file's own tags.
        // This one takes the names from the path, parses durations from the headers itself, and
        // indexes only the listed extensions, so a file's tags have no effect here.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        for (File file : files) {
            if (file.isDirectory()) {
                scan(context, file);
                continue;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String ext = name.substring(dot + 1).toLowerCase(Locale.US);
            boolean audio = ext.equals("wav") || ext.equals("mp3");
            boolean video = Arrays.asList("mp4", "m4v", "3gp", "mkv", "webm", "avi").contains(ext);
            if (dot < 0 || !audio && !video) {
                continue;
            }
            File parent = file.getParentFile();
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            values.put("_display_name", name);
            values.put("title", name.substring(0, dot));
            values.put("_size", file.length());
            values.put("date_modified", file.lastModified() / 1000);
            Uri uri;
            if (audio) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                File grand = parent.getParentFile();
                values.put("album", parent.getName());
                values.put("artist", grand == null ? MediaStore.UNKNOWN_STRING : grand.getName());
                values.put("mime_type", ext.equals("wav") ? "audio/x-wav" : "audio/mpeg");
                values.put("is_music", 1);
                values.put("duration", ext.equals("wav") ? wavDuration(file) : mp3Duration(file));
            } else {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                values.put("mime_type", "video/" + (ext.equals("mp4") || ext.equals("m4v") ? "mp4"
                        : ext.equals("3gp") ? "3gpp" : ext.equals("mkv") ? "x-matroska" : ext));
                values.put("bucket_display_name", parent.getName());
                values.put("bucket_id", String.valueOf(parent.getAbsolutePath().hashCode()));
                values.put("duration", mp4Duration(file));
            }
            String[] path = {file.getAbsolutePath()};
            if (resolver.update(uri, values, "_data = ?", path) == 0) {
                values.put("date_added", System.currentTimeMillis() / 1000);
                resolver.insert(uri, values);
            }
        }
    }

    private static int le(byte[] b, int p, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = v << 8 | b[p + i] & 0xff;
        }
        return v;
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** Milliseconds of a WAV file: its data chunk's size over the byte rate of its fmt chunk. */
    static long wavDuration(File file) {
        byte[] b = read(file);
        long byteRate = 0;
        for (int p = 12; p + 8 <= b.length; p += 8 + ((le(b, p + 4, 4) + 1) & ~1)) {
            String id = new String(b, p, 4);
            if (id.equals("fmt ") && p + 16 <= b.length) {
                byteRate = le(b, p + 16, 4) & 0xffffffffL;
            } else if (id.equals("data")) {
                return byteRate == 0 ? 0 : (le(b, p + 4, 4) & 0xffffffffL) * 1000 / byteRate;
            }
        }
        return 0;
    }

    private static final int[][] MP3_KBPS = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};

    /** Milliseconds of an MP3 file, summed over its MPEG layer III frames. */
    static long mp3Duration(File file) {
        byte[] b = read(file);
        int p = 0;
        if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            p = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | b[9] & 0x7f);
        }
        double ms = 0;
        while (p + 4 <= b.length) {
            int h = (b[p] & 0xff) << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | b[p + 3] & 0xff;
            int version = h >> 19 & 3, layer = h >> 17 & 3, kbpsIndex = h >> 12 & 15, rateIndex = h >> 10 & 3;
            if ((h & 0xffe00000) != 0xffe00000 || version == 1 || layer != 1 || kbpsIndex == 0
                    || kbpsIndex == 15 || rateIndex == 3) {
                p++;
                continue;
            }
            int rate = new int[]{44100, 48000, 32000}[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int samples = version == 3 ? 1152 : 576;
            int bitrate = MP3_KBPS[version == 3 ? 0 : 1][kbpsIndex] * 1000;
            ms += samples * 1000.0 / rate;
            p += samples / 8 * bitrate / rate + (h >> 9 & 1);
        }
        return Math.round(ms);
    }

    /** Milliseconds of an MP4 file from its moov/mvhd box, 0 when there is none. */
    static long mp4Duration(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long end = in.length();
            for (long p = 0; p + 8 <= end; ) {
                in.seek(p);
                long size = in.readInt() & 0xffffffffL;
                int type = in.readInt();
                if (type == 0x6d6f6f76) { // "moov": look inside
                    end = p + size;
                    p += 8;
                } else if (type == 0x6d766864) { // "mvhd"
                    int version = in.readInt() >>> 24;
                    in.skipBytes(version == 1 ? 16 : 8);
                    long scale = in.readInt() & 0xffffffffL;
                    long length = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                    return scale == 0 ? 0 : length * 1000 / scale;
                } else {
                    if (size < 8) {
                        return 0;
                    }
                    p += size;
                }
            }
        } catch (IOException e) {
            return 0;
        }
        return 0;
    }
}
