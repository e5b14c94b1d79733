/*
 * Shows the current play queue with an ad banner and handles song taps and per-song actions. The
 * list used is PlaybackState.playingList itself, not a copy. Tapping a song writes the shared
 * PlaybackState fields and calls PlaybackCommands.play. The more button stores selectedPosition
 * and opens SongActionDialog, whose callbacks act on the song at that index. Delete and rename
 * change the file on disk, then the record through AppLinkUtils, then the queue, and report the
 * change to MainActivity through onSongChanged. The public notify and scroll methods let other
 * code redraw the list after playback changes.
 */
package com.gallatra.musicplayer.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ReallyApps.music.player.videoplayer.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.gallatra.musicplayer.adapter.SongAdapter;
import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.playback.PlaybackCommands;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.util.AppLog;
import com.gallatra.musicplayer.util.DialogUtils;
import com.gallatra.musicplayer.util.PlaybackState;
import com.gallatra.musicplayer.util.PlaylistUtils;
import com.gallatra.musicplayer.util.ToastUtils;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.ringdroid.RingdroidEditActivity;

import java.io.File;
import java.util.List;

public class SongListFragment2 extends Fragment implements PlaylistPickerDialog.PlaylistPickListener, SongActionDialog.SongActionListener {

    private List<Song> songs;
    private SongAdapter songAdapter;
    /**
     * Index in songs of the song whose more button was last tapped; every action callback reads
     * the song at this index.
     */
    private int selectedPosition = 0;

    /**
     * Row of the song that was current before the last playSong switch, or -1;
     * notifyPlayingSongChanged uses it to redraw just two rows, then resets it to -1.
     */
    private int previousPlayingPosition = -1;
    /**
     * Row chosen by the last playSong switch, -1 until one happens.
     */
    private int playingPosition = -1;

    public static SongListFragment2 newInstance() {
        return new SongListFragment2();
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics_trans, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupSongList(view);
        setupAdBanner(view);
    }

