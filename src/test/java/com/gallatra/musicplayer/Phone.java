package com.gallatra.musicplayer;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatra.musicplayer.activity.MainActivity;
import com.karumi.dexter.DexterActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** The phone's part of a run: launches MainActivity, grants the media permission through Dexter's
 * activity, hands started and stopped service intents to their services, and lets the looper run. */
public final class Phone {
    /**
     * Keyed by class name, so a second start reaches the running instance and a stop finds it.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The activities the app started, Dexter's aside, oldest first. */
    public static final List<Intent> startedActivities = new ArrayList<>();
    private static ActivityController<MainActivity> launched;

    private Phone() {
    }

    /** Launches MainActivity as the launcher would, with the media read permission granted. */
    public static MainActivity launch() {
        // These lists are static; clearing them keeps one launch from seeing another's services or
        // activities.
        services.clear();
        startedActivities.clear();
        Application app = RuntimeEnvironment.getApplication();
        // View animations step only as the screen is drawn, as on a phone, so the disc's endless
        // spin does not keep idle() turning songs over.
        ShadowView.setUseRealViewAnimations(true);
        // Granted before launch, so the app's permission checks pass in its first run.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        // setup() takes the activity through create, start and resume; the idle that follows runs
        // what those posted.
        launched = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return launched.get();
    }

    /** Recreates the launched MainActivity from its saved state, as the system does on rotation. */
    public static MainActivity recreate() {
        launched.recreate();
        idle();
        return launched.get();
    }

    /** Runs the activities, services and posted work that the app started, until nothing is left. */
    @SuppressWarnings("unchecked")
    public static void idle() {
        Application app = RuntimeEnvironment.getApplication();
        // At most 20 rounds, so work that keeps starting more cannot hang a test; a round that
        // starts or stops nothing ends it early.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean more = false;
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                // Dexter's activity is set up here so its permission request can run; it is not
                // recorded in startedActivities.
                if (DexterActivity.class.getName().equals(className(started))) {
                    Robolectric.buildActivity(DexterActivity.class, started).setup();
                    more = true;
                } else {
                    startedActivities.add(started);
                }
            }
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> type =
                            (Class<? extends Service>) Class.forName(className(started));
                    ServiceController<? extends Service> service = services.get(type.getName());
                    // Created once per class; each later start only delivers its intent, as on a
                    // running service. The start id is always 1.
                    if (service == null) {
                        service = Robolectric.buildService(type, started).create();
                        services.put(type.getName(), service);
                    }
                    service.withIntent(started).startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                more = true;
            }
            while ((started = shadowOf(app).getNextStoppedService()) != null) {
                // A stop destroys and forgets the service so the next start creates it anew; a
                // stop for one never started only counts as work.
                ServiceController<? extends Service> service = services.remove(className(started));
                if (service != null) {
                    service.destroy();
                }
                more = true;
            }
            if (!more) {
                return;
            }
        }
    }

    /** A tap at x, y of view, as a finger's down and up. */
    public static void touch(View view, float x, float y) {
        // Both events share the down time, the up 50 ms later, so they read as one gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The running service of that class, or null. */
    public static Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : service.get();
    }

    /** The texts of the visible text views under root, in drawing order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view's whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static String className(Intent intent) {
        ComponentName component = intent.getComponent();
        // An intent with no component gives an empty name.
        return component == null ? "" : component.getClassName();
    }
}
