/*
 * Lists the user's playlists in a vertical list and handles per-item actions: opening the detail
 * screen, shuffling or loading songs, renaming and deleting. The more button stores
 * selectedPosition before showing the action dialog. Every later callback (shuffle, load, rename,
 * delete) reads the playlist at that index. Rename and delete change the stored playlist through
 * PlaylistUtils first. The in-memory list and adapter are updated only when that call returns a
 * value above zero.
 */
package com.gallatra.musicplayer.fragment;

import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.adapter.PlayListAdapter;
import com.gallatra.musicplayer.util.DialogUtils;
import com.gallatra.musicplayer.util.PlaylistUtils;
import com.gallatra.musicplayer.util.ToastUtils;
import com.gallatra.musicplayer.model.PlayList;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends BaseListFragment {

    /**
     * Shared with the adapter by reference and refilled in place rather than replaced.
     */
    private List<PlayList> playlists;
    private PlayListAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Set by the more-button listener; shuffle, load, rename and delete all act on the playlist at
     * this index.
     */
    private int selectedPosition;
    private TextView emptyText;
    private View loadingLayout;

    public static PlaylistFragment newInstance() {
        return new PlaylistFragment();
    }

    @Override
    protected void setupViews(View view) {
        playlists = new ArrayList<>();
        // TYPE_FULL is passed as the adapter's display type, and row taps go to openPlaylist with
        // the row index.
        adapter = new PlayListAdapter(getActivity(), playlists, PlayListAdapter.TYPE_FULL,
                this::openPlaylist);
        adapter.setMoreListener(position -> {
            selectedPosition = position;
            // MODE_PLAYLIST selects the action set for playlists, while AlbumFragment uses MODE_ALBUM.
            ItemActionDialog dialog = ItemActionDialog.newInstance(ItemActionDialog.MODE_PLAYLIST, this);
            dialog.show(requireActivity().getSupportFragmentManager(), null);
        });

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        emptyText = view.findViewById(R.id.text_no_item);
        loadingLayout = view.findViewById(R.id.loading_layout);
    }

    @Override
    protected void shuffleSongs() {
        // Passes the playlist id with mode 3, which tells PlaylistUtils.shuffleAll what kind of id
        // this is.
        PlaylistUtils.shuffleAll(getActivity(), songs, playlists.get(selectedPosition).getId(),
                3);
    }

    @Override
    protected void loadSongs() {
        // Clearing first makes a second load replace the inherited songs list instead of appending
        // to it.
        songs.clear();
        songs.addAll(PlaylistUtils.getPlaylistSongs(getActivity(), playlists.get(selectedPosition).getId()));
    }

    @Override
    protected void showLoading() {
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void loadItems() {
        playlists.clear();
        playlists.addAll(PlaylistUtils.getPlaylists(getContext()));
    }

    @Override
    protected void showResults() {
        loadingLayout.setVisibility(View.GONE);
        // With no playlists the list stays hidden, as showLoading left it, and only the
        // no-playlist message shows.
        if (playlists.isEmpty()) {
            emptyText.setText(R.string.no_have_playlist);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    private void openPlaylist(int position) {
        // Open playlist detail
        PlayList playlist = playlists.get(position);
        long playlistId = playlist.getId();
        String title = playlist.getTitle();
        // Subtitle is the song count followed by the num_of_songs string, e.g. 8 songs gives "8 "
        // then that string; unlike albums, it has no artist.
        String subTitle = playlist.getNumOfSong() + " " + getString(R.string.num_of_songs);

        // Replacing the content area and adding the transaction to the back stack lets Back return
        // to this list.
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, PlaylistDetailFragment.newInstance(playlistId, title, subTitle));
        transaction.addToBackStack(null);
        transaction.commit();

        // The full-screen ad is requested only when the current millisecond count is even, about
        // half of playlist opens.
        if (System.currentTimeMillis() % 2 == 0)
            ((MainActivity) requireActivity()).showFullAd();
    }

    @Override
    public void onChangeAlbumArt() {

    }

    @Override
    public void onRename() {
        // Rename
        DialogUtils.showInputDialog(getContext(), getString(R.string.rename),
                playlists.get(selectedPosition).getTitle(),
                getString(R.string.msg_song_title_empty),
                text -> {
                    // Renames in storage first; the title in the list changes only when a result
                    // above zero comes back, so a failed rename leaves the old title shown.
                    if (PlaylistUtils.renamePlaylist(getContext(), playlists.get(selectedPosition).getId(), text) > 0) {
                        playlists.get(selectedPosition).setTitle(text);
                        adapter.notifyDataSetChanged();
                        ToastUtils.show(getContext(), getString(R.string.msg_rename_playlist_success), Toast.LENGTH_SHORT);
                    } else {
                        ToastUtils.show(getContext(), getString(R.string.msg_rename_playlist_failed), Toast.LENGTH_SHORT);
                    }
                });
    }

    @Override
    public void onDelete() {
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.delete),
                getString(R.string.msg_confirm_delete_playlist),
                () -> {
                    // The row is removed from the list only after the stored playlist is deleted
                    // with a result above zero.
                    if (PlaylistUtils.deletePlaylist(getActivity(), playlists.get(selectedPosition).getId()) > 0) {
                        playlists.remove(selectedPosition);
                        adapter.notifyDataSetChanged();
                        ToastUtils.show(getActivity(), getString(R.string.msg_delete_playlist_success), Toast.LENGTH_SHORT);
                        // Deleting the last playlist switches to the empty message here, because
                        // showResults is not run again after a delete.
                        if (playlists.isEmpty()) {
                            recyclerView.setVisibility(View.GONE);
                            emptyText.setText(R.string.no_have_playlist);
                            emptyText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        ToastUtils.show(getActivity(), getString(R.string.msg_delete_playlist_failed), Toast.LENGTH_SHORT);
                    }
                });
    }
}
