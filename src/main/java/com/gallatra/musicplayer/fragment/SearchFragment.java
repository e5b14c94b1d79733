/*
 * Shows the songs found on the device in a list that narrows as the user types, and starts
 * playback or song actions from a chosen row. onViewCreated wires the toolbar, search box and
 * list, then starts a background SongLoader whose result fills allSongs. filterSongs copies the
 * matching subset into visibleSongs, which is the list the adapter draws. A row tap replaces the
 * shared PlaybackState queue with that one song, plays it and leaves the screen. The more button
 * records selectedPosition, which each SongActionDialog callback that uses the song reads back
 * from visibleSongs; onPlayNext and onAddToQueue edit PlaybackState.playingList and shuffleList
 * together so shuffle indices keep pointing at the same songs.
 */
package com.gallatra.musicplayer.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.adapter.SongAdapter;
import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.playback.PlaybackCommands;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.util.DialogUtils;
import com.gallatra.musicplayer.util.PlaybackState;
import com.gallatra.musicplayer.util.PlaylistUtils;
import com.gallatra.musicplayer.util.ToastUtils;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.ringdroid.RingdroidEditActivity;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the listener for both the song action menu and the playlist picker it opens,
 * so choices made in those dialogs come back to the methods below.
 */
public class SearchFragment extends Fragment implements PlaylistPickerDialog.PlaylistPickListener, SongActionDialog.SongActionListener {
    private View loadingLayout;
    private View emptyText;
    private RecyclerView recyclerView;
    private SearchView searchView;

    /**
     * Holds every loaded song and changes only in showSongs; filtering reads it and never modifies
     * it.
     */
    private List<Song> allSongs;
    /**
     * The adapter holds this same list object, so it is changed in place with clear and add rather
     * than reassigned; a new list here would leave the adapter drawing the old one.
     */
    private List<Song> visibleSongs;
    private SongAdapter adapter;

    /**
     * Set only by the more button and read by the action callbacks, so it indexes the filtered
     * visibleSongs, not allSongs.
     */
    private int selectedPosition;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar(view);
        setupViews(view);

