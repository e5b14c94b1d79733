package com.gallatra.musicplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.gallatra.musicplayer.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start of the app (not a test: surefire's default run leaves it out). Run it with
 * `mvn -q test -Dtest=AppLauncher -Dmedia.dir=DIR -Dscreenshot=FILE.png`: it scans DIR's media
 * into the phone's media provider, launches MainActivity, saves the screen and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // The provider is registered before the scan, which indexes into it.
        TestMedia.register();
        String mediaDir = System.getProperty("media.dir");
        if (mediaDir != null) {
            TestMedia.scan(new File(mediaDir).getAbsoluteFile());
        }
        MainActivity activity = Phone.launch();
        View screen = activity.getWindow().getDecorView();
        String screenshot = System.getProperty("screenshot");
        if (screenshot != null) {
            // Sized to the laid-out window; the native graphics mode gives the drawing real
            // pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved in " + screenshot);
        }
        // Hidden views are left out; each text is one line, in drawing order.
        for (String text : Phone.texts(screen)) {
            System.out.println("| " + text);
        }
    }
}
