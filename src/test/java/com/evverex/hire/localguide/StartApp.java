/*
 * Builds each started activity from the component class its intent names, until the current screen
 * starts nothing else. It then waits four seconds by calling waitFor repeatedly, prints the
 * visible texts depth first and draws the decor view into a bitmap. The qualifiers set a 400 by
 * 800 dp xhdpi screen, which at 2 pixels per dp gives an image of about 800 by 1600 pixels.
 */
package com.evverex.hire.localguide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches the launcher activity as the device would, follows the app to
 * the screen it opens, prints what that screen shows and writes a PNG of it.
 * Not part of the test run; started with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(StartingSplash.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next;
        // Each built activity replaces the one before it, so only starts from the latest screen
        // are followed.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(classOf(next), next).setup().get();
        }
        // The time limit is wall-clock time, so the wait lasts four seconds whatever waitFor does
        // on each call.
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) waitFor(() -> true);

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(root);

        // The bitmap takes the decor view's measured size, so the whole window is captured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The "screenshot" system property overrides the default path; a relative path is resolved
        // against the working directory.
        File png = new File(System.getProperty("screenshot", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        // The started intent is expected to name an activity class on the classpath; otherwise
        // Class.forName throws ClassNotFoundException.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void printTexts(View view) {
        // A view that is not shown is skipped together with its whole subtree.
        if (!view.isShown()) return;
        // A view's text is printed when it has any; its hint is printed only when the text is
        // empty, which covers blank input fields.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println("  hint: " + ((TextView) view).getHint());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in order, so output follows the layout's order from top to
            // bottom.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