    private void setupSongList(View view) {
        // The adapter shares the live queue list, so changes made to PlaybackState.playingList
        // elsewhere show up after a notify call.
        songs = PlaybackState.playingList;
        songAdapter = new SongAdapter(getContext(), songs, this::playSong);
        songAdapter.setMoreListener(position -> {
            // Out-of-range positions are ignored, so no dialog opens for a row that no longer
            // exists.
            if (position >= 0 && position < songs.size()) {
                selectedPosition = position;
                SongActionDialog dialog = SongActionDialog.newInstance(songs.get(position).getTitle(), true, this);
                dialog.show(requireActivity().getSupportFragmentManager(), null);
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.rv_list_songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(songAdapter);
    }

    private void setupAdBanner(View view) {
        final AdView adView = view.findViewById(R.id.adView);
        // The banner is shown only once an ad loads and is set to GONE on failure, so an empty ad
        // slot takes no space.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    private void confirmDeleteSong(Song song) {
        // Refuses to delete the song currently playing; e.g. with currentSongId 7, song id 7 gets
        // a toast and no confirm dialog.
        if (PlaybackState.currentSongId == song.getId()) {
            ToastUtils.show(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
            return;
        }
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.delete),
                getString(R.string.msg_confirm_delete_song), () -> deleteSong(song));
    }

    private void deleteSong(Song song) {
        File songFile = new File(song.getPath());
        // The record is removed only after the file delete succeeds; a file already missing still
        // has its record removed but reports failure.
        if (songFile.exists()) {
            if (songFile.delete()) {
                AppLinkUtils.deleteSongRecord(requireContext(), song.getId());
                // Finds the song's queue slot by id, stopping at the first match.
                for (int index = 0; index < PlaybackState.playingList.size(); index++) {
                    if (song.getId() == PlaybackState.playingList.get(index).getId()) {
                        // Removes this song's index from shuffleList and brings the indices above
                        // it down by one, so shuffleList keeps one entry per queue slot. Example:
                        // with 5 songs and index 1 removed, 2..4 become 1..3.
                        PlaybackState.removeFromShuffleList(index);
                        PlaybackState.playingList.remove(song);
                        // Removing a song before the current one shifts the current index down;
                        // e.g. current 4 and removed 2 gives current 3, so the same song stays
                        // current.
                        if (index < PlaybackState.currentPosition) {
                            PlaybackState.currentPosition--;
                        }
                        break;
                    }
                }
                ((MainActivity) requireActivity()).onSongChanged(song, true);
                songAdapter.notifyDataSetChanged();
                ToastUtils.show(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
            }
        } else {
            AppLinkUtils.deleteSongRecord(requireContext(), song.getId());
            ToastUtils.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        }
    }

    private void renameSong(Song song) {
        DialogUtils.showInputDialog(getActivity(), getString(R.string.rename),
                song.getTitle(),
                getString(R.string.msg_song_title_empty),
                text -> {
                    String filePath = song.getPath();
                    // The extension includes the dot, such as ".mp3"; a path without a dot would
                    // make substring throw.
                    String extension = filePath.substring(filePath.lastIndexOf("."));
                    // Keeps the folder and extension and swaps the base name, e.g. /music/a.mp3
                    // renamed to b gives /music/b.mp3.
                    String newPath = filePath.substring(0, filePath.lastIndexOf("/")) + "/" + text + extension;
                    File oldFile = new File(filePath);
                    File newFile = new File(newPath);
                    // Refuses when a file with the new name already exists.
                    if (newFile.exists()) {
                        ToastUtils.show(getContext(), getString(R.string.msg_file_name_exist), Toast.LENGTH_SHORT);
                        return;
                    }
                    // The Song object is changed only after the rename succeeds on disk; the queue
                    // entry and MainActivity are updated only if the stored record update also
                    // succeeds.
                    if (oldFile.renameTo(newFile)) {
                        song.setTitle(text);
                        song.setPath(newPath);
                        songAdapter.notifyItemChanged(selectedPosition);
                        if (AppLinkUtils.updateSongRecord(getActivity(), song)) {
                            for (int i = 0; i < PlaybackState.playingList.size(); i++) {
                                if (song.getId() == PlaybackState.playingList.get(i).getId()) {
                                    PlaybackState.playingList.set(i, song);
                                    ((MainActivity) requireActivity()).onSongChanged(song, false);
                                    break;
                                }
                            }
                            ToastUtils.show(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
                        } else {
                            ToastUtils.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
                        }
                    } else {
                        ToastUtils.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
                    }
                });
    }

    public void notifySongsChanged() {
        if (songAdapter != null) {
            AppLog.debug("xxxx  notifySongChanged");
            songAdapter.notifyDataSetChanged();
        }
    }

    public void notifyPlayingSongChanged() {
        if (songAdapter != null) {
            // With a known previous row, only the old and new playing rows are redrawn; otherwise
            // the whole list is.
            if (previousPlayingPosition >= 0) {
                AppLog.debug("xxxx  notifySongChanged2 aaaaaaa");
                songAdapter.notifyItemChanged(previousPlayingPosition);
                songAdapter.notifyItemChanged(playingPosition);
                previousPlayingPosition = -1;
            } else {
                AppLog.debug("xxxx  notifySongChanged2");
                songAdapter.notifyDataSetChanged();
            }
        }
    }

    public void scrollToPlayingSong() {
        for (int i = 0; i < songs.size(); i++) {
            // Matches by id, not position, and stops at the first match; nothing happens if the
            // playing song is not in the list.
            if (songs.get(i).getId() == PlaybackState.currentSongId) {
                songAdapter.notifyPlayingChanged(i);
                break;
            }
        }
    }

    private void playSong(int position) {
        if (!PlaybackState.playingList.isEmpty() && (position < 0 || position > PlaybackState.playingList.size())) {
            return;
        }
        long newSongId = songs.get(position).getId();
        // Tapping the song that is already current only resumes it when paused and never restarts
        // it.
        if (newSongId == PlaybackState.currentSongId) {
            if (PlaybackState.isPaused) {
                PlaybackCommands.play(getActivity());
            }
            return;
        }
        // Records the row of the old current song before currentSongId is overwritten, so
        // notifyPlayingSongChanged can redraw it.
        int i = 0;
        for (Song song : songs) {
            if (PlaybackState.currentSongId == song.getId()) {
                previousPlayingPosition = i;
                break;
            }
            i++;
        }
        // All shared state is written before PlaybackCommands.play is called.
        playingPosition = position;
        PlaybackState.isPaused = false;
        PlaybackState.currentPosition = position;
        PlaybackState.currentSongId = songs.get(position).getId();
        PlaybackCommands.play(getActivity());
    }

    @Override
    public void onPlayNext() {

    }

    @Override
    public void onAddToQueue() {

    }

    @Override
    public void onAddToPlaylist() {
        PlaylistPickerDialog dialog = PlaylistPickerDialog.newInstance(songs.get(selectedPosition).getId(),
                this);
        dialog.show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onSetAsRingtone() {
        // From API 23 (M) on, setting a ringtone needs the write-settings permission. Without it,
        // the user is offered the system settings screen for this package under request code 20,
        // and the ringtone is set in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getActivity())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.title_need_permissions);
                builder.setMessage(R.string.dialog_need_write_setting_permission_msg);
                builder.setPositiveButton(R.string.goto_settings, (dialog, which) ->
                        startActivityForResult(new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + requireActivity().getPackageName())), 20));
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
                return;
            }
        }
        AppLinkUtils.setRingtone(requireContext(), songs.get(selectedPosition));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 20 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getActivity())) {
                // The index is checked again because the shared list may have changed while the
                // settings screen was open.
                if (selectedPosition >= 0 && selectedPosition < songs.size()) {
                    AppLinkUtils.setRingtone(requireContext(), songs.get(selectedPosition));
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.write_settings_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSend() {
        AppLinkUtils.shareFile(getActivity(), songs.get(selectedPosition).getPath());
    }

    @Override
    public void onDetails() {
        Song song = songs.get(selectedPosition);

        // Builds a three-line message of artist, album and path, each led by its localized label.
        String details = getString(R.string.artist) + ": " + song.getArtist()
                + "\n" + getString(R.string.album) + ": " + song.getAlbum()
                + "\n" + getString(R.string.path) + ": " + song.getPath();
        DialogUtils.showMessageDialog(getActivity(), song.getTitle(), details, null);
    }

    @Override
    public void onRename() {
        renameSong(songs.get(selectedPosition));
    }

    @Override
    public void onDelete() {
        confirmDeleteSong(songs.get(selectedPosition));
    }

    @Override
    public void onCut() {
        // Pauses playback before opening the editor, unless it is already paused.
        if (!PlaybackState.isPaused) {
            PlaybackCommands.pause(getActivity());
        }
        String songPath = songs.get(selectedPosition).getPath();
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            // The editor receives the song's file path in the "file_name" extra.
            intent.putExtra("file_name", songPath);
            startActivityForResult(intent, 32);
            ((MainActivity)requireActivity()).showFullAd();
        } catch (Exception e) {
            // If the editor cannot be started, the error is logged and nothing else changes.
            ThrowableExtension.printStackTrace(e);
            Log.e("Ringdroid", "Couldn't start editor");
        }

    }

    @Override
    public void onExistingPlaylistPicked(long playlistId, String playlistTitle, long songId) {
        // After the user confirms, the existing playlist is deleted and a new one with the same
        // title is created from this song id.
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.playlist_exist), getString(R.string.msg_overwrite),
                () -> {
                    PlaylistUtils.deletePlaylist(getActivity(), playlistId);
                    PlaylistUtils.createPlaylist(getActivity(), playlistTitle, songId);
                    ((MainActivity) requireActivity()).onPlaybackUpdated();
                });
    }

    @Override
    public void onNewPlaylistCreated(String title, long songId) {
        // Creates the playlist with the given title and song id, then MainActivity's
        // onPlaybackUpdated is called.
        PlaylistUtils.createPlaylist(getActivity(), title, songId);
        ((MainActivity) requireActivity()).onPlaybackUpdated();
    }
}
