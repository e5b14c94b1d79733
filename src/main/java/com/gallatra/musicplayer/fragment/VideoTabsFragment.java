/*
 * Hosts the video section: a toolbar with a drawer button, a search item and a gift item, a
 * three-page ViewPager (all videos, folders, history) with tabs, a banner ad and a floating button
 * that resumes the last played video. Selecting a page swaps the search and gift items and asks
 * for the play-last button again. Search text goes only to the all-videos page. The preferences
 * play_last_video, last_video_path, last_video_title and last_video_time drive the button, and
 * onResume checks that the saved file still exists. Public methods let other code refresh child
 * pages, which it finds by the tags FragmentPagerAdapter gives them.
 */
package com.gallatra.musicplayer.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ReallyApps.music.player.videoplayer.R;
import com.bsoft.core.AdBannerBuilder;
import com.bsoft.core.DialogHelper;
import com.google.android.gms.ads.AdSize;
import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.playback.PlaybackCommands;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.util.PlaybackState;
import com.gallatra.musicplayer.exoplayer.VPlayerActivity;

import java.io.File;

public class VideoTabsFragment extends Fragment {

    /**
     * Page positions shared by the pager adapter, onPageChanged and getChildFragment; they must
     * match the order of getItem.
     */
    public static final int PAGE_VIDEO = 0;
    public static final int PAGE_FOLDERS = PAGE_VIDEO + 1;
    public static final int PAGE_HISTORY = PAGE_FOLDERS + 1;
    public static final int PAGE_EXTRA = PAGE_HISTORY + 1;

    private SearchView searchView;
    private MenuItem giftItem;
    private MenuItem searchItem;

    /**
     * Stays null when the host is not MainActivity, and every use checks for that.
     */
    private MainActivity activity = null;

    private SharedPreferences preferences;
    private FloatingActionButton playLastButton;

    public static VideoTabsFragment newInstance() {
        return new VideoTabsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof MainActivity)
            activity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (activity != null)
            activity.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // Set before setupViewPager, because the button's click listener, showPlayLastButton and
        // onResume all read it.
        preferences = AppLinkUtils.getPreferences(requireContext());

