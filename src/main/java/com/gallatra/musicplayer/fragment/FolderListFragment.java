/*
 * Lists the music folders recorded in the folder preferences and lets the user open one or act on
 * its songs. loadItems rebuilds the folders list from those preferences, and showLoading and
 * showResults switch between the loading layout, the list and the empty message. The same list
 * instance handed to FolderAdapter is refilled in place before the adapter is notified. A tap
 * opens the folder's song screen. A long press records selectedIndex and shows ItemActionDialog,
 * whose callbacks shuffleSongs and loadSongs then read that index.
 */
package com.gallatra.musicplayer.fragment;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.adapter.FolderAdapter;
import com.gallatra.musicplayer.listener.RecyclerItemTouchListener;
import com.gallatra.musicplayer.model.Folder;
import com.gallatra.musicplayer.util.PlaylistUtils;
import com.gallatra.musicplayer.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FolderListFragment extends BaseListFragment {
	private List<Folder> folders;
	private FolderAdapter adapter;
	private RecyclerView recyclerView;
	private TextView emptyText;
	private View loadingLayout;

	// information of current item
	private int selectedIndex;

	public static FolderListFragment newInstance() {
		return new FolderListFragment();
	}

	@Override
	protected void setupViews(View view) {
		folders = new ArrayList<>();
		adapter = new FolderAdapter(getActivity(), folders, null);
		recyclerView = view.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(adapter);
		recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), recyclerView, new RecyclerItemTouchListener.ClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				openFolder(position);
			}

			@Override
			public void onItemLongClick(View view, int position) {
				// Remembered so the dialog callbacks (shuffleSongs, loadSongs) act on the
				// long-pressed folder; it is not reset afterwards.
				selectedIndex = position;
				ItemActionDialog dialog = ItemActionDialog.newInstance(FolderListFragment.this);
				dialog.show(getActivity().getSupportFragmentManager(), null);
			}
		}));
		emptyText = view.findViewById(R.id.text_no_item);
		loadingLayout = view.findViewById(R.id.loading_layout);
	}

	/**
	 * Replaces the main content area with the folder's song detail screen and adds the transaction
	 * to the back stack, so Back returns to this list.
	 */
	private void openFolder(int position) {
		Folder folder = folders.get(position);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_layout, SongDetailFragment.newInstance(folder.getId(), folder.getName(), folder.getPath()));
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void shuffleSongs() {
		// Passes the long-pressed folder's id and path along with the base-class songs list, so
		// selectedIndex must still point at an existing entry in folders.
		PlaylistUtils.shuffleAll(getActivity(), songs, folders.get(selectedIndex).getId(),
            8, folders.get(selectedIndex).getPath());
	}

	@Override
	protected void loadSongs() {
		// Clears and refills songs in place instead of assigning a new list, so the same list
		// object keeps receiving the folder's songs.
		songs.clear();
		songs.addAll(PlaylistUtils.getFolderSongs(getActivity(), folders.get(selectedIndex).getPath()));
	}

	@Override
	protected void showLoading() {
		emptyText.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.GONE);
	}

	@Override
	protected void loadItems() {
		// The counter is used only to derive ids and is incremented before use, so the first entry
		// gets -11, the second -12, and so on. Map iteration order is not specified, so a folder's
		// id reflects only its position in this pass.
		long index = 0;
		folders.clear();
		Map<String, ?> folderPrefs = PreferenceUtils.getFolderPreferences(getContext()).getAll();
		for (Map.Entry<String, ?> entry : folderPrefs.entrySet()) {
			index++;
			// folders get synthetic negative ids
			long id = -10 - index;
			String folderPath = entry.getKey();
			Folder f = new Folder();
			f.setId(id);
			f.setPath(folderPath);
			// For the key "/sdcard/Music/Rock" the name becomes "Rock" and the parent directory
			// becomes "/sdcard/Music".
			f.setName(folderPath.substring(folderPath.lastIndexOf("/") + 1));
			f.setParentDir(folderPath.substring(0, folderPath.lastIndexOf("/")));
			// Each preference value is taken as the folder's song count and must be text that
			// Integer.parseInt accepts, otherwise a NumberFormatException is thrown.
			f.setNumOfSongs(Integer.parseInt(entry.getValue().toString()));
			folders.add(f);
		}
	}

	@Override
	protected void showResults() {
		// Each branch makes only its own view visible and leaves the other one GONE, as
		// showLoading set it, so the right view shows only if showLoading ran first.
		loadingLayout.setVisibility(View.GONE);
		if (folders.isEmpty()) {
			emptyText.setText(R.string.no_have_album);
			emptyText.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onChangeAlbumArt() {

	}

	@Override
	public void onRename() {

	}

	@Override
	public void onDelete() {

	}

}
