package com.gallatra.musicplayer.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.Phone;
import com.gallatra.musicplayer.TestMedia;
import com.gallatra.musicplayer.fragment.PlaybackFragment;
import com.gallatra.musicplayer.fragment.SettingsFragment;
import com.gallatra.musicplayer.fragment.VideoTabsFragment;
import com.gallatra.musicplayer.model.PlayList;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.util.PlaybackState;
import com.gallatra.musicplayer.util.PlaylistUtils;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The song actions, folders, player buttons, drawer, settings, pitch and timer, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SongActionsTest.PitchPlayer.class)
public class SongActionsTest {
    /** Robolectric's player, which also keeps the PlaybackParams it is given. */
    @Implements(MediaPlayer.class)
    public static class PitchPlayer extends ShadowMediaPlayer {
        static PlaybackParams params;

        @Implementation
        protected void setPlaybackParams(PlaybackParams p) {
            params = p;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppLinkUtils.getPreferences(app);
    private MainActivity activity;
    private File folderX;

    @Before
    public void setUp() {
        PlaybackState.playingList.clear();
        PlaybackState.shuffleList.clear();
        PlaybackState.currentPosition = -1;
        PlaybackState.currentSongId = -1;
        PlaybackState.isPlaying = false;
        PlaybackState.isPaused = false;
        TestMedia.register();
        folderX = TestMedia.folder("Music", "Band", "X");
        File y = TestMedia.folder("Music", "Band", "Y");
        TestMedia.wav(folderX, "a.wav", 100);
        TestMedia.wav(y, "b.wav", 100);
        TestMedia.wav(y, "c.wav", 100);
        TestMedia.scan(TestMedia.folder("Music"));
        activity = Phone.launch();
    }

    @Test
    public void playNextAddToQueueAndDeleteChangeTheQueue() {
        openFolder("X");
        row("a").performClick(); // plays folder X: the queue is [a]
        Phone.idle();
        drawer(R.id.nav_item_music);
        action("c", R.id.btn_add_to_queue);
        action("b", R.id.btn_play_next);
        assertEquals("[a, b, c]", queue());
        action("c", R.id.btn_delete);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[a, b]", queue());
        assertFalse(new File(TestMedia.folder("Music", "Band", "Y"), "c.wav").exists());
        assertNull(find(content(), "c"));
        assertEquals(2, PlaylistUtils.getSongs(app, null).size());
    }

    @Test
    public void addToPlaylistCreatesThePlaylist() {
        action("b", R.id.btn_add_to_playlist);
        newPlaylist("Road");
        assertEquals("[b]", titles(PlaylistUtils.getPlaylistSongs(app, playlist("Road").getId())));
    }

    @Test
    public void renameThenDetailsShowTheNewName() {
        action("a", R.id.btn_rename);
        type("Intro");
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(folderX, "Intro.wav").exists());
        assertEquals("[Intro, b, c]", titles(PlaylistUtils.getSongs(app, null)));
        action("Intro", R.id.btn_details);
        String details = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(details, details.endsWith(new File(folderX, "Intro.wav").getPath()));
    }

    @Test
    public void folderListOpensAFoldersSongs() {
        openFolder("Y");
        assertNotNull(find(content(), "b"));
        assertNotNull(find(content(), "c"));
        assertNull(find(content(), "a"));
    }

    @Test
    public void playerButtonsLikeVolumeShareAndAddToPlaylist() {
        row("a").performClick();
        Phone.idle();
        View player = playerScreen();
        player.findViewById(R.id.btn_like).performClick();
        assertEquals(PlaybackState.currentSongId + ",", prefs.getString("pref_list_favorites", ""));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        player.findViewById(R.id.btn_volume).performClick();
        Phone.idle();
        dialog().findViewById(R.id.btn_volume_up).performClick();
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        player.findViewById(R.id.btn_share).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        player.findViewById(R.id.btn_add_to_playlist).performClick();
        Phone.idle();
        newPlaylist("Liked");
        assertEquals("[a]", titles(PlaylistUtils.getPlaylistSongs(app, playlist("Liked").getId())));
    }

