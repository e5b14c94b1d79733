/*
 * Plays the shared queue in PlaybackState from an Android service. Commands arrive as intent
 * actions in onStartCommand and become play, pause, next, previous or shuffle steps. Each step
 * that changes song goes through playAt and then start, which load one file into the single static
 * MediaPlayer. The player and loadedSongId are static so the public static getters, seekTo and
 * applySpeed can reach them from other classes, and they answer 0 or do nothing once onDestroy has
 * cleared them. The last song started is saved to preferences, and restoreQueue reads those keys
 * back when the service is created with an empty queue.
 */
package com.gallatra.musicplayer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.gallatra.musicplayer.fragment.SongListFragment;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.util.AppLog;
import com.gallatra.musicplayer.util.PlaybackState;
import com.gallatra.musicplayer.util.PlaylistUtils;
import com.gallatra.musicplayer.util.SpeedPrefs;
import com.gallatra.musicplayer.visualizer.VisualizerManager;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays PlaybackState's queue with one MediaPlayer and tells the screens each change through a
 * local broadcast. In shuffle mode shuffleList holds every queue position but the current one:
 * next takes its first and puts the current at its end, previous takes its last and puts the
 * current at its front, so next then previous comes back to the same song.
 */
public class PlaybackService extends Service implements MediaPlayer.OnCompletionListener {
    /**
     * Action of the local broadcast built by send; EXTRA_MESSAGE carries one of the MESSAGE_ codes
     * below, and EXTRA_SONG carries the song when there is one.
     */
    public static final String ACTION_PLAYBACK_UPDATE = "com.gallatra.musicplayer.PLAYBACK_UPDATE";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_SONG = "song";
    /**
     * MESSAGE_SONG_CHANGED comes with the song started or restored, and MESSAGE_SONG_REMOVED with
     * a song dropped because its file is gone; MESSAGE_PLAY_STATE_CHANGED carries no song.
     */
    public static final int MESSAGE_SONG_CHANGED = 1;
    public static final int MESSAGE_PLAY_STATE_CHANGED = 2;
    public static final int MESSAGE_SONG_REMOVED = 3;

    /**
     * Null before onCreate and after onDestroy, which is why every static method below checks it
     * before use.
     */
    private static MediaPlayer player;
    /** Id of the song loaded in the player, -1 when none is. */
    private static long loadedSongId = -1;

    /**
     * The handler runs the sleep timer's pause. timerPause is one fixed Runnable, so
     * removeCallbacks can find and cancel the one posted earlier.
     */
    private final Handler handler = new Handler();
    private final Runnable timerPause = this::pause;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives no interface; commands come as start intents handled in onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A new player has nothing loaded, so loadedSongId is reset along with it.
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        loadedSongId = -1;
        // Only an empty queue is restored; a queue the screens already filled is kept as it is.
        if (PlaybackState.playingList.isEmpty()) {
            restoreQueue();
        }
        // The visualizer follows this player's audio session, so it can only be attached once the
        // player exists.
        VisualizerManager.getInstance().attach(this, player.getAudioSessionId());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action becomes the empty string, because a switch on a null String
        // throws; the empty string matches no case.
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        switch (action) {
            case "action_play":
                play();
                break;
            case "action_pause":
                pause();
                break;
            case "action_next":
                playNext();
                break;
            case "action_previous":
                playPrevious();
                break;
            case "action_play_shuffle":
                // Shuffle play records which list the queue came from, then takes the first
                // position of a freshly built shuffled order and plays it.
                PlaybackState.songListId = intent.getLongExtra("song_list_id", -1);
                PlaybackState.folderPath = intent.getStringExtra("path_folder");
                if (!PlaybackState.playingList.isEmpty()) {
                    PlaybackState.createShuffleList();
                    playAt(PlaybackState.shuffleList.remove(0));
                }
                break;
            case "action_time_countdown":
                startCountdown();
                break;
            case "action_enable_visualizer":
                VisualizerManager.getInstance().attach(this, player.getAudioSessionId());
                break;
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated to repeat a
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reaching the end of a song does what the next button does, so playback wraps round or
        // shuffles on by itself.
        playNext();
    }

