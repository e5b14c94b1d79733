/*
 * Drives MainActivity under Robolectric to check the song action dialog, the folder list, the
 * player panel's buttons, the navigation drawer, settings, and the pitch and timer dialogs. Each
 * test asserts on the static PlaybackState, shared preferences, files on disk and the views on
 * screen. setUp empties the static play queue, runs AsyncTask work on the calling thread, writes
 * a.wav into folder X and b.wav and c.wav into folder Y, scans Music and launches the activity.
 * Tests find views by their visible text: find walks the view tree and row climbs to the enclosing
 * song row. The action, type, ok and pick helpers click through the latest dialog, and each click
 * helper ends with Phone.idle before the next step reads state.
 */
package com.gallatra.musicplayer.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.Phone;
import com.gallatra.musicplayer.TestMedia;
import com.gallatra.musicplayer.fragment.FolderListFragment;
import com.gallatra.musicplayer.fragment.HomeFragment;
import com.gallatra.musicplayer.fragment.SettingsFragment;
import com.gallatra.musicplayer.fragment.VideoTabsFragment;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.util.PlaybackState;
import com.gallatra.musicplayer.util.PlaylistUtils;
import com.gallatra.musicplayer.utils.PreferenceUtils;
import com.gallatra.ringdroid.RingdroidEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A song's actions, folders, the player's buttons, drawer, settings, pitch and timer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SongActionsTest.PitchPlayer.class)
public class SongActionsTest {
    /** Robolectric's player, keeping its PlaybackParams. */
    @Implements(MediaPlayer.class)
    public static class PitchPlayer extends ShadowMediaPlayer {
        /**
         * Last PlaybackParams handed to any shadowed MediaPlayer. It is static so the test can
         * read it without reaching the shadow instance, and setUp does not reset it.
         */
        static PlaybackParams params;

