/*
 * Follows the launch chain as a device would. It builds the activity the launch intent names and
 * idles the main looper; if that activity started another, it builds that one next, until about
 * four seconds pass. The last activity built is reported, its visible non-empty texts are printed
 * depth first, and its decor view is drawn into a PNG.
 */
package com.seltador.deep.meditation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README), left out of the test run: the app as the launcher starts it,
 * under Robolectric, for a few seconds; prints the top activity and its texts, saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = null;
        // Polls every 20 ms. On passes where no new activity was started, intent is null and top
        // stays as it was.
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (intent != null) {
                top = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Taking the next started intent removes it from the queue, so each started activity
            // is built only once.
            intent = shadowOf(top).getNextStartedActivity();
        }
        System.out.println("Top activity: " + top.getClass().getName());
        View root = top.getWindow().getDecorView();
        printTexts(root);
        // Native graphics mode makes drawing produce real pixels, and the bitmap takes the decor
        // view's laid-out size.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // FileOutputStream throws if the target folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree prints
        // nothing.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
