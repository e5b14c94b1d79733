/*
 * Lists artists as RecyclerView rows showing the name, a localized track count and a thumbnail
 * taken from one of the artist's albums. The RecyclerView callbacks forward to
 * createArtistViewHolder and bindArtist. The thumbnail is resolved through the static
 * title-to-album-id map in PlaylistUtils and loaded with Glide. Row taps and more-button taps
 * report adapter positions to two separate listeners.
 */
package com.gallatra.musicplayer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ReallyApps.music.player.videoplayer.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.gallatra.musicplayer.listener.OnItemClickListener;
import com.gallatra.musicplayer.listener.OnMoreClickListener;
import com.gallatra.musicplayer.util.PlaylistUtils;
import com.gallatra.musicplayer.model.Artist;

import java.util.List;

public class ArtistAdapter extends RecyclerView.Adapter {
    /**
     * Used to read the localized count label and to get the application context for Glide.
     */
    private Context context;
    private List<Artist> artists;
    private OnItemClickListener itemClickListener;
    private OnMoreClickListener moreListener;

    class ArtistViewHolder extends RecyclerView.ViewHolder {
        View artistItem;
        TextView titleView;
        TextView trackCountView;
        ImageView thumbnailView;
        View moreButton;

        ArtistViewHolder(View root) {
            super(root);
            artistItem = root.findViewById(R.id.item_artist);
            titleView = root.findViewById(R.id.artist_title);
            trackCountView = root.findViewById(R.id.num_of_track);
            thumbnailView = root.findViewById(R.id.artist_thumbnail);
            moreButton = root.findViewById(R.id.btn_more);
        }
    }

    public ArtistAdapter(Context context, List<Artist> artists, OnItemClickListener itemClickListener) {
        this.context = context;
        this.artists = artists;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    public ArtistViewHolder createArtistViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist, parent, false);
        return new ArtistViewHolder(root);
    }

    @SuppressLint("SetTextI18n")
    public void bindArtist(@NonNull ArtistViewHolder holder, int position) {
        Artist artist = artists.get(position);
        holder.titleView.setText(artist.getTitle());
        // The count is joined to the localized label with a space, so 12 tracks displays as "12 "
        // followed by the num_of_songs string.
        holder.trackCountView.setText(artist.getNumOfTrack() + " " + context.getString(R.string.num_of_songs));
        // The lookup is keyed by artist title, so an artist with no entry in artistAlbumIds, or
        // one whose title differs from the map key, falls through to the default icon.
        Long albumId = PlaylistUtils.artistAlbumIds.get(artist.getTitle());
        if (albumId != null) {
            // Glide is bound to the application context, so the request is not tied to an
            // activity's lifecycle. Disk and memory caching are both disabled, which makes each
            // bind reload the art from the album art URI while the placeholder shows.
            Glide.with(context.getApplicationContext())
                    .load(PlaylistUtils.getAlbumArtUri(albumId))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.drawable.ic_artist_default))
                    .into(holder.thumbnailView);
        } else {
            // Recycled holders may still hold a previous artist's art, so the default icon is set
            // explicitly whenever no album id is found.
            holder.thumbnailView.setImageResource(R.drawable.ic_artist_default);
        }
        holder.artistItem.setOnClickListener(v -> {
            if (itemClickListener != null) {
                // Read at click time so the index matches the row's current place in the list; it
                // is -1 if the holder has already been removed.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.moreButton.setOnClickListener(v -> {
            if (moreListener != null) {
                moreListener.onMoreClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    public void setMoreListener(OnMoreClickListener moreListener) {
        this.moreListener = moreListener;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast is valid because this adapter creates only ArtistViewHolder rows.
        bindArtist((ArtistViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createArtistViewHolder(parent, viewType);
    }
}
