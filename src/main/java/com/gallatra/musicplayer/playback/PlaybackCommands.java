/*
 * Sends playback commands to PlaybackService as explicit start-service intents, each identified by
 * an action string. The shuffle variants also carry extras. The system starts the service if it is
 * not running and delivers each intent to its onStartCommand.
 */
package com.gallatra.musicplayer.playback;

import android.content.Context;
import android.content.Intent;

import com.gallatra.musicplayer.service.PlaybackService;

public class PlaybackCommands {
	public static void play(Context context) {
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction("action_play");
		context.startService(intent);
	}

	public static void playShuffle(Context context, long playlistId) {
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction("action_play_shuffle");
		// The action strings and extra keys are plain literals and have to match the ones
		// PlaybackService reads.
		intent.putExtra("song_list_id", playlistId);
		context.startService(intent);
	}

	/**
	 * Shares the shuffle action with playShuffle; the only difference in the intent is the added
	 * path_folder extra.
	 */
	public static void playShuffleFolder(Context context, long playlistId, String folder) {
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction("action_play_shuffle");
		intent.putExtra("song_list_id", playlistId);
		intent.putExtra("path_folder", folder);
		context.startService(intent);
	}

	public static void pause(Context context) {
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction("action_pause");
		context.startService(intent);
	}

	public static void next(Context context) {
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction("action_next");
		context.startService(intent);
	}

	public static void previous(Context context) {
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction("action_previous");
		context.startService(intent);
	}

	public static void startTimeCountdown(Context context) {
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction("action_time_countdown");
		context.startService(intent);
	}
}
