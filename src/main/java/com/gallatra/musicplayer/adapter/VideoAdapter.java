/*
 * Shows videos as RecyclerView rows with a thumbnail, title, duration and optional resolution, and
 * supports title filtering. Two lists are kept. The list passed in is what the rows display, and
 * filter clears and refills it in place. The adapter's own master copy is the source that filter
 * searches. The mutators update one or both lists without sending change notifications, except
 * filter, which notifies. Row taps and more taps both go to a single VideoClickListener.
 */
package com.gallatra.musicplayer.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ReallyApps.music.player.videoplayer.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.model.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The caller's list object, held by reference and displayed as-is; filter empties and refills
     * it directly.
     */
    private List<Video> videos;
    /**
     * Master copy made at construction, so later filtering of the displayed list does not shrink
     * the set it searches.
     */
    private List<Video> allVideos;
    private VideoClickListener clickListener;

    public VideoAdapter(Context context, List<Video> videos) {
        this.context = context;
        this.videos = videos;
        allVideos = new ArrayList<>();
        allVideos.addAll(videos);
    }

    @NonNull
    public VideoViewHolder createVideoViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
        return new VideoViewHolder(root);
    }

    public void bindVideo(@NonNull VideoViewHolder holder, int position) {
        Video video = videos.get(position);
        holder.titleView.setText(video.getTitle());
        holder.durationView.setText(AppLinkUtils.formatDuration(video.getDuration()));
        // A null resolution hides the label entirely. Recycled rows that had a label are made
        // visible again in the else branch.
        if (video.getResolution() == null) {
            holder.resolutionView.setVisibility(View.GONE);
        } else {
            holder.resolutionView.setVisibility(View.VISIBLE);
            holder.resolutionView.setText(video.getResolution());
        }
        // Glide loads the thumbnail from a file URI built from the video's path, with optional
        // fit-center scaling.
        Glide.with(context).load(Uri.fromFile(new File(video.getPath()))).apply(new RequestOptions().optionalFitCenter()).into(holder.thumbnailView);
        // The click is attached to the whole item view, and the position is read at tap time, so
        // it is -1 for a holder that has been removed.
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.moreButton.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onMoreClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public void setClickListener(VideoClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Rebuilds the displayed list from the master copy, keeping titles that contain the keyword
     * case-insensitively, e.g. "Cat" matches "My cat.mp4". A single-space keyword leaves
     * everything unchanged. An empty keyword matches every title and so restores the full list. A
     * null keyword throws on the first check.
     */
    public void filter(String keyword) {
        if (keyword.equals(" ")) {
            return;
        }
        videos.clear();
        keyword = keyword.toLowerCase();
        for (Video video : allVideos) {
            if (video.getTitle().toLowerCase().contains(keyword)) {
                videos.add(video);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces only the master copy. The displayed list and the rows stay the same until the next
     * filter call.
     */
    public void setAllVideos(List<Video> videos) {
        allVideos.clear();
        allVideos.addAll(videos);
    }

    /**
     * Removes the entry at position from the displayed list and the entry at the same index from
     * the master list. No notification is sent, so the caller has to tell RecyclerView about the
     * change.
     */
    public void removeAt(int position) {
        videos.remove(position);
        allVideos.remove(position);
    }

    /**
     * Removes the first entry equal to the given video from each list, and does nothing to a list
     * that does not contain it. No notification is sent.
     */
    public void remove(Video video) {
        videos.remove(video);
        allVideos.remove(video);
    }

    /**
     * Adds the video only to the master copy, so it is not shown until filter rebuilds the
     * displayed list.
     */
    public void addVideo(Video video) {
        allVideos.add(video);
    }

    /**
     * Replaces the entry only in the displayed list. The master copy keeps the old object, so a
     * later filter shows the old entry again.
     */
    public void updateAt(int position, Video video) {
        videos.set(position, video);
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView durationView;
        TextView resolutionView;
        ImageView thumbnailView;
        ImageView moreButton;

        VideoViewHolder(View rootView) {
            super(rootView);
            titleView = rootView.findViewById(R.id.title);
            durationView = rootView.findViewById(R.id.duration);
            resolutionView = rootView.findViewById(R.id.resolution);
            thumbnailView = rootView.findViewById(R.id.thumbnail);
            moreButton = rootView.findViewById(R.id.btn_more);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindVideo((VideoViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createVideoViewHolder(parent, viewType);
    }

    /**
     * A single listener receives both row taps and more-button taps, each as the row's adapter
     * position.
     */
    public interface VideoClickListener {
        void onItemClick(int position);

        void onMoreClick(int position);
    }
}
