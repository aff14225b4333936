package fina.app.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.BackOfficeServer;

/**
 * Test helper: starts the app the way a user does (launcher intent, storage permission granted,
 * DataBaseActivity to FinaActivity), serves the back-office stand-in and points the app at it,
 * and opens the screen an activity started. Background tasks run in line so a test reads their
 * results at once.
 */
public final class AppHarness {
    private AppHarness() {
    }

    /** Starts the app from its launcher intent and returns the main menu it opens. */
    public static FinaActivity start() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        DataBaseActivity base = Robolectric.buildActivity(DataBaseActivity.class, launch).setup().get();
        return follow(base);
    }

    /** Starts the back-office stand-in on a free port and sets the app's server address to it. */
    public static BackOfficeServer serve(CustomTitle screen) throws IOException {
        BackOfficeServer server = new BackOfficeServer(0, new File("stubs/backoffice-data.json"),
                new File("target/backoffice-log"));
        server.start();
        screen.GetDataManager().SetParamValue("serviceAddr", "127.0.0.1:" + server.getPort());
        return server;
    }

    /** Opens the screen the given intent names, as Android would, and lets its tasks finish. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return open((Class<T>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is queued on the main thread. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
