/*
 * Shows folders as RecyclerView rows with a name and an item count. onCreateViewHolder and
 * onBindViewHolder delegate to createFolderViewHolder and bindFolder. Only whole-row taps are
 * reported, as adapter positions; there is no more button and no second listener.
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
import com.gallatra.musicplayer.model.Folder;

import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<Folder> folders;
    private OnItemClickListener itemClickListener;

    class FolderViewHolder extends RecyclerView.ViewHolder {
        View folderItem;
        TextView detailView;
        TextView nameView;

        FolderViewHolder(View root) {
            super(root);
            folderItem = root.findViewById(R.id.item_folder);
            nameView = root.findViewById(R.id.folder_name);
            detailView = root.findViewById(R.id.folder_detail);
        }
    }

    public FolderAdapter(Context context, List<Folder> folders, OnItemClickListener itemClickListener) {
        this.context = context;
        this.folders = folders;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    public FolderViewHolder createFolderViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false);
        return new FolderViewHolder(root);
    }

    @SuppressLint("SetTextI18n")
    public void bindFolder(@NonNull FolderViewHolder holder, int position) {
        Folder folder = folders.get(position);
        holder.nameView.setText(folder.getName());
        // The folder's song count is labelled with the num_of_videos string, so 7 displays as "7 "
        // followed by that label.
        holder.detailView.setText(folder.getNumOfSongs() + " " + context.getString(R.string.num_of_videos));
        // The position is resolved when the tap happens, so it stays correct after items shift and
        // is -1 for a holder that has been removed.
        holder.folderItem.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createFolderViewHolder is the only source of holders for this
        // adapter.
        bindFolder((FolderViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createFolderViewHolder(parent, viewType);
    }
}
