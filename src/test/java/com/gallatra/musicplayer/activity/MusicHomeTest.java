/*
 * Launches MainActivity through Phone on three short WAV songs in two folder trees, and checks the
 * music home: the songs page and its sort menu, playing and liking a song, the album, artist and
 * playlist pages, clearing history, and search with what a relaunch restores. setUp resets the
 * static PlaybackState and makes AsyncTasks run at once, so the lists are loaded once Phone.idle
 * returns. The helpers switch the home's ViewPager to a page, find that page's fragment by its
 * pager tag, and read or tap RecyclerView rows by the texts they show. Every action is followed by
 * idle, so started services and posted work have finished before anything is asserted.
 */
package com.gallatra.musicplayer.activity;

import android.app.Application;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.Phone;
import com.gallatra.musicplayer.TestMedia;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.service.PlaybackService;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.util.PlaybackState;
import com.gallatra.musicplayer.util.PlaylistUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The music home of MainActivity, as the launcher opens it, with songs the test makes. */
@RunWith(RobolectricTestRunner.class)
public class MusicHomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        // The lists load in AsyncTasks: run their background part at once, so idling shows them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // PlaybackState is static and outlives an activity, so a queue or flag left by an earlier
        // test would change what the bar shows and what a launch restores.
        PlaybackState.playingList.clear();
        PlaybackState.shuffleList.clear();
        PlaybackState.currentPosition = -1;
        PlaybackState.currentSongId = -1;
        PlaybackState.isPlaying = false;
        PlaybackState.isPaused = false;
        PlaybackState.isShuffle = false;
        TestMedia.register();
        File gold = TestMedia.folder("Music", "Queen", "Gold");
        // Bravo lasts 2 s and Alpha 3 s under Queen/Gold, and Charlie 4 s under Abba/Hits; scan
        // also hands these lengths to MediaPlayer, which is where a shown time such as 0:03 comes
        // from.
        TestMedia.wav(gold, "Bravo.wav", 2);
        TestMedia.wav(gold, "Alpha.wav", 3);
        TestMedia.wav(TestMedia.folder("Music", "Abba", "Hits"), "Charlie.wav", 4);
        TestMedia.scan(TestMedia.folder("Music"));
    }

    @Test
    public void homeListsScannedSongsAndMenuSortsThem() {
        activity = Phone.launch();
        RecyclerView list = page(0, R.id.rv_list_songs);
        assertTrue(Phone.texts(list).containsAll(Arrays.asList("Alpha", "Queen", "0:03", "Charlie", "Abba")));
        // titles reads the rows top to bottom, so these checks assert the order itself, not just
        // which songs are there.
        menu(R.id.menu_sort_by_za);
        assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), titles(list));
        menu(R.id.menu_sort_by_az);
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titles(list));
    }

    @Test
    public void tappedSongPlaysAndLikeAddsItToFavorites() {
        // a liked id that ends in Alpha's id, such as 12 for 2, is another song
        String other = "1" + songId("Alpha") + ",";
        // The favorites are ids each followed by a comma; the seeded entry is "1" and then Alpha's
        // id, such as "12," when Alpha is 2.
        AppLinkUtils.getPreferences(app).edit().putString("pref_list_favorites", other).apply();
        activity = Phone.launch();
        tap(page(0, R.id.rv_list_songs), "Alpha");
        assertTrue(PlaybackState.isPlaying);
        assertEquals("Alpha\nQueen", text(R.id.text_bar_song));
        assertEquals("0:03", text(R.id.text_total_time));
        View disc = (View) activity.findViewById(R.id.song_thumb).getParent();
        // Phone.launch turns on real view animations, so the spin shows up as an Animation set on
        // the disc's background.
        assertNotNull(disc.findViewById(R.id.song_background).getAnimation()); // it spins

        activity.findViewById(R.id.btn_like).performClick();
        Phone.idle();
        // Liking appends Alpha's id and a comma after the seeded entry, which is kept as it was.
        assertEquals(other + songId("Alpha") + ",", AppLinkUtils.getPreferences(app).getString("pref_list_favorites", ""));
        // Page 4 lists the favorites: only Alpha, with no row for the seeded id.
        assertEquals(Arrays.asList("Alpha"), titles(page(4, R.id.rv_list_songs)));
    }

    @Test
    public void albumArtistAndPlaylistPagesListTheirSongs() {
        long charlie = songId("Charlie");
        // The playlist is made before the launch, so the playlists page finds it when it loads.
        assertTrue(PlaylistUtils.createPlaylist(app, "Road trip", charlie));
        activity = Phone.launch();
        tap(page(1, R.id.recycler_view), "Gold");
        assertEquals(Arrays.asList("Alpha", "Bravo"), titles(detailList()));
        // Back leaves the detail list, and idle runs what that posts before the next page is
        // looked up.
        activity.onBackPressed();
        Phone.idle();
        tap(page(2, R.id.recycler_view), "Abba");
        assertEquals(Arrays.asList("Charlie"), titles(detailList()));
        activity.onBackPressed();
        Phone.idle();
        tap(page(3, R.id.recycler_view), "Road trip");
        assertEquals(Arrays.asList("Charlie"), titles(detailList()));
    }

    @Test
    public void clearHistoryEmptiesIt() {
        activity = Phone.launch();
        tap(page(0, R.id.rv_list_songs), "Bravo");
        // Page 5 is the history, which holds only the song just tapped.
        RecyclerView history = page(5, R.id.rv_list_songs);
        assertEquals(Arrays.asList("Bravo"), titles(history));
        menu(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // A cleared history is stored as an empty string, not removed, since the default here is
        // null.
        assertEquals("", AppLinkUtils.getPreferences(app).getString("pref_list_history", null));
        View page = (View) history.getParent();
        assertEquals(View.VISIBLE, page.findViewById(R.id.text_no_item).getVisibility());
        assertEquals(View.GONE, history.getVisibility());
        assertEquals(0, history.getAdapter().getItemCount()); // no cleared song is left to shuffle
    }

    @Test
    public void searchFiltersByTitleAndPlaysTheTappedResult() {
        activity = Phone.launch();
        // a query typed before the songs have loaded filters them when they come
        List<Runnable> loads = new ArrayList<>();
        // The loads are collected instead of run, so the query below is set while the songs page
        // still has no songs.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        menu(R.id.action_search);
        SearchView search = activity.findViewById(R.id.search);
        search.setQuery("ARL", false);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Running at once is restored before the collected loads run, so any load they start also
        // finishes, and the filter has to act on the list as it arrives.
        loads.forEach(Runnable::run);
        Phone.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.text_no_item).getVisibility());
        RecyclerView results = activity.findViewById(R.id.recycler_view);
        // Only Charlie contains "arl" when case is ignored, so the uppercase query still finds it
        // and nothing else.
        assertEquals(Arrays.asList("Charlie"), titles(results));
        tap(results, "Charlie");
        assertEquals("Charlie\nAbba", text(R.id.text_bar_song));
        assertEquals("0:04", text(R.id.text_total_time));
        assertTrue(PlaybackState.isPlaying);

        // a restart brings back the song played last, not the saved position in all songs
        Phone.service(PlaybackService.class).onDestroy();
        PlaybackState.playingList.clear();
        activity = Phone.launch();
        assertEquals("Charlie\nAbba", text(R.id.text_bar_song));

        // and a folder page's Shuffle brings back that folder's songs
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_item_folders, 0);
        Phone.idle();
        RecyclerView folders = activity.findViewById(R.id.recycler_view);
        View gold = folders.getChildAt(0);
        // Steps through the folder rows until one shows "Gold".
        for (int i = 0; !Phone.texts(gold).contains("Gold"); i++) {
            gold = folders.getChildAt(i);
        }
        // getX and getY are relative to folders, the view the touch is sent to, so the point falls
        // 1 pixel inside the Gold row.
        Phone.touch(folders, gold.getX() + 1, gold.getY() + 1);
        activity.findViewById(R.id.btn_shuffle).performClick();
        Phone.idle();
        Phone.service(PlaybackService.class).onDestroy();
        PlaybackState.playingList.clear();
        activity = Phone.launch();
        List<String> queue = new ArrayList<>();
        for (Song song : PlaybackState.playingList) {
            queue.add(song.getTitle());
        }
        // The restored queue is the Gold folder's two songs, in this asserted order, and not all
        // three songs.
        assertEquals(Arrays.asList("Alpha", "Bravo"), queue);
    }

    /** Shows the home page at index and returns its list. */
    private RecyclerView page(int index, int listId) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(index, false);
        Phone.idle();
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>" in the home
        // fragment's child manager.
        Fragment page = home.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
        return page.getView().findViewById(listId);
    }

    private RecyclerView detailList() {
        return activity.findViewById(R.id.layout_list_song).findViewById(R.id.rv_list_songs);
    }

    private void menu(int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        Phone.idle();
    }

    /** Taps the row of the list that shows text. */
    private void tap(RecyclerView list, String text) {
        // Only rows that are laid out are children, so text must be on a shown row; otherwise the
        // error lists the texts that are shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Phone.texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                Phone.idle();
                return;
            }
        }
        throw new AssertionError(text + " not in " + Phone.texts(list));
    }

    private List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.song_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private long songId(String title) {
        // Looks the song up in the list PlaylistUtils.getSongs gives for null, and fails with the
        // title when none matches.
        for (Song song : PlaylistUtils.getSongs(app, null)) {
            if (song.getTitle().equals(title)) {
                return song.getId();
            }
        }
        throw new AssertionError(title);
    }
}
