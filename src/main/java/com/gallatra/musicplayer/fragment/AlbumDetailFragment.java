/*
 * Shows one album's detail screen from values passed as fragment arguments. onViewCreated fills
 * the toolbar, loads the album art asynchronously into two image views and embeds a
 * SongListFragment for the album's songs. The artist is kept in a field because the showSongCount
 * override reads it later to build the count line.
 */
package com.gallatra.musicplayer.fragment;

import android.annotation.SuppressLint;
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

public class AlbumDetailFragment extends BaseDetailFragment {
	private static final String ARG_ALBUM_ID = "albumId";
	private static final String ARG_ALBUM_DETAIL = "albumDetail";
	private static final String ARG_ALBUM_ARTIST = "albumArtist";
	private static final String ARG_ALBUM_NAME = "albumName";

	private String artist;

	/**
	 * Every value goes into the arguments Bundle rather than into fields. That way the values
	 * survive the framework recreating the fragment, and onViewCreated reads them back under the
	 * same keys.
	 */
	public static AlbumDetailFragment newInstance(long albumId, String albumName, String
        albumDetail, String artist) {
		AlbumDetailFragment fragment = new AlbumDetailFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_ALBUM_ID, albumId);
		args.putString(ARG_ALBUM_NAME, albumName);
		args.putString(ARG_ALBUM_DETAIL, albumDetail);
		args.putString(ARG_ALBUM_ARTIST, artist);
		fragment.setArguments(args);
		return  fragment;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String albumName = getArguments().getString(ARG_ALBUM_NAME);
		long albumId = getArguments().getLong(ARG_ALBUM_ID);
		String albumDetail = getArguments().getString(ARG_ALBUM_DETAIL);
		artist = getArguments().getString(ARG_ALBUM_ARTIST);
		setupToolbar(view, albumName, albumDetail);
		final ImageView background = view.findViewById(R.id.thumbnail_background);
		final ImageView thumbnail = view.findViewById(R.id.thumbnail);
		final View mask = view.findViewById(R.id.mask);
		// The load is asynchronous. Only on success do both image views get the same bitmap and
		// the mask become visible. On failure the views and the mask keep whatever the layout set.
		ImageLoader.getInstance().loadImage(PlaylistUtils.getAlbumArtUri(albumId).toString(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				thumbnail.setImageBitmap(loadedImage);
				background.setImageBitmap(loadedImage);
				mask.setVisibility(View.VISIBLE);
			}
		});
		showSongList(SongListFragment.newInstance(5, albumName, albumId));
	}

	@Override
	@SuppressLint("SetTextI18n")
	public void showSongCount(int numOfSongs) {
		// Reads the artist assigned in onViewCreated; before that it is null and the text would
		// start with "null". For artist "A" and 12 songs the text is "A . 12 " followed by the
		// num_of_songs string.
		countView.setText(artist + " . " + numOfSongs + " " + getString(R.string.num_of_songs));
	}
}
