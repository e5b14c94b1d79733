/*
 * Hosts the home screen: a toolbar, a tabbed ViewPager of six pages and a banner ad.
 * HomePagerAdapter creates the pages in this fragment's child FragmentManager. The public methods
 * later find the current page, or a fixed one, by the tag that adapter gives it and forward song
 * removals, replacements, scrolling and reloads when the page has the right type. The host is
 * remembered in onAttach only when it is a MainActivity. The toolbar navigation button uses it to
 * open the drawer, and onStart and onStop use it to unlock and lock the drawer.
 */
package com.gallatra.musicplayer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ReallyApps.music.player.videoplayer.R;
import com.bsoft.core.BannerAdLoader;
import com.google.android.gms.ads.AdSize;
import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.model.Song;

public class HomeFragment extends Fragment {
	/**
	 * Maps the six fixed positions to page fragments and tab titles. refreshFavorites and
	 * refreshPlaylists look pages up through these PAGE_ constants, so reordering pages means
	 * keeping both switches and those lookups in step.
	 */
	private class HomePagerAdapter extends FragmentPagerAdapter {
		static final int PAGE_ALL_SONGS = 0;
		static final int PAGE_ALBUMS = 1;
		static final int PAGE_ARTISTS = 2;
		static final int PAGE_PLAYLISTS = 3;
		static final int PAGE_FAVORITES = 4;
		static final int PAGE_HISTORY = 5;

		static final int PAGE_COUNT = 6;

		HomePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The three song-list pages differ only in the title and integer arguments passed. The
			// default branch is never reached because ViewPager asks only for positions below
			// getCount.
			switch (position) {
				case PAGE_ALL_SONGS:
					return SongListFragment.newInstance(7,
						HomeFragment.this.getString(R.string.title_all_musics), -1);
				case PAGE_ALBUMS:
					return AlbumFragment.newInstance();
				case PAGE_ARTISTS:
					return ArtistListFragment.newInstance();
				case PAGE_PLAYLISTS:
					return PlaylistFragment.newInstance();
				case PAGE_FAVORITES:
					return  SongListFragment.newInstance(1,
                            HomeFragment.this.getString(R.string.title_all_favorites), -3);
				case PAGE_HISTORY:
					return  SongListFragment.newInstance(2,
                            HomeFragment.this.getString(R.string.title_all_history), -2);
				default:
					return null;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case PAGE_ALL_SONGS:
					return HomeFragment.this.getString(R.string.title_all_musics);
				case PAGE_ALBUMS:
					return HomeFragment.this.getString(R.string.albums);
				case PAGE_ARTISTS:
					return HomeFragment.this.getString(R.string.artists);
				case PAGE_PLAYLISTS:
					return HomeFragment.this.getString(R.string.playlists);
				case PAGE_FAVORITES:
					return HomeFragment.this.getString(R.string.title_all_favorites);
				case PAGE_HISTORY:
					return HomeFragment.this.getString(R.string.history);
				default:
					return null;
			}
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}
	}

	private ViewPager viewPager;
	/**
	 * Stays null when the host is not a MainActivity; every use checks for that, so the drawer
	 * actions are then skipped.
	 */
	private MainActivity mainActivity = null;

	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (getActivity() instanceof MainActivity) {
			this.mainActivity = (MainActivity) getActivity();
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// setupTabs assigns viewPager, which the toolbar menu listener and all the public page
		// methods dereference, so none of them may run before this method completes.
		setupToolbar(view);
		setupTabs(view);
		setupAdBanner(view);
	}

	private void setupAdBanner(View view) {
		FrameLayout adContainerView = view.findViewById(R.id.fl_banner_ad);
		new BannerAdLoader(getContext(), adContainerView)
				.setAdSize(AdSize.SMART_BANNER)
				.setAdUnitId(getString(R.string.smart_banner_ad_id))
				.load();
	}

	private void setupToolbar(View view) {
		Toolbar toolbar = view.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.nav_music);
		toolbar.setNavigationIcon(R.drawable.ic_nav);
		toolbar.setNavigationOnClickListener(v -> {
			if (mainActivity != null) {
				mainActivity.openDrawer();
			}
		});
		toolbar.inflateMenu(R.menu.menu_main);
		// Search is handled here. Any other item goes to the page currently shown, and the click
		// counts as consumed only if that page is a SongListFragment that handles it.
		toolbar.setOnMenuItemClickListener(menuItem -> {
			if (menuItem.getItemId() == R.id.action_search) {
				openFragment(SearchFragment.newInstance());
				return true;
			}
			Fragment page = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem());
			return page instanceof SongListFragment && ((SongListFragment) page).onMenuItemClick(menuItem);
		});
	}

	private void openFragment(Fragment fragment) {
		// requireActivity throws IllegalStateException if the fragment is detached. The new screen
		// is pushed onto the back stack so Back returns to the home screen.
		FragmentManager fm = requireActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_layout, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	private void setupTabs(View root) {
		TabLayout tabLayout = root.findViewById(R.id.tab_layout);
		viewPager = root.findViewById(R.id.view_pager);
		// The child FragmentManager is used because the pages live inside this fragment, and it is
		// also where every tag lookup below searches.
		HomePagerAdapter adapter = new HomePagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(adapter);
		// Called after setAdapter so the tabs are built from getPageTitle for each page.
		tabLayout.setupWithViewPager(viewPager);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Unlocking here and locking closed in onStop means the drawer can be opened only while
		// this screen is started.
		if (mainActivity != null) {
			mainActivity.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
	}

	@Override
	public void onStop() {
		if (mainActivity != null) {
			mainActivity.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		super.onStop();
	}

	// pages are looked up by the tag FragmentPagerAdapter gives them: android:switcher:<pager id>:<position>
	public void removeSongFromCurrentPage(Song song) {
		// If the current page has not been created yet, findFragmentByTag returns null, which
		// fails the instanceof check just like a non-song page, and nothing happens.
		Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem());
		if (fragment instanceof SongListFragment) {
			((SongListFragment) fragment).removeSong(song);
		}
	}

	public void scrollCurrentPageToPlaying() {
		Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem());
		if (fragment instanceof SongListFragment) {
			((SongListFragment) fragment).scrollToPlaying();
		}
	}

	public void scrollCurrentPageToPlayingQuietly() {
		Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem());
		if (fragment instanceof SongListFragment) {
			((SongListFragment) fragment).scrollToPlayingQuietly();
		}
	}

	public void updateSongInCurrentPage(Song song, boolean isRemove) {
		Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem());
		if (fragment instanceof SongListFragment) {
			// isRemove chooses between dropping the song from the current list and replacing its
			// entry with the updated song.
			if (isRemove) {
				((SongListFragment) fragment).removeSong(song);
			} else {
				((SongListFragment) fragment).replaceSong(song);
			}
		}
	}

	public void refreshFavorites() {
		// Uses the fixed favorites position rather than the current item. The favorites page
		// therefore reloads even while another tab is shown, provided the adapter has already
		// created it.
		Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + HomePagerAdapter.PAGE_FAVORITES);
		if (fragment instanceof SongListFragment) {
			((SongListFragment) fragment).loadSongs();
		}
	}

	public void refreshPlaylists() {
		// Same fixed-position lookup for the playlists page, which reloads only if it already
		// exists.
		Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + HomePagerAdapter.PAGE_PLAYLISTS);
		if (fragment instanceof PlaylistFragment) {
			((PlaylistFragment) fragment).reloadData();
		}
	}
}