        @Implementation
        protected void setPlaybackParams(PlaybackParams p) {
            params = p;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Read through AppLinkUtils so the asserts see the same preferences the screens write.
     */
    private final SharedPreferences prefs = AppLinkUtils.getPreferences(app);
    /**
     * Music/Band/X, which holds a.wav after setUp; y holds b.wav and c.wav, so the full library is
     * a, b, c.
     */
    private final File x = TestMedia.folder("Music", "Band", "X");
    private final File y = TestMedia.folder("Music", "Band", "Y");
    private MainActivity activity;

    @Before
    public void setUp() {
        // Cleared before launch because PlaybackState is static and would otherwise carry a queue
        // over from an earlier test.
        PlaybackState.playingList.clear(); // the service brings back the saved queue
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // background work in step
        TestMedia.register();
        TestMedia.wav(x, "a.wav", 100);
        TestMedia.wav(y, "b.wav", 100);
        TestMedia.wav(y, "c.wav", 100);
        // Scanned after all three files are written, so the launched activity finds every song on
        // its first load.
        TestMedia.scan(TestMedia.folder("Music"));
        activity = Phone.launch();
    }

    /**
     * Playing from folder X makes the queue just [a]. The All Songs list then appends c and
     * inserts b after the playing song. Deleting c must then reach the queue, the disk, both
     * visible lists, the folder preferences and the library.
     */
    @Test
    public void playNextAddToQueueAndDeleteChangeTheQueue() {
        openFolder("X");
        click(row("a"), R.id.item_song); // the queue is folder X: [a]
        drawer(R.id.nav_item_music);
        // add_to_queue appends c at the end; play_next then puts b right after the current song a,
        // ahead of c, which gives [a, b, c].
        action("c", R.id.btn_add_to_queue);
        action("b", R.id.btn_play_next);
        assertEquals("[a, b, c]", titles(PlaybackState.playingList));
        View queue = activity.findViewById(R.id.player_pager);
        assertNotNull(find(queue, "c")); // the panel's queue page shows it
        // The delete action asks for confirmation, so ok() is needed before the queue changes.
        action("c", R.id.btn_delete);
        ok();
        assertEquals("[a, b]", titles(PlaybackState.playingList));
        assertFalse(new File(y, "c.wav").exists());
        assertNull(find(content(), "c"));
        assertNull(find(queue, "c"));
        // Deleting also writes to the folder preferences, which are keyed by the folder's path.
        assertEquals(1, PreferenceUtils.getFolderPreferences(app).getInt(y.getPath(), 0));
        assertEquals("[a, b]", titles(PlaylistUtils.getSongs(app, null)));
    }

    /**
     * With c playing from the whole library and shuffle on, play next on a moves a to just after
     * c, so playingList becomes [b, c, a].
     */
    @Test
    public void playNextInShuffleModePlaysTheMovedSongNext() {
        click(row("c"), R.id.item_song); // the queue is all songs: [a, b, c] playing c
        click(activity, R.id.btn_player_shuffle);
        action("a", R.id.btn_play_next);
        assertEquals("[b, c, a]", titles(PlaybackState.playingList));
        // shuffleList holds indices into playingList: c sits at index 1 as the current song, and
        // the order lists 2 (a) before 0 (b), so the next button must land on a.
        assertEquals(List.of(2, 0), PlaybackState.shuffleList);
        click(activity, R.id.btn_bar_next);
        assertEquals("a", PlaybackState.playingList.get(PlaybackState.currentPosition).getTitle());
    }

    @Test
    public void cutOpensTheRingtoneEditorOnTheSong() {
        action("a", R.id.btn_cut);
        // The last intent Phone recorded is the editor launch; its file_name extra must be a's
        // full path.
        Intent editor = Phone.startedActivities.get(Phone.startedActivities.size() - 1);
        assertEquals(RingdroidEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(new File(x, "a.wav").getPath(), editor.getStringExtra("file_name"));
    }

    @Test
    public void addToPlaylistCreatesThePlaylist() {
        action("b", R.id.btn_add_to_playlist);
        // Choosing create new in the playlist dialog and typing a name both creates Road and puts
        // b in it.
        newPlaylist("Road");
        assertEquals("[b]", titles(PlaylistUtils.getPlaylistSongs(app, playlist("Road"))));
    }

    @Test
    public void renameThenDetailsShowTheNewName() {
        // Renaming to Intro keeps the .wav extension on disk, and the library order becomes
        // [Intro, b, c].
        action("a", R.id.btn_rename);
        type("Intro");
        assertTrue(new File(x, "Intro.wav").exists());
        assertEquals("[Intro, b, c]", titles(PlaylistUtils.getSongs(app, null)));
        action("Intro", R.id.btn_details);
        String details = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        // endsWith is used because the details message has other text before the path.
        assertTrue(details, details.endsWith(new File(x, "Intro.wav").getPath()));
    }

    @Test
    public void folderListOpensAFoldersSongs() {
        drawer(R.id.nav_item_folders);
        ((FolderListFragment) screen()).reloadData(); // a reload lists each folder once
        Phone.idle();
        // Two rows, X and Y, the only folders that hold files directly.
        assertEquals(2, ((RecyclerView) content().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        openFolder("Y");
        for (int run = 0; run < 2; run++) { // and the page comes back whole when recreated
            assertNotNull(find(content(), "Y"));
            assertNotNull(find(content(), "b"));
            assertNotNull(find(content(), "c"));
            assertNull(find(content(), "a"));
            // Recreate swaps in a new MainActivity, so the second pass checks the rebuilt folder
            // page.
            activity = Phone.recreate();
        }
    }

    @Test
    public void playerLikeVolumeShareAndAddToPlaylist() {
        click(row("a"), R.id.item_song);
        activity.findViewById(R.id.btn_like).performClick();
        // Favorites are stored as song ids, each followed by a comma; one like gives a single
        // entry.
        assertEquals(PlaybackState.currentSongId + ",", prefs.getString("pref_list_favorites", ""));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume is fixed at 5 first, so one press of volume up must read 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        click(activity, R.id.btn_volume);
        dialog().findViewById(R.id.btn_volume_up).performClick();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        activity.findViewById(R.id.btn_share).performClick();
        // Share starts a chooser, so the actual ACTION_SEND intent is carried inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The audio is shared as a content URI, not as a file path.
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        click(activity, R.id.btn_add_to_playlist);
        newPlaylist("Liked");
        assertEquals("[a]", titles(PlaylistUtils.getPlaylistSongs(app, playlist("Liked"))));
    }

    @Test
    public void drawerOpensVideoAndSettingsAndBackReturns() {
        drawer(R.id.nav_item_settings);
        assertTrue(screen() instanceof SettingsFragment);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's back arrow is found by its type, an ImageButton child, rather than by id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick(); // the back arrow
            }
        }
        Phone.idle();
        assertTrue(screen() instanceof HomeFragment);
        drawer(R.id.nav_item_video);
        assertTrue(screen() instanceof VideoTabsFragment);
        drawer(R.id.nav_item_folders);
        // Back from Folders returns to the Video screen opened before it, not to Home.
        activity.onBackPressed();
        Phone.idle();
        assertTrue(screen() instanceof VideoTabsFragment);
    }

    @Test
    public void settingsStoreLanguageAndHistoryLengthAndOfferPro() {
        drawer(R.id.nav_item_settings);
        click(activity, R.id.language);
        pick(1); // fr
        assertEquals("fr", prefs.getString("pref_language", null));
        click(activity, R.id.num_of_song_history);
        pick(3); // 100
        assertEquals(100, prefs.getInt("pref_num_of_song_history", 0));
        // The chosen length also shows on the settings row.
        assertEquals("100", ((TextView) activity.findViewById(R.id.num_of_song)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buy_pro).getVisibility());
    }

    @Test
    public void pitchAndTimerDialogsStoreAndApply() {
        click(row("a"), R.id.item_song);
        click(activity, R.id.btn_pitch);
        View seekBar = dialog().findViewById(R.id.seek_bar_speed);
        Phone.touch(seekBar, seekBar.getWidth() / 2f, seekBar.getHeight() / 2f); // 15 of 30
        // Touching the middle gives 1.5; it is both stored and handed to MediaPlayer as the pitch,
        // which PitchPlayer captures.
        assertEquals(1.5f, prefs.getFloat("pref_pitch_speed", 0), 0.001);
        assertEquals(1.5f, PitchPlayer.params.getPitch(), 0.001);
        dialog().dismiss();

        click(activity, R.id.btn_timer);
        Dialog timer = dialog();
        for (int i = 0; i < 4; i++) {
            timer.findViewById(R.id.btn_remove_one).performClick(); // 5 minutes down to 1
        }
        click(timer, R.id.btn_enable_timer);
        assertTrue(prefs.getBoolean("pref_enable_video_timer", false));
        // The countdown is stored as 1 after four presses from 5.
        assertEquals(1, prefs.getInt("pref_video_time_countdown", 0));
        // After 59 seconds the one-minute timer has not fired yet; two more seconds take it past
        // its end, and playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(PlaybackState.isPlaying);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Phone.idle();
        assertFalse(PlaybackState.isPlaying);
        // Stopping also turns the bar's button back to its play label.
        assertEquals(app.getString(R.string.play),
                ((TextView) activity.findViewById(R.id.btn_bar_play)).getText().toString());
    }

    /**
     * Runs the drawer item's action through the NavigationView menu, then settles.
     */
    private void drawer(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        Phone.idle();
    }

    /**
     * Climbs from the folder name's text view to the row that is a direct child of the
     * RecyclerView, then touches the list inside that row. The tap therefore goes through the
     * list's touch handling instead of performClick.
     */
    private void openFolder(String name) {
        drawer(R.id.nav_item_folders);
        View folder = find(content(), name);
        assertNotNull(name, folder);
        while (!(folder.getParent() instanceof RecyclerView)) {
            folder = (View) folder.getParent();
        }
        // getX and getY are the row's offsets within the list, so adding 1 lands just inside the
        // row's top-left corner.
        Phone.touch((View) folder.getParent(), folder.getX() + 1, folder.getY() + 1);
    }

    /** Opens the action dialog of the song row and clicks one of its buttons. */
    private void action(String title, int button) {
        click(row(title), R.id.more_action);
        click(dialog(), button);
    }

    /**
     * Used when a playlist chooser is open: create_new opens the name input, and type confirms it.
     */
    private void newPlaylist(String name) {
        click(dialog(), R.id.create_new);
        type(name);
    }

    /** Types text into the open input dialog and presses OK. */
    private void type(String text) {
        ((TextView) dialog().findViewById(android.R.id.edit)).setText(text);
        ok();
    }

    /**
     * Presses the positive button of the latest dialog, which must be an AlertDialog.
     */
    private void ok() {
        ((AlertDialog) dialog()).getButton(BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    /**
     * Clicks the list entry at that index in the latest AlertDialog, passing the index as both
     * position and id.
     */
    private void pick(int item) {
        ((AlertDialog) dialog()).getListView().performItemClick(null, item, item);
        Phone.idle();
    }

    /**
     * root may be a View, a Dialog or the MainActivity; any other object fails the cast. If the id
     * is missing, performClick throws a NullPointerException.
     */
    private static void click(Object root, int id) {
        View view = root instanceof View ? ((View) root).findViewById(id)
                : root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((MainActivity) root).findViewById(id);
        view.performClick();
        Phone.idle();
    }

    private static Dialog dialog() {
        // Asserting that the dialog is still showing keeps a dialog that has already closed from
        // passing as the current one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private View content() {
        return activity.findViewById(R.id.content_layout);
    }

    /**
     * The fragment currently in content_layout, used for instanceof checks on which screen is
     * showing.
     */
    private Object screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /** The song row showing that title. */
    private View row(String title) {
        View row = find(content(), title);
        assertNotNull(title, row);
        // Climbs parents until it reaches the item_song row; text outside any song row eventually
        // hits a parent that is not a View and fails the cast.
        while (row.getId() != R.id.item_song) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The first shown text view under root with that text. */
    private static View find(View root, String text) {
        // A hidden view ends its whole subtree, so text on a gone or invisible page never matches.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        // Searches depth-first in child order, so the first match in layout order wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String titles(List<Song> songs) {
        // List.toString gives the "[a, b]" form the asserts compare against.
        return songs.stream().map(Song::getTitle).collect(Collectors.toList()).toString();
    }

    /**
     * Looks up a playlist id by title; if no playlist has that title, the test fails with an
     * AssertionError.
     */
    private long playlist(String name) {
        return PlaylistUtils.getPlaylists(app).stream().filter(p -> name.equals(p.getTitle()))
                .findFirst().orElseThrow(AssertionError::new).getId();
    }
}
