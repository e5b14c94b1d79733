/*
 * Shows a full-screen audio visualizer with a banner ad under it. If RECORD_AUDIO is already
 * granted, which below Android M is always the case, onViewCreated hides the enable prompt and
 * starts the visualizer right away. Otherwise it shows the prompt, and its button asks for the
 * permission through Dexter. On grant, the visualizer view is revealed, action_enable_visualizer
 * is sent to PlaybackService and startVisualizer runs; on denial the prompt stays. startVisualizer
 * registers the view with the VisualizerManager singleton before starting it.
 */
package com.gallatra.musicplayer.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ReallyApps.music.player.videoplayer.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.gallatra.musicplayer.service.PlaybackService;
import com.gallatra.musicplayer.visualizer.VisualizerManager;
import com.gallatra.musicplayer.visualizer.VisualizerView;

public class VisualizerFragment extends Fragment {
    /**
     * Null if the layout has no view with this id; startVisualizer checks for that before
     * starting.
     */
    private VisualizerView visualizer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visuslizer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        visualizer = view.findViewById(R.id.visualizer_full_view);
        if (hasPermissions(requireContext(), Manifest.permission.RECORD_AUDIO)) {
            view.findViewById(R.id.layout_enable_visualizer).setVisibility(View.GONE);
            startVisualizer();
        } else {
            view.findViewById(R.id.layout_enable_visualizer).setVisibility(View.VISIBLE);
            // The visualizer stays hidden until the permission is granted in the click flow below.
            view.findViewById(R.id.visualizer_full_view).setVisibility(View.GONE);
            view.findViewById(R.id.btn_enable_visualizer).setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dexter.withActivity(requireActivity())
                            .withPermission(Manifest.permission.RECORD_AUDIO)
                            .withListener(new BasePermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    super.onPermissionGranted(response);
                                    view.findViewById(R.id.visualizer_full_view).setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.layout_enable_visualizer).setVisibility(View.GONE);
                                    Intent playbackServiceIntent = new Intent(requireContext(), PlaybackService.class);
                                    playbackServiceIntent.setAction("action_enable_visualizer");
                                    // The service is asked to enable the visualizer before the
                                    // view is registered and started.
                                    requireContext().startService(playbackServiceIntent);
                                    startVisualizer();
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    // Nothing else happens on denial, so the prompt stays visible
                                    // and the button can be tapped again.
                                    super.onPermissionDenied(response);
                                }
                            }).check();
                }
            });
        }

        //setting ad
        setupAdView(view);
    }

    public void startVisualizer() {
        // The view is handed to the manager even when it is null; only the start call is guarded.
        VisualizerManager.getInstance().setVisualizerView(visualizer);
        if (visualizer != null)
            visualizer.start();
    }

    private void setupAdView(View view) {
        AdView adView = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The request carries no extra options, and the ad loads asynchronously into the AdView
        // from the layout.
        adView.loadAd(adRequest);
    }

    public boolean hasPermissions(@NonNull Context context, @NonNull @Size(min = 1) String... permissions) {
        // Before Android M (API 23) permissions are granted at install, so every permission counts
        // as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        for (String permission : permissions) {
            // Returns false at the first permission not granted; true needs every listed
            // permission to be granted.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
