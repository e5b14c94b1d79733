/*
 * Shows the device's albums in a two-column grid and lets the user open an album, shuffle or load
 * its songs, or replace its cover art. showLoading hides the grid and message, loadItems refills
 * the albums list from PlaylistUtils, and showResults shows either the grid or an empty message.
 * Tapping an item's more button records selectedPosition before opening the action dialog.
 * shuffleSongs, loadSongs and the cover-art result all read the album at that index later, so it
 * has to stay set between those calls.
 */
package com.gallatra.musicplayer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.adapter.AlbumAdapter;
import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.utils.AlbumArtUtils;
import com.gallatra.musicplayer.utils.BitmapLoader;
import com.gallatra.musicplayer.util.PlaylistUtils;
import com.gallatra.musicplayer.util.ToastUtils;
import com.gallatra.musicplayer.utils.UriPathResolver;
import com.gallatra.musicplayer.model.Album;

import java.util.ArrayList;
import java.util.List;

public class AlbumFragment extends BaseListFragment {

    /**
     * Backing list shared by reference with the adapter; it is cleared and refilled in place, so
     * the adapter sees new contents without being recreated.
     */
    private List<Album> albums;
    private AlbumAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Set only by the more-button listener; the shuffle, load and cover-art callbacks read the
     * album at this index afterwards.
     */
    private int selectedPosition;
    private TextView emptyText;
    private View loadingLayout;

    public static AlbumFragment newInstance() {
        return new AlbumFragment();
    }

    @Override
    protected void setupViews(View view) {
        // The list and adapter are created here, and every other method uses them, so setupViews
        // has to run before any of them.
        albums = new ArrayList<>();
        adapter = new AlbumAdapter(getActivity(), albums, this::openAlbum);
        adapter.setMoreListener(position -> {
            selectedPosition = position;
            // MODE_ALBUM selects the action set for albums, with a change-cover action.
            ItemActionDialog dialog = ItemActionDialog.newInstance(ItemActionDialog.MODE_ALBUM, this);
            dialog.show(requireActivity().getSupportFragmentManager(), null);
        });

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setAdapter(adapter);
        emptyText = view.findViewById(R.id.text_no_item);
        loadingLayout = view.findViewById(R.id.loading_layout);
    }

    @Override
    protected void shuffleSongs() {
        // Passes the album id with mode 5, which tells PlaylistUtils.shuffleAll that this is an
        // album id.
        PlaylistUtils.shuffleAll(getActivity(), songs, albums.get(selectedPosition).getId(), 5);
    }

    @Override
    protected void loadSongs() {
        // Clearing first means a repeated load replaces the inherited songs list instead of
        // appending duplicates.
        songs.clear();
        // Builds a selection string from the album id, e.g. id 42 gives "album_id = 42", which is
        // passed to PlaylistUtils.getSongs.
        songs.addAll(PlaylistUtils.getSongs(getActivity(), "album_id = " + albums.get(selectedPosition).getId()));
    }

    @Override
    protected void showLoading() {
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void loadItems() {
        albums.clear();
        albums.addAll(PlaylistUtils.getAlbums(getContext()));
    }

    @Override
    protected void showResults() {
        loadingLayout.setVisibility(View.GONE);
        // With no albums the grid stays hidden, as showLoading left it, and only the no-album
        // message is shown.
        if (albums.isEmpty()) {
            emptyText.setText(R.string.no_have_album);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    private void openAlbum(int position) {
        // Open album detail
        Album album = albums.get(position);
        long albumId = album.getId();
        String title = album.getTitle();
        // Subtitle joins artist, track count and the num_of_songs string, e.g. artist X with 12
        // tracks gives "X . 12 " followed by that string.
        String subTitle = album.getArtist() + " . " + album.getNumOfTracks() + " "
                + getString(R.string.num_of_songs);

        // Replacing the content area and adding the transaction to the back stack lets Back return
        // to this grid.
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, AlbumDetailFragment.newInstance(albumId,
                title, subTitle, album.getArtist()));
        transaction.addToBackStack(null);
        transaction.commit();

        // The full-screen ad is requested only when the current millisecond count is even, so
        // roughly half of album opens trigger it.
        if (System.currentTimeMillis() % 2 == 0)
            ((MainActivity) requireActivity()).showFullAd();
    }

    @Override
    public void onRename() {

    }

    @Override
    public void onDelete() {

    }

    @Override
    public void onChangeAlbumArt() {
        // Asks for any image through a content picker; the result comes back in onActivityResult
        // under request code 258.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 258);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled picks are ignored, so data is only read after
        // RESULT_OK.
        if (requestCode == 258 && resultCode == Activity.RESULT_OK) {
            Uri selectedImage = data.getData();
            // The content Uri is resolved to a file path for BitmapLoader, which also receives the
            // screen width in pixels.
            String selectedPath = UriPathResolver.getPath(getContext(), selectedImage);
            DisplayMetrics dm = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            Bitmap bitmap = new BitmapLoader(getContext()).loadBitmap(selectedPath, dm.widthPixels);
            // On success only the changed grid cell is redrawn and MainActivity refreshes the
            // player; on failure a short toast is shown.
            if (AlbumArtUtils.saveAlbumArt(getContext(), bitmap, albums.get(selectedPosition).getId())) {
                adapter.notifyItemChanged(selectedPosition);
                ((MainActivity) requireActivity()).refreshPlayer();
            } else {
                ToastUtils.show(getContext(), getString(R.string.msg_change_album_art_fail), Toast.LENGTH_SHORT);
            }
        }
    }
}
