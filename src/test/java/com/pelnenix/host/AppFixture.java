/*
 * Puts the app under Robolectric into the states tests begin from, and runs the main looper while
 * other threads work. firstStart and openEvent build on freshInstall. freshInstall must run before
 * the app starts so that the app database path, shared by every test in the JVM, points at this
 * test's folder. It also tears down what earlier tests left, using the activities that
 * ActivityTracker records in the static set. waitFor and offMain both poll the main looper every
 * 10 ms with a 30-second limit: waitFor until a condition holds, offMain until a worker thread's
 * Future is done.
 */
package com.pelnenix.host;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.android.volley.toolbox.RequestFuture;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import hub.HubServer;
import hub.SyncEndpoints;

import static org.robolectric.Shadows.shadowOf;

/**
 * The states tests start from: the app after its first start, with the bundled event evt0001
 * opened, signed in to the hub stand-in.
 */
public class AppFixture {

    /** The event bundled with the app. */
    public static final String EVENT_OID = "evt0001";

    /** The activities made in this JVM and not destroyed yet. */
    private static final Set<Activity> ACTIVITIES = new LinkedHashSet<>();
    /** The application whose activities are kept in ACTIVITIES. */
    private static Application watched;

    /** Runs the first start's work (app database, file system, bundled event) as StartupService does. */
    public static void firstStart() {
        // Goes first so the startup service writes into this test's databases folder and not into
        // the folder of a test before.
        freshInstall();
        // Starts with flags 0 and start id 1; the end of startup is judged by the preference flag
        // polled below, not by this call returning.
        Robolectric.buildService(StartupService.class).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Read again in each round, after the main looper has run.
                return PreferencesHelper.getIsAppStartupTaskFinished();
            }
        });
    }

    /**
     * Lets the app start as a new install would, once in each test: Robolectric gives each test a
     * new data folder but keeps the app's static state, so the app database's path
     * (DatabaseHelper.APP_DB_FULL_PATH, fixed in the test that loaded the class) is linked to this
     * test's databases folder, and the activities, databases and selected event of the tests before
     * are let go once the work they left running has ended on those databases.
     */
    public static void freshInstall() {
        // Robolectric gives each test a new Application, so the tracker is registered once per
        // application; without it this test's activities would go unrecorded.
        if (watched != RuntimeEnvironment.getApplication()) {
            watched = RuntimeEnvironment.getApplication();
            watched.registerActivityLifecycleCallbacks(new ActivityTracker());
        }
        try {
            // own is this test's databases folder; kept is the folder the class-wide constant
            // names.
            Path own = Paths.get(DatabaseHelper.getAbsoluteDatabaseStoragePath());
            Path kept = Paths.get(DatabaseHelper.APP_DB_FULL_PATH).getParent();
            // isSameFile follows links, so this holds once kept links here, or in the test whose
            // own folder kept is. Calling freshInstall again in the same test then does nothing.
            if (Files.exists(kept) && Files.isSameFile(own, kept)) {
                return;
            }
            // Activities are destroyed and background work drained before any database is closed,
            // so no code of an earlier test is still inside a database when it closes.
            destroyActivities();
            finishBackgroundWork();
            // Each subfolder is closed as an event database named by the folder; listFiles gives
            // null when the folder cannot be listed, and that is taken as no folders.
            File[] eventFolders = kept.toFile().listFiles(File::isDirectory);
            for (File folder : eventFolders == null ? new File[0] : eventFolders) {
                StorageManager.getInstance().closeEventDatabase(folder.getName());
            }
            // The app database is closed as well, since its path is about to lead to another
            // folder.
            StorageManager.getInstance().closeAppDatabase();
            // Cleared so this test does not start with the event a previous test selected.
            Event.setSelectedEvent((Event) null);
            // From the second relink on, kept is the link made earlier and only the link goes; the
            // first time it is a real folder, which is moved aside rather than deleted.
            if (Files.isSymbolicLink(kept)) {
                Files.delete(kept);
            } else {
                Files.move(kept, kept.resolveSibling("first-test-databases"));
            }
            // From here the fixed path resolves into this test's folder.
            Files.createSymbolicLink(kept, own);
        } catch (IOException e) {
            // Wrapped unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Destroys the activities the tests before left (whose receivers of local broadcasts would
     * still answer this test's), as the system does with those of an ended process.
     */
    private static void destroyActivities() {
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Iterates a copy because destroying an activity fires onActivityDestroyed, which removes
        // it from ACTIVITIES during the loop.
        for (Activity activity : new ArrayList<>(ACTIVITIES)) {
            // Pause only a resumed activity; stop and destroy every one, in lifecycle order.
            if (activity.isResumed()) {
                instrumentation.callActivityOnPause(activity);
            }
            instrumentation.callActivityOnStop(activity);
            instrumentation.callActivityOnDestroy(activity);
        }
        // Cleared even though the callbacks remove entries, so none stay whose destroy callback
        // did not reach the tracker.
        ACTIVITIES.clear();
    }

    /**
     * Runs the main looper until, for a few rounds in a row, AsyncTask holds no task and no other
     * thread runs the app's code or waits for a request's answer, or 30 seconds pass. An answer
     * still awaited after two seconds went with the main looper of the test before, so its wait
     * ends at once as the app's timeout would end it.
     */
    private static void finishBackgroundWork() {
        // The cast gives access to the active count and the queue of AsyncTask's shared pool.
        ThreadPoolExecutor asyncTasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long start = System.currentTimeMillis();
        // Ends after five quiet rounds in a row or after 30 seconds; reaching the time limit ends
        // the wait without failing.
        for (int quietRounds = 0; quietRounds < 5 && System.currentTimeMillis() < start + 30000; ) {
            // Delivers what background work posted to the main thread, which may start more work.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = asyncTasks.getActiveCount() > 0 || !asyncTasks.getQueue().isEmpty();
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                // The thread running this loop is skipped; its own stack holds app frames.
                if (thread.getKey() == Thread.currentThread()) {
                    continue;
                }
                // A thread waiting in a Volley RequestFuture counts as busy whatever its state.
                if (has(thread.getValue(), RequestFuture.class.getName())) {
                    busy = true;
                    if (System.currentTimeMillis() > start + 2000) {
                        // Repeated each round until the thread leaves the wait.
                        thread.getKey().interrupt();
                    }
                } else if (thread.getKey().getState() == Thread.State.RUNNABLE || thread.getKey().getState() == Thread.State.BLOCKED) {
                    busy |= has(thread.getValue(), "com.pelnenix.");
                }
            }
            // Any busy round resets the count to zero.
            quietRounds = busy ? 0 : quietRounds + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** @return whether a frame of the stack runs code of a class whose name starts with the prefix */
    private static boolean has(StackTraceElement[] stack, String prefix) {
        // Scans frames from the top; an empty stack gives false.
        for (StackTraceElement frame : stack) {
            if (frame.getClassName().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The first start, then the bundled event selected as opening it does. */
    public static Event openEvent() {
        firstStart();
        // Looks up the event that firstStart stored in the new app database.
        Event event = SyncObject.findFirstByOid(Event.class, EVENT_OID);
        // Selected so the app's code that works on the selected event finds it.
        Event.setSelectedEvent(event);
        return event;
    }

    /** Starts the hub stand-in (once per test JVM) and signs in as the user with that email. */
    public static HubServer signIn(final String email, final String password) throws Exception {
        HubServer hub = HubServer.startShared();
        // Runs off the main thread so Volley's answers, delivered on the main looper, can arrive
        // while sign-in waits; the returned boolean is not checked here.
        offMain(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return AuthenticationHelper.signIn(email, password);
            }
        });
        return hub;
    }

    /**
     * Runs blocking work (a request through Volley, whose answers come on the main looper) on
     * another thread while the main looper runs.
     */
    public static <T> T offMain(Callable<T> work) throws Exception {
        // A new single-thread executor per call, shut down in the finally block.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> result = executor.submit(work);
            long deadline = System.currentTimeMillis() + 30000;
            // Past the 30-second deadline the loop stops, and get then waits for the work while
            // the main looper no longer runs.
            while (!result.isDone() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return result.get();
        } catch (ExecutionException e) {
            // A Callable throws only Exceptions or Errors, so the cause is one of the two. Errors
            // such as AssertionError are rethrown as they are, so the test sees the original
            // failure.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        } finally {
            // shutdown lets the thread end after its task without interrupting it.
            executor.shutdown();
        }
    }

    /** Runs the main looper until the condition holds, or fails after 30 seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        // The condition is tested before the looper first runs, and the deadline is checked only
        // while the condition is false.
        long deadline = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps each activity in ACTIVITIES from its creation until it is destroyed. */
    private static class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // LinkedHashSet keeps creation order, so destroyActivities tears activities down
            // oldest first.
            ACTIVITIES.add(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            ACTIVITIES.remove(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }

    /** Waits until the hub stand-in holds a row of the bundled event's table with the value in the column. */
    public static Map<String, Object> waitForHubRow(final String table, final String column, final Object value) {
        final List<Map<String, Object>> found = new ArrayList<>();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Map<String, Object> row : SyncEndpoints.get().rows(EVENT_OID, table)) {
                    // value must not be null, because equals is called on it.
                    if (value.equals(row.get(column))) {
                        found.add(row);
                        // Only the first matching row is kept, and the scan ends there.
                        return true;
                    }
                }
                return false;
            }
        });
        // Holds exactly one row whenever waitFor returned normally.
        return found.get(0);
    }
}
