/*
 * Shows one playlist's songs. newInstance packs the playlist id, name and detail text into the
 * arguments, and onViewCreated reads them back to set up the toolbar and thumbnail and to embed a
 * SongListFragment for that playlist.
 */
package com.gallatra.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.ReallyApps.music.player.videoplayer.R;

public class PlaylistDetailFragment extends BaseDetailFragment {

    private static final String KEY_PLAYLIST_NAME = "playlistName";
    private static final String KEY_PLAYLIST_ID = "playlistId";
    private static final String KEY_PLAYLIST_DETAIL = "playlistDetail";

    public static PlaylistDetailFragment newInstance(long id, String title, String detail) {
        PlaylistDetailFragment fragment = new PlaylistDetailFragment();

        Bundle args = new Bundle();
        args.putLong(KEY_PLAYLIST_ID, id);
        args.putString(KEY_PLAYLIST_NAME, title);
        args.putString(KEY_PLAYLIST_DETAIL, detail);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getArguments is null unless the fragment was built with newInstance, so that factory is
        // the required way to create it.
        final String playlistName = getArguments().getString(KEY_PLAYLIST_NAME);
        final long playlistId = getArguments().getLong(KEY_PLAYLIST_ID);
        final String detail = getArguments().getString(KEY_PLAYLIST_DETAIL);

        setupToolbar(view, playlistName, detail);
        ((ImageView) view.findViewById(R.id.thumbnail)).setImageResource(
                R.drawable.ic_playlist_default_2
        );
        showSongList(SongListFragment.newInstance(3,
                playlistName, playlistId));
    }
}
