/*
 * Opens the song named by the intent through SoundFile, then fills in its title, its length and
 * default start, end and ringtone name. Save checks these fields before writing anything. A file
 * SoundFile cannot open ends the activity with a toast before the layout is set, so every later
 * step can treat sound as non-null.
 */
package com.gallatra.ringdroid;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ReallyApps.music.player.videoplayer.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * The ringtone cutter, opened with ACTION_EDIT and the song's path in "file_name": Save writes the
 * part between the start and end times to a new file beside the song, records it in MediaStore as
 * a ringtone and finishes with RESULT_OK.
 */
public class RingdroidEditActivity extends AppCompatActivity {
    private SoundFile sound;
    private EditText startText;
    private EditText endText;
    private EditText nameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra is handled the same way as an unreadable file.
        String path = getIntent().getStringExtra("file_name");
        try {
            sound = path == null ? null : SoundFile.open(new File(path));
        } catch (IOException | RuntimeException e) {
            sound = null; // unreadable or malformed: refused like any other format
        }
        if (sound == null) {
            Toast.makeText(this, R.string.ringdroid_msg_unsupported, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_ringdroid_edit);
        // Strips only the last extension, so song.live.mp3 gives song.live.
        String title = sound.file.getName().replaceFirst("\\.[^.]*$", "");
        ((TextView) findViewById(R.id.text_song_name)).setText(title);
        ((TextView) findViewById(R.id.text_song_length)).setText(getString(R.string.ringdroid_length, seconds(sound.duration)));
        startText = findViewById(R.id.edit_start);
        endText = findViewById(R.id.edit_end);
        nameText = findViewById(R.id.edit_ringtone_name);
        startText.setText(seconds(0));
        endText.setText(seconds(sound.duration));
        nameText.setText(getString(R.string.ringdroid_default_name, title));
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
    }

    /**
     * Locale.US keeps the decimal point a dot so Double.parseDouble can read the fields back, e.g.
     * 12.3456 gives 12.35.
     */
    private static String seconds(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private void save() {
        double start, end;
        try {
            start = Double.parseDouble(startText.getText().toString());
            end = Double.parseDouble(endText.getText().toString());
        } catch (NumberFormatException e) {
            // Text that won't parse becomes -1, which the range check below rejects.
            start = end = -1;
        }
        String name = nameText.getText().toString().trim();
        // Start must be from 0 up to just below the duration, and end must be greater than start;
        // an end past the duration passes and is clipped at write time, e.g. for a 30 s song, 5 to
        // 40 writes 5 to 30.
        if (start < 0 || end <= start || start >= sound.duration) {
            Toast.makeText(this, R.string.ringdroid_msg_bad_range, Toast.LENGTH_SHORT).show();
            return;
        }
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.ringdroid_msg_empty_name, Toast.LENGTH_SHORT).show();
            return;
        }
        // MP3 input gives name.mp3, and any other format gives name.wav, in the same folder as the
        // song.
        File out = new File(sound.file.getParentFile(), name + (sound.mp3 ? ".mp3" : ".wav"));
        // An existing file is never overwritten; the user must choose another name.
        if (out.exists()) {
            Toast.makeText(this, R.string.ringdroid_msg_exists, Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri = null;
        try {
            // write returns the length actually written in seconds, which is stored as DURATION in
            // milliseconds, e.g. 25.0 gives 25000.
            double length = sound.write(start, Math.min(end, sound.duration), out);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, out.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, name);
            values.put(MediaStore.MediaColumns.SIZE, out.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, sound.mimeType);
            values.put(MediaStore.Audio.AudioColumns.DURATION, Math.round(length * 1000));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IOException | RuntimeException e) {
            // a failed write or an unreachable media provider leaves no file behind
        }
        // uri stays null when the write, the insert or the provider fails; deleting the file
        // removes a partial or unrecorded output, so a retry with the same name is not stopped by
        // the exists check.
        if (uri == null) {
            out.delete();
            Toast.makeText(this, R.string.ringdroid_msg_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, R.string.ringdroid_msg_saved, Toast.LENGTH_SHORT).show();
        // The caller receives the new MediaStore Uri as the result data.
        setResult(RESULT_OK, new Intent().setData(uri));
        finish();
    }
}
