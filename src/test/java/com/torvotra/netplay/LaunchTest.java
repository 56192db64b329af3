/*
 * Starts a single activity, either the manifest's launcher activity or the one named by the
 * activity property, and prints the text of its visible views. It draws the activity's decor view
 * into a bitmap and saves it as a PNG. Native graphics mode makes the drawing produce real pixels.
 * The file must exceed 1000 bytes for the test to pass.
 */
package com.torvotra.netplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the manifest's LAUNCHER activity (or -Dactivity=...), prints its visible texts and saves a PNG
 * (target/screenshots/launch.png, or -Dscreenshot=...): mvn -q test -Dtest=LaunchTest. Empty fields show
 * their hint in braces.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Test
    public void launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity"); // optional: -Dactivity=com.torvotra.netplay.PlayerActivity
        // getLaunchIntentForPackage returns null when the manifest has no launcher activity, which
        // the next assertion reports.
        Intent intent = name != null ? new Intent().setClassName(ctx, name)
                : ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertNotNull("no LAUNCHER activity in the manifest", intent);
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs tasks posted during setup, so texts and layout are final before reading.
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("Launched " + cls.getName() + " texts: " + texts);
        // Width and height come from the layout done in setup; a size of zero would make
        // createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File(System.getProperty("screenshot", "target/screenshots/launch.png"));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) { assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, out)); }
        System.out.println("Screenshot " + png.getAbsolutePath() + " " + bmp.getWidth() + "x" + bmp.getHeight());
        // A size over 1000 bytes shows the image was written with real content, not an empty or
        // failed image.
        assertTrue(png.length() > 1000);
    }

    private static void collect(View v, StringBuilder out) {
        // A hidden view is skipped together with its whole subtree.
        if (!v.isShown()) return;
        // Non-empty text is wrapped in brackets, otherwise a hint in braces. For example, a label
        // "OK" and an empty field with hint "Name" give "[OK] {Name} ".
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append('[').append(((TextView) v).getText()).append("] ");
        else if (v instanceof TextView && ((TextView) v).getHint() != null) out.append('{').append(((TextView) v).getHint()).append("} ");
        // Children are visited depth-first in child order, so the output follows the view tree's
        // order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
