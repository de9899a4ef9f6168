/*
 * Renders the real MainActivity on a 1920x1080 TV configuration into one bitmap and saves it as a
 * PNG that can be looked at after the run. The activity's decor view is drawn first, filling the
 * screen. The newest showing dialog, if any, is drawn over it at its own size, centred. draw
 * measures, lays out and paints each window with a translate that is undone afterwards, so both
 * windows share one canvas.
 */
package fi.solletia.player;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start: Android (here Robolectric) hosts the real MainActivity on a 1920x1080 TV
 * screen, the intro ends, and what the screen shows is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test public void start() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // any dialog shown at start exist.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Moves the main looper's clock on by 2 seconds, so delayed work posted during start-up
        // has run before the screen is captured.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Bitmap screen = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // With EXACTLY at the full screen size, the decor view measures 1920x1080 and draw's
        // centring offset comes out as zero.
        draw(activity.getWindow().getDecorView(), canvas, 1920, 1080, View.MeasureSpec.EXACTLY);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is drawn, on top of the activity. AT_MOST lets it choose its own
        // size up to 1200x900, after which draw centres it.
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            draw(window, canvas, 1200, 900, View.MeasureSpec.AT_MOST);
        }
        // The path is resolved against the working directory. FileOutputStream throws if that
        // directory has no target folder.
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file);
    }

    /** Lays the view out within the given size and draws it centred on the screen. */
    private static void draw(View view, Canvas canvas, int width, int height, int mode) {
        // The same mode is used on both axes. Laying out at the origin and then translating
        // centres the view: a dialog measured 800x400 is shifted by (560, 340).
        view.measure(View.MeasureSpec.makeMeasureSpec(width, mode), View.MeasureSpec.makeMeasureSpec(height, mode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // restoreToCount removes this translate again, so the next window is placed from the
        // canvas origin.
        int save = canvas.save();
        canvas.translate((1920 - view.getMeasuredWidth()) / 2f, (1080 - view.getMeasuredHeight()) / 2f);
        view.draw(canvas);
        canvas.restoreToCount(save);
    }
}