        setupToolbar(view);
        setupViewPager(view);
    }

    private void setupViewPager(View view) {
        FrameLayout adContainer = view.findViewById(R.id.admob_banner);
        AdBannerBuilder adBannerBuilder = new AdBannerBuilder(getContext(), adContainer);
        adBannerBuilder.setAdSize(AdSize.SMART_BANNER).setAdUnitId(getString(R.string.smart_banner_ad_id)).build();

        playLastButton = view.findViewById(R.id.btn_play_last_video);
        playLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String filePath = preferences.getString("last_video_path", null);
                // A null path means no video has been saved, so the click does nothing.
                if (filePath != null) {
                    if (!PlaybackState.isPaused)
                        PlaybackCommands.pause(getContext());
                    Intent intent = new Intent(getActivity(), VPlayerActivity.class);
                    intent.putExtra("video_name", preferences.getString("last_video_title", ""));
                    intent.putExtra("video_path", filePath);
                    // The saved time, a long defaulting to 0, is passed to the player with the
                    // path and title.
                    intent.putExtra("last_video_time", preferences.getLong("last_video_time", 0));
                    requireActivity().startActivity(intent);
                }
            }
        });

        VideoPagerAdapter adapter = new VideoPagerAdapter(getChildFragmentManager());
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        // A limit of 2 keeps all three pages alive from any selected page, so getChildFragment can
        // still find pages that are not shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
                // Every page change asks to show the button; showPlayLastButton does this only
                // when play_last_video is true.
                showPlayLastButton(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    public void showPlayLastButton(boolean shown){
        // The else pairs with if (shown), so both branches sit under the preference check; while
        // play_last_video is false the button is left as it is.
        if (preferences.getBoolean("play_last_video", false))
            if (shown) {
                if (!playLastButton.isShown())
                    playLastButton.show();
            }else if (playLastButton.isShown()) {
                playLastButton.hide();
            }
    }

    public void hidePlayLastButton(){
        // Unlike showPlayLastButton, this hides the button whatever the preference says.
        if (playLastButton.isShown()){
            playLastButton.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (preferences.getBoolean("play_last_video", false)) {
            String filePath = preferences.getString("last_video_path", null);
            // A saved path whose file is gone hides the button and clears the flag, so later
            // showPlayLastButton calls leave it hidden.
            if (filePath != null && new File(filePath).exists()) {
                playLastButton.show();
            } else {
                playLastButton.hide();
                preferences.edit().putBoolean("play_last_video", false).apply();
            }
        }else
            playLastButton.hide();
        searchView.clearFocus();
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_video);
        toolbar.setNavigationIcon(R.drawable.ic_nav);
        toolbar.setNavigationOnClickListener(v -> {
            // Focus is cleared before the drawer opens.
            searchView.clearFocus();
            if (activity != null) {
                activity.openDrawer();
            }
        });

        toolbar.inflateMenu(R.menu.menu_video);

        toolbar.setOnMenuItemClickListener(menuItem -> {
            int id = menuItem.getItemId();
            if (id == R.id.action_gift) {
                // The gift item shows the dialog and, when hosted by MainActivity, a full-screen
                // ad; false is returned for every item.
                DialogHelper.show(requireActivity().getSupportFragmentManager());
                if (activity != null) {
                    activity.showFullAd();
                }
            }
            return false;
        });

        searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchChildFragment(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchChildFragment(newText);
                return true;
            }
        });

        giftItem = toolbar.getMenu().findItem(R.id.action_gift);
        searchItem = toolbar.getMenu().findItem(R.id.action_search);

        // Hidden at first because page 0, which shows the search item instead, is selected first;
        // onPageChanged swaps the two.
        giftItem.setVisible(false);
    }

    private void searchChildFragment(String searchKey) {
        // Only the all-videos page takes queries; nothing happens if that page has not been
        // created yet, because findFragmentByTag then returns null.
        Fragment fragment = getChildFragment(PAGE_VIDEO);
        if (fragment instanceof VideoListFragment2) {
            ((VideoListFragment2) fragment).updateVideos(searchKey);
        }
    }

    private void onPageChanged(int position) {
        if (position == PAGE_VIDEO) {
            searchItem.setVisible(true);
            giftItem.setVisible(false);
        } else {
            // Leaving page 0 collapses the search, since no other page takes queries.
            collapseSearch();
            searchItem.setVisible(false);
            giftItem.setVisible(true);
        }
    }

    // FragmentPagerAdapter tags its pages with the pager id and the page position
    public Fragment getChildFragment(int pos) {
        // Example: the folders page has the tag "android:switcher:" + the pager id + ":1". The
        // result is null until the pager has created that page.
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + pos);
    }

    public void refreshFolderList(){
        Fragment folderFragment = getChildFragment(PAGE_FOLDERS);
        if (folderFragment instanceof FolderVideoFragment){
            ((FolderVideoFragment) folderFragment).loadFolders();
        }
    }

    public void clearSearchFocus(){
        if (!searchView.isIconified()){
            searchView.clearFocus();
        }
    }

    public boolean collapseSearch(){
        if (searchView.isIconified())
            return false;
        searchView.onActionViewCollapsed();
        return true;
    }

    /**
     * callerListType is the list type of the calling VideoListFragment2: 0 refreshes the history
     * page and any other value refreshes the all-videos page.
     */
    public void refreshTabPage(int callerListType){
        Fragment fragment;
        if (callerListType == 0) {
            fragment = getChildFragment(PAGE_HISTORY);
        }else {
            fragment = getChildFragment(PAGE_VIDEO);
        }
        // VideoListFragment2 pages refresh each other: the page built with type 0 refreshes the
        // history page, and the history page, built with type 2, refreshes the all-videos page.
        if (fragment instanceof VideoListFragment2){
            ((VideoListFragment2) fragment).loadVideos();
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment with the page's tag exists yet, so
     * the pages made here are found again by tag afterwards.
     */
    private class VideoPagerAdapter extends FragmentPagerAdapter {

        VideoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_VIDEO:
                    return VideoListFragment2.newInstance(0);
                case PAGE_FOLDERS:
                    return new FolderVideoFragment();
                case PAGE_HISTORY:
                    return VideoListFragment2.newInstance(2);
                // getCount is 3, so only positions 0 to 2 reach getItem.
                default:
                    return null;
            }
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case PAGE_VIDEO:
                    return getString(R.string.nav_video);
                case PAGE_FOLDERS:
                    return getString(R.string.folders);
                case PAGE_HISTORY:
                    return getString(R.string.history);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle.
            return 3;
        }
    }
}
