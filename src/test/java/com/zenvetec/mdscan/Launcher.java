/*
 * Builds MainActivity, idles the main looper so posted layout and drawing work runs, then draws
 * the decor view into a bitmap and writes it as PNG. The same view tree is then walked depth-first
 * to print its texts.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): Robolectric plays the host. It creates MyApplication, starts
 * MainActivity, saves a screenshot of its window to target/screenshot-main.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = MyApplication.class)   // the program's own, not the tests' FreshInstallApplication
public class Launcher {
    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects zero sizes, so an unlaid-out window still yields a 1x1 image
        // instead of an exception.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        File out = new File("target/screenshot-main.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + activity.getClass().getName() + "; screenshot: " + out.getAbsolutePath());
        printTexts(root);
    }

    /**
     * An invisible view skips its whole subtree; a TextView with empty text falls back to its
     * content description, if it has one.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        else if (view.getContentDescription() != null)
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + view.getContentDescription());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
