/*
 * Detail screen for one item id that puts a SongListFragment into its list container, under a
 * toolbar with back, search and shuffle, with an ad view below. newInstance stores the id, title
 * and subtitle in the arguments, and onCreate reads them back. onViewCreated then builds the
 * toolbar, commits the child list with those values and starts the ad request. It inflates the
 * same detail layout as BaseDetailFragment but wires its own views here; the subtitle is only
 * passed on to the list.
 */
package com.gallatra.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ReallyApps.music.player.videoplayer.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public class SongDetailFragment extends Fragment{

    /**
     * Filled in onCreate from the arguments without a null check, so the fragment must be created
     * through newInstance.
     */
    private long itemId;
    private String subtitle;
    private String title;
    public SongDetailFragment() {
    }

    /**
     * Values are kept in the arguments, so they come back when the system recreates the fragment.
     */
    public static SongDetailFragment newInstance( long id,String title, String subTitle) {
        SongDetailFragment fragment = new SongDetailFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        args.putString("subtitle", subTitle);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemId = getArguments().getLong("id");
        subtitle = getArguments().getString("subtitle");
        title = getArguments().getString("title");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Pops the activity's back stack, not the child manager's.
        toolbar.setNavigationOnClickListener((View v) -> {
            requireActivity().getSupportFragmentManager().popBackStack();
        });
        toolbar.inflateMenu(R.menu.menu_detail);
        toolbar.setOnMenuItemClickListener((MenuItem item) -> {
            // Search replaces the activity's whole content area and is pushed on the back stack,
            // so Back returns to this screen.
            if (item.getItemId() == R.id.action_search) {
                FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_layout, SearchFragment.newInstance());
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            }
            return false;
        });
        view.findViewById(R.id.btn_shuffle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up in the child manager because the list below is added there.
                Fragment f = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
                if (f instanceof SongListFragment) ((SongListFragment) f).shuffleAll();
            }
        });
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // The list is a child of this fragment, as its container is inside this fragment's view,
        // and replace runs again on every view creation.
        fragmentTransaction.replace(R.id.layout_list_song, SongListFragment.newInstanceWithFolder(8,this.title,this.itemId,this.subtitle));
        fragmentTransaction.commit();
        setupAdView(view);
    }

    /**
     * Visibility follows the last callback: the ad view is hidden on any load error and shown once
     * an ad arrives.
     */
    private void setupAdView(View view) {
        final AdView adView = view.findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);

            }
        });
        // A default request with no extra settings.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
