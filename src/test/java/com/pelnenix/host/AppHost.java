/*
 * Drives the app's components under Robolectric in place of the system. Activities and services
 * the app asks for are taken from the shadow application's queues and built through Robolectric
 * controllers. runUntilIdle repeats this and runs the main looper until a run of quiet rounds.
 * launch and open each begin a screen through show and then wait with runUntilIdle. The lists
 * shown and startedServices record what happened, in order. The static helpers read the rows of a
 * list or draw a window to a PNG for checks and screenshots.
 */
package com.pelnenix.host;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part for the app under Robolectric: starts the manifest's launcher activity,
 * starts the services and activities the app asks for, and runs the main looper while the app's
 * background threads work.
 */
public class AppHost {

    /**
     * Taken at construction, so an AppHost belongs to the test that made it.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * show appends every activity here, and none is ever removed, even once finished.
     */
    private final List<Activity> shown = new ArrayList<>();
    private final List<Intent> startedServices = new ArrayList<>();
    /**
     * Kept so runUntilIdle can tell when each one has stopped itself.
     */
    private final List<IntentService> intentServices = new ArrayList<>();
    /**
     * Controller of the activity shown last; null until show first runs.
     */
    private ActivityController<? extends Activity> current;

    /** Starts the launcher activity and runs until the app is idle. */
    public Activity launch() {
        // Relinks the app database to this test's folder before anything of the app runs.
        AppFixture.freshInstall();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        // The first activity answering MAIN with LAUNCHER in the app's package is used; if none
        // answers, get(0) throws.
        List<ResolveInfo> launchers = application.getPackageManager().queryIntentActivities(main, 0);
        // Made explicit so show builds that class directly.
        main.setClassName(application, launchers.get(0).activityInfo.name);
        show(main);
        runUntilIdle();
        return currentActivity();
    }

    /** Opens the screen of an nx:// URL by the intent IntentBuilder makes, and runs until the app is idle. */
    public Activity open(String url) {
        // The built intent may have no component; show then resolves it through the package
        // manager.
        show(new IntentBuilder().buildBaseActivityIntentFromNxUrl(application, url));
        runUntilIdle();
        return currentActivity();
    }

    /** @return the activity shown last */
    public Activity currentActivity() {
        // Returns the last shown activity even if it has finished since.
        return current == null ? null : current.get();
    }

    /** @return every activity shown so far, in order */
    public List<Activity> shownActivities() {
        // The live list, not a copy: it grows as runUntilIdle shows more.
        return shown;
    }

    /** @return the intents of the services started so far */
    public List<Intent> startedServices() {
        return startedServices;
    }

    /**
     * Runs the main looper, the started services and the started activities until nothing new
     * happens for a while, or 20 seconds pass.
     */
    public void runUntilIdle() {
        ShadowApplication shadowApplication = shadowOf(application);
        long deadline = System.currentTimeMillis() + 20000;
        int quietRounds = 0;
        // Needs ten quiet rounds in a row, at least 500 ms of sleeps, or ends silently at the
        // deadline.
        while (quietRounds < 10 && System.currentTimeMillis() < deadline) {
            // Runs posted work first, which may queue service or activity starts for the loops
            // below.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent service;
            // Drains every queued start, including any that a service queues while it starts.
            while ((service = shadowApplication.getNextStartedService()) != null) {
                startService(service);
                busy = true;
            }
            Intent activity;
            while ((activity = shadowApplication.getNextStartedActivity()) != null) {
                // Each activity the app started becomes current.
                show(activity);
                busy = true;
            }
            for (IntentService working : intentServices) {
                // still handling its intents on its own thread
                busy |= !shadowOf(working).isStoppedBySelf();
            }
            quietRounds = busy ? 0 : quietRounds + 1;
            // The pause lets background threads move on between rounds.
            sleep(50);
        }
    }

    /**
     * Lets the app's bindService reach the real service, as on a phone: made on the first bind,
     * destroyed after the last unbind (Robolectric's switch; off again with false).
     */
    public static void bindRealServices(boolean on) {
        // A system property, so it stays in force for every later test in the JVM until set to
        // false.
        System.setProperty("robolectric.bindRealServices", String.valueOf(on));
    }

    @SuppressWarnings("unchecked")
    private void show(Intent intent) {
        // An explicit component is used as it stands; an implicit intent is resolved.
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = application.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                // An implicit intent that no activity answers fails the test at once.
                throw new IllegalStateException("No activity for " + intent);
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            // Loaded by name through the test's class loader; an unknown name becomes
            // IllegalStateException.
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(component.getClassName());
            // setup runs create, start, postCreate, resume and visible, so the activity is resumed
            // when recorded.
            current = Robolectric.buildActivity(activityClass, intent).setup();
            shown.add(current.get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        // Recorded before the service is built, so a start that fails is still listed.
        startedServices.add(intent);
        ComponentName component = intent.getComponent();
        if (component == null) {
            // An implicit intent is resolved; if no service answers, resolveService gives null and
            // this line throws.
            component = new ComponentName(application, application.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        }
        try {
            Class<? extends android.app.Service> serviceClass = (Class<? extends android.app.Service>) Class.forName(component.getClassName());
            // Each start builds a new instance of the service class. Its start id is the number of
            // starts so far: the first gets 1, the third 3.
            android.app.Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, startedServices.size()).get();
            if (service instanceof IntentService) {
                // Tracked so runUntilIdle waits until it has stopped itself.
                intentServices.add((IntentService) service);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return each row of the list as its adapter draws it: the texts shown in the row, joined by
     * " | "
     */
    public static List<String> rowTexts(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        // Every position of the adapter is read, not only the ones on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            // Passing no view to reuse makes the adapter inflate each row afresh.
            collectTexts(list.getAdapter().getView(i, null, list), row);
            rows.add(row.toString());
        }
        return rows;
    }

    private static void collectTexts(View view, StringBuilder row) {
        // An invisible or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // The separator goes only between texts: a row with texts Title and Room gives "Title
            // | Room"; empty texts are left out.
            row.append(row.length() == 0 ? "" : " | ").append(((TextView) view).getText());
        }
        // Depth first, children in order, so texts come in layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), row);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public File saveScreen(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        // Measured and laid out to the full display size so the drawing has a size even if no
        // layout pass has run.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file must have a parent path; the result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored instead of thrown, so the caller's loop goes on and
            // the flag stays set.
            Thread.currentThread().interrupt();
        }
    }

    /** @return a view of each row of the list, bound by the list's adapter as the list shows it */
    @SuppressWarnings("unchecked")
    public static List<View> rows(RecyclerView list) {
        // Makes each row as the RecyclerView would, by createViewHolder and bindViewHolder, but
        // the holders are never attached to the list.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Passes the position's view type so an adapter with several row kinds gets the
            // matching holder.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }
}
