/*
 * Lets the user choose a playlist for one song, either by tapping an existing playlist or by
 * typing a name. The song id travels in the arguments and is read back in onCreate, and the
 * playlists are loaded when the dialog is built and kept for the name check. Both paths end in a
 * PlaylistPickListener call that carries the song id. A typed name that matches an existing title,
 * ignoring case, is reported as an existing pick with that playlist's id.
 */
package com.gallatra.musicplayer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.adapter.PlayListAdapter;
import com.gallatra.musicplayer.listener.OnItemClickListener;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.util.DialogUtils;
import com.gallatra.musicplayer.util.PlaylistUtils;
import com.gallatra.musicplayer.model.PlayList;

import java.util.List;

public class PlaylistPickerDialog extends DialogFragment {
    /**
     * Not saved in the arguments, so after the system recreates the dialog it is null and choices
     * report nothing.
     */
    private PlaylistPickListener listener;
    private List<PlayList> playlists;
    private long songId;

    public PlaylistPickerDialog() {
        // Required empty public constructor
    }

    /**
     * The only place the song id is set; onCreate reads the arguments without a null check, so a
     * dialog built with the bare constructor fails there.
     */
    public static PlaylistPickerDialog newInstance(long songId, PlaylistPickListener listener) {
        PlaylistPickerDialog f = new PlaylistPickerDialog();
        Bundle b = new Bundle();
        b.putLong("song_id", songId);
        f.setArguments(b);
        f.listener = listener;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        songId = getArguments().getLong("song_id");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        if (window != null) {
            window.getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //	Get the layout inflater
        LayoutInflater li = getActivity().getLayoutInflater();
        View content = li.inflate(R.layout.dialog_choose_playlist, null);
        RecyclerView recyclerView = content.findViewById(R.id.rv_playlist);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Loaded each time the dialog is built; addSongToPlaylist checks typed names against this
        // same list.
        playlists = PlaylistUtils.getPlaylists(getActivity());
        PlayListAdapter adapter = new PlayListAdapter(getActivity(), playlists,
                PlayListAdapter.TYPE_TITLE_ONLY, new OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Reports the tapped playlist's title and the song id through
                // onNewPlaylistCreated, then closes.
                if (listener != null)
                    listener.onNewPlaylistCreated(playlists.get(pos).getTitle(), songId);
                dismiss();
            }
        });
        recyclerView.setAdapter(adapter);
        content.findViewById(R.id.create_new).setOnClickListener(v -> {
            AppLinkUtils.prepareInput(getActivity());
            DialogUtils.showInputDialog(getActivity(), getString(R.string.create_new), null,
                    getString(R.string.msg_playlist_name_empty), new DialogUtils.InputListener() {
                        @Override
                        public void onInput(String name) {
                            addSongToPlaylist(name);
                        }
                    });
            // Closes the picker right after the input dialog opens; the name arrives later through
            // onInput, which still uses this instance's playlists and listener.
            dismiss();
        });
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(content);
        return builder.create();
    }


    /**
     * Scans in list order and the first title equal to name, ignoring case, wins. For example,
     * "rock" with a playlist "Rock" calls onExistingPlaylistPicked with Rock's id, while "Jazz"
     * with no match calls onNewPlaylistCreated("Jazz", songId).
     */
    private void addSongToPlaylist(String name) {
        for (PlayList item : playlists) {
            if (name.equalsIgnoreCase(item.getTitle())) {
                //if playlist already existed
                if (listener != null) {
                    listener.onExistingPlaylistPicked(item.getId(), name, songId);
                }
                return;
            }
        }
        if (listener != null) {
            listener.onNewPlaylistCreated(name, songId);
        }
    }

    public interface PlaylistPickListener {
        void onNewPlaylistCreated(String playlistName, long songId);

        void onExistingPlaylistPicked(long playlistId, String playlistName, long songId);
    }
}
