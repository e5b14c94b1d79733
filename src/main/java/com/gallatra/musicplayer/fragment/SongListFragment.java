/*
 * Shows one list of songs in a RecyclerView and lets the user play, queue, sort, rename, delete or
 * share them, editing the shared PlaybackState as it goes. onCreate reads the list type, title, id
 * and optional folder from the arguments, and onViewCreated builds the adapter over the songs list
 * and starts SongLoadTask, which picks a query by list type. Tapping a row goes to playSong, while
 * the row's more button stores selectedPosition and opens SongActionDialog, whose callbacks all
 * act on songs.get(selectedPosition). Changes to the static PlaybackState lists and positions are
 * made in place and then pushed to the player through activity.refreshPlayer.
 */
package com.gallatra.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ReallyApps.music.player.videoplayer.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.adapter.SongAdapter;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.playback.PlaybackCommands;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.util.AppLog;
import com.gallatra.musicplayer.util.DialogUtils;
import com.gallatra.musicplayer.util.PlaybackState;
import com.gallatra.musicplayer.util.PlaylistUtils;
import com.gallatra.musicplayer.util.ToastUtils;
import com.gallatra.musicplayer.view.LoadingDialogUtils;
import com.gallatra.ringdroid.RingdroidEditActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the listener for the toolbar menu, the playlist picker and the song action dialog, so
 * all three route their events back into this fragment's songs list.
 */
