/*
 * While it runs, a screen-off broadcast makes it add a full-screen overlay showing the current
 * song with play/pause, next, previous and unlock buttons. Screen-off and, with READ_PHONE_STATE
 * granted, phone-state changes arrive through a system receiver, while the app's local playback
 * updates redraw the overlay from the shared PlaybackState. The overlay goes away on a ringing
 * call, on the unlock button or when the service is destroyed. lockView is the only state between
 * these paths, non-null exactly while the overlay is attached.
 */
package com.gallatra.musicplayer.service;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.playback.PlaybackCommands;
import com.gallatra.musicplayer.util.PlaybackState;

/**
 * While it runs, the screen turning off puts a lock screen with the current song and its controls
 * over other apps. A ringing call (when READ_PHONE_STATE is granted) or the unlock button removes it.
 */
public class LockService extends Service {

    /**
     * Non-null exactly while the overlay is attached to the window manager; showLockScreen,
     * updateLockScreen and removeLockScreen all rely on that.
     */
    private WindowManager windowManager;
    private View lockView;

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                showLockScreen();
            } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                removeLockScreen();
            }
        }
    };

    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any playback update redraws the overlay; updateLockScreen ignores it while no
            // overlay is shown.
            updateLockScreen();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Phone-state broadcasts are asked for only when the permission is granted, so without it
        // a call leaves the lock screen up.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        }
        // Screen-off is delivered only to receivers registered at run time, so this registration
        // lasts as long as the service.
        registerReceiver(screenReceiver, filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(playbackReceiver,
                new IntentFilter(PlaybackService.ACTION_PLAYBACK_UPDATE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the start
        // intent carries nothing used here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playbackReceiver);
        // The overlay is removed along with the service, so no window is left on screen.
        removeLockScreen();
        super.onDestroy();
    }

    private void showLockScreen() {
        // A second screen-off while the overlay is up adds nothing, and on Android 6.0 and later
        // nothing is shown without the draw-over-apps permission.
        if (lockView != null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))) {
            return;
        }
        // Inflated without a parent; its size comes from the layout params given to addView.
        lockView = LayoutInflater.from(this).inflate(R.layout.layout_lock_screen, null);
        lockView.findViewById(R.id.btn_lock_play_pause).setOnClickListener(v -> {
            if (PlaybackState.isPlaying) {
                PlaybackCommands.pause(this);
            } else {
                PlaybackCommands.play(this);
            }
        });
        lockView.findViewById(R.id.btn_lock_next).setOnClickListener(v -> PlaybackCommands.next(this));
        lockView.findViewById(R.id.btn_lock_previous).setOnClickListener(v -> PlaybackCommands.previous(this));
        lockView.findViewById(R.id.btn_unlock).setOnClickListener(v -> removeLockScreen());
        // Text and icon are filled before the view is added; this works because lockView is
        // already set.
        updateLockScreen();

        // Android 8.0 and later allow only TYPE_APPLICATION_OVERLAY for app overlays; older
        // versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Fills the screen over the status bar and shows above the keyguard, with a translucent
        // pixel format.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(lockView, params);
    }

    private void updateLockScreen() {
        if (lockView == null) {
            return;
        }
        TextView title = lockView.findViewById(R.id.text_lock_title);
        TextView artist = lockView.findViewById(R.id.text_lock_artist);
        int pos = PlaybackState.currentPosition;
        // Same bounds check as the main player bar: a position of -1, or one past the queue's end,
        // shows the no-song text and clears the artist.
        if (pos >= 0 && pos < PlaybackState.playingList.size()) {
            Song song = PlaybackState.playingList.get(pos);
            title.setText(song.getTitle());
            artist.setText(song.getArtist());
        } else {
            title.setText(R.string.lock_no_song);
            artist.setText(null);
        }
        ((ImageButton) lockView.findViewById(R.id.btn_lock_play_pause)).setImageResource(PlaybackState.isPlaying
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void removeLockScreen() {
        if (lockView != null) {
            // Clearing the field lets the next screen-off add a new overlay.
            windowManager.removeView(lockView);
            lockView = null;
        }
    }
}
