/*
 * Checks the lock-screen feature: a settings switch that starts and stops LockService, and the
 * overlay view the service shows when the screen goes off. Setup fills the shared static
 * PlaybackState with a two-song queue playing its first song and grants the overlay and
 * phone-state permissions; teardown empties that state again. Broadcasts are sent to the
 * application and the main looper is run so receivers act. The overlay is then read from the
 * shadow window manager, and each button click is checked by the service intent it starts.
 */
package com.gallatra.musicplayer.service;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.Phone;
import com.gallatra.musicplayer.TestMedia;
import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.util.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Reports overlay drawing as permitted to the code under test.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Song A is at position 0 and is playing, so the lock screen should show it with a pause
        // action.
        PlaybackState.playingList.add(new Song(1, "Song A", "Artist A", "Album", 1, "/a.wav", 1000, 0));
        PlaybackState.playingList.add(new Song(2, "Song B", "Artist B", "Album", 1, "/b.wav", 1000, 0));
        PlaybackState.currentPosition = 0;
        PlaybackState.isPlaying = true;
    }

    @After
    public void tearDown() {
        PlaybackState.playingList.clear();
        PlaybackState.currentPosition = -1;
        PlaybackState.isPlaying = false;
    }

    /**
     * Returns the views added to the window manager, as recorded by Robolectric's shadow.
     */
    private List<View> overlays() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /**
     * Returns the first overlay once the broadcast has been handled, or null when none is showing.
     */
    private View send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return overlays().isEmpty() ? null : overlays().get(0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The clicked button is expected to start a service. Returns the action of the next started
     * intent, which also takes that intent off Robolectric's record.
     */
    private String clickAction(View view, int id) {
        view.findViewById(id).performClick();
        return shadowOf(app).getNextStartedService().getAction();
    }

    @Test
    public void settingsSwitchStartsAndStopsService() {
        TestMedia.register();
        MainActivity activity = Phone.launch();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_item_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View row = activity.findViewById(R.id.enable_lock_screen);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Enabling starts LockService and stores the preference as true.
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(AppLinkUtils.getPreferences(app).getBoolean("pref_enable_lock_screen", false));

        // A second click disables the feature: the service is stopped and the switch shows
        // unchecked.
        row.performClick();
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switch_enable_lock_screen)).isChecked());
    }

    @Test
    public void screenOffShowsSongWithControlsUntilUnlockCallOrStop() {
        // startCommand(0, 1) delivers one start with no flags and start id 1, so the service is
        // running before any broadcast.
        ServiceController<LockService> service = Robolectric.buildService(LockService.class).create().startCommand(0, 1);
        Intent screenOff = new Intent(Intent.ACTION_SCREEN_OFF);
        View lock = send(screenOff);
        assertEquals("Song A", text(lock, R.id.text_lock_title));
        assertEquals("Artist A", text(lock, R.id.text_lock_artist));
        // PlaybackState.isPlaying is true, so the play/pause button asks for a pause.
        assertEquals("action_pause", clickAction(lock, R.id.btn_lock_play_pause));
        assertEquals("action_next", clickAction(lock, R.id.btn_lock_next));
        assertEquals("action_previous", clickAction(lock, R.id.btn_lock_previous));

        // The service tells of the next song: the lock screen follows.
        PlaybackState.currentPosition = 1;
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PlaybackService.ACTION_PLAYBACK_UPDATE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song B", text(lock, R.id.text_lock_title));

        // Unlocking removes the overlay while the service keeps running.
        lock.findViewById(R.id.btn_unlock).performClick();
        assertTrue(overlays().isEmpty());

        send(screenOff);
        // A ringing call removes the overlay that the screen-off just showed, so send returns
        // null.
        assertNull(send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)));

        send(screenOff);
        // Screen-off after the call shows the overlay again, and only one copy of it.
        assertEquals(1, overlays().size());
        // Destroying the service removes its overlay and unregisters its screen-off receiver.
        service.destroy();
        assertTrue(overlays().isEmpty());
        assertFalse(shadowOf(app).hasReceiverForIntent(screenOff));
    }
}