public class SongListFragment extends Fragment implements Toolbar.OnMenuItemClickListener,
		PlaylistPickerDialog.PlaylistPickListener, SongActionDialog.SongActionListener {
	/**
	 * Argument key for the list type, which onCreate copies into musicListType.
	 */
	public static final String MUSIC_LIST_KEY = "music_list";

	/**
	 * Selection prefixes that SongLoadTask joins with songListId, for example "artist_id = 12" for
	 * id 12.
	 */
	public static final String ARTIST_SELECTION = "artist_id = ";
	public static final String ALBUM_SELECTION = "album_id = ";

	/**
	 * Chooses the query in SongLoadTask; any value without its own case falls to the default
	 * branch, which loads with a null selection and sets songType to 7.
	 */
	public int musicListType = 0;

	/**
	 * Set in onAttach only when the host is a MainActivity, otherwise it stays null.
	 */
	private MainActivity activity = null;

	private RecyclerView songList;
	private SongAdapter adapter;

	private View emptyView;
	private View loadingView;

	/**
	 * The one list instance handed to SongAdapter; it is refilled with clear and addAll rather
	 * than replaced, so the adapter keeps seeing the same reference.
	 */
	private List<Song> songs;

	private String title;
	private long songListId;

	private SharedPreferences preferences;

	/**
	 * Set by SongLoadTask for each list type and copied into PlaybackState.songType, where
	 * playSong compares it to tell whether the playing list came from this list.
	 */
	private int songType = 0;
	/**
	 * Row whose more button was pressed last; every SongActionDialog callback, the rename refresh
	 * and the ringtone retry after the settings screen read songs at this index.
	 */
	private int selectedPosition = 0;

	/**
	 * Null unless the fragment came from newInstanceWithFolder; shuffleAll uses it to pick between
	 * the plain and the folder shuffle command.
	 */
	private String folderPath = null;

	/**
	 * Leaves out the folder argument, so onCreate reads a null folderPath.
	 */
	public static SongListFragment newInstance(int musicListType, String title, long songListId) {
		SongListFragment fragment = new SongListFragment();
		Bundle args = new Bundle();
		args.putInt(MUSIC_LIST_KEY, musicListType);
		args.putString("title", title);
		args.putLong("song_list_id", songListId);
		fragment.setArguments(args);
		return fragment;
	}

	public static SongListFragment newInstanceWithFolder(int musicListType, String title, long songListId, String folder) {
		SongListFragment fragment = new SongListFragment();
		Bundle args = new Bundle();

		args.putInt(MUSIC_LIST_KEY, musicListType);
		args.putString("title", title);
		args.putLong("song_list_id", songListId);
		// The folder is kept in the arguments, so it is restored when the fragment is
		// recreated.
		args.putString("path_folder", folder);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Checked with instanceof so that other hosts leave activity null instead of failing on
		// the cast.
		if (getActivity() instanceof MainActivity) {
			activity = (MainActivity) getActivity();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			title = getArguments().getString("title");
			songListId = getArguments().getLong("song_list_id");
			musicListType = getArguments().getInt(MUSIC_LIST_KEY);
			folderPath = getArguments().getString("path_folder");
		}
		// The shuffle flag is restored from preferences every time a fragment is created,
		// defaulting to false.
		preferences = AppLinkUtils.getPreferences(getActivity());
		PlaybackState.isShuffle = preferences.getBoolean("pref_shuffle", false);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list_musics, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Runs on the shared thread pool, so more than one load can be in flight; each writes its
	 * result into songs in its own onPostExecute.
	 */
	public void loadSongs() {
		new SongLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Matches by id rather than by object, replaces only the first match and does nothing when no
	 * song has that id.
	 */
	public void replaceSong(Song song) {
		for (int i = 0; i < songs.size(); i++) {
			if (song.getId() == songs.get(i).getId()) {
				songs.set(i, song);
				adapter.notifyItemChanged(i);
				return;
			}
		}
	}

	/**
	 * List.remove(Object) removes the first element that Song.equals matches; the whole list is
	 * then redrawn because the removed index is not known.
	 */
	public void removeSong(Song song) {
		songs.remove(song);
		adapter.notifyDataSetChanged();
	}

	/**
	 * When the current song is not in this list the whole list is redrawn; scrollToPlayingQuietly
	 * differs only in doing nothing in that case.
	 */
	public void scrollToPlaying() {
		for (int i = 0; i < songs.size(); i++) {
			if (songs.get(i).getId() == PlaybackState.currentSongId) {
				adapter.notifyPlayingChanged(i);
				return;
			}
		}

		adapter.notifyDataSetChanged();
	}

	public void scrollToPlayingQuietly() {
		for (int i = 0; i < songs.size(); i++) {
			if (songs.get(i).getId() == PlaybackState.currentSongId) {
				adapter.notifyPlayingChanged(i);
				return;
			}
		}
	}

	public void sortSongs() {
		//Sort all songs
		SharedPreferences preferences = AppLinkUtils.getPreferences(getActivity());
		// The sort fields are static on Song and are set before sorting because Collections.sort
		// uses Song's natural ordering, so these values shape every later sort of songs.
		Song.sortBy = preferences.getInt("pref_sort_by", 0);
		Song.sortOrder = preferences.getInt("pref_sort_order", 0);
		Collections.sort(songs);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Creates songs, so methods that touch songs or adapter before onViewCreated runs would meet
	 * null fields.
	 */
	protected void initViews(View view) {
		emptyView = view.findViewById(R.id.text_no_item);

		songList = view.findViewById(R.id.rv_list_songs);
		songs = new ArrayList<>();
		adapter = new SongAdapter(getContext(), songs, this::playSong);
		// Stores the position before opening the dialog, since the dialog callbacks read it rather
		// than receiving the row.
		adapter.setMoreListener(position -> {
			selectedPosition = position;
			SongActionDialog.newInstance(songs.get(position).getTitle(), false, this)
					.show(activity.getSupportFragmentManager(), null);
		});

		songList.setLayoutManager(new LinearLayoutManager(getActivity()));
		songList.setAdapter(adapter);

		loadingView = view.findViewById(R.id.loading_layout);

		loadSongs();
	}

	/**
	 * The song that is currently playing is refused before any confirmation is shown.
	 */
	private void confirmDelete(Song song) {
		if (PlaybackState.currentSongId == song.getId()) {
			ToastUtils.show(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
			return;
		}

		DialogUtils.showConfirmDialog(getActivity(),
				getString(R.string.delete),
				getString(R.string.msg_confirm_delete_song),
				() -> deleteSong(song));
	}

	private void deleteSong(Song song) {
		File f = new File(song.getPath());
		// When the file is already gone, the database record is still removed, but the user is
		// told the delete failed.
		if (!f.exists()) {
			AppLinkUtils.deleteSongRecord(requireContext(), song.getId());
			ToastUtils.show(getActivity(),
					R.string.msg_delete_song_failed,
					Toast.LENGTH_LONG);
			return;
		}

		// The record and the in-memory lists are changed only after the file itself was deleted.
		if (f.delete()) {
			AppLinkUtils.deleteSongRecord(requireContext(), song.getId());

			// Remove the deleted song from the playing list
			for (int i = 0; i < PlaybackState.playingList.size(); i++) {
				if (song.getId() == PlaybackState.playingList.get(i).getId()) {
					// The shuffle list holds playing-list indices; the deleted song's index leaves
					// it and the indices above it come down by one, as the list shrinks by one on
					// the next line.
					PlaybackState.removeFromShuffleList(i);
					PlaybackState.playingList.remove(song);
					// Keeps the same song current after the removal, for example a current
					// position of 5 with the deleted song at 2 becomes 4; a later index leaves it
					// unchanged.
					if (i < PlaybackState.currentPosition) {
						PlaybackState.currentPosition--;
					}
					break;
				}
			}
			activity.refreshPlayer();

			//Handle Song adapter
			songs.remove(song);
			adapter.notifyDataSetChanged();

			// Only the empty view is shown here; the RecyclerView keeps its visibility.
			if (songs.isEmpty()) {
				emptyView.setVisibility(View.VISIBLE);
			}

			ToastUtils.show(requireContext(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);

			// When the list sits inside a detail screen, that screen's song count is refreshed to
			// the new size.
			Fragment currentFragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
			if (currentFragment instanceof BaseDetailFragment) {
				((BaseDetailFragment) currentFragment).showSongCount(songs.size());
			}
		} else {
			ToastUtils.show(getActivity(),
					R.string.msg_delete_song_failed,
					Toast.LENGTH_LONG);
		}
	}

	private void renameSong(Song song) {
		DialogUtils.showInputDialog(getActivity(),
				getString(R.string.rename),
				song.getTitle(), getString(R.string.msg_song_title_empty),
				text -> {
					String oldPath = song.getPath();

					// The extension includes its dot and the directory leaves out the trailing
					// slash. For example, "/m/a.mp3" becomes "/m" + "/" + text + ".mp3"; a file
					// name with no dot keeps no extension.
					int dot = oldPath.lastIndexOf(".");
					// The dot must come after the last slash to count, so "/m.d/a" keeps no
					// extension instead of taking ".d/a".
					String ext = dot > oldPath.lastIndexOf("/") ? oldPath.substring(dot) : "";
					String directory = oldPath.substring(0, oldPath.lastIndexOf("/"));

					String newPath = directory + "/" + text + ext;

					File from = new File(oldPath); // old filename
					File to = new File(newPath); // new filename
					// An existing target is never overwritten; the rename stops with a message.
					if (to.exists()) {
						// Already a file with this name exists
						ToastUtils.show(getContext(), getString(R.string.msg_file_name_exist), Toast.LENGTH_SHORT);
						return;
					}
					// The Song object is updated only after renameTo returns true, so a failed
					// rename leaves the title and path unchanged.
					if (from.renameTo(to)) {
						song.setTitle(text);
						song.setPath(newPath);
						adapter.notifyItemChanged(selectedPosition);

						// The playing list entry with the same id is replaced so the player shows
						// the new title and path; when the database update fails, the file has
						// already been renamed but the message reports failure.
						if (AppLinkUtils.updateSongRecord(getActivity(), song)) {
							for (int i = 0; i < PlaybackState.playingList.size(); i++) {
								if (song.getId() == PlaybackState.playingList.get(i).getId()) {
									PlaybackState.playingList.set(i, song);
									activity.refreshPlayer();
									break;
								}
							}

							ToastUtils.show(getActivity(),
									R.string.msg_rename_success,
									Toast.LENGTH_LONG);
						} else {
							ToastUtils.show(getActivity(),
									R.string.msg_rename_failed,
									Toast.LENGTH_LONG);
						}
					} else {
						ToastUtils.show(getActivity(),
								R.string.msg_rename_failed,
								Toast.LENGTH_LONG);
					}
				});
	}

	/**
	 * Starts shuffle playback over the whole current list and stores the shuffle flag in
	 * preferences.
	 */
	public void shuffleAll() {
		if (songs.isEmpty()) {
			ToastUtils.show(getActivity(), getString(R.string.no_have_song), Toast.LENGTH_SHORT);
			return;
		}

		PlaybackState.isShuffle = true;
		preferences.edit().putBoolean("pref_shuffle", true).apply();

		// The playing list becomes a copy of this list's contents before the shuffle command is
		// sent.
		PlaybackState.playingList.clear();
		PlaybackState.playingList.addAll(songs);
		PlaybackState.songType = songType;

		PlaybackState.shuffleList.clear();

		if (folderPath == null) PlaybackCommands.playShuffle(getActivity(), songListId);
		else PlaybackCommands.playShuffleFolder(getActivity(), songListId, folderPath);
		if (activity != null) {
			activity.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
		}
	}

	private void playSong(int position) {
		// The full-screen ad is shown at most once while MainActivity.isVisible is true, since the
		// flag is cleared right after.
		if (MainActivity.isVisible) {
			if (activity != null) {
				activity.showFullAd();
			}
			MainActivity.isVisible = false;
		}

		// Out-of-range positions are ignored.
		if (position >= songs.size() || position < 0) {
			return;
		}

		// Tapping the song that is already current only matters while it is paused; a playing song
		// is left alone.
		if (songs.get(position).getId() == PlaybackState.currentSongId) {
			// On Resume playing
			if (PlaybackState.isPaused) {
				// Check if list song changed
				if (PlaybackState.songType != songType || songListId != PlaybackState.songListId
						|| PlaybackState.playingList.size() == 1) {
					PlaybackState.playingList.clear();
					PlaybackState.playingList.addAll(songs);

					PlaybackState.songListId = songListId;
					PlaybackState.currentPosition = position;
					PlaybackState.currentSongId = songs.get(position).getId();
					PlaybackState.songType = songType;

					// Rebuild the shuffle order, leaving out the current position
					PlaybackState.shuffleList.clear();
					PlaybackState.createShuffleList();
					// The Integer cast selects remove(Object), so the value equal to position
					// leaves the shuffle list; with position 3 the entry 3 is removed, not the
					// fourth element.
					PlaybackState.shuffleList.remove((Integer) position);
					activity.refreshPlayer();

					PlaybackState.songListId = songListId;
					PlaybackState.folderPath = folderPath;
					PlaybackState.songType = songType;

					// The list id, folder, position and type are written to preferences under
					// these keys.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putLong("song_list_id", PlaybackState.songListId);
					editor.putString("path_folder", PlaybackState.folderPath);
					editor.putInt("song_pos", PlaybackState.currentPosition);
					editor.putInt("song_type", PlaybackState.songType);
					editor.apply();
				}

				PlaybackCommands.play(getActivity());
			}
		} else {
			// A different song is played through SongPlayTask, which rebuilds the playing list.
			new SongPlayTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			// Each menu item stores a pair of sortBy and sortOrder values: A to Z is (0, 0), Z to
			// A is (0, 1), time ascending is (1, 0) and time descending is (1, 1).
			case R.id.menu_sort_by_az:
				saveSortOrder(0, 0);
				return true;
			case R.id.menu_sort_by_za:
				saveSortOrder(0, 1);
				return true;
			case R.id.menu_sort_order_time_asc:
				saveSortOrder(1, 0);
				return true;
			case R.id.menu_sort_order_time_desc:
				saveSortOrder(1, 1);
				return true;
			case R.id.action_search:
				activity.getSupportFragmentManager().beginTransaction().add(R.id.content_layout, SearchFragment.newInstance()).addToBackStack(null).commit();
				return true;
			case R.id.action_delete: {
				// An empty stored history string means there is nothing to clear.
				if (preferences.getString("pref_list_history", "").equals("")) {
					ToastUtils.show(requireContext(), R.string.msg_no_history, Toast.LENGTH_SHORT);
				} else {
					confirmClearHistory();
				}
				return true;
			}
			default:
				return false;
		}
	}

	/**
	 * apply updates the in-memory preferences at once, so sortSongs reads the new values even
	 * though the disk write happens later.
	 */
	private void saveSortOrder(int sortBy, int sortOrder) {
		preferences.edit().putInt("pref_sort_by", sortBy).apply();
		preferences.edit().putInt("pref_sort_order", sortOrder).apply();
		sortSongs();
	}

	private void confirmClearHistory() {
		DialogUtils.showConfirmDialog(getActivity(),
				getString(R.string.delete_history),
				getString(R.string.msg_confirm_delete_history),
				() -> {
					// Clears the stored history and reloads the list so the screen reflects it.
					preferences.edit().putString("pref_list_history", "").apply();
					loadSongs();
					ToastUtils.show(getActivity(), R.string.msg_delete_history_success, Toast.LENGTH_SHORT);
				});
	}

	// SongActionDialog callbacks

	@Override
	public void onPlayNext() {
		Song song = songs.get(selectedPosition);

		// The current song cannot be moved to play next.
		if (song.getId() == PlaybackState.currentSongId) {
			ToastUtils.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
			return;
		}

		for (int i = 0; i < PlaybackState.playingList.size(); i++) {
			if (PlaybackState.playingList.get(i).getId() == song.getId()) {
				// Removing an earlier entry shifts the current song down, for example current 4
				// with the song at 1 becomes 3.
				if (i < PlaybackState.currentPosition) {
					PlaybackState.currentPosition--;
				}

				// The shuffle list holds playing-list indices; the moved song's index leaves it and
				// the indices above it come down by one, as the list is about to shrink by one.
				PlaybackState.removeFromShuffleList(i);
				PlaybackState.playingList.remove(i);
			}
		}

		// The song goes right after the current one, for example at index 4 when the current
		// position is 3.
		PlaybackState.playingList.add(PlaybackState.currentPosition + 1, song);

		// Indices past the current position move up by one to match the insertion, so an entry 4
		// becomes 5 when the current position is 3.
		for (int i = 0; i < PlaybackState.shuffleList.size(); i++) {
			Integer shufflePos = PlaybackState.shuffleList.get(i);
			if (shufflePos > PlaybackState.currentPosition) {
				PlaybackState.shuffleList.set(i, shufflePos + 1);
			}
		}

		// The new index is put first in shuffleList, matching its place right after the current
		// song in playingList.
		PlaybackState.shuffleList.add(0, PlaybackState.currentPosition + 1);

		activity.refreshPlayer();
		ToastUtils.show(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
		// The ad is shown only when the millisecond clock is even at that moment.
		if (System.currentTimeMillis() % 2 == 0) {
			activity.showFullAd();
		}
	}

	@Override
	public void onAddToQueue() {
		Song song = songs.get(selectedPosition);

		if (song.getId() == PlaybackState.currentSongId) {
			ToastUtils.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
			return;
		}

		// A song already in the playing list, matched by id, is not added twice.
		for (int i = 0; i < PlaybackState.playingList.size(); i++) {
			if (PlaybackState.playingList.get(i).getId() == song.getId()) {
				ToastUtils.show(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
				return;
			}
		}

		PlaybackState.playingList.add(song);
		// The appended song's index is the last one, for example 9 once the list holds 10 songs.
		PlaybackState.shuffleList.add(PlaybackState.playingList.size() - 1);

		activity.refreshPlayer();
		ToastUtils.show(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);

		if (System.currentTimeMillis() % 2 == 0) {
			activity.showFullAd();
		}
	}

	@Override
	public void onAddToPlaylist() {
		Song song = songs.get(selectedPosition);
		PlaylistPickerDialog.newInstance(song.getId(), this).show(activity.getSupportFragmentManager(), null);
	}

	@Override
	public void onSetAsRingtone() {
		// From API 23 on, setting a ringtone needs the write-settings grant; without it the user
		// is sent to the system settings screen with request code 20.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean settingsCanWrite = Settings.System.canWrite(getActivity());
			if (!settingsCanWrite) {
				AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
				builder.setTitle(R.string.title_need_permissions);
				builder.setMessage(R.string.dialog_need_write_setting_permission_msg);
				builder.setPositiveButton(R.string.goto_settings, (dialog, which) -> {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
							Uri.parse("package:" + requireActivity().getPackageName()));
					startActivityForResult(intent, 20);
				});
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.show();
			} else {
				if (AppLinkUtils.setRingtone(requireContext(), songs.get(selectedPosition))) {
					activity.showFullAd();
				}
			}
		} else {
			if (AppLinkUtils.setRingtone(requireContext(), songs.get(selectedPosition))) {
				activity.showFullAd();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 20 matches the settings request from onSetAsRingtone; the ringtone is set only if
		// the grant was given.
		if (requestCode == 20) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				if (!Settings.System.canWrite(getActivity())) {
					Toast.makeText(getActivity(), getResources().getString(R.string.write_settings_permission_denied),
							Toast.LENGTH_SHORT).show();
				} else {
					// The stored position is bounds-checked because the list can be reloaded while
					// the settings screen is open.
					if (selectedPosition >= 0 && selectedPosition < songs.size()) {
						AppLinkUtils.setRingtone(requireContext(), songs.get(selectedPosition));
					}
				}
			}
		}
	}

	@Override
	public void onSend() {
		Song song = songs.get(selectedPosition);
		AppLinkUtils.shareFile(getActivity(), song.getPath());
	}

	@Override
	public void onDetails() {
		Song song = songs.get(selectedPosition);
		DialogUtils.showMessageDialog(getActivity(),
				song.getTitle(),
				getString(R.string.artist) + ": " + song.getArtist() + "\n"
						+ getString(R.string.album) + ": " + song.getAlbum() + "\n"
						+ getString(R.string.path) + ": " + song.getPath(),
				null);
	}

	@Override
	public void onRename() {
		Song song = songs.get(selectedPosition);
		renameSong(song);
	}

	@Override
	public void onDelete() {
		Song song = songs.get(selectedPosition);
		confirmDelete(song);
	}

	@Override
	public void onCut() {
		// Playback is paused before the editor opens, unless it already is.
		if (!PlaybackState.isPaused) {
			PlaybackCommands.pause(getActivity());
		}

		String selectedSongPath = songs.get(selectedPosition).getPath();

		try {
			Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
			intent.setAction(Intent.ACTION_EDIT);
			intent.putExtra("file_name", selectedSongPath);
			startActivityForResult(intent, 32);
			if (activity != null) {
				activity.showFullAd();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			AppLog.error("Ringdroid", "Couldn't start editor");
		}
	}

	//PlaylistPickerDialog callback

	@Override
	public void onExistingPlaylistPicked(long existingPlaylistId, String playlistName, long songId) {
		//Playlist already exists --> overwrite it
		DialogUtils.showConfirmDialog(getActivity(), getString(R.string.playlist_exist), getString(R.string.msg_overwrite),
				() -> {
					PlaylistUtils.deletePlaylist(getActivity(), existingPlaylistId);
					PlaylistUtils.createPlaylist(getActivity(), playlistName, songId);
					activity.onPlaybackUpdated();
				});
	}

	@Override
	public void onNewPlaylistCreated(String playlistName, long songId) {
		// The activity is told about the change only when the playlist was created.
		if (PlaylistUtils.createPlaylist(getActivity(), playlistName, songId)) {
			activity.onPlaybackUpdated();
			if (System.currentTimeMillis() % 2 == 0) {
				activity.showFullAd();
			}
		}
	}

	/**
	 * An inner class, so it reads and writes the fragment's fields directly.
	 */
	@SuppressLint("StaticFieldLeak")
	private class SongLoadTask extends AsyncTask<Void, Void, List<Song>> {

		@Override
		protected void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);

			songList.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
		}

		@Override
		protected List<Song> doInBackground(Void... params) {
			// Besides loading, this sets songType on the background thread as a side effect, which
			// playSong and shuffleAll read later.
			switch (musicListType) {
				case 4:
					songType = 4;
					return PlaylistUtils.getSongs(getContext(), ARTIST_SELECTION + songListId);
				case 5:
					songType = 5;
					return PlaylistUtils.getSongs(getContext(), ALBUM_SELECTION + songListId);
				case 2:
					songType = 2;
					return PlaylistUtils.getRecentSongs(getContext());
				case 1:
					songType = 1;
					return PlaylistUtils.getFavoriteSongs(getContext());
				case 3:
					songType = 3;
					return PlaylistUtils.getPlaylistSongs(getContext(), songListId);
				case 8:
					songType = 8;
					return PlaylistUtils.getFolderSongs(getContext(), folderPath);
				default:
					songType = 7;
					return PlaylistUtils.getSongs(getContext(), null);
			}
		}

		@Override
		protected void onPostExecute(List<Song> songs) {
			// The loading view is hidden in both branches; the RecyclerView stays hidden from
			// onPreExecute when the result is empty.
			loadingView.setVisibility(View.GONE);

			// On an empty or null result the list is emptied and only the empty view is shown.
			if (songs == null || songs.isEmpty()) {
				SongListFragment.this.songs.clear();
				adapter.notifyDataSetChanged();
				emptyView.setVisibility(View.VISIBLE);
			} else {
				songList.setVisibility(View.VISIBLE);

				SongListFragment.this.songs.clear();
				SongListFragment.this.songs.addAll(songs);

				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows a loading dialog, then fills the playing list on the UI thread,
	 * marks the selected song as playing and starts playback.
	 */
	@SuppressLint("StaticFieldLeak")
	private class SongPlayTask extends AsyncTask<Integer, Void, Void> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		ProgressDialog progressDialog;
		int position = 0;

		@Override
		protected void onPreExecute() {
			progressDialog = LoadingDialogUtils.createLoadingDialog(getActivity(), "Prepare song...");
			progressDialog.show();
		}
		@Override
		protected Void doInBackground(Integer... params) {
			// The background step only carries the position through to onPostExecute.
			position = params[0];
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}

			// The shared PlaybackState lists and fields are written here, on the UI thread that
			// reads them.
			PlaybackState.playingList.clear();
			PlaybackState.playingList.addAll(songs);

			PlaybackState.songListId = songListId;
			PlaybackState.folderPath = folderPath;
			PlaybackState.isPaused = false;
			PlaybackState.currentPosition = position;

			// The position was bounds-checked in playSong before this task started.
			PlaybackState.currentSongId = songs.get(position).getId();
			PlaybackState.songType = songType;

			// The adapter marks the new playing row before the play command is sent.
			adapter.notifyPlayingChanged(position);
			PlaybackCommands.play(getActivity());
		}
	}
}
