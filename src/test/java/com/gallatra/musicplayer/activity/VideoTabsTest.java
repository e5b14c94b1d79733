/*
 * Drives the Video screen of MainActivity under Robolectric: the all-videos, history and folder
 * tabs, a folder's own page, toolbar search, the per-row action dialog and the launch of
 * VPlayerActivity. setUp writes a.mp4 and b.mp4 into Movies/Trip and c.mp4 into Movies/Home, scans
 * Movies and launches the activity. Each test opens Video from the drawer with openVideos, reads
 * the lists through their RecyclerViews, and asserts on visible texts, files on disk and started
 * intents. AsyncTask work normally runs inline. One test instead collects the background parts, to
 * show that the lists change only once their results are posted back and the looper runs.
 */
package com.gallatra.musicplayer.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.Phone;
import com.gallatra.musicplayer.TestMedia;
import com.gallatra.musicplayer.exoplayer.VPlayerActivity;
import com.gallatra.musicplayer.fragment.VideoTabsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.gallatra.musicplayer.fragment.VideoTabsFragment.PAGE_FOLDERS;
import static com.gallatra.musicplayer.fragment.VideoTabsFragment.PAGE_HISTORY;
import static com.gallatra.musicplayer.fragment.VideoTabsFragment.PAGE_VIDEO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTabsTest {
    /**
     * Movies/Trip, which holds a.mp4 and b.mp4.
     */
    private File trip;
    /**
     * The c.mp4 file in Movies/Home, kept for checking the video_path extra of started player
     * intents.
     */
    private File c;
    private MainActivity activity;

    /** Movies/Trip/{a,b}.mp4 and Movies/Home/c.mp4; lists load at once. */
    @Before
    public void setUp() {
        // Background loads run on the calling thread, so the lists fill as soon as the screen
        // settles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestMedia.register();
        trip = TestMedia.folder("Movies", "Trip");
        // Lengths 5, 2 and 1 appear as 0:05, 0:02 and 0:01 in the rows.
        TestMedia.video(trip, "a.mp4", 5);
        TestMedia.video(trip, "b.mp4", 2);
        c = TestMedia.video(TestMedia.folder("Movies", "Home"), "c.mp4", 1);
        TestMedia.scan(TestMedia.folder("Movies"));
        activity = Phone.launch();
    }

    /** Opens Video from the drawer. */
    private VideoTabsFragment openVideos() {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_item_video, 0);
        Phone.idle();
        return (VideoTabsFragment) content();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /**
     * Looks inside the tab's child fragment view: the folders tab uses rv_folders, the other tabs
     * rv_videos.
     */
    private static RecyclerView page(VideoTabsFragment tabs, int page) {
        return tabs.getChildFragment(page).getView()
                .findViewById(page == PAGE_FOLDERS ? R.id.rv_folders : R.id.rv_videos);
    }

    private static List<String> texts(View view) {
        // Settles first so any pending result reaches the list before its texts are read.
        Phone.idle();
        return Phone.texts(view);
    }

    private static SearchView search(Fragment fragment) {
        Toolbar toolbar = fragment.getView().findViewById(R.id.toolbar);
        // The search field is the action view of the toolbar menu's search item.
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    /** Picks an action from the row's more button; the dialog the action opens. */
    private static AlertDialog action(RecyclerView list, int row, int action) {
        // row is a child index of the RecyclerView, so it counts only rows that are currently laid
        // out.
        list.getChildAt(row).findViewById(R.id.btn_more).performClick();
        Phone.idle();
        // Clicks the action inside the dialog the more button opened; the return value is whatever
        // dialog that action then showed.
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        Phone.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void tabsListVideosAndFoldersAndAFolderOpensItsVideos() {
        VideoTabsFragment tabs = openVideos();
        // Rows come in the order a, b, c, and each row gives its length and then its name.
        assertEquals(List.of("0:05", "a.mp4", "0:02", "b.mp4", "0:01", "c.mp4"), texts(page(tabs, PAGE_VIDEO)));
        assertEquals(List.of(), texts(page(tabs, PAGE_HISTORY)));
        RecyclerView folders = page(tabs, PAGE_FOLDERS);
        // Home is listed before Trip, each with its file count.
        assertEquals(List.of("Home", "1 files", "Trip", "2 files"), texts(folders));

        // Child 1 is Trip; its page lists only Trip's two videos.
        folders.getChildAt(1).performClick();
        Phone.idle();
        assertEquals(List.of("0:05", "a.mp4", "0:02", "b.mp4"), texts(content().getView().findViewById(R.id.rv_videos)));
    }

    @Test
    public void listsChangeOnlyWhenTheirLoadPostsItsResult() {
        List<Runnable> loads = new ArrayList<>();
        // Stores the background parts instead of running them, so the test decides when they run.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        VideoTabsFragment tabs = openVideos();
        loads.forEach(Runnable::run); // the background part, with no result posted yet
        // Still 0 after the background parts ran, because the results reach the adapters only
        // through the main looper, which the next Phone.idle lets through.
        assertEquals(0, page(tabs, PAGE_VIDEO).getAdapter().getItemCount());
        assertEquals(0, page(tabs, PAGE_FOLDERS).getAdapter().getItemCount());
        Phone.idle();
        assertEquals(3, page(tabs, PAGE_VIDEO).getAdapter().getItemCount());
        assertEquals(2, page(tabs, PAGE_FOLDERS).getAdapter().getItemCount());

        // Cleared so that only the folder page's load is run next.
        loads.clear();
        page(tabs, PAGE_FOLDERS).getChildAt(1).performClick();
        Phone.idle();
        RecyclerView folder = content().getView().findViewById(R.id.rv_videos);
        loads.forEach(Runnable::run);
        assertEquals(0, folder.getAdapter().getItemCount());
        assertEquals(List.of("0:05", "a.mp4", "0:02", "b.mp4"), texts(folder));
    }

    @Test
    public void recreatedScreensKeepTheirListsAndActionDialog() {
        VideoTabsFragment tabs = openVideos();
        // Child 2 is c.mp4; playing it adds it to history, which must survive the recreate.
        page(tabs, PAGE_VIDEO).getChildAt(2).performClick();
        activity = Phone.recreate();
        tabs = (VideoTabsFragment) content();
        assertEquals(List.of("0:01", "c.mp4"), texts(page(tabs, PAGE_HISTORY)));

        page(tabs, PAGE_FOLDERS).getChildAt(1).performClick();
        Phone.idle();
        // Opens the action dialog of the folder page's first row, then recreates the activity with
        // the dialog still open.
        content().getView().findViewById(R.id.btn_more).performClick();
        Phone.idle();
        activity = Phone.recreate();
        assertTrue(Phone.texts(content().getView()).containsAll(List.of("Trip", "a.mp4", "b.mp4")));
        // The restored dialog is still wired: pressing rename on it closes it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.action_rename).performClick();
        Phone.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void searchFiltersTheVideosAndAFolderList() {
        VideoTabsFragment tabs = openVideos();
        // Matching ignores case: "B." matches b.mp4 only.
        search(tabs).setQuery("B.", false);
        assertEquals(List.of("0:02", "b.mp4"), texts(page(tabs, PAGE_VIDEO)));
        // With no match, the empty text shows and the list's swipe layout is hidden.
        search(tabs).setQuery("x", false);
        View all = tabs.getChildFragment(PAGE_VIDEO).getView();
        assertEquals(View.VISIBLE, all.findViewById(R.id.text_no_item).getVisibility());
        assertEquals(View.GONE, all.findViewById(R.id.swipe_refresh_layout).getVisibility());

        page(tabs, PAGE_FOLDERS).getChildAt(1).performClick();
        Phone.idle();
        // The folder page has its own search, limited to Trip's videos.
        search(content()).setQuery("a", false);
        assertEquals(List.of("0:05", "a.mp4"), texts(content().getView().findViewById(R.id.rv_videos)));
    }

    @Test
    public void actionDialogRenamesShowsDetailsAndDeletes() {
        VideoTabsFragment tabs = openVideos();
        RecyclerView videos = page(tabs, PAGE_VIDEO);
        // Row 0 is a.mp4; the name is typed without an extension, and the file becomes d.mp4 in
        // Trip.
        AlertDialog rename = action(videos, 0, R.id.action_rename);
        ((EditText) rename.findViewById(android.R.id.edit)).setText("d");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Video renamed", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(trip, "d.mp4").exists());
        // The renamed video keeps its place in the list.
        assertEquals(List.of("0:05", "d.mp4", "0:02", "b.mp4", "0:01", "c.mp4"), texts(videos));

        AlertDialog details = action(videos, 0, R.id.action_detail);
        // The details message has the title, the length and the full path on three lines.
        assertEquals("Title: d.mp4\nDuration: 0:05\nPath: " + trip + "/d.mp4",
                ((TextView) details.findViewById(android.R.id.message)).getText().toString());

        // Row 1 is b.mp4; the positive button confirms the delete.
        action(videos, 1, R.id.action_delete).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals("Video deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(trip, "b.mp4").exists());
        assertEquals(List.of("0:05", "d.mp4", "0:01", "c.mp4"), texts(videos));
        // The folder tab's count for Trip also drops to 1.
        assertEquals(List.of("Home", "1 files", "Trip", "1 files"), texts(page(tabs, PAGE_FOLDERS)));
    }

    @Test
    public void tappedVideoPlaysEntersHistoryAndPlayLastResumesIt() {
        VideoTabsFragment tabs = openVideos();
        View playLast = tabs.getView().findViewById(R.id.btn_play_last_video);
        // Hidden while nothing has been played yet.
        assertFalse(playLast.isShown());
        page(tabs, PAGE_VIDEO).getChildAt(2).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(c.getPath(), play.getStringExtra("video_path"));
        assertEquals(List.of("0:01", "c.mp4"), texts(page(tabs, PAGE_HISTORY)));

        // Runs the player for that same intent, seeks to 700 ms and tears it down, so the position
        // reached is saved for play-last.
        ActivityController<VPlayerActivity> player = Robolectric.buildActivity(VPlayerActivity.class, play).setup();
        ((VideoView) player.get().findViewById(R.id.video_view)).seekTo(700);
        player.pause().stop().destroy();
        // The button shows on scrolling a list whose end is off screen.
        File more = TestMedia.folder("Movies", "More");
        // Nine more one-second videos make twelve rows, enough that the end of the list is off
        // screen.
        for (int i = 0; i < 9; i++) {
            TestMedia.video(more, "m" + i + ".mp4", 1);
        }
        TestMedia.scan(more);
        tabs = openVideos();
        // A 10-pixel scroll is enough to reveal the button.
        page(tabs, PAGE_VIDEO).scrollBy(0, 10);
        Phone.idle();
        playLast = tabs.getView().findViewById(R.id.btn_play_last_video);
        assertTrue(playLast.isShown());
        playLast.performClick();
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(c.getPath(), again.getStringExtra("video_path"));
        assertEquals("c.mp4", again.getStringExtra("video_name"));
        // It resumes from the 700 ms reached before the player closed.
        assertEquals(700L, again.getLongExtra("last_video_time", 0));
    }
}
