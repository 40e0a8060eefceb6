package com.zenritor.bigdata.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import stubserver.StubServer;
import unnamed.DmecDbHelper;

/** Runs each test against a fresh in-process stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        // a device answers true here since Android 4.0 (the app's NetworkHelper reads it); Robolectric's default is false
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setBackgroundDataSetting(true);
    }

    @After
    public void stopServer() {
        StubServer.stop();
        // the app keeps its offline database at a fixed device path: leave none behind
        DmecDbHelper.closeDatabase();
        deleteTree(new File("/data/data/com.zenritor.bigdata.android"));
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Lets the main looper and background requests run until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
