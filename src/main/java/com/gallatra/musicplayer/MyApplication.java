package com.gallatra.musicplayer;

import android.app.Application;
import android.content.SharedPreferences;

import com.b.a.b.a.g;
import com.b.a.b.c.c;
import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.b.a.b.e_2;
import com.gallatra.musicplayer.util.AppLinkUtils;

public class MyApplication extends Application {
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "com.samplestudio.music.player.videoplayer.pro";

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sharedPreferences = AppLinkUtils.getPreferences(this);
        if (sharedPreferences.getBoolean("pref_first_launch", true)) {
            // Only written while "pref_first_launch" is unset or true; nothing here sets it false,
            // so these defaults are rewritten on every start until other code clears the flag.
            sharedPreferences.edit().putBoolean("pref_enable_lock_screen", false).apply();
            sharedPreferences.edit().putBoolean("pref_is_grid", true).apply();
        }
        initApp();
    }

    private void initApp() {
        initImageLoader();
    }

    public void initImageLoader() {
        // One shared display-options object applies to every load made through the image loader
        // singleton configured below.
        c_2 options = new c_2.a_2().a(new c(200)).d(false).b(false).d();
        e_2.a_2 configBuilder = new e_2.a_2(this);
        configBuilder.b(3);
        configBuilder.a();
        configBuilder.a(g.LIFO);
        configBuilder.a(options);
        // Must run before any adapter calls d_2.a() to load artwork, so it sits in
        // Application.onCreate.
        d_2.a().a(configBuilder.c());
    }
}
