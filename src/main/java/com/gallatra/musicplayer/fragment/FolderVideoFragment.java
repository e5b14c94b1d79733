/*
 * Lists video folders in a pull-to-refresh list and opens a folder's video list on tap.
 * onViewCreated builds the adapter around one folders list, shows the spinner and starts the first
 * load. FolderLoadTask reads the folders on a worker thread, then on the UI thread replaces the
 * list's contents, refreshes the adapter, shows the empty text when nothing came back and stops
 * the spinner. Each pull calls loadFolders again, which starts a new task.
 */
package com.gallatra.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.adapter.FolderAdapter;
import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.util.FolderRepository;
import com.gallatra.musicplayer.model.Folder;

import java.util.ArrayList;
import java.util.List;

public class FolderVideoFragment extends Fragment {


    private SwipeRefreshLayout refreshLayout;
    /**
     * Shared with the adapter by reference; loads change it in place, so assigning a new list here
     * would leave the adapter showing the old one.
     */
    private List<Folder> folders;
    private FolderAdapter adapter;
    private TextView emptyText;
    public FolderVideoFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_folder_video,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyText = view.findViewById(R.id.text_no_item);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setOnRefreshListener(this::loadFolders);
        folders = new ArrayList<>();
        // pos is the tapped row's index into folders.
        adapter = new FolderAdapter(requireActivity(), folders, pos -> {
            Folder folder = folders.get(pos);
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_layout,
                            VideoListFragment.newInstance(folder.getPath(), folder.getName())
                    )
                    .addToBackStack(null)
                    .commit();
            // The full-screen ad is shown only when the current millisecond count is even, so on
            // about every other tap; the cast requires the host to be MainActivity.
            if (System.currentTimeMillis() % 2 == 0) {
                ((MainActivity) requireActivity()).showFullAd();
            }
        });
        RecyclerView recyclerView = view.findViewById(R.id.rv_folders);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // The spinner is turned on by hand because the first load is not started by a pull
        // gesture.
        refreshLayout.setRefreshing(true);
        loadFolders();
    }

    public void loadFolders() {
        // Runs on the shared thread pool, so a pull during a load starts a second task; each one
        // replaces the list when it finishes, so the last to finish decides what is shown.
        new FolderLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    private class FolderLoadTask extends AsyncTask<Void, Void, List<Folder>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hidden at the start so an earlier empty result does not stay on screen during a
            // reload.
            emptyText.setVisibility(View.GONE);
        }

        @Override
        protected List<Folder> doInBackground(Void... voids) {
            // The folders are read on a worker thread; the list the adapter holds is cleared and
            // filled only in onPostExecute, on the UI thread.
            return FolderRepository.getVideoFolders(getContext());
        }

        @Override
        protected void onPostExecute(List<Folder> result) {
            super.onPostExecute(result);
            folders.clear();
            folders.addAll(result);
            adapter.notifyDataSetChanged();
            if (folders.isEmpty()) emptyText.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
        }
    }
}
