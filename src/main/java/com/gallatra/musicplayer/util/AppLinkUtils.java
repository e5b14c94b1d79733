/*
 * Static helpers shared across the app: the default SharedPreferences, clock text built from
 * milliseconds, and song or file actions that go to Android or to other apps through intents and
 * the MediaStore content provider. No helper keeps state of its own; each call works from the
 * Context it is given.
 */
package com.gallatra.musicplayer.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.utils.PreferenceUtils;

import java.io.File;
import java.util.Locale;

/** The app's preferences, time text, and the song actions that go to the system or other apps. */
public class AppLinkUtils {
    /**
     * PlaybackService saves and restores its queue keys through this default preferences file.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String formatDuration(long millis) {
        // Integer division drops leftover milliseconds. Examples: 65,500 ms gives "1:05", and
        // 3,725,000 ms gives "1:02:05".
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Offers the file to other apps. */
    public static void shareFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(path.matches("(?i).*\\.(mp4|m4v|3gp|mkv|webm|avi)") ? "video/*" : "audio/*");
        // Another app gets a content Uri with read permission granted, not a raw file path.
        intent.putExtra(Intent.EXTRA_STREAM, FileUtil.getUriForFile(context, new File(path)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));
    }

    /** Makes the song the phone's ringtone; false when the system refuses. */
    public static boolean setRingtone(Context context, Song song) {
        // The song id is its MediaStore audio row id, so this Uri names that row.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        try {
            ContentValues values = new ContentValues();
            // The row is marked as a ringtone before it becomes the default. A refusal such as a
            // SecurityException is a RuntimeException, so it ends in false with no toast.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
            context.getContentResolver().update(uri, values, null, null);
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
        } catch (RuntimeException e) {
            AppLog.error("AppLinkUtils", "Cannot set ringtone: " + e);
            return false;
        }
        ToastUtils.show(context, context.getString(R.string.msg_ringtone_set, song.getTitle()), Toast.LENGTH_SHORT);
        return true;
    }

    /** Removes the song's record from MediaStore and one song from its folder's count; the rows removed. */
    public static int deleteSongRecord(Context context, long songId) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        String folder = null;
        // The path is read before the row is deleted, since it cannot be asked for afterwards; its
        // parent directory is the key in the folder counts.
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                folder = new File(c.getString(0)).getParent();
            }
        }
        int rows = context.getContentResolver().delete(uri, null, null);
        SharedPreferences folders = PreferenceUtils.getFolderPreferences(context);
        // Counts change only when a row was really deleted and the folder is counted. A count that
        // falls to zero removes the key, so 1 becomes no entry rather than 0.
        if (rows > 0 && folder != null && folders.contains(folder)) {
            int count = folders.getInt(folder, 0) - 1;
            if (count > 0) {
                folders.edit().putInt(folder, count).apply();
            } else {
                folders.edit().remove(folder).apply();
            }
        }
        return rows;
    }

    /** Writes the song's title and path to its MediaStore record. */
    public static boolean updateSongRecord(Context context, Song song) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, song.getTitle());
        values.put(MediaStore.Audio.Media.DATA, song.getPath());
        // DISPLAY_NAME follows the file name of the new path, so a rename updates both.
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, new File(song.getPath()).getName());
        // True when at least one row changed.
        return context.getContentResolver().update(ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId()), values, null, null) > 0;
    }

    /** The store page of an app, in the store app or else in the browser. */
    public static void openStore(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the market scheme, the same intent, flags kept, is sent to the
            // web page instead.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    /** A mail to the given address with the subject filled in. */
    public static void sendFeedback(Activity activity, String subject, String email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing mail app is only logged; the user sees nothing.
            AppLog.error("AppLinkUtils", "No mail app: " + e);
        }
    }

    /** Shows the soft keyboard for a text field about to appear. */
    public static void prepareInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_FORCED keeps the keyboard up until it is hidden on purpose; the call toggles,
            // so a keyboard already showing is hidden.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
}
