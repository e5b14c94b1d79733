/*
 * Shows a swipe-refreshable list of videos, either every video or, when the list type is 2, the
 * watch history, read through FolderRepository by LoadVideosTask off the UI thread. Tapping a
 * video pauses audio playback if it is playing, moves the video to the front of a history kept in
 * shared preferences, refreshes the history list or the host's tab page, and starts
 * VPlayerActivity with the video's name and path. The more button stores selectedPosition and
 * opens VideoActionDialog. Its details, share, rename and delete callbacks act on the video at
 * that position and keep the repository, the adapter, the host VideoTabsFragment and the saved
 * last-video preferences in step.
 */
package com.gallatra.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.adapter.VideoAdapter;
import com.gallatra.musicplayer.playback.PlaybackCommands;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.util.DialogUtils;
import com.gallatra.musicplayer.util.FileUtil;
import com.gallatra.musicplayer.util.FolderRepository;
import com.gallatra.musicplayer.util.PlaybackState;
import com.gallatra.musicplayer.util.ToastUtils;
import com.gallatra.musicplayer.exoplayer.VPlayerActivity;
import com.gallatra.musicplayer.model.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoListFragment2 extends Fragment implements VideoActionDialog.VideoActionListener {

    /**
     * The adapter is built on this list, which is cleared and refilled in onPostExecute rather
     * than replaced; selectedPosition indexes into it.
     */
    private List<Video> videos;
    private VideoAdapter adapter;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private int selectedPosition;
    /**
     * Captured once, when the view is created, as whatever fragment occupies content_layout; the
     * scroll callbacks act only when it is a VideoTabsFragment.
     */
    private Fragment contentFragment;
    // 2 shows the watch history instead of all videos
    private int listType = 0;

    /**
     * The type is kept in the arguments, so a fragment recreated by the system keeps it.
     */
    public static VideoListFragment2 newInstance(int type) {
        VideoListFragment2 fragment = new VideoListFragment2();
        Bundle args = new Bundle();
        args.putInt("list_type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments set by newInstance; without them getArguments returns null.
        listType = getArguments().getInt("list_type");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.text_no_item);
        // Other list types keep the empty text defined in the layout.
        if (listType == 2)
            emptyView.setText(R.string.msg_no_history);

        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadVideos();
            }
        });

        contentFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
        recyclerView = view.findViewById(R.id.rv_videos);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Every scroll state change clears the host's search focus, but only for list type
                // 0.
                if (listType == 0 &&
                        contentFragment instanceof VideoTabsFragment) {
                    ((VideoTabsFragment) contentFragment).clearSearchFocus();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                SharedPreferences pref = AppLinkUtils.getPreferences(requireContext());
                // Shows the play-last button while the final row is not fully visible. For
                // example, with 10 videos the button hides once position 9 is completely visible.
                // An empty list gives -1 on both sides (RecyclerView.NO_POSITION is -1), so the
                // button is hidden.
                if (pref.getBoolean("play_last_video", false) &&
                        contentFragment instanceof VideoTabsFragment) {
                    ((VideoTabsFragment) contentFragment).showPlayLastButton(layoutManager.findLastCompletelyVisibleItemPosition() != videos.size() - 1);
                }
            }
        });

        videos = new ArrayList<>();
        adapter = new VideoAdapter(getContext(), videos);
        adapter.setClickListener(new VideoAdapter.VideoClickListener() {
            @Override
            public void onItemClick(int position) {
                // The pause happens before the bounds check, so even an out-of-range click pauses
                // audio.
                if (!PlaybackState.isPaused) {
                    PlaybackCommands.pause(getContext());
                }
                AppLinkUtils.getPreferences(getContext()).edit().putInt("pref_playing_type", 0).apply();

                // Ignores a click whose position no longer fits the current list.
                if (position >= videos.size() || position < 0) return;
                Video video = videos.get(position);
                // The trailing comma matches the comma-terminated format that saveToHistory stores
                // and searches for.
                saveToHistory(video.getId() + ",");

                if (listType == 2) {
                    // On the history list the tapped video has just moved to the front, so the
                    // list is reloaded to show the new order.
                    loadVideos();
                } else {
                    // Looked up again instead of using contentFragment, so it reflects the
                    // fragment that is in content_layout now.
                    Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
                    if (fragment instanceof VideoTabsFragment)
                        ((VideoTabsFragment) fragment).refreshTabPage(listType);
                }

                // Start video activity
                Intent intent = new Intent(getActivity(), VPlayerActivity.class);
                intent.putExtra("video_name", video.getTitle());
                intent.putExtra("video_path", video.getPath());
                requireActivity().startActivity(intent);
            }

            @Override
            public void onMoreClick(int position) {
                selectedPosition = position;
                VideoActionDialog.newInstance(VideoListFragment2.this)
                        .show(requireActivity().getSupportFragmentManager(), null);
            }
        });
        recyclerView.setAdapter(adapter);

        refreshLayout.setRefreshing(true);
        loadVideos();
    }

    private void saveToHistory(String videoId) {
        SharedPreferences pref = AppLinkUtils.getPreferences(requireContext());
        // The history is stored as ids each followed by a comma. With "3,7,5," stored and videoId
        // "7,", the string ",3,7,5," becomes ",3,5," after the replace and "3,5," after dropping
        // the first character, giving "7,3,5,". The leading comma keeps "7," from matching inside
        // "17,".
        String historyList = pref.getString("pref_list_history_video", "");
        // move the id to the front, matching whole entries only
        if (!"".equals(historyList))
            videoId += ("," + historyList).replace("," + videoId, ",").substring(1);
        String[] ids = videoId.split(",");
        // split drops the trailing empty string, so ids counts real entries. With 21 of them, only
        // the first 20 are kept, each rewritten with its comma.
        if (ids.length > 20) {
            videoId = "";
            for (int i = 0; i < 20; i++) {
                videoId += ids[i] + ",";
            }
        }
        pref.edit().putString("pref_list_history_video", videoId).apply();
    }

    public void loadVideos() {
        // Each call starts a separate task; tasks that overlap each clear and refill the list when
        // they finish.
        new LoadVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void updateVideos(String filter) {
        adapter.filter(filter);

        // The choice between list and empty text uses the adapter's count after filtering, not the
        // size of videos.
        if (adapter.getItemCount() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            recyclerView.scrollToPosition(0);
            emptyView.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDetails() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_details);

        // selectedPosition is the position from the most recent onMoreClick.
        Video video = videos.get(selectedPosition);
        builder.setMessage(getString(R.string.title) + ": " + video.getTitle() + "\n"
                + getString(R.string.duration) + ": " + AppLinkUtils.formatDuration(video.getDuration()) + "\n"
                + getString(R.string.path) + ": " + video.getPath());

        builder.setPositiveButton(R.string.dialog_btn_ok, null);
        builder.show();
    }

    @Override
    public void onShare() {
        Video video = videos.get(selectedPosition);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        // The read-permission flag lets the app chosen in the share sheet open the content URI
        // built from the file.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUtil.getUriForFile(getContext(), new File(video.getPath())));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
    }

    @Override
    public void onRename() {
        Video video = videos.get(selectedPosition);
        String name = video.getTitle();
        int dotIndex = name.lastIndexOf(".");
        // Strips only the last extension for the edit box, so "clip.mp4" becomes "clip". dotIndex
        // > 0 leaves a name that starts with its only dot, such as ".clip", unchanged.
        if (dotIndex > 0) name = name.substring(0, dotIndex);

        DialogUtils.showInputDialog(getContext(), getString(R.string.rename), name,
                getString(R.string.msg_video_title_empty), new DialogUtils.InputListener() {
                    @Override
                    public void onInput(String value) {
                        value = value.trim();
                        // Because the value is trimmed first, an input of only spaces is rejected
                        // the same way as an empty one.
                        if (TextUtils.isEmpty(value))
                            ToastUtils.show(getActivity(), R.string.msg_video_title_empty, Toast.LENGTH_SHORT);
                        else
                            renameVideo(value);
                    }
                });
    }

    private void renameVideo(String name) {
        Video video = videos.get(selectedPosition);
        String path = video.getPath();
        // The extension is taken from the path and added back, so a rename never changes the file
        // type; a file name with no dot has none.
        int dot = path.lastIndexOf(".");
        // For example, "/sdcard/Movies/clip.mp4" renamed to "trip" keeps ".mp4" and gives
        // "/sdcard/Movies/trip.mp4". In "/sdcard/v.1/file" the last dot comes before the last
        // slash, so ext is "".
        String ext = dot > path.lastIndexOf("/") ? path.substring(dot) : "";
        String newPath = path.substring(0, path.lastIndexOf("/")) + "/" + name + ext;

        // The duplicate check looks only at paths in the loaded list, not at other files in the
        // folder.
        for (Video vid : videos) {
            if (newPath.equals(vid.getPath())) {
                ToastUtils.show(getActivity(), R.string.msg_file_path_exist, Toast.LENGTH_SHORT);
                return;
            }
        }

        File oldFile = new File(path);
        if (oldFile.renameTo(new File(newPath))) {
            video.setTitle(name + ext);
            video.setPath(newPath);

            // Rewrites the repository record under the same id, so a later reload shows the new
            // title and path.
            FolderRepository.updateVideo(requireContext(), video.getTitle(), video.getPath(), video.getId());
            adapter.updateAt(selectedPosition, video);
            adapter.notifyDataSetChanged();

            SharedPreferences pref = AppLinkUtils.getPreferences(requireContext());
            String lastVideoPath = pref.getString("last_video_path", "");
            // Keeps the saved last-played entry pointing at the renamed file, so play-last still
            // finds it.
            if (path.equals(lastVideoPath)) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("last_video_path", newPath);
                editor.putString("last_video_title", name + ext);
                editor.apply();
            }

            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
            if (fragment instanceof VideoTabsFragment)
                ((VideoTabsFragment) fragment).refreshTabPage(listType);
            ToastUtils.show(getActivity(), R.string.rename_video_success, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.show(getActivity(), R.string.rename_video_fail, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.delete)
                .setMessage(R.string.msg_confirm_delete_video)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is read when OK is tapped, so it is the video whose more
                        // button opened the dialog.
                        Video video = videos.get(selectedPosition);
                        boolean deleted = true;
                        File f = new File(video.getPath());
                        // A file already missing from disk counts as deleted, so its record is
                        // still removed from the repository.
                        if (f.exists()) {
                            if (!f.delete()) {
                                ToastUtils.show(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
                                deleted = false;
                            }
                        }

                        if (deleted) {
                            // The item leaves the adapter only when the repository reports at
                            // least one removed record; otherwise the failure toast is shown.
                            if (FolderRepository.deleteVideo(getContext(), video.getId()) > 0) {
                                adapter.remove(video);
                                adapter.notifyItemRemoved(selectedPosition);

                                Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
                                boolean isTabs = fragment instanceof VideoTabsFragment;
                                if (isTabs) {
                                    VideoTabsFragment videoTabsFragment = (VideoTabsFragment) fragment;
                                    videoTabsFragment.refreshFolderList();
                                    videoTabsFragment.refreshTabPage(listType);
                                }

                                SharedPreferences pref = AppLinkUtils.getPreferences(requireContext());
                                String lastVideoPath = pref.getString("last_video_path", "");
                                // If the deleted video was the saved last-played one, play-last is
                                // turned off and the host's button hidden.
                                if (video.getPath().equals(lastVideoPath)) {
                                    if (isTabs)
                                        ((VideoTabsFragment) fragment).hidePlayLastButton();
                                    pref.edit().putBoolean("play_last_video", false).apply();
                                }

                                ToastUtils.show(getContext(), getString(R.string.msg_delete_video_success), Toast.LENGTH_SHORT);
                            } else {
                                ToastUtils.show(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadVideosTask extends AsyncTask<Void, Void, List<Video>> {

        @Nullable
        @Override
        protected List<Video> doInBackground(Void... voids) {
            // The videos are read on a worker thread; the shared list is cleared and refilled only
            // in onPostExecute, on the UI thread.
            List<Video> videoList;
            if (listType == 2)
                videoList = FolderRepository.getHistoryVideos(getContext());
            else
                videoList = FolderRepository.getAllVideos(getContext());
            return videoList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(List<Video> videoList) {
            videos.clear();
            videos.addAll(videoList);
            // The fresh result is both copied into videos and handed to the adapter as its full
            // set through setAllVideos.
            adapter.setAllVideos(videoList);
            adapter.notifyDataSetChanged();
            if (videos.isEmpty())
                emptyView.setVisibility(View.VISIBLE);
            // Stops the spinner started either in onViewCreated or by a swipe.
            refreshLayout.setRefreshing(false);
        }
    }
}
