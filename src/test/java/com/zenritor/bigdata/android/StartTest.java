/*
 * Chains two activities by hand: Robolectric records the splash's startActivity instead of running
 * it, so the captured intent is built into the next screen. Native graphics mode makes drawing
 * produce real pixels for the PNG. Extending ServerTest gives that screen a running StubServer.
 */
package com.zenritor.bigdata.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zenritor.bigdata.android.app.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: launches the manifest's launcher activity in Robolectric, lets the splash delay pass,
 * prints the screen that shows and saves a screenshot to target/screenshot-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends ServerTest {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher class comes from the package manager, so the test follows whatever activity
        // the manifest marks as launcher.
        String launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .getComponent().getClassName();
        Activity splash = Robolectric.buildActivity(
                Class.forName(launcher).asSubclass(Activity.class)).setup().get();
        // Two seconds of looper time; a splash delay longer than this leaves next null and the
        // test fails on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity shown = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Screen shown: " + shown.getClass().getSimpleName());
        View root = shown.getWindow().getDecorView();
        // setup has laid out the decor view, so its size gives the bitmap's dimensions; a zero
        // size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the test's working directory; FileOutputStream fails
        // if target does not exist.
        File file = new File("target/screenshot-start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        // Checked after saving, so a failing run still leaves its screenshot behind.
        assertEquals(LoginActivity.class, shown.getClass());
        // the splash records the first launch
        assertFalse(app.getSharedPreferences("first_load", 0).getBoolean("FIRST", true));
    }
}
