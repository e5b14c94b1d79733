/*
 * Hosts the app's content screens, switched from a navigation drawer, together with a sliding
 * player panel whose bar, seek bar and three pages (player, queue, visualizer) are drawn from the
 * shared static PlaybackState. PlaybackService broadcasts reach playbackReceiver, which hands them
 * to handlePlaybackMessage; it updates whichever content fragment is showing and the queue page,
 * then calls refreshPlayer. refreshPlayer is the one place that redraws the panel and restarts the
 * progress tick, and the public onPlaybackUpdated, onFavoritesChanged and onSongChanged calls end
 * in it too. Taps on the panel controls go out as PlaybackCommands calls, while seeks go straight
 * to PlaybackService.
 */
package com.gallatra.musicplayer.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.fragment.BaseDetailFragment;
import com.gallatra.musicplayer.fragment.FolderListFragment;
import com.gallatra.musicplayer.fragment.HomeFragment;
import com.gallatra.musicplayer.fragment.PlaybackFragment;
import com.gallatra.musicplayer.fragment.PlaybackSpeedDialog;
import com.gallatra.musicplayer.fragment.SettingsFragment;
import com.gallatra.musicplayer.fragment.SongListFragment2;
import com.gallatra.musicplayer.fragment.VideoTabsFragment;
import com.gallatra.musicplayer.fragment.VideoTimerDialog;
import com.gallatra.musicplayer.fragment.VisualizerFragment;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.playback.PlaybackCommands;
import com.gallatra.musicplayer.service.LockService;
import com.gallatra.musicplayer.service.PlaybackService;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.util.PlaybackState;
import com.gallatra.musicplayer.util.ToastUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Locale;

/**
 * The start of the app: a drawer to the music, video, folder and settings screens, and a sliding
 * player panel (current song, controls, player screen, queue and visualizer) that follows what
 * PlaybackService reports.
 */
