package com.mirerel.recovmy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import com.mirerel.recovmy.ads.AdManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Helpers shared by the screen tests. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * AdManager is a process-wide singleton and FileProvider caches its roots, and Robolectric keeps
     * static fields from one test to the next: each test starts with none, as a new process would,
     * since each test has its own storage folders. The alert server is pointed
     * at a closed port of this machine, so that its request fails at once.
     */
    static void newProcess() throws Exception {
        Field instance = AdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("alert_url", "http://127.0.0.1:9/getAlertStat.php").apply();
    }

    /** Runs the main looper until the background work that it waits for has posted its result. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Queues the AsyncTasks that the screens start from now on, to be run when runQueued says. */
    static List<Runnable> queueAsyncTasks() {
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        return queued;
    }

    static void runQueued(List<Runnable> queued) {
        while (!queued.isEmpty()) queued.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
