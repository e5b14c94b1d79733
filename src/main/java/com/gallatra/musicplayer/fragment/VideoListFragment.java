/*
 * Shows the videos that sit directly in one folder, loads them off the UI thread, filters them by
 * a search query and offers per-video actions. newInstance stores the folder path and title as
 * arguments, and onCreate reads them back. onViewCreated builds the toolbar and its SearchView
 * before the list, because the load started in setupList ends in onPostExecute, which reads the
 * search query. Tapping a row pauses music playback, records the video in a comma-separated
 * history preference and opens the video player. The more button stores selectedPosition and opens
 * VideoActionDialog, whose callbacks (details, share, rename, delete) all read videos at that
 * position; rename and delete update the file on disk, the repository, the adapter and the
 * last-played preferences together.
 */
package com.gallatra.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ReallyApps.music.player.videoplayer.R;
import com.bsoft.core.AdBannerBuilder;
import com.google.android.gms.ads.AdSize;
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

/**
 * Implements the action dialog's listener so the dialog opened from onMoreClick calls back into
 * this fragment.
 */
public class VideoListFragment extends Fragment implements VideoActionDialog.VideoActionListener {

    private View emptyView;
    private SearchView searchView;
    private SwipeRefreshLayout swipeRefresh;

    private String folderPath;
    private String title;
    private VideoAdapter adapter;
    /**
     * Set by onMoreClick just before the action dialog is shown; every action callback indexes
     * videos with it.
     */
    private int selectedPosition;
    /**
     * The instance passed to the adapter's constructor; onPostExecute clears and refills this same
     * list instead of replacing it.
     */
    private List<Video> videos;

    /**
     * folderPath and title are kept in the arguments, so they come back when the system recreates
     * the fragment.
     */
    public static VideoListFragment newInstance(String folderPath, String title) {
        VideoListFragment videoListFragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putString("folder_path", folderPath);
        args.putString("title", title);
        videoListFragment.setArguments(args);
        return videoListFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was made through newInstance; with no arguments getArguments()
        // returns null and this line throws.
        folderPath = getArguments().getString("folder_path");
        title = getArguments().getString("title");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: setupList starts a load whose onPostExecute calls searchView.getQuery(),
        // so searchView must already exist.
        setupToolbar(view);
        setupList(view);
    }

    private void setupList(View view) {
        FrameLayout adContainer = view.findViewById(R.id.admob_banner);
        AdBannerBuilder adBannerBuilder = new AdBannerBuilder(getContext(), adContainer);
        adBannerBuilder.setAdSize(AdSize.SMART_BANNER).setAdUnitId(getString(R.string.smart_banner_ad_id)).build();

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        // Pulling down reruns loadVideos; onPostExecute turns the spinner off again.
        swipeRefresh.setOnRefreshListener(this::loadVideos);

        emptyView = view.findViewById(R.id.text_no_item);

        RecyclerView rvVideos = view.findViewById(R.id.rv_videos);
        rvVideos.setLayoutManager(new LinearLayoutManager(getContext()));
        videos = new ArrayList<>();
        adapter = new VideoAdapter(getContext(), videos);
        adapter.setClickListener(new VideoAdapter.VideoClickListener() {
            @Override
            public void onItemClick(int position) {
                // The pause and the playing-type write happen before the bounds check, so they
                // take effect even when the position turns out to be out of range.
                if (!PlaybackState.isPaused) {
                    PlaybackCommands.pause(getContext());
                }
                AppLinkUtils.getPreferences(getContext()).edit().putInt("pref_playing_type", 0).apply();

                if (position >= videos.size() || position < 0)
                    return;
                Video video = videos.get(position);
                // save history
                saveHistory(video.getId() + ",");

                // The player is started with only the title and path as extras; no start position
                // is passed, unlike the play-last button in VideoTabsFragment.
                Intent intent = new Intent(getActivity(), VPlayerActivity.class);
                intent.putExtra("video_name", video.getTitle());
                intent.putExtra("video_path", video.getPath());
                requireActivity().startActivity(intent);
            }

            @Override
            public void onMoreClick(int position) {
                selectedPosition = position;
                // The dialog gets this fragment as its listener, and its callbacks then read
                // selectedPosition.
                VideoActionDialog.newInstance(VideoListFragment.this)
                        .show(requireActivity().getSupportFragmentManager(), null);
            }
        });
        rvVideos.setAdapter(adapter);
        // The spinner is shown for the first load as well, not only for pull-to-refresh.
        swipeRefresh.setRefreshing(true);
        loadVideos();
    }