    @Override
    public void onDestroy() {
        // The pending sleep-timer pause is cancelled first, so it cannot run after the service is
        // gone.
        handler.removeCallbacks(timerPause);
        VisualizerManager.getInstance().release();
        player.release();
        // With the player null and loadedSongId -1, getPosition, getDuration and seekTo do nothing
        // from here on, and applySpeed as well.
        player = null;
        loadedSongId = -1;
        PlaybackState.isPlaying = false;
        super.onDestroy();
    }

    /** Plays the current song of the queue, or resumes it when it is the one paused. */
    private void play() {
        // An out-of-range position, such as -1 after the queue emptied, plays nothing.
        int pos = PlaybackState.currentPosition;
        if (pos < 0 || pos >= PlaybackState.playingList.size()) {
            return;
        }
        // Another song is loaded, or none is (loadedSongId -1), so the current song is loaded from
        // its start instead of being resumed.
        if (PlaybackState.playingList.get(pos).getId() != loadedSongId) {
            playAt(pos);
            return;
        }
        // Speed is applied after start because applySpeed only acts on a player that is playing.
        if (!player.isPlaying()) {
            player.start();
            applySpeed(this);
        }
        setPlaying(true);
    }

    private void pause() {
        // With nothing loaded the player is not touched, but the state is still set to paused and
        // broadcast.
        if (loadedSongId != -1 && player.isPlaying()) {
            player.pause();
        }
        setPlaying(false);
    }

    private void playNext() {
        int size = PlaybackState.playingList.size();
        if (size == 0) {
            return;
        }
        int cur = PlaybackState.currentPosition;
        // Shuffle is used only with two or more songs; with one song the plain branch wraps back
        // to position 0.
        if (PlaybackState.isShuffle && size > 1) {
            // Makes sure shuffleList is every position but cur, so the remove below has an entry
            // to take.
            checkShuffleList(cur);
            int next = PlaybackState.shuffleList.remove(0);
            // A cur outside the queue (-1 when nothing is current) is not put back. Example: queue
            // of 4, cur 2, shuffleList [3,0,1]: 3 is played and the list becomes [0,1,2].
            if (cur >= 0 && cur < size) {
                PlaybackState.shuffleList.add(cur);
            }
            playAt(next);
        } else {
            // In order, wrapping: with 5 songs, cur 4 goes to 0, and cur -1 also goes to 0.
            playAt(cur + 1 < size ? cur + 1 : 0);
        }
    }

    private void playPrevious() {
        int size = PlaybackState.playingList.size();
        if (size == 0) {
            return;
        }
        int cur = PlaybackState.currentPosition;
        if (PlaybackState.isShuffle && size > 1) {
            checkShuffleList(cur);
            // The last entry is the song that next handed off, so previous undoes next. Continuing
            // the example above: with [0,1,2] and 3 playing, previous plays 2 and leaves [3,0,1].
            int previous = PlaybackState.shuffleList.remove(PlaybackState.shuffleList.size() - 1);
            if (cur >= 0 && cur < size) {
                PlaybackState.shuffleList.add(0, cur);
            }
            playAt(previous);
        } else {
            // In order, wrapping: cur 0 and cur -1 go to the last song, and a cur equal to size
            // (past the end after a removal) goes to size - 1.
            playAt(cur > 0 && cur <= size ? cur - 1 : size - 1);
        }
    }

    /** Rebuilds shuffleList when it is not every position but the current (a new queue). */
    private void checkShuffleList(int cur) {
        // The positions shuffleList should hold: each queue index except cur.
        Set<Integer> expected = new HashSet<>();
        for (int i = 0; i < PlaybackState.playingList.size(); i++) {
            if (i != cur) {
                expected.add(i);
            }
        }
        // The size check catches duplicates that the set comparison alone would miss: [1,1,2] and
        // {1,2} differ only in length.
        if (PlaybackState.shuffleList.size() != expected.size()
                || !expected.equals(new HashSet<>(PlaybackState.shuffleList))) {
            PlaybackState.createShuffleList();
            // cur is taken out of the new order, since the current song is never in shuffleList.
            PlaybackState.shuffleList.remove((Integer) cur);
        }
    }

