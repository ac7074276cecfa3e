package com.pelnenix.host;

import android.os.Looper;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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

    /** Runs the first start's work (app database, file system, bundled event) as StartupService does. */
    public static void firstStart() {
        freshInstall();
        Robolectric.buildService(StartupService.class).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreferencesHelper.getIsAppStartupTaskFinished();
            }
        });
    }

    /**
     * Lets the app start as a new install would, once in each test: Robolectric gives each test a
     * new data folder but keeps the app's static state, so the app database's path
     * (DatabaseHelper.APP_DB_FULL_PATH, fixed in the test that loaded the class) is linked to this
     * test's databases folder, and the databases a test before opened and its selected event are let go.
     */
    public static void freshInstall() {
        try {
            Path own = Paths.get(DatabaseHelper.getAbsoluteDatabaseStoragePath());
            Path kept = Paths.get(DatabaseHelper.APP_DB_FULL_PATH).getParent();
            if (Files.exists(kept) && Files.isSameFile(own, kept)) {
                return;
            }
            File[] eventFolders = kept.toFile().listFiles(File::isDirectory);
            for (File folder : eventFolders == null ? new File[0] : eventFolders) {
                StorageManager.getInstance().closeEventDatabase(folder.getName());
            }
            StorageManager.getInstance().closeAppDatabase();
            Event.setSelectedEvent((Event) null);
            if (Files.isSymbolicLink(kept)) {
                Files.delete(kept);
            } else {
                Files.move(kept, kept.resolveSibling("first-test-databases"));
            }
            Files.createSymbolicLink(kept, own);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first start, then the bundled event selected as opening it does. */
    public static Event openEvent() {
        firstStart();
        Event event = SyncObject.findFirstByOid(Event.class, EVENT_OID);
        Event.setSelectedEvent(event);
        return event;
    }

    /** Starts the hub stand-in (once per test JVM) and signs in as the user with that email. */
    public static HubServer signIn(final String email, final String password) throws Exception {
        HubServer hub = HubServer.startShared();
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
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> result = executor.submit(work);
            long deadline = System.currentTimeMillis() + 30000;
            while (!result.isDone() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return result.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        } finally {
            executor.shutdown();
        }
    }

    /** Runs the main looper until the condition holds, or fails after 30 seconds. */
    public static void waitFor(Callable<Boolean> condition) {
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

    /** Waits until the hub stand-in holds a row of the bundled event's table with the value in the column. */
    public static Map<String, Object> waitForHubRow(final String table, final String column, final Object value) {
        final List<Map<String, Object>> found = new ArrayList<>();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Map<String, Object> row : SyncEndpoints.get().rows(EVENT_OID, table)) {
                    if (value.equals(row.get(column))) {
                        found.add(row);
                        return true;
                    }
                }
                return false;
            }
        });
        return found.get(0);
    }
}
