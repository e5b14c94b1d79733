package com.gallatra.musicplayer;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.gallatra.musicplayer.stubs.MediaProviderStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Media files for tests: makes them, indexes them in the stand-in media provider, and tells
 * Robolectric's MediaPlayer their durations. */
public final class TestMedia {
    private TestMedia() {
    }

    /** Registers the stand-in media provider (authority "media"); call once per test first. It
     * also drops the support library's LocalBroadcastManager, which Robolectric does not reset, so
     * a test never reaches the receivers of an earlier test's activities, as in a new process. */
    public static void register() {
        // Cleared by reflection, since the field is private; the next use makes a fresh manager.
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // MediaStore URIs use the authority media, so the app's queries reach the stub.
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
    }

    /** A folder under external storage, e.g. folder("Music", "Artist", "Album"), made if missing. */
    public static File folder(String... names) {
        File dir = Environment.getExternalStorageDirectory();
        for (String name : names) {
            dir = new File(dir, name);
        }
        // An existing folder is kept as is.
        dir.mkdirs();
        return dir;
    }

    /** Writes dir/name (name ends in .wav): 8 kHz mono 8-bit PCM of the given length, a valid header. */
    public static File wav(File dir, String name, int seconds) {
        // 8000 samples per second, one byte each.
        int size = 8000 * seconds;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.writeBytes("RIFF".getBytes());
        // The RIFF size is the file less 8: 4 for WAVE, 24 for the fmt chunk, 8 for the data
        // header, then the samples.
        bytes.writeBytes(le(36 + size));
        bytes.writeBytes("WAVEfmt ".getBytes());
        bytes.writeBytes(le(16));
        bytes.writeBytes(new byte[]{1, 0, 1, 0}); // PCM, mono
        bytes.writeBytes(le(8000)); // sample rate
        bytes.writeBytes(le(8000)); // byte rate
        bytes.writeBytes(new byte[]{1, 0, 8, 0}); // block align 1, 8 bits
        bytes.writeBytes("data".getBytes());
        bytes.writeBytes(le(size));
        byte[] pcm = new byte[size];
        // 128 is the silent middle of unsigned 8-bit PCM.
        java.util.Arrays.fill(pcm, (byte) 128);
        bytes.writeBytes(pcm);
        return write(new File(dir, name), bytes.toByteArray());
    }

    /** Writes dir/name (name ends in .mp4): an MP4 holding only ftyp and moov/mvhd with the length. */
    public static File video(File dir, String name, int seconds) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // ftyp box: 16 bytes of size, type, brand isom and minor version 0.
            out.writeInt(16);
            out.writeBytes("ftypisom");
            out.writeInt(0);
            // moov holds only mvhd: 8 bytes of its own header plus mvhd's 28.
            out.writeInt(8 + 8 + 20);
            out.writeBytes("moov");
            out.writeInt(8 + 20);
            out.writeBytes("mvhd");
            out.writeInt(0); // version 0, flags
            out.writeInt(0); // created
            out.writeInt(0); // modified
            // 1000 units per second, so the duration is in milliseconds: 3 s is 3000.
            out.writeInt(1000); // time scale
            out.writeInt(seconds * 1000); // duration
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return write(new File(dir, name), bytes.toByteArray());
    }

    /** Indexes dir's media (MediaProviderStub.scan) and gives MediaPlayer each file's duration. */
    public static void scan(File dir) {
        Context context = RuntimeEnvironment.getApplication();
        MediaProviderStub.scan(context, dir);
        for (Uri table : new Uri[]{MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
            try (Cursor c = context.getContentResolver().query(table,
                    new String[]{"_id", "_data", "duration"}, null, null, null)) {
                while (c.moveToNext()) {
                    // The indexed duration in ms, with no preparation delay; registered under both
                    // the file path and the content URI, since the player can be given either.
                    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(c.getInt(2), 0);
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.getString(1)), info);
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                            ContentUris.withAppendedId(table, c.getLong(0))), info);
                }
            }
        }
    }

    private static byte[] le(int v) {
        // Little-endian, as WAV fields are: 36 becomes 36, 0, 0, 0.
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static File write(File file, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }
}
