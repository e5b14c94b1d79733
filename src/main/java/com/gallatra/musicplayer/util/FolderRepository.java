/*
 * Reads rows from MediaStore's external video table into Video objects, and writes renames and
 * deletions back to it. One private query builds every list, sorted by display name. The folder
 * and history lists are built in memory from the full list, not by further queries. Videos are
 * matched by MediaStore row id, the same id that updateVideo and deleteVideo take.
 */
package com.gallatra.musicplayer.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallatra.musicplayer.model.Folder;
import com.gallatra.musicplayer.model.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The videos of MediaStore: all, by folder, the folders holding them, and the watched ones. */
public class FolderRepository {
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    /**
     * Columns are read by index in projection order, so the projection and the reads must change
     * together.
     */
    private static List<Video> query(Context context, String selection, String[] args) {
        List<Video> videos = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(VIDEOS, new String[]{"_id",
                "_display_name", "_data", "duration", "width", "height"}, selection, args, "_display_name")) {
            while (c != null && c.moveToNext()) {
                // Resolution is width "x" height only when both are positive, and null otherwise:
                // 1920 and 1080 give "1920x1080".
                String resolution = c.getInt(4) > 0 && c.getInt(5) > 0 ? c.getInt(4) + "x" + c.getInt(5) : null;
                videos.add(new Video(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), resolution));
            }
        }
        return videos;
    }

    public static List<Video> getAllVideos(Context context) {
        return query(context, null, null);
    }

    /** The videos under the folder, its subfolders' included. */
    public static List<Video> getVideos(Context context, String folderPath) {
        // The slash before % keeps a sibling folder with the same prefix, such as /Movies2 for
        // /Movies, from matching.
        return query(context, "_data LIKE ?", new String[]{folderPath + "/%"});
    }

    /** Each folder that holds videos, by name, with its number of videos. */
    public static List<Folder> getVideoFolders(Context context) {
        // Folders come out ordered by path with case ignored, and paths that differ only in case
        // share one entry.
        Map<String, Integer> counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Video video : getAllVideos(context)) {
            String parent = new File(video.getPath()).getParent();
            counts.put(parent, counts.containsKey(parent) ? counts.get(parent) + 1 : 1);
        }
        List<Folder> folders = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            File dir = new File(entry.getKey());
            Folder folder = new Folder();
            // The id is the folder's index in this list (0, 1, 2...), so it changes when folders
            // come or go.
            folder.setId(folders.size());
            folder.setName(dir.getName());
            folder.setPath(dir.getPath());
            folder.setParentDir(dir.getParent());
            // For these folders, the number of videos is stored in the song-count field.
            folder.setNumOfSongs(entry.getValue());
            folders.add(folder);
        }
        return folders;
    }

    /** The videos whose ids "pref_list_history_video" holds, newest first. */
    public static List<Video> getHistoryVideos(Context context) {
        Map<Long, Video> byId = new HashMap<>();
        for (Video video : getAllVideos(context)) {
            byId.put(video.getId(), video);
        }
        List<Video> videos = new ArrayList<>();
        String history = AppLinkUtils.getPreferences(context).getString("pref_list_history_video", "");
        for (String id : history.split(",")) {
            // Pieces that are not all digits, such as the empty piece after the trailing comma,
            // are skipped; an id whose video is gone gives null and is dropped.
            Video video = id.trim().matches("\\d+") ? byId.get(Long.parseLong(id.trim())) : null;
            // A video listed twice keeps only its first, newest place.
            if (video != null && !videos.contains(video)) {
                videos.add(video);
            }
        }
        return videos;
    }

    /** Records a renamed video: its file name (title) and path. */
    public static int updateVideo(Context context, String title, String path, long id) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, title);
        // TITLE is the name without its last extension: "clip.final.mp4" becomes "clip.final", and
        // a name with no dot is used whole.
        values.put(MediaStore.Video.Media.TITLE, title.contains(".") ? title.substring(0, title.lastIndexOf('.')) : title);
        values.put(MediaStore.Video.Media.DATA, path);
        // The number of rows updated, 0 when the id has no row.
        return context.getContentResolver().update(ContentUris.withAppendedId(VIDEOS, id), values, null, null);
    }

    /** Removes the video's record; the rows deleted. */
    public static int deleteVideo(Context context, long id) {
        return context.getContentResolver().delete(ContentUris.withAppendedId(VIDEOS, id), null, null);
    }
}