    // Puts the id first in the comma separated history and keeps at most 20 entries
    private void saveHistory(String videoId){
        SharedPreferences pref = AppLinkUtils.getPreferences(requireContext());
        String historyList = pref.getString("pref_list_history_video", "");
        if (!"".equals(historyList)){
            // match whole ids only, so that "1," is not found inside "11,"
            String wrappedList = "," + historyList;
            // Example: history "3,7,5," and id "7,": the wrapped list ",3,7,5," contains ",7,",
            // the replace gives ",3,5,", substring(1) gives "3,5,", and videoId becomes "7,3,5,",
            // so the id moves to the front with no duplicate.
            if (wrappedList.contains("," + videoId)){
                historyList = wrappedList.replace("," + videoId, ",").substring(1);
            }
            videoId += historyList;
        }

        // split drops the trailing empty string, so ids.length counts the real ids only.
        String[] ids = videoId.split(",");
        // The newest id is first, so rebuilding from ids[0] to ids[19] drops the oldest ids; with
        // 21 ids the one at index 20 is discarded.
        if (ids.length > 20){
            videoId = "";
            for (int i = 0; i < 20; ++i){
                videoId += ids[i] + ",";
            }
        }

        // apply() writes to memory at once and to disk in the background.
        pref.edit().putString("pref_list_history_video", videoId).apply();
    }

