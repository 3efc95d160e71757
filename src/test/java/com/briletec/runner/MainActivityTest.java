package com.briletec.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import com.briletec.core.android.S5dActivity;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity start() throws Exception {
        File plugin = File.createTempFile("plugin", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(plugin))) {
            zip.putNextEntry(new ZipEntry("assets/hello.txt"));
            zip.write("plugin".getBytes());
        }
        Intent intent = new Intent().putExtra("path", plugin.getPath());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String read(android.content.res.AssetManager assets) throws Exception {
        return new Scanner(assets.open("hello.txt")).next();
    }

    @Test
    public void runsPlugin() throws Exception {
        MainActivity activity = start();
        assertEquals(S5dActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("plugin", read(activity.getAssets()));
        assertEquals("plugin", read(activity.getResources().getAssets()));

        Object thread = Class.forName("android.app.ActivityThread")
                .getMethod("currentActivityThread").invoke(null);
        Field packages = thread.getClass().getDeclaredField("mPackages");
        packages.setAccessible(true);
        Object loadedApk = ((Map<String, WeakReference<?>>) packages.get(thread))
                .get(activity.getPackageName()).get();
        Field loader = loadedApk.getClass().getDeclaredField("mClassLoader");
        loader.setAccessible(true);
        assertTrue(loader.get(loadedApk) instanceof DexClassLoader);
    }

    @Test
    public void backKeyEndsProcess() throws Exception {
        MainActivity activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
