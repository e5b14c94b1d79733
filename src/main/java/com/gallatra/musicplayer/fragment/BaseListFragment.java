/*
 * Base class for list screens that load their items in the background and offer shuffle, play next
 * and add to queue on a chosen item. onViewCreated calls setupViews, creates the songs list and
 * starts a LoadTask. That task calls showLoading on the UI thread, loadItems on a pool thread,
 * then showResults back on the UI thread. Each action from ItemActionDialog starts an ActionTask,
 * which shows a waiting dialog, runs loadSongs on a pool thread and then calls handleAction on the
 * UI thread. Both tasks reach the fragment through a WeakReference and skip a step when the
 * fragment has been collected.
 */
package com.gallatra.musicplayer.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.util.PlaylistUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseListFragment extends Fragment implements ItemActionDialog.ItemActionListener {
    /**
     * Subclasses fill this in loadSongs on a worker thread, and handleAction reads it afterwards
     * on the UI thread. It is null until onViewCreated creates it.
     */
    protected List<Song> songs;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_base, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupViews must run before the task starts, because executeOnExecutor calls
        // onPreExecute, and through it showLoading, synchronously on this thread.
        setupViews(view);

        songs = new ArrayList<>();
        // Using THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected abstract void setupViews(View v);

    protected abstract void shuffleSongs();

    protected abstract void loadSongs();

    protected abstract void showLoading();

    protected abstract void loadItems();

    protected abstract void showResults();

    // 4105 = shuffle, 4097 = play next, 4098 = add to queue
    private void handleAction(int action) {
        // Codes other than the three listed fall through with no effect.
        switch (action) {
            case 4105:
                shuffleSongs();
                break;
            case 4097:
                PlaylistUtils.playNext(getActivity(), songs);
                break;
            case 4098:
                PlaylistUtils.addToQueue(getActivity(), songs);
                break;
        }
    }

    @Override
    public void onShuffle() {
        new ActionTask(this, 4105)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPlayNext() {
        new ActionTask(this, 4097)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onAddToQueue() {
        new ActionTask(this, 4098)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reruns the whole showLoading, loadItems, showResults cycle; songs is not cleared here.
     */
    public void reloadData() {
        new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A static nested class holds no implicit reference to the fragment, only the WeakReference
     * below.
     */
    private static class ActionTask extends AsyncTask<Void, Void, Void> {
        WeakReference<BaseListFragment> fragmentRef;
        ProgressDialog dialog;
        int action;

        ActionTask(BaseListFragment fragment, int action) {
            this.action = action;
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (fragmentRef.get() != null) {
                // The waiting dialog is only created when the fragment is still reachable at this
                // point.
                dialog = new ProgressDialog(fragmentRef.get().getActivity());
                dialog.setMessage(fragmentRef.get().getString(R.string.dialog_waiting));
                dialog.show();
            }
        }

        @Nullable
        @Override
        protected Void doInBackground(Void... voids) {
            if (fragmentRef.get() != null) {
                // Runs on a pool thread, so subclass loadSongs implementations must not touch
                // views.
                fragmentRef.get().loadSongs();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (dialog.isShowing()) dialog.dismiss();
            if (fragmentRef.get() != null) {
                // Runs only after loadSongs has finished, so songs already holds the selected
                // item's songs when the action uses them.
                fragmentRef.get().handleAction(action);
            }
        }
    }

    private static class LoadTask extends AsyncTask<Void, Void, Void> {
        WeakReference<BaseListFragment> fragmentRef;

        LoadTask(BaseListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef.get() != null) {
                fragmentRef.get().showLoading();
            }
        }

        @Nullable
        @Override
        protected Void doInBackground(Void... voids) {
            if (fragmentRef.get() != null) {
                // Runs on a pool thread; showResults in onPostExecute is where the views get
                // updated.
                fragmentRef.get().loadItems();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().showResults();
            }
        }
    }
}