    @Test
    public void drawerOpensVideoAndSettings() {
        drawer(R.id.nav_item_video);
        assertTrue(screen() instanceof VideoTabsFragment);
        drawer(R.id.nav_item_settings);
        assertTrue(screen() instanceof SettingsFragment);
    }

    @Test
    public void settingsStoreLanguageAndHistoryLengthAndOfferPro() {
        drawer(R.id.nav_item_settings);
        content().findViewById(R.id.language).performClick();
        pick(1); // fr
        assertEquals("fr", prefs.getString("pref_language", null));
        content().findViewById(R.id.num_of_song_history).performClick();
        pick(3); // 100
        assertEquals(100, prefs.getInt("pref_num_of_song_history", 0));
        assertEquals("100", ((TextView) content().findViewById(R.id.num_of_song)).getText().toString());
        assertEquals(View.VISIBLE, content().findViewById(R.id.buy_pro).getVisibility());
    }

    @Test
    public void pitchAndTimerDialogsStoreAndApply() {
        row("a").performClick();
        Phone.idle();
        activity.findViewById(R.id.btn_pitch).performClick();
        Phone.idle();
        View seekBar = dialog().findViewById(R.id.seek_bar_speed);
        drag(seekBar, 0.5f); // 15 of 30: pitch 1.5
        Phone.idle();
        assertEquals(1.5f, prefs.getFloat("pref_pitch_speed", 0), 0.001);
        assertEquals(1.5f, PitchPlayer.params.getPitch(), 0.001);
        dialog().dismiss();

        activity.findViewById(R.id.btn_timer).performClick();
        Phone.idle();
        Dialog timer = dialog();
        for (int i = 0; i < 4; i++) {
            timer.findViewById(R.id.btn_remove_one).performClick(); // 5 minutes down to 1
        }
        timer.findViewById(R.id.btn_enable_timer).performClick();
        Phone.idle();
        assertTrue(prefs.getBoolean("pref_enable_video_timer", false));
        assertEquals(1, prefs.getInt("pref_video_time_countdown", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(PlaybackState.isPlaying);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Phone.idle();
        assertFalse(PlaybackState.isPlaying);
        assertEquals(app.getString(R.string.play),
                ((TextView) activity.findViewById(R.id.btn_bar_play)).getText().toString());
    }

    // What the user does

    private void drawer(int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        Phone.idle();
    }

    private void openFolder(String name) {
        drawer(R.id.nav_item_folders);
        View folder = find(content(), name);
        assertNotNull(name, folder);
        while (!(folder.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            folder = (View) folder.getParent();
        }
        ViewGroup list = (ViewGroup) folder.getParent();
        float x = folder.getX() + folder.getWidth() / 2f;
        float y = folder.getY() + folder.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        Phone.idle();
    }

    /** Opens the action dialog of the song row and clicks one of its buttons. */
    private void action(String title, int button) {
        row(title).findViewById(R.id.more_action).performClick();
        Phone.idle();
        dialog().findViewById(button).performClick();
        Phone.idle();
    }

    private void newPlaylist(String name) {
        dialog().findViewById(R.id.create_new).performClick();
        Phone.idle();
        type(name);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    private void type(String text) {
        ((TextView) dialog().findViewById(android.R.id.edit)).setText(text);
    }

    private void button(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        Phone.idle();
    }

    private void pick(int item) {
        ((AlertDialog) dialog()).getListView().performItemClick(null, item, item);
        Phone.idle();
    }

    private static void drag(View seekBar, float fraction) {
        float x = seekBar.getPaddingLeft()
                + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * fraction;
        float y = seekBar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // What the user sees

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private View content() {
        return activity.findViewById(R.id.content_layout);
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    private View playerScreen() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlaybackFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no player screen");
    }

    private View row(String title) {
        Phone.idle();
        View row = find(content(), title);
        assertNotNull(title, row);
        while (row.getId() != R.id.item_song) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The first shown text view under root with that text. */
    private static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String queue() {
        return titles(PlaybackState.playingList);
    }

    private static String titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles.toString();
    }

    private PlayList playlist(String name) {
        for (PlayList p : PlaylistUtils.getPlaylists(app)) {
            if (name.equals(p.getTitle())) {
                return p;
            }
        }
        throw new AssertionError("no playlist " + name);
    }
}
