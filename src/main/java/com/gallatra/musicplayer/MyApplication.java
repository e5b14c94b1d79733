/*
 * Sets first-launch preference defaults and configures the shared Universal Image Loader once when
 * the app process starts. onCreate writes the defaults first and then initializes the loader. The
 * loader's defaults (fade-in, no caching, newest request first) apply to every later displayImage
 * call that passes no options of its own.
 */
package com.gallatra.musicplayer;

import android.app.Application;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.gallatra.musicplayer.util.AppLinkUtils;

public class MyApplication extends Application {
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "com.samplestudio.music.player.videoplayer.pro";

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sharedPreferences = AppLinkUtils.getPreferences(this);
        // getBoolean returns true when the key has never been stored, so these defaults are
        // written while pref_first_launch is absent or true. Nothing in this method writes that
        // flag itself.
        if (sharedPreferences.getBoolean("pref_first_launch", true)) {
            sharedPreferences.edit().putBoolean("pref_enable_lock_screen", false).apply();
            sharedPreferences.edit().putBoolean("pref_is_grid", true).apply();
        }
        initApp();
    }

    private void initApp() {
        initImageLoader();
    }

    public void initImageLoader() {
        // Images fade in over 200 ms and are kept in neither the memory nor the disk cache, so
        // every display decodes the image from its source again.
        DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new FadeInBitmapDisplayer(200)).cacheOnDisk(false).cacheInMemory(false).build();
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this);
        configBuilder.threadPriority(ImageLoaderConfiguration.Builder.DEFAULT_THREAD_PRIORITY);
        // Keeps at most one decoded size of each image URI in memory, so a larger or smaller
        // request replaces the earlier bitmap instead of adding to it.
        configBuilder.denyCacheImageMultipleSizesInMemory();
        // With LIFO ordering the newest queued load runs first, so rows that have just scrolled
        // into view get their artwork before rows that have already scrolled away.
        configBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
        configBuilder.defaultDisplayImageOptions(options);
        // Must run before any adapter calls ImageLoader.getInstance() to load artwork, so it sits in
        // Application.onCreate.
        ImageLoader.getInstance().init(configBuilder.build());
    }
}
