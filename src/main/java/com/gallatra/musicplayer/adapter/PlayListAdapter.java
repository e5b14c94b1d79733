/*
 * Lists playlists in one of two row layouts, picked once for the whole adapter by the viewType
 * passed to the constructor. onCreateViewHolder inflates either the full layout, with a song count
 * and a more button, or a title-only layout. onBindViewHolder fills whichever holder it receives
 * by checking its class. Row taps go to the item listener, and more taps go to the separately set
 * more listener, which only full rows can fire.
 */
package com.gallatra.musicplayer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.listener.OnItemClickListener;
import com.gallatra.musicplayer.listener.OnMoreClickListener;
import com.gallatra.musicplayer.model.PlayList;

import java.util.List;

public class PlayListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Layout choices for the constructor's viewType argument: TYPE_FULL gives full rows, and
     * TYPE_TITLE_ONLY gives title-only rows.
     */
    public static final int TYPE_FULL = 1;
    public static final int TYPE_TITLE_ONLY = 2;
    private Context context;
    private List<PlayList> playLists;
    /**
     * Fixed for the whole list. It is separate from the per-item view type RecyclerView passes to
     * onCreateViewHolder, which stays at its default of 0 because getItemViewType is not
     * overridden.
     */
    private int viewType;
    private OnItemClickListener itemClickListener;
    private OnMoreClickListener moreListener;

    private class PlayListViewHolder extends RecyclerView.ViewHolder {
        View moreButton;
        View playListItem;
        TextView songCountView;
        TextView titleView;

        PlayListViewHolder(View root) {
            super(root);
            playListItem = root.findViewById(R.id.item_playlist);
            titleView = root.findViewById(R.id.playlist_title);
            songCountView = root.findViewById(R.id.num_of_song);
            moreButton = root.findViewById(R.id.btn_more);
        }
    }

    private class PlayListTitleViewHolder extends RecyclerView.ViewHolder {

        View playListItem;
        TextView titleView;

        PlayListTitleViewHolder(View root) {
            super(root);
            playListItem = root.findViewById(R.id.item_playlist);
            titleView = root.findViewById(R.id.playlist_title);
        }
    }

    public PlayListAdapter(Context context, List<PlayList> playLists, int viewType, OnItemClickListener itemClickListener) {
        this.context = context;
        this.playLists = playLists;
        this.viewType = viewType;
        this.itemClickListener = itemClickListener;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root;
        // The decision uses the field, not the parameter. Any value other than TYPE_FULL,
        // including 0 or TYPE_TITLE_ONLY, produces title-only rows.
        if (this.viewType == TYPE_FULL) {
            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
            return new PlayListViewHolder(root);
        }
        root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_only_title, parent, false);
        return new PlayListTitleViewHolder(root);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder rawHolder, int position) {
        PlayList playList = playLists.get(position);
        // The holder's class, not a stored type, selects which views to fill, so each branch
        // matches exactly one of the two layouts.
        if (rawHolder instanceof PlayListViewHolder) {
            PlayListViewHolder holder = (PlayListViewHolder) rawHolder;
            holder.titleView.setText(playList.getTitle());
            // The count is shown with the localized num_of_songs label, e.g. "3 " followed by that
            // string.
            holder.songCountView.setText(playList.getNumOfSong() + " " + context.getString(R.string.num_of_songs));
            holder.playListItem.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    // The current adapter position is read at tap time, so it is -1 if the row has
                    // been removed.
                    itemClickListener.onItemClick(rawHolder.getAdapterPosition());
                }
            });
            holder.moreButton.setOnClickListener(v -> {
                if (moreListener != null) {
                    moreListener.onMoreClick(rawHolder.getAdapterPosition());
                }
            });
        } else if (rawHolder instanceof PlayListTitleViewHolder) {
            // Title-only rows have no more button, so the more listener is never reached from this
            // layout.
            PlayListTitleViewHolder holder = (PlayListTitleViewHolder) rawHolder;
            holder.titleView.setText(playList.getTitle());
            holder.playListItem.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(rawHolder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return playLists.size();
    }

    public void setMoreListener(OnMoreClickListener moreListener) {
        this.moreListener = moreListener;
    }
}