        // Runs the load on the shared thread pool rather than the default serial AsyncTask
        // executor, so it does not queue behind other tasks.
        new SongLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> closeSearch());
    }

    private void setupViews(View view) {
        searchView = view.findViewById(R.id.search);
        searchView.onActionViewExpanded(); // keep search bar opening

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        // Filtering happens on every text change; submit returns true to mark the query as
        // handled, so the search box takes no further action on submit.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterSongs(newText);
                return true;
            }
        });

        loadingLayout = view.findViewById(R.id.loading_layout);
        emptyText = view.findViewById(R.id.text_no_item);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change in scroll state takes focus off the search box, which lets the
                // keyboard go away while the user scrolls.
                searchView.clearFocus();
            }
        });

        // setup adapter
        allSongs = new ArrayList<>();
        visibleSongs = new ArrayList<>();
        // The click callback receives an adapter position; playSong checks it against visibleSongs
        // before using it.
        adapter = new SongAdapter(getContext(), visibleSongs, this::playSong);
        adapter.setMoreListener(position -> {
            // show more menu
            selectedPosition = position;
            // The dialog shows the title and calls back into this fragment, which then reads the
            // song again at selectedPosition.
            SongActionDialog.newInstance(visibleSongs.get(position).getTitle(), false, true, this).show(requireActivity().getSupportFragmentManager(), null);
        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * Matches case-insensitively on the title alone. For example, the query "love" keeps "Lovely
     * Day" and "My Love" and drops any title without that substring.
     */
    private void filterSongs(String query) {
        visibleSongs.clear();
        // Only the blank test trims; a non-blank query is matched untrimmed, so "love " with a
        // trailing space does not match a title that ends in "Love". A query of only spaces shows
        // every song.
        if (query.trim().equals("")) {
            visibleSongs.addAll(allSongs);
        } else {
            for (Song song : allSongs) {
                if (song.getTitle().toLowerCase().contains(query.toLowerCase())) {
                    visibleSongs.add(song);
                }
            }
        }

        // Switches between the list and the empty text so that exactly one of them is visible
        // after each filter.
        if (visibleSongs.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged(); // Notify the adapter
    }

    private void playSong(int position) {
        // Guards the adapter position against the current visibleSongs, showing a toast instead of
        // playing when it is out of range.
        if (position < 0 || position >= visibleSongs.size()) {
            ToastUtils.show(getContext(), getString(R.string.cannot_play_song), Toast.LENGTH_SHORT);
            return;
        }

        // The shared state is fully set up as a one-song queue at position 0 before
        // PlaybackCommands.play is called.
        PlaybackState.isPaused = false;
        PlaybackState.playingList.clear();
        PlaybackState.playingList.add(visibleSongs.get(position));
        PlaybackState.currentPosition = 0;
        PlaybackState.songType = 7;
        PlaybackState.songListId = -1;
        PlaybackState.currentSongId = visibleSongs.get(position).getId();
        adapter.notifyDataSetChanged();
        PlaybackCommands.play(getActivity());
        ((MainActivity) requireActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        closeSearch();
    }

    private void closeSearch() {
        // Collapses the search view first, then pops the top back-stack entry to leave the screen.
        searchView.onActionViewCollapsed();
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onPlayNext() {
        // Refuses the song that is currently playing; otherwise takes it out of the queue and
        // reinserts it just after the current slot. Example: queue A,B,C,D playing C at 2, with B
        // chosen: removing B makes the queue A,C,D with current 1, then B goes in at 2, giving
        // A,C,B,D.
        Song song = visibleSongs.get(selectedPosition);

        // check if song in playing
        if (song.getId() == PlaybackState.currentSongId) {
            ToastUtils.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }

        // remove song in queue
        for (int i = 0; i < PlaybackState.playingList.size(); i++) {
            if (PlaybackState.playingList.get(i).getId() == song.getId()) {
                // A removal before the playing song shifts it down by one, so currentPosition is
                // lowered to keep pointing at it.
                if (i < PlaybackState.currentPosition) {
                    PlaybackState.currentPosition--;
                }

                // The shuffle entry dropped is i, and the indices above it come down by one: after
                // the removal the queue is one shorter. For a queue of 5 and i = 1, 2..4 become 1..3.
                PlaybackState.removeFromShuffleList(i);
                PlaybackState.playingList.remove(i);
            }
        }

        // add to play next
        PlaybackState.playingList.add(PlaybackState.currentPosition + 1, song);

        // correctly random order
        for (int i = 0; i < PlaybackState.shuffleList.size(); i++) {
            // Shuffle entries after the current slot move up by one to follow their songs past the
            // insertion; in the example, D moves from 2 to 3.
            int index = PlaybackState.shuffleList.get(i);
            if (index > PlaybackState.currentPosition) {
                PlaybackState.shuffleList.set(i, index + 1);
            }
        }

        // The inserted slot goes to the front of shuffleList, so in shuffle mode it also plays
        // next.
        PlaybackState.shuffleList.add(0, PlaybackState.currentPosition + 1);

        // update player
        ((MainActivity) requireActivity()).refreshPlayer();
        ToastUtils.show(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    @Override
    public void onRename() {
    }

    @Override
    public void onDelete() {
    }

    @Override
    public void onAddToQueue() {
        // Uses the same playing-song check as onPlayNext, then also refuses a song whose id
        // already appears anywhere in the queue.
        Song song = visibleSongs.get(selectedPosition);
        // check if song in playing
        if (song.getId() == PlaybackState.currentSongId) {
            ToastUtils.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }

        // check if song in queue
        for (int i = 0; i < PlaybackState.playingList.size(); i++) {
            if (PlaybackState.playingList.get(i).getId() == song.getId()) {
                ToastUtils.show(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
                return;
            }
        }

        // add to playing queue
        PlaybackState.playingList.add(song);

        // correctly random order
        PlaybackState.shuffleList.add(PlaybackState.playingList.size() - 1);

        // update player
        ((MainActivity) requireActivity()).refreshPlayer();
        ToastUtils.show(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
    }

    @Override
    public void onAddToPlaylist() {
        // Passes only the song id; the picker reports back through onExistingPlaylistPicked or
        // onNewPlaylistCreated.
        PlaylistPickerDialog.newInstance(visibleSongs.get(selectedPosition).getId(), this).show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onSetAsRingtone() {
        Song song = visibleSongs.get(selectedPosition);
        AppLinkUtils.setRingtone(requireActivity(), song);
    }

    @Override
    public void onSend() {
        Song song = visibleSongs.get(selectedPosition);
        AppLinkUtils.shareFile(getActivity(), song.getPath());
    }

    @Override
    public void onDetails() {
        Song song = visibleSongs.get(selectedPosition);
        // Builds a three-line body with literal labels and uses the title as the dialog heading.
        String msg = String.format("Artist: %s\nAlbum: %s\nPath: %s", song.getArtist(), song.getAlbum(), song.getPath());
        DialogUtils.showMessageDialog(getActivity(), song.getTitle(), msg, null);
    }

    @Override
    public void onCut() {
        // pause the playback
        if (!PlaybackState.isPaused)
            PlaybackCommands.pause(getActivity());

        String path = visibleSongs.get(selectedPosition).getPath();
        Intent intent;

        // The editor receives the song path under the "file_name" extra; the full-screen ad comes
        // after startActivityForResult in the same try block, so an exception while starting the
        // editor skips the ad and is only logged.
        try {
            intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("file_name", path);
            startActivityForResult(intent, 32);

            ((MainActivity) requireActivity()).showFullAd();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    @Override
    public void onExistingPlaylistPicked(long playlistId, String name, long songId) {
        // Overwrite means delete and recreate: the playlist with that id is removed and a new one
        // with the same name is made holding just this song. Both calls happen in the callback
        // passed to the confirm dialog.
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.playlist_exist), getString(R.string.msg_overwrite), () -> {
            PlaylistUtils.deletePlaylist(getActivity(), playlistId);
            PlaylistUtils.createPlaylist(getActivity(), name, songId);
        });
    }

    @Override
    public void onNewPlaylistCreated(String name, long songId) {
        PlaylistUtils.createPlaylist(getActivity(), name, songId);
    }

    /**
     * Called on the main thread with the loader's result; a null or empty result shows the empty
     * text and leaves allSongs empty.
     */
    private void showSongs(List<Song> songList) {
        loadingLayout.setVisibility(View.GONE);
        if (songList == null || songList.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            allSongs.clear();
            allSongs.addAll(songList);
            // A query typed while the songs loaded is applied to them; filterSongs also sets the
            // list and the empty text.
            filterSongs(searchView.getQuery().toString());
        }
    }

    /**
     * Shown from onPreExecute, before the background load starts, with the list and empty text
     * hidden.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }

    /**
     * Holds the fragment only weakly so a pending load does not keep a closed screen in memory;
     * each step looks the fragment up again and does nothing if it is gone.
     */
    private static class SongLoader extends AsyncTask<Void, Void, List<Song>> {
        WeakReference<SearchFragment> fragmentRef;

        SongLoader(SearchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showLoading();
            }
        }

        @Override
        protected List<Song> doInBackground(Void... voids) {
            List<Song> songList = null;
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Reads the songs on the worker thread; if the fragment is gone by then, null is
                // returned.
                songList = PlaylistUtils.getSongs(fragment.getContext(), null);
            }
            return songList;
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            deliver(songs);
        }

        /**
         * Runs on the main thread through onPostExecute and hands the result to showSongs only
         * while the fragment still exists.
         */
        protected void deliver(List<Song> songList) {
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showSongs(songList);
            }
        }
    }
}