public class MainActivity extends AppCompatActivity implements
        PlaybackSpeedDialog.OnPitchSpeedChangedListener, VideoTimerDialog.TimerChangedListener {

    /** True while the activity is visible; the song lists clear it once they showed an ad. */
    public static boolean isVisible = false;

    /**
     * App preferences: read for the language and the lock-screen switch, and written for the
     * first-launch flag and the shuffle mode.
     */
    private SharedPreferences prefs;
    private DrawerLayout drawerLayout;
    private SlidingUpPanelLayout slidingLayout;
    private TextView barSongText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar songSeekBar;
    private Button barPlayButton;
    private Button shuffleButton;
    /**
     * Set by the pager adapter's instantiateItem when the player page is created, so it is null
     * until then and every use checks it.
     */
    private PlaybackFragment playbackFragment;
    /**
     * The queue page, caught the same way as playbackFragment and likewise null until the pager
     * creates it.
     */
    private SongListFragment2 queueFragment;
    private InterstitialAd interstitialAd;
    /**
     * Runs on the main looper, so progressUpdater touches the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Redraws the seek bar and times, then reposts itself one second later only while
     * PlaybackState.isPlaying is true; after a pause it does one last update and stops until
     * refreshPlayer runs it again.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (PlaybackState.isPlaying) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing message extra reads as 0, which handlePlaybackMessage treats like any
            // message other than a removal or a song change; the song may be null.
            handlePlaybackMessage(intent.getIntExtra(PlaybackService.EXTRA_MESSAGE, 0),
                    (Song) intent.getSerializableExtra(PlaybackService.EXTRA_SONG));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences and locale are set before super.onCreate and setContentView, so the layout
        // inflated below and later getString calls use the chosen language.
        prefs = AppLinkUtils.getPreferences(this);
        applyLanguage();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs.edit().putBoolean("pref_first_launch", false).apply();

        drawerLayout = findViewById(R.id.drawer_layout);
        slidingLayout = findViewById(R.id.sliding_layout);
        barSongText = findViewById(R.id.text_bar_song);
        currentTimeText = findViewById(R.id.text_current_time);
        totalTimeText = findViewById(R.id.text_total_time);
        songSeekBar = findViewById(R.id.seek_bar_song);
        barPlayButton = findViewById(R.id.btn_bar_play);
        shuffleButton = findViewById(R.id.btn_player_shuffle);
        // The views looked up above must be set before these calls, which attach listeners to them
        // and build the player pages.
        setupNavigation();
        setupPlayerControls();
        setupPlayerPages();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_id));
        // The first interstitial is requested at once so that showFullAd can find it loaded later.
        interstitialAd.loadAd(new AdRequest.Builder().build());

        LocalBroadcastManager.getInstance(this).registerReceiver(playbackReceiver,
                new IntentFilter(PlaybackService.ACTION_PLAYBACK_UPDATE));
        // The service brings back the last queue when it has none.
        startService(new Intent(this, PlaybackService.class));
        // The lock service starts only when the lock-screen preference is on; it is off by
        // default.
        if (prefs.getBoolean("pref_enable_lock_screen", false)) {
            startService(new Intent(this, LockService.class));
        }
        // Home is opened only on a fresh start; after a recreation the fragment manager restores
        // the content screen that was showing.
        requestMediaPermission(savedInstanceState == null);
        // Draws the panel from the current PlaybackState at once instead of waiting for the first
        // broadcast.
        refreshPlayer();
    }

    /**
     * An empty language preference keeps the system language; a code such as "fr" becomes the
     * process default locale and the locale of this activity's resources.
     */
    private void applyLanguage() {
        String language = prefs.getString("pref_language", "");
        if (!language.isEmpty()) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = getResources().getConfiguration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    private void requestMediaPermission(boolean openHome) {
        // Android 13 and later read audio under READ_MEDIA_AUDIO; older versions need
        // READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        Dexter.withActivity(this)
                .withPermission(permission)
                .withListener(new BasePermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        if (openHome) {
                            openScreen(HomeFragment.newInstance());
                        }
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // On denial only a toast is shown, so on a fresh start the content area
                        // stays empty until a drawer item is chosen.
                        ToastUtils.show(MainActivity.this, R.string.msg_permission_denied, Toast.LENGTH_LONG);
                    }
                }).check();
    }

    private void setupNavigation() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Video and any unlisted item (home included) replace the whole content stack, while
        // folders and settings go on top of it so Back returns to the screen below. The drawer
        // closes after every choice, and returning true marks the item selected.
        navigationView.setNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.nav_item_video:
                    openScreen(VideoTabsFragment.newInstance());
                    break;
                case R.id.nav_item_folders:
                    openOverCurrent(FolderListFragment.newInstance());
                    break;
                case R.id.nav_item_settings:
                    openOverCurrent(SettingsFragment.newInstance());
                    break;
                default:
                    openScreen(HomeFragment.newInstance());
                    break;
            }
            drawerLayout.closeDrawers();
            return true;
        });
    }

    /** Puts a top-level screen in the content area, dropping the screens opened over the last one. */
    private void openScreen(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // Pops every back-stack entry synchronously before the replace, so the new screen becomes
        // the root and Back from it reaches onBackPressed's default.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.content_layout, fragment).commit();
    }

    /** Opens a screen over the current one on the back stack, so its back arrow and Back return. */
    private void openOverCurrent(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, fragment)
                .addToBackStack(null).commit();
    }

    private void setupPlayerControls() {
        barPlayButton.setOnClickListener(v -> {
            // Pause when playing; otherwise play only if the queue has songs, so a tap with an
            // empty queue does nothing.
            if (PlaybackState.isPlaying) {
                PlaybackCommands.pause(this);
            } else if (!PlaybackState.playingList.isEmpty()) {
                PlaybackCommands.play(this);
            }
        });
        findViewById(R.id.btn_bar_next).setOnClickListener(v -> PlaybackCommands.next(this));
        findViewById(R.id.btn_bar_previous).setOnClickListener(v -> PlaybackCommands.previous(this));
        shuffleButton.setOnClickListener(v -> toggleShuffle());
        findViewById(R.id.btn_pitch).setOnClickListener(v ->
                PlaybackSpeedDialog.newInstance().show(getSupportFragmentManager(), null));
        findViewById(R.id.btn_timer).setOnClickListener(v ->
                new VideoTimerDialog().show(getSupportFragmentManager(), null));
        songSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updateProgress also calls setProgress, which reaches this listener with fromUser
                // false; checking the flag keeps those ticks from sending seeks to the service.
                if (fromUser) {
                    PlaybackService.seekTo(progress);
                    currentTimeText.setText(AppLinkUtils.formatDuration(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void toggleShuffle() {
        // The new mode is stored under pref_shuffle right away.
        PlaybackState.isShuffle = !PlaybackState.isShuffle;
        prefs.edit().putBoolean("pref_shuffle", PlaybackState.isShuffle).apply();
        if (PlaybackState.isShuffle) {
            // The song playing now is not due again in the new order.
            PlaybackState.createShuffleList();
            // The cast makes this List.remove(Object), removing the entry equal to the current
            // position rather than the entry at that index; with currentPosition 3 it drops the
            // value 3 wherever it sits, whereas remove(3) would drop the fourth entry.
            PlaybackState.shuffleList.remove((Integer) PlaybackState.currentPosition);
        }
        // Redraws the shuffle label and the queue for the new mode.
        refreshPlayer();
    }

    private void setupPlayerPages() {
        ViewPager pager = findViewById(R.id.player_pager);
        // Page 0 is the player, page 1 the queue, and any other position the visualizer; getCount
        // limits the pager to those three.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return PlaybackFragment.newInstance();
                    case 1:
                        return SongListFragment2.newInstance();
                    default:
                        return new VisualizerFragment();
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After a recreation the superclass returns the fragment the FragmentManager
                // restored instead of calling getItem, so the references are taken here to cover
                // both new and restored pages.
                Object fragment = super.instantiateItem(container, position);
                if (fragment instanceof PlaybackFragment) {
                    playbackFragment = (PlaybackFragment) fragment;
                } else if (fragment instanceof SongListFragment2) {
                    queueFragment = (SongListFragment2) fragment;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        // A limit of 2 keeps all three pages alive while the user swipes between them.
        pager.setOffscreenPageLimit(2);
    }

    private void handlePlaybackMessage(int message, Song song) {
        // Each message goes to the fragment filling the content area, chosen by its type; any
        // message other than a removal or a song change, 0 included, makes home scroll quietly or
        // a detail screen reload its songs, and screens of other types get only the panel refresh
        // at the end.
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        // A removed song is dropped from the home page's current list, or passed to a detail
        // screen in the Message's obj.
        if (message == PlaybackService.MESSAGE_SONG_REMOVED) {
            if (content instanceof HomeFragment) {
                ((HomeFragment) content).removeSongFromCurrentPage(song);
            } else if (content instanceof BaseDetailFragment) {
                Message msg = Message.obtain();
                msg.obj = song;
                ((BaseDetailFragment) content).handleSongMessage(msg);
            }
        } else if (message == PlaybackService.MESSAGE_SONG_CHANGED) {
            // On a song change home scrolls to the new song, a detail screen gets an empty
            // Message, and the queue redraws its playing mark and scrolls to it.
            if (content instanceof HomeFragment) {
                ((HomeFragment) content).scrollCurrentPageToPlaying();
            } else if (content instanceof BaseDetailFragment) {
                ((BaseDetailFragment) content).handleSongMessage(Message.obtain());
            }
            if (queueFragment != null) {
                queueFragment.notifyPlayingSongChanged();
                queueFragment.scrollToPlayingSong();
            }
        } else if (content instanceof HomeFragment) {
            ((HomeFragment) content).scrollCurrentPageToPlayingQuietly();
        } else if (content instanceof BaseDetailFragment) {
            ((BaseDetailFragment) content).refreshSongs();
        }
        // Every message, whatever its kind, ends by redrawing the panel.
        refreshPlayer();
    }

    /** Shows the queue, the current song, its play state and the shuffle mode in the panel. */
    public void refreshPlayer() {
        if (queueFragment != null) {
            queueFragment.notifySongsChanged();
        }
        // currentPosition may lie outside the queue, such as -1, or 5 in a queue of 5 songs; both
        // show the no-song text instead of reading the list.
        boolean hasSong = PlaybackState.currentPosition >= 0
                && PlaybackState.currentPosition < PlaybackState.playingList.size();
        if (hasSong) {
            Song song = PlaybackState.playingList.get(PlaybackState.currentPosition);
            barSongText.setText(song.getTitle() + "\n" + song.getArtist());
        } else {
            barSongText.setText(R.string.no_song_playing);
        }
        barPlayButton.setText(PlaybackState.isPlaying ? R.string.pause : R.string.play);
        shuffleButton.setText(PlaybackState.isShuffle ? R.string.shuffle_on : R.string.shuffle_off);
        // The page's view may not exist yet, or may already be destroyed, even though the fragment
        // reference is set, so the player page is only touched while it has one.
        if (playbackFragment != null && playbackFragment.getView() != null) {
            playbackFragment.updateAlbumArt();
            playbackFragment.refreshFavoriteIcon();
            playbackFragment.setSpinning(PlaybackState.isPlaying);
        }
        // Removing the pending tick before running it directly keeps a single repost chain;
        // without it every refreshPlayer call while playing would start another chain on top of
        // the others.
        handler.removeCallbacks(progressUpdater);
        progressUpdater.run();
    }

    private void updateProgress() {
        int duration = PlaybackService.getDuration();
        int position = PlaybackService.getPosition();
        // The max is set before the progress because SeekBar clamps progress to the current max.
        // Negative values from the service are shown as 0.
        songSeekBar.setMax(Math.max(duration, 0));
        songSeekBar.setProgress(Math.max(position, 0));
        currentTimeText.setText(AppLinkUtils.formatDuration(Math.max(position, 0)));
        totalTimeText.setText(AppLinkUtils.formatDuration(Math.max(duration, 0)));
    }

    /** The queue or the playlists changed: redraw the queue, the playlists page and the player. */
    public void onPlaybackUpdated() {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        // Only the home screen shows playlists, so other screens just get the panel refresh.
        if (content instanceof HomeFragment) {
            ((HomeFragment) content).refreshPlaylists();
        }
        refreshPlayer();
    }

    /** The current song's favourite mark changed. */
    public void onFavoritesChanged() {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (content instanceof HomeFragment) {
            ((HomeFragment) content).refreshFavorites();
        }
        refreshPlayer();
    }

    /** A song of the queue was renamed, or deleted when remove is true. */
    public void onSongChanged(Song song, boolean remove) {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (content instanceof HomeFragment) {
            ((HomeFragment) content).updateSongInCurrentPage(song, remove);
        } else if (content instanceof BaseDetailFragment) {
            ((BaseDetailFragment) content).updateSong(song, remove);
        }
        refreshPlayer();
    }

    public void showFullAd() {
        // When no ad is ready nothing is shown this time; a new load starts so a later call can
        // find one.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public void setDrawerLockMode(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    public void setPanelState(SlidingUpPanelLayout.PanelState state) {
        slidingLayout.setPanelState(state);
    }

    public void collapsePanel() {
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /** The music player's audio session, for the system equalizer. */
    public int getAudioSessionId() {
        return PlaybackService.getAudioSessionId();
    }

    @Override
    public void onPitchSpeedChanged(float speed) {
        PlaybackService.applySpeed(this);
    }

    @Override
    public void onTimerChanged() {
        // A changed timer restarts the countdown through PlaybackCommands.
        PlaybackCommands.startTimeCountdown(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then collapses an expanded panel, and only with
        // neither does it pop the back stack or finish the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            collapsePanel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isVisible is true only between onStart and onStop.
        isVisible = true;
        refreshPlayer();
    }

    @Override
    protected void onStop() {
        isVisible = false;
        // No ticks run while the activity is hidden; onStart's refreshPlayer starts them again.
        handler.removeCallbacks(progressUpdater);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The receiver stays registered from onCreate to here, so broadcasts that arrive while the
        // activity is stopped still update the fragments and the panel.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playbackReceiver);
        super.onDestroy();
    }
}
