/*
 * Shows one artist's detail page. newInstance packs the artist id, name and a detail line into the
 * fragment arguments, and onViewCreated reads them back to fill the toolbar, load a header image
 * and embed a song list. The header art comes from an album id that PlaylistUtils.artistAlbumIds
 * maps from the artist name. When there is no entry, or the image fails to load, the foreground
 * thumbnail falls back to a default artist drawable. The song list is a SongListFragment built
 * from the same name and id and handed to showSongList from BaseDetailFragment.
 */
package com.gallatra.musicplayer.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.ReallyApps.music.player.videoplayer.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.gallatra.musicplayer.util.PlaylistUtils;

public class ArtistDetailFragment extends BaseDetailFragment {

    private static final String KEY_ARTIST_ID = "artistId";
    private static final String KEY_ARTIST_NAME = "artistName";
    private static final String KEY_ARTIST_DETAIL = "artistDetail";

    public static ArtistDetailFragment newInstance(long artistId, String artistName, String detail) {
        ArtistDetailFragment fragment = new ArtistDetailFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_ARTIST_ID, artistId);
        args.putString(KEY_ARTIST_NAME, artistName);
        args.putString(KEY_ARTIST_DETAIL, detail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Expects the fragment to have been made through newInstance; a fragment built any other
        // way has no arguments, and getArguments returns null here.
        final String artistName = getArguments().getString(KEY_ARTIST_NAME);
        long artistId = getArguments().getLong(KEY_ARTIST_ID);

        setupToolbar(view, artistName, getArguments().getString(KEY_ARTIST_DETAIL));

        final ImageView thumbBg = view.findViewById(R.id.thumbnail_background);
        final ImageView thumbFg = view.findViewById(R.id.thumbnail);
        final View mask = view.findViewById(R.id.mask);
        // The lookup is keyed by display name, not by artistId, so two artists with the same name
        // share one album's art; null means no album is known for the name.
        Long albumId = PlaylistUtils.artistAlbumIds.get(artistName);
        if (albumId != null) {
            // Loading is asynchronous, so the listener runs after onViewCreated returns. Both
            // image views get the same bitmap, and the mask is only made visible when a bitmap
            // actually arrives.
            ImageLoader.getInstance().loadImage(PlaylistUtils.getAlbumArtUri(albumId).toString(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    thumbFg.setImageBitmap(bitmap);
                    thumbBg.setImageBitmap(bitmap);
                    mask.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure only the foreground gets the default drawable; the background
                    // image and the mask stay as the layout left them.
                    thumbFg.setImageResource(R.drawable.ic_artist_default_2);
                }
            });
        } else {
            thumbFg.setImageResource(R.drawable.ic_artist_default_2);
        }

        showSongList(SongListFragment.newInstance(4, artistName, artistId));
    }
}
