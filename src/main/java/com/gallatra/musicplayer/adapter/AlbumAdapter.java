/*
 * Shows albums as RecyclerView rows with a title, artist, thumbnail and colored backdrop. The
 * RecyclerView callbacks forward to createAlbumViewHolder and bindAlbum, which inflate the row and
 * fill it from the album list. Artwork comes asynchronously from the ImageLoader that
 * MyApplication sets up. Taps on a row and on its more button go to separate listeners as adapter
 * positions.
 */
package com.gallatra.musicplayer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ReallyApps.music.player.videoplayer.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.gallatra.musicplayer.listener.OnItemClickListener;
import com.gallatra.musicplayer.listener.OnMoreClickListener;
import com.gallatra.musicplayer.util.PlaylistUtils;
import com.gallatra.musicplayer.model.Album;

import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter {
    /**
     * Backdrop colors are cycled by row position; bindAlbum indexes this array modulo 4, which
     * matches its length.
     */
    private int[] backgroundResIds = {R.drawable.bg_purple, R.drawable.bg_orange, R.drawable.bg_blue, R.drawable.bg_green};
    private List<Album> albums;
    private OnItemClickListener itemClickListener;
    private OnMoreClickListener moreListener;

    class AlbumViewHolder extends RecyclerView.ViewHolder {

        View albumItem;
        TextView titleView;
        TextView artistView;
        ImageView thumbnailView;
        View backgroundView;
        View moreButton;

        AlbumViewHolder(View root) {
            super(root);
            albumItem = root.findViewById(R.id.item_album);
            titleView = root.findViewById(R.id.album_title);
            artistView = root.findViewById(R.id.album_artist);
            thumbnailView = root.findViewById(R.id.album_thumbnail);
            backgroundView = root.findViewById(R.id.background_detail);
            moreButton = root.findViewById(R.id.btn_more);
        }
    }

    public AlbumAdapter(Context context, List<Album> albums, OnItemClickListener itemClickListener) {
        this.albums = albums;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself; the parent is
     * passed only so the layout params resolve.
     */
    @NonNull
    public AlbumViewHolder createAlbumViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
        return new AlbumViewHolder(root);
    }

    public void bindAlbum(@NonNull AlbumViewHolder holder, int position) {
        Album album = albums.get(position);
        // Rows cycle through the four colors: position 5 gives 5 % 4 = 1, which is bg_orange, and
        // position 8 wraps back to bg_purple.
        holder.backgroundView.setBackgroundResource(backgroundResIds[position % 4]);
        holder.titleView.setText(album.getTitle());
        holder.artistView.setText(album.getArtist());
        // The load is bound to the thumbnail view, so rebinding a recycled holder cancels the
        // earlier album's load and no late bitmap of it reaches this row; the default cover shows
        // until this album's art arrives.
        holder.thumbnailView.setImageResource(R.drawable.ic_album_default);
        // The art URI is built from the album id. On success the bitmap is set explicitly, and on
        // failure the default cover is put back, so a row never keeps a failed or blank image.
        ImageLoader.getInstance().displayImage(PlaylistUtils.getAlbumArtUri(album.getId()).toString(), holder.thumbnailView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.thumbnailView.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                holder.thumbnailView.setImageResource(R.drawable.ic_album_default);
            }
        });
        // The position is read when the click happens, not captured at bind time, so rows that
        // have shifted since binding still report their current index. A holder that has been
        // removed reports RecyclerView.NO_POSITION (-1), and that value is passed on as well.
        holder.albumItem.setOnClickListener(v -> {
            if (itemClickListener != null) {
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
        return albums.size();
    }

    /**
     * Unlike the item listener, this one is not a constructor argument; until it is set,
     * more-button taps are ignored.
     */
    public void setMoreListener(OnMoreClickListener moreListener) {
        this.moreListener = moreListener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates AlbumViewHolder instances.
        bindAlbum((AlbumViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createAlbumViewHolder(parent, viewType);
    }
}