    private void loadVideos(){
        // A new task is made for each call, because an AsyncTask runs only once; the thread-pool
        // executor lets it run beside other AsyncTasks instead of queuing behind them on the
        // default serial executor.
        new LoadVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadVideosTask extends AsyncTask<Void, Object, List<Video>>{

        @Override
        protected List<Video> doInBackground(Void... voids) {
            List<Video> videoList = FolderRepository.getVideos(getContext(), folderPath);
            // videos and the adapter are filled in onPostExecute, on the UI thread.
            List<Video> folderVideos = new ArrayList<>();
            for (Video video : videoList) {
                // keep only videos directly inside the folder, not in its subfolders
                String relativePath = video.getPath().replace(folderPath + "/", "");
                if (!relativePath.contains("/")) {
                    folderVideos.add(video);
                }
            }
            return folderVideos;
        }

        @Override
        protected void onPostExecute(List<Video> folderVideos) {
            // Clearing and refilling in place keeps the list the adapter was built with.
            videos.clear();
            videos.addAll(folderVideos);
            adapter.setAllVideos(videos);
            adapter.notifyDataSetChanged();
            // A query typed, or restored with the screen, while the videos loaded is applied to
            // them; filterList also sets the list and the empty text.
            filterList(searchView.getQuery().toString());
            // Ends both the initial spinner from setupList and a pull-to-refresh.
            swipeRefresh.setRefreshing(false);
        }
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> {
            // The back arrow first closes an open search; only when the search is already
            // collapsed does it pop the back stack.
            if (!collapseSearch()) {
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });
        toolbar.inflateMenu(R.menu.menu_list_video);

        searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Both submit and every text change filter, so the list follows each keystroke.
                filterList(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterList(newText);
                return true;
            }
        });
    }

    /**
     * Filters through the adapter, then shows the swipe layout or the empty text depending on the
     * number of rows left after filtering.
     */
    private void filterList(String query) {
        adapter.filter(query);
        if (adapter.getItemCount() > 0) {
            swipeRefresh.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            swipeRefresh.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears search focus whenever the screen returns to the foreground.
        searchView.clearFocus();
    }

    @Override
    public void onDetails() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_details);
        // selectedPosition was set by onMoreClick; videos is the adapter's shown list, which a
        // filter refills, so it indexes the filtered rows.
        Video video = videos.get(selectedPosition);
        // Builds the message from the title, the duration formatted by AppLinkUtils and the full
        // path, one per line.
        String message = getString(R.string.title) + ": " + video.getTitle() + "\n" +
                getString(R.string.duration) + ": " + AppLinkUtils.formatDuration(video.getDuration()) + "\n" +
                getString(R.string.path) + ": " + video.getPath();
        builder.setMessage(message);
        builder.setPositiveButton(R.string.dialog_btn_ok, null);
        builder.show();
    }

    @Override
    public void onShare() {
        Video video = videos.get(selectedPosition);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        // The read grant goes with the content URI from FileUtil, so the app chosen in the chooser
        // can open the file.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUtil.getUriForFile(getContext(), new File(video.getPath())));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
    }

    @Override
    public void onRename() {
        String videoTitle = videos.get(selectedPosition).getTitle();
        // The extension is cut off for editing; dotIndex > 0 keeps names like ".mp4" whole.
        int dotIndex = videoTitle.lastIndexOf(".");
        if (dotIndex > 0)
            videoTitle = videoTitle.substring(0, dotIndex);

        // The typed text is trimmed; a blank result only shows a toast and leaves the file alone.
        DialogUtils.showInputDialog(getContext(), getString(R.string.rename), videoTitle,
                getString(R.string.msg_video_title_empty), text -> {
            String newTitle = text.trim();
            if (TextUtils.isEmpty(newTitle)) {
                ToastUtils.show(getActivity(), R.string.msg_video_title_empty, Toast.LENGTH_SHORT);
            } else {
                applyRename(newTitle);
            }
        });
    }

    private void applyRename(String newTitle) {
        Video video = videos.get(selectedPosition);
        String videoPath = video.getPath();
        // fileFormat includes the dot, for example ".mp4", and it is put back after the new name;
        // a file name with no dot has none.
        int dot = videoPath.lastIndexOf(".");
        // Example: "/sdcard/Movies/clip.mp4" renamed to "trip" gives fileFormat ".mp4", parentPath
        // "/sdcard/Movies" and newPath "/sdcard/Movies/trip.mp4"; for "/sdcard/a.b/clip" the last
        // dot comes before the last slash, so fileFormat is "".
        String fileFormat = dot > videoPath.lastIndexOf("/") ? videoPath.substring(dot) : "";
        String parentPath = videoPath.substring(0, videoPath.lastIndexOf("/"));
        String newPath = parentPath + "/" + newTitle + fileFormat;

        // A new path equal to the path of any video in the list stops the rename with a toast
        // before the disk is touched.
        for (Video v : videos) {
            if (newPath.equals(v.getPath())) {
                ToastUtils.show(getActivity(), R.string.msg_file_path_exist, Toast.LENGTH_SHORT);
                return;
            }
        }

        File oldFile = new File(videoPath);
        // renameTo reports failure by returning false; the list, repository and preferences change
        // only when it returns true.
        boolean success = oldFile.renameTo(new File(newPath));

        if (success) {
            video.setTitle(newTitle + fileFormat);
            video.setPath(newPath);
            // The repository row is found by the video's id and gets the new title, extension
            // included, and the new path.
            FolderRepository.updateVideo(requireContext(), video.getTitle(), video.getPath(), video.getId());
            adapter.updateAt(selectedPosition, video);
            adapter.notifyDataSetChanged();

            SharedPreferences pref = AppLinkUtils.getPreferences(requireContext());
            String lastPlayingVideoPath = pref.getString("last_video_path", "");
            // Keeps the play-last button in VideoTabsFragment pointing at the file: it reads these
            // same keys to start the player.
            if (videoPath.equals(lastPlayingVideoPath)) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("last_video_path", newPath);
                editor.putString("last_video_title", newTitle + fileFormat);
                editor.apply();
            }

            ToastUtils.show(getActivity(), R.string.rename_video_success, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.show(getActivity(), R.string.rename_video_fail, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDelete() {
        // Nothing is deleted until the user confirms with the positive button.
        new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.delete)
                .setMessage(R.string.msg_confirm_delete_video)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    Video video = videos.get(selectedPosition);
                    boolean isDeleted = true;
                    File file = new File(video.getPath());
                    // A file that no longer exists counts as deleted, so its repository entry can
                    // still be removed.
                    if (file.exists() && !file.delete()) {
                        ToastUtils.show(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
                        isDeleted = false;
                    }

                    if (isDeleted) {
                        long deletedRows = FolderRepository.deleteVideo(getContext(), video.getId());
                        // The list changes only when the repository reports a deleted row, that is
                        // a count above 0.
                        if (deletedRows > 0) {
                            adapter.remove(video);
                            adapter.notifyItemRemoved(selectedPosition);

                            // Check that deleted video is last playing video
                            SharedPreferences pref = AppLinkUtils.getPreferences(requireContext());
                            String lastPlayingVideoPath = pref.getString("last_video_path", "");
                            if (video.getPath().equals(lastPlayingVideoPath)){
                                // With play_last_video false, VideoTabsFragment hides its
                                // play-last button and showPlayLastButton does nothing.
                                pref.edit().putBoolean("play_last_video", false).apply();
                            }

                            ToastUtils.show(getContext(), getString(R.string.msg_delete_video_success), Toast.LENGTH_SHORT);
                        } else {
                            ToastUtils.show(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /**
     * Returns true when it closed an open search and false when the search was already iconified;
     * the toolbar's back arrow uses the result.
     */
    public boolean collapseSearch(){
        if (searchView.isIconified())
            return false;
        searchView.onActionViewCollapsed();
        return true;
    }
}
