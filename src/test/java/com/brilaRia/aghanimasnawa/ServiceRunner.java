package com.brilaRia.aghanimasnawa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.MessageQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for started services in Robolectric tests (PAUSED looper mode), where
 * startService and startForegroundService are only recorded.
 *
 * - deliverStarted() takes each recorded start intent (shadowOf(application).getNextStartedService())
 *   and, as Android would, creates its service when none of that class runs and calls onStartCommand
 *   on the main thread with a new start id. A stopService request destroys the running service.
 * - idle() waits for the work the services left behind: every background Looper (an IntentService's
 *   HandlerThread runs a real background looper in PAUSED mode, so onHandleIntent runs there by
 *   itself; ShadowPausedLooper.idle() on such a looper blocks until it has run all it holds), then
 *   the AsyncTasks queued on AsyncTask.SERIAL_EXECUTOR (AsyncTask.execute's default executor), then
 *   the main looper, where LocalBroadcastManager delivers broadcasts and AsyncTask results arrive.
 *   It repeats until the main looper has nothing left after the background work.
 * - runAll() repeats deliverStarted() and idle() until no start intent is left, destroying every
 *   service that stopped itself (an IntentService does after its last intent).
 *
 * A service the test built itself is handed its own start intents after attach(controller).
 * Services are kept per application, so a new test starts with none. Work on plain threads that
 * are not loopers is not waited for.
 */
public final class ServiceRunner {
    /**
     * Keyed by class name, so at most one service per class runs, as on Android; the insertion
     * order keeps services in the order they were first started.
     */
    private static final Map<String, ServiceController<? extends Service>> services =
        new LinkedHashMap<>();
    private static Application application;
    private static int nextStartId = 1;

    private ServiceRunner() {
    }

    /** Start intents for controller's service class go to this instance. */
    public static void attach(ServiceController<? extends Service> controller) {
        running().put(controller.get().getClass().getName(), controller);
    }

    /** The running service of the given class, or null. */
    public static <T extends Service> T get(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running().get(serviceClass.getName());
        return (controller == null) ? null : serviceClass.cast(controller.get());
    }

    /**
     * Delivers every recorded start intent to its service without waiting for the work it starts.
     * Returns how many were delivered.
     */
    public static int deliverStarted() {
        Map<String, ServiceController<? extends Service>> running = running();
        Intent stopped;
        // Stop requests are handled before start intents, so a start after a stop creates a new
        // instance instead of reaching the destroyed one.
        while ((stopped = shadowOf(application).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller =
                running.remove(stopped.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(name, controller);
            }
            // Start ids rise across all services and tests, from 1, and are never reused; flags
            // are always 0.
            controller.withIntent(intent).startCommand(0, nextStartId++);
            ++count;
        }
        return count;
    }

    /** Waits until the background loopers, the AsyncTasks and the main looper have nothing left. */
    public static void idle() {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // The round limit turns work that keeps reposting itself into a failure instead of a hang.
        for (int round = 0; round < 1000; ++round) {
            // A copy, because idling a looper can start new HandlerThreads and so add loopers
            // while this loop runs.
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                // The main looper is idled last, once the background work has finished; a dead or
                // quitting looper cannot be idled.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() &&
                    !isQuitting(looper)) {
                    shadowOf(looper).idle();
                }
            }
            CountDownLatch latch = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs one task at a time in order, so this latch counts down only
            // after every task queued before it has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
            try {
                if (!latch.await(30, TimeUnit.SECONDS)) {
                    throw new AssertionError("AsyncTasks still running");
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Main looper messages can queue new background work, so another round follows until
            // the main looper is idle right after the background work.
            if (mainLooper.isIdle()) {
                return;
            }
            mainLooper.idle();
        }
        throw new AssertionError("loopers never became idle");
    }

    /** Runs the started services and everything they start until nothing is left to run. */
    public static void runAll() {
        for (int round = 0; round < 1000; ++round) {
            int delivered = deliverStarted();
            idle();
            // Removing through the values view also removes the entry from the map.
            running().values().removeIf(controller -> {
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    return true;
                }
                return false;
            });
            // Stops only when this round delivered nothing and no new start was recorded, e.g. by
            // a broadcast receiver.
            if (delivered == 0 && shadowOf(application).peekNextStartedService() == null) {
                return;
            }
        }
        throw new AssertionError("services kept starting each other");
    }

    /** A quit looper takes no more work; Robolectric refuses to idle it. */
    private static boolean isQuitting(Looper looper) {
        try {
            // Reads a private field of MessageQueue; if it is not there, every idle() fails.
            Field quitting = MessageQueue.class.getDeclaredField("mQuitting");
            quitting.setAccessible(true);
            return quitting.getBoolean(looper.getQueue());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Map<String, ServiceController<? extends Service>> running() {
        // A reference comparison: each test gets a new application, which drops the services of
        // the test before.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            services.clear();
        }
        return services;
    }
}
