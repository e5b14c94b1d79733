/*
 * Lists the device's artists in a RecyclerView and fills in the abstract steps of
 * BaseListFragment. loadItems refills the artist list off the UI thread, while showLoading and
 * showResults switch between the loading layout, the empty text and the list. Tapping a row opens
 * ArtistDetailFragment in place of the main content. Tapping a row's more button records
 * selectedPosition and opens ItemActionDialog; the base class then runs loadSongs for that artist
 * before calling shuffleSongs or a queue helper. The rename, album-art and delete callbacks do
 * nothing here.
 */
package com.gallatra.musicplayer.fragment;

import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.adapter.ArtistAdapter;
import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.listener.OnItemClickListener;
import com.gallatra.musicplayer.listener.OnMoreClickListener;
import com.gallatra.musicplayer.model.Artist;
import com.gallatra.musicplayer.util.PlaylistUtils;

import java.util.ArrayList;
import java.util.List;

public class ArtistListFragment extends BaseListFragment {
    /**
     * The adapter holds this same list object, so the list is cleared and refilled rather than
     * replaced. It is filled on a worker thread by loadItems and read by the adapter on the UI
     * thread.
     */
    private List<Artist> artists = new ArrayList<>();
    private ArtistAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private int selectedPosition;
    private View loadingLayout;

    public static ArtistListFragment newInstance() {
        return new ArtistListFragment();
    }


    @Override
    protected void setupViews(View v) {
        // The new list is created before the adapter so that the field and the adapter share one
        // instance; assigning a different list to artists later would leave the adapter showing
        // the old one.
        artists = new ArrayList<>();
        adapter = new ArtistAdapter(getActivity(), artists, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                openArtist(position);
            }
        });
        adapter.setMoreListener(new OnMoreClickListener() {
            @Override
            public void onMoreClick(int position) {
                // Kept so that the later dialog-driven steps, loadSongs and shuffleSongs, know
                // which artist the chosen action applies to.
                selectedPosition = position;
                ItemActionDialog.newInstance(ArtistListFragment.this)
                        .show(requireActivity().getSupportFragmentManager(), null);
            }
        });

        recyclerView = v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        emptyView = v.findViewById(R.id.text_no_item);
        loadingLayout = v.findViewById(R.id.loading_layout);
    }


    @Override
    protected void shuffleSongs() {
        // Called on the UI thread after loadSongs has filled songs. It passes the artist's id
        // together with the same type value 4 that ArtistDetailFragment gives SongListFragment for
        // an artist's songs.
        PlaylistUtils.shuffleAll(getActivity(), songs, artists.get(selectedPosition).getId(), 4);
    }

    @Override
    protected void loadSongs() {
        songs.clear();
        // Builds a MediaStore selection from the artist id, for example "artist_id = 12" for id
        // 12. It runs inside ActionTask.doInBackground on a pool thread.
        songs.addAll(PlaylistUtils.getSongs(getActivity(), MediaStore.Audio.Media.ARTIST_ID + " = " + artists.get(selectedPosition).getId()));
    }

    @Override
    protected void showLoading() {
        emptyView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void loadItems() {
        artists.clear();
        artists.addAll(PlaylistUtils.getArtists(getContext()));
    }

    @Override
    protected void showResults() {
        loadingLayout.setVisibility(View.GONE);
        // The recycler view stays GONE in the empty case, because showLoading hid it; only the
        // empty text is shown.
        if (artists.isEmpty()) {
            emptyView.setText(R.string.no_have_artist);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRename() {

    }

    @Override
    public void onChangeAlbumArt() {

    }

    @Override
    public void onDelete() {
    }

    private void openArtist(int position) {
        Artist artist = artists.get(position);
        long artistId = artist.getId();
        String artistName = artist.getTitle();
        // For an artist with 7 tracks this gives "7 " followed by the localized num_of_songs text,
        // shown as the detail line in the toolbar.
        String detail = artist.getNumOfTrack() + " " + getString(R.string.num_of_songs);

        FragmentManager manager = requireActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        ArtistDetailFragment artistFragment = ArtistDetailFragment.newInstance(
                artistId,
                artistName,
                detail);
        transaction.replace(R.id.content_layout, artistFragment);
        // Adding the transaction to the back stack lets Back return to this list instead of
        // leaving the screen.
        transaction.addToBackStack(null);
        transaction.commit();

        // Shows MainActivity's full-screen ad only when the current time in milliseconds is even,
        // so roughly one artist open in two. The cast requires the host activity to be
        // MainActivity.
        if (System.currentTimeMillis() % 2 == 0)
            ((MainActivity) requireActivity()).showFullAd();
    }
}
