/*
 * Settings screen that reads and writes app preferences for display language, how many songs
 * history keeps, and whether the lock screen service runs, and also offers about, feedback and
 * upgrade links. onCreate loads the SharedPreferences and the list of history sizes. onViewCreated
 * wires the views, fills the two summaries from prefs and sets the lock switch. Each tappable row
 * goes to onClick, which dispatches on the view id. Turning the lock screen on first passes an
 * overlay permission check and then a phone-state permission request; after that, toggleLockScreen
 * flips the switch, saves the preference and starts or stops LockService.
 */
package com.gallatra.musicplayer.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ReallyApps.music.player.videoplayer.R;
import com.bsoft.core.BannerAdLoader;
import com.bsoft.core.DialogHelper;
import com.google.android.gms.ads.AdSize;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.util.DialogUtils;
import com.gallatra.musicplayer.util.ToastUtils;
import com.gallatra.musicplayer.service.LockService;

import java.util.Locale;

/**
 * Serves as the click listener for each settings row, so onClick must handle every id registered
 * in setupViews.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Lets onActivityResult recognise the return from the system overlay permission screen.
     */
    private static final int OVERLAY_REQUEST_CODE = 1234;

    private TextView languageSummary;
    private TextView numOfSongSummary;
    private SwitchCompat lockScreenSwitch;

    private SharedPreferences prefs;

    /**
     * The same entries the history dialog lists; each must parse as an int, because the chosen one
     * is stored with Integer.parseInt.
     */
    private String[] numOfSongValues;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppLinkUtils.getPreferences(getActivity());
        numOfSongValues = getResources().getStringArray(R.array.entries_num_of_songs);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar(view);
        setupViews(view);

        // Runs after setupViews because both update methods write into the TextViews that
        // setupViews looks up.
        updateLanguageSummary();
        updateNumOfSongSummary();

        setupLockScreen(view);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_setting);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStack());
    }

    private void setupViews(View view) {
        languageSummary = view.findViewById(R.id.language_summary);
        numOfSongSummary = view.findViewById(R.id.num_of_song);

        view.findViewById(R.id.language).setOnClickListener(this);
        view.findViewById(R.id.num_of_song_history).setOnClickListener(this);
        view.findViewById(R.id.feedback).setOnClickListener(this);
        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.enable_lock_screen).setOnClickListener(this);

        // Buy pro
        if (DialogHelper.isAppInstalled("com.ReallyApps.music.player.videoplayer.pro", requireContext())) {
            view.findViewById(R.id.buy_pro).setVisibility(View.GONE);
            view.findViewById(R.id.divider_buy_pro).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.buy_pro).setOnClickListener(this);

            FrameLayout admobBanner = view.findViewById(R.id.admob_banner);
            new BannerAdLoader(getContext(), admobBanner).setAdSize(AdSize.SMART_BANNER)
                    .setAdUnitId(getString(R.string.smart_banner_ad_id))
                    .load();
        }
    }

    /**
     * Uses the stored language code, or the device default when none is saved, and shows its name
     * in the current locale; for example, "fr" shows as "French" on an English device. Any
     * exception is printed and leaves the summary unchanged.
     */
    private void updateLanguageSummary() {
        try {
            String lang = prefs.getString("pref_language", null);
            if (lang == null) {
                lang = Locale.getDefault().getLanguage();
            }

            Locale locale = new Locale(lang);
            languageSummary.setText(locale.getDisplayLanguage());

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void updateNumOfSongSummary() {
        // Shows 50 when the history size has never been saved.
        int num = prefs.getInt("pref_num_of_song_history", 50);
        numOfSongSummary.setText(String.valueOf(num));
    }

    private void setupLockScreen(View view) {
        // While the cancel flag is set, the enable preference is forced to false before the switch
        // reads it, so the switch always starts off in that case.
        if (prefs.getBoolean("pref_cancel_enable_lock_screen", false))
            prefs.edit().putBoolean("pref_enable_lock_screen", false).apply();

        lockScreenSwitch = view.findViewById(R.id.switch_enable_lock_screen);
        lockScreenSwitch.setChecked(prefs.getBoolean("pref_enable_lock_screen", false));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about:
                try {
                    // The version name comes from the package manager; if the package lookup
                    // fails, the error is printed and no dialog appears.
                    String myVersionName = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
                    String msg = getString(R.string.msg_about) + ": " + myVersionName;
                    DialogUtils.showMessageDialog(getActivity(), getString(R.string.menu_about), msg, null);
                } catch (PackageManager.NameNotFoundException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                break;

            case R.id.language:
                showLanguageDialog();
                break;

            case R.id.num_of_song_history:
                showNumOfSongDialog();
                break;

            case R.id.feedback:
                AppLinkUtils.sendFeedback(requireActivity(), getString(R.string.app_name), "feedback@mail.example");
                break;

            case R.id.buy_pro:
                AppLinkUtils.openStore(requireContext(), "com.ReallyApps.music.player.videoplayer.pro");
                break;

            case R.id.enable_lock_screen:
                // The cancel flag blocks this row in both directions: it shows a toast and returns
                // before anything changes.
                if (prefs.getBoolean("pref_cancel_enable_lock_screen", false)) {
                    ToastUtils.show(getContext(), getString(R.string.msg_cannot_enable_lock_screen), Toast.LENGTH_SHORT);
                    return;
                }

                // The row, not the switch, receives the tap, so the switch still shows the old
                // state and its inverse is the requested one.
                boolean newValue = !lockScreenSwitch.isChecked();
                //If the draw over permission is not available to open the settings screen
                //to grant the permission.
                if (newValue && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + requireActivity().getPackageName()));
                    startActivityForResult(intent, OVERLAY_REQUEST_CODE);
                } else {
                    if (newValue) {
                        // Turning on also requests phone-state permission; the switch is toggled
                        // whether it is granted or denied, and a denial adds a toast. Turning off
                        // skips the request.
                        Dexter.withActivity(requireActivity())
                                .withPermission(Manifest.permission.READ_PHONE_STATE)
                                .withListener(new BasePermissionListener() {
                                    @Override
                                    public void onPermissionGranted(PermissionGrantedResponse response) {
                                        super.onPermissionGranted(response);
                                        toggleLockScreen();
                                    }

                                    @Override
                                    public void onPermissionDenied(PermissionDeniedResponse response) {
                                        super.onPermissionDenied(response);
                                        toggleLockScreen();
                                        ToastUtils.show(requireContext(),"If you do not grant this permission, the screen lock will not be lost when a call comes in",Toast.LENGTH_SHORT);
                                    }
                                }).check();
                    } else
                        toggleLockScreen();
                }
                break;
        }
    }

    /**
     * Reads the switch again when called, not when the row was tapped, then saves the new value
     * and starts or stops LockService to match it.
     */
    private void toggleLockScreen() {
        boolean newValue = !lockScreenSwitch.isChecked();
        lockScreenSwitch.setChecked(newValue);
        prefs.edit().putBoolean("pref_enable_lock_screen", newValue).apply();
        if (newValue) {
            requireContext().startService(new Intent(getActivity(), LockService.class));
        } else {
            requireContext().stopService(new Intent(getActivity(), LockService.class));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only shows a toast if overlay permission is still missing; every other request code goes
        // to the superclass.
        if (requestCode == OVERLAY_REQUEST_CODE) {
            //Check if the permission is granted or not.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity())) {
                //Permission is not available
                Toast.makeText(getActivity(), getResources().getString(R.string.draw_other_app_permission_denied), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showNumOfSongDialog() {
        // Preselects the entry whose text matches the current summary, ignoring case; a stored
        // value not in the array leaves the first entry selected.
        String numSummary = numOfSongSummary.getText().toString();
        int checkedItem = 0;
        for (int i = 0; i < numOfSongValues.length; i++) {
            if (numOfSongValues[i].equalsIgnoreCase(numSummary)) {
                checkedItem = i;
                break;
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setSingleChoiceItems(R.array.entries_num_of_songs, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing an entry updates the summary, saves the parsed number and
                        // closes the dialog, all at once with no confirm step.
                        numOfSongSummary.setText(numOfSongValues[which]);
                        prefs.edit()
                                .putInt("pref_num_of_song_history", Integer.parseInt(numOfSongValues[which]))
                                .apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();

        // The animation is set only when the dialog has a window; create() has already run, so the
        // window may exist before show().
        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        dialog.show();
    }

    /**
     * Lists each configured language code under its display name and preselects the current one;
     * choosing saves the code and updates the summary, and the toast asks for a restart because
     * the language is not applied here.
     */
    private void showLanguageDialog() {
        try {
            String lang = prefs.getString("pref_language", null);
            if (lang == null) {
                lang = Locale.getDefault().getLanguage();
            }

            int checkedItem = 0;

            final String[] languages = getResources().getStringArray(R.array.entries_list_language);
            final String[] displayNames = new String[languages.length];

            for (int i = 0; i < languages.length; i++) {
                Locale locale = new Locale(languages[i]);
                displayNames[i] = locale.getDisplayLanguage();

                // The loop has no break, so with duplicate codes the last match is preselected;
                // with no match the first entry stays selected.
                if (lang.equalsIgnoreCase(languages[i])) {
                    checkedItem = i;
                }
            }

            AlertDialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                    .setSingleChoiceItems(displayNames, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putString("pref_language", languages[which]).apply();
                            languageSummary.setText(displayNames[which]);
                            ToastUtils.show(getActivity(), R.string.restart_to_apply_change, Toast.LENGTH_SHORT);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel, null)
                    .create();

            if (dialog.getWindow() != null)
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

            dialog.show();
        } catch (Exception e) {
            // Any failure while building or showing the dialog is printed, and no dialog appears.
            ThrowableExtension.printStackTrace(e);
        }
    }


}
