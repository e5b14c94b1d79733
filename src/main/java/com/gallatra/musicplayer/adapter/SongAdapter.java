/*
 * Shows songs as numbered RecyclerView rows with a title, artist and duration. The row of the
 * currently playing song shows an animated wave bar in place of its number. Playback status is
 * read from the static PlaybackState on every bind. The id of the last row bound as playing is
 * remembered so notifyPlayingChanged can redraw both the old and the new playing rows. Durations
 * missing from the model are read from the media file itself.
 */
package com.gallatra.musicplayer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ReallyApps.music.player.videoplayer.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.gallatra.musicplayer.listener.OnItemClickListener;
import com.gallatra.musicplayer.listener.OnMoreClickListener;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.util.PlaybackState;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.view.WaveBar;

import java.util.List;

public class SongAdapter extends RecyclerView.Adapter {
    private List<Song> songs;
    private OnItemClickListener itemClickListener;
    private OnMoreClickListener moreListener;
    /**
     * The id of the song whose row was last bound as playing, updated only inside bindSong. It
     * stays 0 until such a row is bound.
     */
    private long playingSongId = 0;

    class SongViewHolder extends RecyclerView.ViewHolder {
        View backgroundView;
        View moreButton;
        View songItem;
        TextView artistView;
        TextView durationView;
        TextView positionView;
        TextView titleView;
        WaveBar waveBar;

        SongViewHolder(View root) {
            super(root);
            songItem = root.findViewById(R.id.item_song);
            moreButton = root.findViewById(R.id.more_action);
            titleView = root.findViewById(R.id.song_title);
            artistView = root.findViewById(R.id.song_artist);
            positionView = root.findViewById(R.id.text_position);
            waveBar = root.findViewById(R.id.ic_selected);
            backgroundView = root.findViewById(R.id.song_background);
            durationView = root.findViewById(R.id.song_duration);
        }
    }

    public SongAdapter(Context context, List<Song> songs, OnItemClickListener itemClickListener) {
        this.songs = songs;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    public SongViewHolder createSongViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
        return new SongViewHolder(root);
    }

    @SuppressLint("SetTextI18n")
    public void bindSong(@NonNull SongViewHolder holder, final int position) {
        Song song = songs.get(position);
        // Positions are shown one-based, so position 0 displays "1." and position 9 displays
        // "10.".
        holder.positionView.setText(String.valueOf(position + 1) + ".");
        holder.titleView.setText(song.getTitle());
        holder.artistView.setText(song.getArtist());
        long duration = song.getDuration();
        // Missing or sub-second durations are read from the file itself
        if (duration == 0 || duration < 1000) {
            // A failed read returns 0, which formatDuration then receives as the value to show.
            duration = getDurationFromPath(song.getPath());
        }
        holder.durationView.setText(AppLinkUtils.formatDuration(duration));
        // When this song is the current one, the wave bar replaces the number and animates unless
        // playback is paused. Binding it also records the id for the next notifyPlayingChanged
        // call.
        if (song.getId() == PlaybackState.currentSongId) {
            playingSongId = song.getId();
            holder.waveBar.setPlaying(!PlaybackState.isPaused);
            holder.waveBar.setVisibility(View.VISIBLE);
            holder.positionView.setVisibility(View.GONE);
        } else {
            // Holders are recycled, so a row that previously showed the wave bar must have it
            // stopped and hidden, and its number restored.
            holder.waveBar.setPlaying(false);
            holder.waveBar.setVisibility(View.GONE);
            holder.positionView.setVisibility(View.VISIBLE);
        }
        holder.moreButton.setOnClickListener(v -> {
            if (moreListener != null) {
                moreListener.onMoreClick(holder.getAdapterPosition());
            }
        });
        holder.songItem.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public void setMoreListener(OnMoreClickListener moreListener) {
        this.moreListener = moreListener;
    }

    /**
     * Returns the file's duration in milliseconds as reported by MediaMetadataRetriever. It
     * returns 0 if the path cannot be opened or if no duration is present, because parseLong(null)
     * throws and the exception is caught. The retriever is released in every case.
     */
    private long getDurationFromPath(String songPath) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(songPath);
            return Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
            return 0;
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception ex) {
                ThrowableExtension.printStackTrace(ex);
            }
        }
    }

    /**
     * Redraws the previously playing row, found by searching for the remembered id, and then the
     * new position. If the old song is no longer in the list, only the new row is refreshed. The
     * rebinds re-read PlaybackState and update playingSongId.
     */
    public void notifyPlayingChanged(int newPlayingPosition) {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == playingSongId) {
                notifyItemChanged(i);
                break;
            }
        }
        notifyItemChanged(newPlayingPosition);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast is valid because createSongViewHolder is the only source of holders for this
        // adapter.
        bindSong((SongViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createSongViewHolder(parent, viewType);
    }
}
