// Stand-in for the app maker's library com.bsoft.core (not served): whether an app is installed,
// its store page, and the "more apps" dialog.
package com.bsoft.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.ReallyApps.music.player.videoplayer.R;

public class DialogHelper {
    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the app's page in the store app, or on the store's web site when there is none. */
    public static void openStore(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void show(FragmentManager fragmentManager) {
        new MoreAppsDialog().show(fragmentManager, "more_apps");
    }

    /** Points to this app's store page, where the store lists the maker's other apps. */
    public static class MoreAppsDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.more_apps_title)
                    .setMessage(R.string.more_apps_message)
                    .setPositiveButton(R.string.more_apps_open_store, (dialog, which) ->
                            openStore(requireActivity(), requireContext().getPackageName()))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}