    /** Starts the song at pos; a song whose file is gone is dropped and the one after it tried. */
    private void playAt(int pos) {
        // The loop removes songs from the queue itself, so each pass reads its current size.
        List<Song> list = PlaybackState.playingList;
        while (!list.isEmpty()) {
            // An index past the end wraps to the first song, both for a caller's index and after a
            // removal at the last index.
            if (pos >= list.size()) {
                pos = 0;
            }
            Song song = list.get(pos);
            if (new File(song.getPath()).exists()) {
                start(pos, song);
                return;
            }
            // Removing at pos shifts the following song into pos, so the next pass tries that song
            // without moving the index.
            list.remove(pos);
            // shuffleList holds queue positions, so it is told about the removal too.
            PlaybackState.removeFromShuffleList(pos);
            // A removal before the current song moves that song down one index, so currentPosition
            // keeps naming it. Example: current 5, pos 2 removed: current becomes 4.
            if (pos < PlaybackState.currentPosition) {
                PlaybackState.currentPosition--;
            }
            send(MESSAGE_SONG_REMOVED, song);
        }
        // Reached only when every song was missing and the queue is now empty: the player is
        // emptied and nothing is current.
        player.reset();
        loadedSongId = -1;
        PlaybackState.currentPosition = -1;
        PlaybackState.currentSongId = -1;
        setPlaying(false);
    }

    private void start(int pos, Song song) {
        try {
            // reset comes first because MediaPlayer accepts setDataSource only in its idle state.
            player.reset();
            player.setDataSource(song.getPath());
            // prepare loads the file on the calling thread; a file that cannot be read or decoded
            // throws here.
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            AppLog.error("PlaybackService", "Cannot play " + song.getPath());
            loadedSongId = -1;
            setPlaying(false);
            return;
        }
        // Set before applySpeed, which does nothing while loadedSongId is -1.
        loadedSongId = song.getId();
        applySpeed(this);
        PlaybackState.currentPosition = pos;
        PlaybackState.currentSongId = song.getId();
        // The Integer cast makes this remove the value pos, not the element at index pos.
        PlaybackState.shuffleList.remove((Integer) pos);
        PlaybackState.isPaused = false;
        PlaybackState.isPlaying = true;

        SharedPreferences pref = AppLinkUtils.getPreferences(this);
        // The song_pos, song_id, song_type, song_list_id and path_folder keys are what
        // restoreQueue reads back after a restart.
        pref.edit().putString("pref_list_history", history(pref, song.getId()))
                .putInt("song_pos", pos)
                .putLong("song_id", song.getId())
                .putInt("song_type", PlaybackState.songType)
                .putLong("song_list_id", PlaybackState.songListId)
                .putString("path_folder", PlaybackState.folderPath)
                .apply();
        send(MESSAGE_SONG_CHANGED, song);
    }

    /** The history ids ("12,40,") with this one first, cut to pref_num_of_song_history ids. */
    private static String history(SharedPreferences pref, long songId) {
        // Example with max 3, id 7 and stored "5,7,9,2,": the result starts "7,", then adds 5,
        // skips the old 7, adds 9, and stops at count 3 before 2, giving "7,5,9,".
        int max = pref.getInt("pref_num_of_song_history", 50);
        String id = String.valueOf(songId);
        StringBuilder result = new StringBuilder(id).append(',');
        int count = 1;
        for (String old : pref.getString("pref_list_history", "").split(",")) {
            if (count >= max) {
                break;
            }
            if (!old.isEmpty() && !old.equals(id)) {
                result.append(old).append(',');
                count++;
            }
        }
        return result.toString();
    }

    private void setPlaying(boolean playing) {
        PlaybackState.isPlaying = playing;
        // Playing and paused are set as opposites, and the screens are told either way, even when
        // nothing changed.
        PlaybackState.isPaused = !playing;
        send(MESSAGE_PLAY_STATE_CHANGED, null);
    }

