/*
 * Drives the ringtone editor the way the song lists open it, on files made in external storage's
 * Music folder, and checks what Save leaves behind. Each test writes its source file, calls save
 * with start, end and name as typed text, then checks the activity's result code, the latest
 * toast, and the bytes and files in the folder. The WAV test traces sample offsets and RIFF sizes,
 * and the MP3 test traces which whole MPEG frames start inside the range.
 */
package com.gallatra.musicplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.EditText;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.ringdroid.RingdroidEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingdroidEditActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void setUp() {
        TestMedia.register();
        // The cut is written beside its source, so every output is looked for in this same folder.
        dir = TestMedia.folder("Music");
    }

    /** Opens the editor as the song lists' "Cut" does, and, when it shows, saves start..end as name. */
    private RingdroidEditActivity save(File song, String start, String end, String name) {
        Intent intent = new Intent(app, RingdroidEditActivity.class).setAction(Intent.ACTION_EDIT)
                .putExtra("file_name", song.getPath());
        RingdroidEditActivity activity = Robolectric.buildActivity(RingdroidEditActivity.class, intent).setup().get();
        // For a file the editor cannot open, it is already finishing after setup, so the fields
        // are left alone and the caller reads its result and toast instead.
        if (!activity.isFinishing()) {
            ((EditText) activity.findViewById(R.id.edit_start)).setText(start);
            ((EditText) activity.findViewById(R.id.edit_end)).setText(end);
            ((EditText) activity.findViewById(R.id.edit_ringtone_name)).setText(name);
            activity.findViewById(R.id.btn_save).performClick();
        }
        return activity;
    }

    @Test
    public void wavCutIsSavedAsTwoSecondRingtone() throws Exception {
        File song = TestMedia.wav(dir, "song.wav", 5);
        try (RandomAccessFile file = new RandomAccessFile(song, "rw")) {
            // Each second of the 8 kHz, 8-bit mono data is 8000 bytes after the 44-byte header,
            // filled with its own index, so any output byte tells which second it came from.
            for (int second = 0; second < 5; second++) {
                byte[] samples = new byte[8000];
                Arrays.fill(samples, (byte) second);
                file.seek(44 + 8000 * second);
                file.write(samples);
            }
        }
        // At 8000 one-byte frames a second, 1 to 3 s is frames 8000 up to 24000, which is 16000
        // bytes.
        RingdroidEditActivity activity = save(song, "1", "3", "tone");

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File tone = new File(dir, "tone.wav");
        byte[] out = Files.readAllBytes(tone.toPath());
        ByteBuffer header = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(out, 0, 4));
        // The RIFF size is 20 + 16 (fmt) + 16000 = 16036, which is the file's 44 + 16000 bytes
        // minus the 8 bytes of "RIFF" and the size.
        assertEquals(out.length - 8, header.getInt(4));
        // The fmt chunk is 16 bytes, even, so no pad byte: "data" sits at 12 + 8 + 16 = 36, its
        // size at 40, and the samples at 44.
        assertEquals("data", new String(out, 36, 4));
        assertEquals(16000, header.getInt(40));
        assertEquals(44 + 16000, out.length);
        assertEquals(1, out[44]);
        // The last byte comes from second 2, because the end at 3 s is not included.
        assertEquals(2, out[out.length - 1]);
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data", "duration"}, "is_ringtone != 0", null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(tone.getAbsolutePath(), c.getString(0));
            // The duration column is in milliseconds: 16000 frames / 8000 per second = 2000.
            assertEquals(2000, c.getLong(1));
        }
    }

    @Test
    public void badRangeEmptyNameAndOtherFormatAreRefused() throws Exception {
        File song = TestMedia.wav(dir, "song.wav", 5);
        RingdroidEditActivity activity = save(song, "3", "1", "tone");
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.ringdroid_msg_bad_range), ShadowToast.getTextOfLatestToast());
        activity = save(song, "1", "3", " ");
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.ringdroid_msg_empty_name), ShadowToast.getTextOfLatestToast());
        // Only song.wav is left, so neither refused save wrote a file.
        assertEquals(1, dir.list().length);

        File ogg = new File(dir, "song.ogg");
        Files.write(ogg.toPath(), new byte[]{'O', 'g', 'g', 'S'});
        // SoundFile.open gives null for a name ending neither in .wav nor .mp3, whatever the bytes
        // are.
        activity = save(ogg, "0", "1", "tone");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(app.getString(R.string.ringdroid_msg_unsupported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mp3CutKeepsWholeFramesInRange() throws Exception {
        // An ID3v2 tag of 20 bytes, then 192 MPEG-1 layer III frames (128 kbps, 44.1 kHz: 417 bytes,
        // 1152 samples each) of zero payload but for the frame's number in its fifth byte.
        File song = new File(dir, "song.mp3");
        try (FileOutputStream out = new FileOutputStream(song)) {
            // The last four size bytes are 7-bit groups, 0,0,0,20 = 20, and flags 0 mean no
            // footer, so the first frame starts at 10 + 20 = 30.
            out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20});
            out.write(new byte[20]);
            for (int i = 0; i < 192; i++) {
                byte[] frame = new byte[417];
                // FF FB 90 00 reads as sync, MPEG-1, layer III, bitrate index 9 (128 kbps), rate
                // index 0 (44100 Hz) and no padding, so the size is 144 * 128000 / 44100 = 417.
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) 0x90;
                frame[4] = (byte) i;
                out.write(frame);
            }
        }
        // Each frame lasts 1152 / 44100 ≈ 0.026122 s; frame 38 starts at 0.9927 s and frame 115 at
        // 3.004 s, so only 39 to 114 fall in range.
        RingdroidEditActivity activity = save(song, "1", "3", "tone");

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        byte[] out = Files.readAllBytes(new File(dir, "tone.mp3").toPath());
        // Frames 39 (1.019 s) to 114 (2.978 s) start within 1..3 s.
        assertEquals(76 * 417, out.length);
        for (int i = 0; i < 76; i++) {
            assertEquals((byte) 0xFF, out[i * 417]);
            assertEquals((byte) 0xFB, out[i * 417 + 1]);
            // The fifth byte was set to the frame's number, which shows that the frames were
            // copied in order from 39 on.
            assertEquals((byte) (39 + i), out[i * 417 + 4]);
        }
    }
}
