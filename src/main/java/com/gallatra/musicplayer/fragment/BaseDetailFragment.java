/*
 * Base for detail screens that show a song list in a child fragment under a toolbar with back,
 * search and shuffle controls, a song-count line and a banner ad. A subclass inflates the shared
 * detail layout through onCreateView, calls setupToolbar with that view, then calls showSongList
 * to put a SongListFragment in the list container. The public refresh, update and reload methods
 * each look up that child in the container and forward to it, doing nothing when the container
 * holds no SongListFragment. showSongCount writes to the count view that setupToolbar binds, so
 * setupToolbar must run first.
 */
package com.gallatra.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ReallyApps.music.player.videoplayer.R;
import com.bsoft.core.BannerAdHelper;
import com.google.android.gms.ads.AdSize;
import com.gallatra.musicplayer.model.Song;

public class BaseDetailFragment extends Fragment {
    /**
     * Bound in setupToolbar and null until then, so showSongCount can only be called after it.
     */
    protected TextView countView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    /**
     * Back pops the activity's back stack. Search replaces the activity's content area and is
     * added to the back stack, so Back returns to this screen.
     */
    protected void setupToolbar(View view, String title, String subtitle) {
        Toolbar toolbar =  view.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener((View v) ->
                requireActivity().getSupportFragmentManager().popBackStack()
        );
        toolbar.inflateMenu(R.menu.menu_detail);
        toolbar.setOnMenuItemClickListener((MenuItem item) -> {
            // Returns true only for search, marking that item as handled.
            if (item.getItemId() == R.id.action_search) {
                FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_layout, SearchFragment.newInstance());
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            }
            return false;
        });
        countView =  view.findViewById(R.id.text_detail);
        countView.setText(subtitle);
        // The child is looked up at click time, so shuffle follows whichever list a later
        // showSongList put in the container.
        view.findViewById(R.id.btn_shuffle).setOnClickListener((View v) -> {
            Fragment f = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
            if (f instanceof SongListFragment) ((SongListFragment) f).shuffleAll();
        });
        setupAdBanner(view);
    }

    private void setupAdBanner(View view) {
        FrameLayout adLayout = view.findViewById(R.id.admob_banner);
        new BannerAdHelper(getContext(), adLayout)
                .setAdSize(AdSize.SMART_BANNER)
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .load();
    }

    /**
     * Uses the child manager because the list container sits inside this fragment's view; nothing
     * goes on the back stack, so a new list replaces the old one outright.
     */
    protected void showSongList(SongListFragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_list_song, fragment);
        transaction.commit();
    }

    public void refreshSongs() {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (f instanceof SongListFragment) ((SongListFragment) f).scrollToPlayingQuietly();
    }

    public void handleSongMessage(Message msg) {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        // A non-null msg.obj must be a Song, which is removed from the list; a null obj means
        // scroll to the playing song instead.
        if (f instanceof SongListFragment) if (msg.obj != null) ((SongListFragment) f).removeSong((Song) msg.obj); else((SongListFragment) f).scrollToPlaying();
    }

    public void updateSong(Song song, boolean remove) {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (f instanceof SongListFragment) if (remove) ((SongListFragment) f).removeSong(song); else   ((SongListFragment) f).replaceSong(song);
    }

    public void reloadSongList() {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (f instanceof SongListFragment) ((SongListFragment) f).loadSongs();
    }

    @SuppressLint("SetTextI18n")
    public void showSongCount(int numSong) {
        // For example, 12 gives "12 " followed by the num_of_songs string.
        countView.setText(numSong + " " + getString(R.string.num_of_songs));
    }
}
