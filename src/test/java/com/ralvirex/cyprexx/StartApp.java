/*
 * Boots the app the way the launcher would and captures the first screen after the splash. It
 * resets and seeds the stub server, then builds the launch activity from the package manager's
 * launch intent. It polls until that activity starts another, then builds that screen with its
 * intent. Finally it prints the screen's visible texts depth-first and renders its decor view into
 * a bitmap saved as PNG.
 */
package com.ralvirex.cyprexx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

/**
 * The start command (see README): the replacement back-end with its seed data, then the app as its
 * launcher starts it. Prints the texts of the screen the user sees after the splash and writes it
 * to target/screen.png. Not a test: surefire runs it only when asked for by name.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // Resetting before seeding means the screen reflects only the seed data.
        StubServer.reset();
        StubServer.loadSeed();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by the component name in the launch intent rather than named in
        // code.
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent next;
        // There is no time limit: it sleeps 100 ms and idles, over and over, until the splash
        // starts another activity.
        while ((next = shadowOf(splash).getNextStartedActivity()) == null) {
            Thread.sleep(100);
            idle();
        }
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        idle();
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(root);
        // An exact 480 by 800 measure and a layout at the origin give the view tree a size to draw
        // into; the bitmap has the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The screenFile system property overrides the output path.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screenFile", "target/screen.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Skips invisible views together with their whole subtrees. A TextView prints its text, or its
     * hint in brackets when the text is empty, and nothing when both are absent. For example,
     * empty text with the hint Email prints [Email].
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "[" + t.getHint() + "]";
            if (!text.isEmpty()) System.out.println("  " + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
