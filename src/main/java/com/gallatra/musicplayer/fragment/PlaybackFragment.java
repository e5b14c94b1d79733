/*
 * Drives the now-playing screen for the song at PlaybackState.currentPosition in the shared
 * PlaybackState.playingList. Once the views are bound in onViewCreated, the thumbnail slot shows
 * album art; when no art is found it shows a native ad from NativeAdLoader instead, with a music
 * icon as the fallback. Taps go through onClick to the favorite toggle, the system equalizer, a
 * volume dialog that steps the music stream, a playlist picker, file sharing and a store link.
 * Favorites live in SharedPreferences as one comma-terminated id string that toggleFavorite edits
 * and refreshFavoriteIcon reads. Several paths cast the host to MainActivity for ads, the audio
 * session, panel collapse and change notices, so the fragment has to be hosted by it.
 */
package com.gallatra.musicplayer.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ReallyApps.music.player.videoplayer.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bsoft.core.DialogHelper;
import com.bsoft.core.NativeAdLoader;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.util.AppLog;
import com.gallatra.musicplayer.util.DialogUtils;
import com.gallatra.musicplayer.util.PlaybackState;
import com.gallatra.musicplayer.util.PlaylistUtils;
import com.gallatra.musicplayer.util.ToastUtils;
import com.gallatra.musicplayer.view.CircleImageView;

/**
 * Playback screen: shows album art or, when none exists, a native ad in its place, and handles the
 * like, equalizer, volume, playlist, share and remove-ads buttons for the song at
 * PlaybackState.currentPosition.
 */
