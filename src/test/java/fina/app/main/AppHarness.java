package fina.app.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.time.LocalDate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.BackOfficeServer;
import sync.SyncModule;

/**
 * Test helper: starts the app the way a user does (launcher intent, storage permission granted,
 * DataBaseActivity to FinaActivity), serves the back-office stand-in and points the app at it,
 * sets parameters and runs the reference sync, opens the screen an activity started, and finds
 * and taps what the tests tap on several screens. Background tasks run in line so a test reads
 * their results at once.
 */
public final class AppHarness {
    /** The calculator's digit keys, 0 to 9. */
    private static final int[] DIGITS = {R.id.calc_btn_0, R.id.calc_btn_1, R.id.calc_btn_2, R.id.calc_btn_3,
            R.id.calc_btn_4, R.id.calc_btn_5, R.id.calc_btn_6, R.id.calc_btn_7, R.id.calc_btn_8, R.id.calc_btn_9};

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

    /** Starts the app again once it is pointed at the stand-in and acknowledges the refusal: the main menu behind the licence check. */
    public static FinaActivity startRefused() {
        FinaActivity fina = start();
        acknowledgeRefusal(fina);
        return fina;
    }

    /** Acknowledges the licence refusal that the main menu shows once the service answers; returns its text. */
    public static String acknowledgeRefusal(FinaActivity fina) {
        String offline = fina.getString(R.string.telefonshi_interneti_ar_aris_chartuli);
        java.util.List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
        for (int i = shownDialogs.size() - 1; i >= 0; i--) {
            Dialog shown = shownDialogs.get(i);
            TextView message = shown.findViewById(android.R.id.message);
            if (shown.isShowing() && shown instanceof AlertDialog && message != null
                    && !offline.contentEquals(message.getText())) {
                ((AlertDialog) shown).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
                idle();
                return message.getText().toString();
            }
        }
        throw new AssertionError("no licence refusal shown");
    }

    /** Starts the back-office stand-in on a free port and sets the app's server address to it. */
    public static BackOfficeServer serve(CustomTitle screen) throws IOException {
        BackOfficeServer server = new BackOfficeServer(0, new File("stubs/backoffice-data.json"),
                new File("target/backoffice-log"));
        server.start();
        screen.GetDataManager().SetParamValue("serviceAddr", "127.0.0.1:" + server.getPort());
        return server;
    }

    /** Sets the app's parameters, given as name, value, name, value... */
    public static void params(CustomTitle screen, String... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            screen.GetDataManager().SetParamValue(namesAndValues[i], namesAndValues[i + 1]);
        }
    }

    /**
     * Runs the app's sync of customers, products, van stock, product prices, customer prices and
     * price types against the stand-in, in that order; true when each of them went.
     */
    public static boolean syncStockAndPrices(CustomTitle screen) {
        SyncModule sync = new SyncModule(screen.GetDataManager(), screen);
        return sync.SyncCustomers() && sync.SyncProducts() && sync.SyncProductsAmounts()
                && sync.SyncProductPrices() && sync.SyncCustomerPrices() && sync.SyncPrices();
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

    /** Runs the main looper until the condition holds (for a few seconds at most): loaders read on their own threads. */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.getAsBoolean() && i > 2) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Runs what is queued on the main thread. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The text a view of the screen shows. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Position of the item with the given label in the list (a dialog's list of choices, a menu). */
    public static int position(ListView list, int label) {
        String text = list.getContext().getString(label);
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                return i;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** Position of the row with the given id in the list. */
    public static int rowOf(ListView list, long id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                return i;
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** Clears the calculator shown, presses the digits (and the point) and OK. */
    public static void typeOnCalculator(Dialog calc, String digits) {
        calc.findViewById(R.id.calc_btn_c).performClick();
        for (char c : digits.toCharArray()) {
            calc.findViewById(c == '.' ? R.id.calc_btn_dot : DIGITS[c - '0']).performClick();
        }
        calc.findViewById(R.id.calc_btn_ok).performClick();
    }

    /** Taps a date field and picks the day in the date dialog it opens. */
    public static void pickDate(Activity screen, int field, LocalDate day) {
        screen.findViewById(field).performClick();
        pickDate(day);
    }

    /** Picks the day in the date dialog shown last and presses OK. */
    public static void pickDate(LocalDate day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Keeps the HTML that Functions.onPrint loads into the WebView it hands to the print service. */
    @Implements(WebView.class)
    public static class PrintedWebView extends ShadowWebView {
        static String html;
        static WebView last;
        @RealObject WebView real;

        @Implementation
        protected void loadDataWithBaseURL(String base, String data, String mime, String enc, String history) {
            html = data;
            last = real;
            super.loadDataWithBaseURL(base, data, mime, enc, history);
        }
    }

    /** The HTML last handed to print (with AppHarness.PrintedWebView as a shadow); the page then goes on to the print service. */
    public static String printed() {
        WebView view = PrintedWebView.last;
        shadowOf(view).getWebViewClient().onPageFinished(view, "");
        String html = PrintedWebView.html;
        PrintedWebView.html = null;
        PrintedWebView.last = null;
        return html;
    }
}