    private void send(int message, Song song) {
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        Intent intent = new Intent(ACTION_PLAYBACK_UPDATE);
        intent.putExtra(EXTRA_MESSAGE, message);
        if (song != null) {
            intent.putExtra(EXTRA_SONG, song);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Pauses when the sleep timer set in VideoTimerDialog runs out; a disabled timer cancels. */
    private void startCountdown() {
        // Any earlier timer is cancelled first, so each countdown command replaces the previous
        // one, and a disabled timer leaves none.
        handler.removeCallbacks(timerPause);
        SharedPreferences pref = AppLinkUtils.getPreferences(this);
        if (pref.getBoolean("pref_enable_video_timer", false)) {
            // The end is the saved start time plus the minutes: for 30 minutes, start + 1,800,000
            // ms. If the end has already passed, the delay is 0 and the pause happens at once.
            long end = pref.getLong("pref_video_start_timer", 0)
                    + pref.getInt("pref_video_time_countdown", 0) * DateUtils.MINUTE_IN_MILLIS;
            handler.postDelayed(timerPause, Math.max(0, end - System.currentTimeMillis()));
        }
    }

    /**
     * Brings back the last queue SongListFragment saved, loaded as it loads it, paused, at the
     * last song started where it stands in that list (at the saved position otherwise).
     */
    private void restoreQueue() {
        SharedPreferences pref = AppLinkUtils.getPreferences(this);
        // A type not listed below, including the default 7, loads every song with no selection.
        int type = pref.getInt("song_type", 7);
        long listId = pref.getLong("song_list_id", -1);
        String folder = pref.getString("path_folder", null);
        List<Song> songs;
        switch (type) {
            case 4:
                songs = PlaylistUtils.getSongs(this, SongListFragment.ARTIST_SELECTION + listId);
                break;
            case 5:
                songs = PlaylistUtils.getSongs(this, SongListFragment.ALBUM_SELECTION + listId);
                break;
            case 2:
                songs = PlaylistUtils.getRecentSongs(this);
                break;
            case 1:
                songs = PlaylistUtils.getFavoriteSongs(this);
                break;
            case 3:
                songs = PlaylistUtils.getPlaylistSongs(this, listId);
                break;
            case 8:
                songs = PlaylistUtils.getFolderSongs(this, folder);
                break;
            default:
                songs = PlaylistUtils.getSongs(this, null);
        }
        // With nothing to restore, the queue stays empty and currentPosition is left as it was.
        if (songs == null || songs.isEmpty()) {
            return;
        }
        PlaybackState.playingList.addAll(songs);
        PlaybackState.songType = type;
        PlaybackState.songListId = listId;
        PlaybackState.folderPath = folder;
        // The saved position is only a fallback: a song with the saved id anywhere in the list
        // wins, so the same song is found even if the order changed. With several matches, the
        // last one wins.
        int pos = pref.getInt("song_pos", 0);
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == pref.getLong("song_id", -1)) {
                pos = i;
            }
        }
        // Clamped into the list: a saved position beyond a shorter list ends on its last song.
        PlaybackState.currentPosition = Math.max(0, Math.min(pos, songs.size() - 1));
        PlaybackState.currentSongId = songs.get(PlaybackState.currentPosition).getId();
        // The queue is restored paused with nothing loaded, so the first play goes through playAt
        // and loads the file.
        PlaybackState.isPaused = true;
        PlaybackState.isPlaying = false;
        send(MESSAGE_SONG_CHANGED, songs.get(PlaybackState.currentPosition));
    }

    /** Applies SpeedPrefs' speed and pitch to the playing song. */
    public static void applySpeed(Context context) {
        // A paused or missing player is left alone; play and start call this again once the song
        // is playing.
        if (player != null && loadedSongId != -1 && player.isPlaying()) {
            player.setPlaybackParams(new PlaybackParams()
                    .setSpeed(SpeedPrefs.getSpeed(context))
                    .setPitch(SpeedPrefs.getPitchSpeed(context)));
        }
    }

    /** Position of the loaded song in ms, 0 when none is. */
    public static int getPosition() {
        return player != null && loadedSongId != -1 ? player.getCurrentPosition() : 0;
    }

    public static int getDuration() {
        // Length of the loaded song in ms, 0 when there is no player or nothing is loaded.
        return player != null && loadedSongId != -1 ? player.getDuration() : 0;
    }

    public static void seekTo(int ms) {
        // Ignored when there is no player or nothing is loaded.
        if (player != null && loadedSongId != -1) {
            player.seekTo(ms);
        }
    }

    public static int getAudioSessionId() {
        // 0 when there is no player.
        return player != null ? player.getAudioSessionId() : 0;
    }
}