public class PlaybackFragment extends Fragment
        implements View.OnClickListener, PlaylistPickerDialog.PlaylistPickListener {

    /**
     * Round thumbnail for the album art; it is hidden whenever no bitmap is found, so the ad or
     * the icon can take its place.
     */
    private CircleImageView albumArt;
    /**
     * songBackground is the view that setSpinning rotates; musicIcon is the placeholder shown when
     * there is neither art nor a loaded ad.
     */
    private View songBackground,musicIcon;
    private Animation rotateAnimation;
    /**
     * Holds the "pref_list_favorites" string that the favorite toggle and the icon refresh share.
     */
    private SharedPreferences prefs;
    private ImageView likeButton;
    /**
     * Container that NativeAdLoader fills; it is emptied whenever real album art is shown.
     */
    private FrameLayout adHolder;
    /**
     * Made visible only once an ad has loaded, and its visibility also tells the no-art branch
     * whether to show the music icon.
     */
    private View removeAdsView;

    public static PlaybackFragment newInstance() {
        return new PlaybackFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are obtained here, before any view exists, so the favorite methods can read
        // them as soon as the buttons are bound.
        prefs = AppLinkUtils.getPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View view) {
        adHolder = view.findViewById(R.id.native_ad_holder);
        removeAdsView = view.findViewById(R.id.text_remove_ads);
        // This link and the btn_remove_ads button share one onClick case that opens the store.
        removeAdsView.setOnClickListener(this);
        albumArt = view.findViewById(R.id.song_thumb);
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        songBackground = view.findViewById(R.id.song_background);
        musicIcon = view.findViewById(R.id.ic_music);

        likeButton = view.findViewById(R.id.btn_like);
        likeButton.setOnClickListener(this);
        view.findViewById(R.id.btn_equalizer).setOnClickListener(this);
        view.findViewById(R.id.btn_volume).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        view.findViewById(R.id.btn_share).setOnClickListener(this);
        view.findViewById(R.id.btn_remove_ads).setOnClickListener(this);

        // Runs last because the update touches albumArt, musicIcon, adHolder and removeAdsView,
        // and all of them must be found first.
        updateAlbumArt();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the rotation with the shared playing flag each time the screen comes back,
        // since the animation is not driven from here otherwise.
        setSpinning(PlaybackState.isPlaying);
    }

    public void updateAlbumArt() {
        // The index is checked against both ends of playingList so an empty or stale index skips the
        // update and leaves the current views as they are.
        if (PlaybackState.currentPosition >= 0 && PlaybackState.playingList.size() > 0
                && PlaybackState.currentPosition < PlaybackState.playingList.size()) {
            long albumId = PlaybackState.playingList.get(PlaybackState.currentPosition).getAlbumId();
            albumArt.setImageBitmap(null);
            // The image is loaded synchronously on the calling thread, and a null result is
            // treated as "no album art" and sends the flow to the ad branch.
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(PlaylistUtils.getAlbumArtUri(albumId).toString());
            if (bitmap != null) {
                musicIcon.setVisibility(View.INVISIBLE);
                albumArt.setVisibility(View.VISIBLE);
                albumArt.setImageBitmap(bitmap);
                // Real art replaces the ad, so any ad views are dropped and the remove-ads link is
                // hidden with them.
                adHolder.removeAllViews();
                removeAdsView.setVisibility(View.GONE);
            } else {
                // A visible remove-ads link means an ad is already showing, so the placeholder
                // icon stays hidden in that case rather than covering the ad.
                if (removeAdsView.getVisibility() != View.VISIBLE){
                    musicIcon.setVisibility(View.VISIBLE);
                }
                albumArt.setVisibility(View.GONE);
                // Each pass through this branch builds and loads a fresh ad.
                loadNativeAd();
            }
        }
    }

    /**
     * Same two branches as updateAlbumArt, but with a bitmap the caller supplies instead of one
     * loaded from the current song's album id.
     */
    public void setAlbumArt(Bitmap bitmap, String uri) {
        try {
            albumArt.setImageBitmap(null);
            if (bitmap != null) {
                musicIcon.setVisibility(View.INVISIBLE);
                albumArt.setVisibility(View.VISIBLE);
                albumArt.setImageBitmap(bitmap);
                adHolder.removeAllViews();
                removeAdsView.setVisibility(View.GONE);
            } else {
                if (removeAdsView.getVisibility() != View.VISIBLE){
                    musicIcon.setVisibility(View.VISIBLE);
                }
                albumArt.setVisibility(View.GONE);
                loadNativeAd();

            }
        } catch (Exception e) {
            // Any exception, for instance from views that are not bound yet, is printed and
            // swallowed so the caller is not interrupted.
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void loadNativeAd() {
        // requireContext throws if the fragment is not attached, so this runs only while it is
        // hosted.
        NativeAdLoader.Builder adLoaderBuilder = new NativeAdLoader.Builder(requireContext())
                .setContainer(adHolder)
                .setLayout(R.layout.layout_ad_native)
                .setAdUnitId(getString(R.string.ad_native_advanced_id));
        NativeAdLoader nativeAdLoader = adLoaderBuilder.build();
        nativeAdLoader.setListener(new NativeAdLoader.AdListener() {
            @Override
            public void onAdFailed(int error) {
                // On failure the music icon fills the empty slot.
                musicIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded() {
                // On success the remove-ads link appears and the icon is hidden; later no-art
                // updates read that link's visibility.
                removeAdsView.setVisibility(View.VISIBLE);
                musicIcon.setVisibility(View.GONE);
            }
        });
        nativeAdLoader.load();
    }

    /**
     * The rotation runs while isPlaying is true and stops when it is false. The null check covers
     * calls that arrive before initViews has run.
     */
    public void setSpinning(boolean isPlaying) {
        if (songBackground != null) {
            if (isPlaying) {
                songBackground.startAnimation(rotateAnimation);
            } else {
                songBackground.clearAnimation();
            }
        }
    }

    // Callbacks

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_to_playlist:
                // Same bounds check as updateAlbumArt, so an empty list or a stale position opens
                // no dialog.
                if (PlaybackState.currentPosition >= 0 && PlaybackState.playingList.size() > 0
                        && PlaybackState.currentPosition < PlaybackState.playingList.size()) {
                    long songId = PlaybackState.playingList.get(PlaybackState.currentPosition).getId();
                    // The picker gets this fragment as its listener and reports back through
                    // onExistingPlaylistPicked or onNewPlaylistCreated.
                    PlaylistPickerDialog.newInstance(songId, this)
                            .show(requireActivity().getSupportFragmentManager(), null);
                }
                break;

            case R.id.btn_like:
                toggleFavorite();
                break;

            case R.id.btn_equalizer:
                openEqualizer();
                break;

            case R.id.btn_volume:
                showVolumeDialog();
                // The full-screen ad is shown only when the current millisecond count is even, so
                // it comes with about half the taps.
                if (System.currentTimeMillis()%2==0){
                    ((MainActivity) requireActivity()).showFullAd();
                }
                break;

            case R.id.btn_share:
                if (PlaybackState.currentPosition >= 0 && PlaybackState.playingList.size() > 0
                        && PlaybackState.currentPosition < PlaybackState.playingList.size()) {
                    final String filePath = PlaybackState.playingList.get(PlaybackState.currentPosition).getPath();
                    // Shares the song's file by its storage path.
                    AppLinkUtils.shareFile(getActivity(), filePath);
                }
                break;
            case R.id.btn_remove_ads:
            case R.id.text_remove_ads:
                // Both remove-ads views open the store listing for the named package.
                DialogHelper.openStore(requireActivity(), "com.ReallyApps.music.player.videoplayer.pro");
                break;

            default:
                break;
        }
    }

    private void showVolumeDialog() {
        AudioManager audioManager =
                (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        // The seek bar spans the stream's own steps, from 0 to maxVolume, and starts at the
        // current volume, so one bar unit equals one volume step.
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        LayoutInflater factory = LayoutInflater.from(getActivity());
        View view = factory.inflate(R.layout.dialog_change_volume, null);
        SeekBar seekBar = view.findViewById(R.id.seek_bar_volume);
        seekBar.setMax(maxVolume);
        seekBar.setProgress(currentVolume);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the volume the listener last applied; each change is measured from it, not
            // from the value at open.
            int lastProgress = currentVolume;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress > lastProgress) {
                    // The difference is applied as that many single-step adjustments; for example,
                    // going from 5 to 8 makes three ADJUST_RAISE calls, and going from 8 to 6
                    // makes two ADJUST_LOWER calls.
                    for (int i = 0; i < progress - lastProgress; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                } else {
                    for (int i = 0; i < lastProgress - progress; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }
                lastProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Each button moves the bar by one within 0 to maxVolume, and the bar's change listener
        // then applies exactly one volume step.
        view.findViewById(R.id.btn_volume_up).setOnClickListener(btn -> {
            int progress = seekBar.getProgress();
            if (progress < maxVolume) {
                seekBar.setProgress(progress + 1);
            }
        });
        view.findViewById(R.id.btn_volume_down).setOnClickListener(btn -> {
            int progress = seekBar.getProgress();
            if (progress > 0) {
                seekBar.setProgress(progress - 1);
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .create();
        if (dialog.getWindow() != null){
            // The window is checked first because getWindow can return null, and only then is the
            // dialog animation style set.
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    private void openEqualizer() {
        try {
            Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            // Passes the player's audio session so the external equalizer can attach to the sound
            // that is playing now.
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION,
                    ((MainActivity) requireActivity()).getAudioSessionId());
            startActivityForResult(intent, 666);

        } catch (ActivityNotFoundException e) {
            AppLog.log(e.toString());
            // With no app to handle the intent, the code collapses the panel if PlaybackState
            // reports a built-in equalizer, and otherwise shows a toast.
            if (PlaybackState.hasBuiltInEqualizer) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).collapsePanel();
                }
            } else {
                ToastUtils.show(getActivity(), R.string.msg_not_support_default_equalizer,
                        Toast.LENGTH_SHORT);
            }
        }
    }

    private void toggleFavorite() {
        // Guards the index on both ends before reading the current song.
        if (PlaybackState.playingList.size() > PlaybackState.currentPosition
                && PlaybackState.currentPosition >= 0) {
            boolean isAdded = true;
            // Favorites are stored as one string of ids, each followed by a comma, such as
            // "12,40,". Ids are matched with a leading comma too, so that "2," is not found
            // inside "12,".
            String songId = String.valueOf(PlaybackState.playingList.get(PlaybackState.currentPosition).getId()) + ",";
            String favoriteString = prefs.getString("pref_list_favorites", "");
            if (!"".equals(favoriteString)) {
                // Trace: stored "12,2,40," with id 2 gives ",12,2,40,"; replacing ",2," with ","
                // leaves ",12,40,", and substring(1) yields "12,40,".
                if (("," + favoriteString).contains("," + songId)) {
                    // Replacing ",2," with "," drops the entry, and substring(1) removes the added
                    // leading comma.
                    favoriteString = ("," + favoriteString).replace("," + songId, ",").substring(1);
                    isAdded = false;
                } else {
                    favoriteString = favoriteString + songId;
                    isAdded = true;
                }
            } else {
                // An empty store means the id cannot be present yet, so it becomes the whole
                // string and isAdded keeps its initial true.
                favoriteString = songId;
            }
            // The icon shows the new state right away, without reading the preference back.
            if (isAdded) {
                likeButton.setImageResource(R.drawable.ic_btn_like_enable);
            } else {
                likeButton.setImageResource(R.drawable.ic_btn_like);
            }
            // apply() writes asynchronously; the new string is already in the in-memory prefs, so
            // onFavoritesChanged reads the updated value.
            prefs.edit().putString("pref_list_favorites", favoriteString).apply();
            ((MainActivity) requireActivity()).onFavoritesChanged();
        }
    }

    /**
     * Uses the same leading-comma match as toggleFavorite, so a shorter id is never found inside a
     * longer one.
     */
    public void refreshFavoriteIcon() {
        if (PlaybackState.currentPosition >= 0
                && PlaybackState.currentPosition < PlaybackState.playingList.size()) {
            String songId = String.valueOf(PlaybackState.playingList.get(PlaybackState.currentPosition).getId()) + ",";
            String favoriteString = prefs.getString("pref_list_favorites", "");
            // likeButton is null until initViews has run, so the icon is set only after the views
            // exist.
            if (likeButton != null) {
                if (("," + favoriteString).contains("," + songId)) {
                    likeButton.setImageResource(R.drawable.ic_btn_like_enable);
                } else {
                    likeButton.setImageResource(R.drawable.ic_btn_like);
                }
            }
        } else {
            if (likeButton != null) {
                // A position outside the list always shows the icon as not liked.
                likeButton.setImageResource(R.drawable.ic_btn_like);
            }
        }
    }

    @Override
    public void onExistingPlaylistPicked(long playlistId, String playlistName, long songId) {
        DialogUtils.showConfirmDialog(getActivity(),
                getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite),
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        // Overwriting means deleting the chosen playlist and creating a new one
                        // under the same name that holds only this song; nothing changes if the
                        // dialog is not confirmed.
                        PlaylistUtils.deletePlaylist(getActivity(), playlistId);
                        PlaylistUtils.createPlaylist(getActivity(), playlistName, songId);
                        ((MainActivity) requireActivity()).onPlaybackUpdated();
                    }
                });
    }

    @Override
    public void onNewPlaylistCreated(String playlistName, long songId) {
        // Creates the playlist with the song as its first entry, then tells the activity so
        // playback-related views can update.
        PlaylistUtils.createPlaylist(getActivity(), playlistName, songId);
        ((MainActivity) requireActivity()).onPlaybackUpdated();
    }

    @Override
    public void onDestroyView() {
        // Releases the ad container together with the view hierarchy it belongs to.
        adHolder = null;
        super.onDestroyView();
    }
}
