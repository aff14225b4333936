package fina.app.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.BackOfficeServer;
import sync.SyncModule;

/** Jobs 8 and 11: the waybill printed from the sales and returns day lists. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.PrintedWebView.class)
public class PrintTest {

    private FinaActivity fina;
    private BackOfficeServer server;

    @Before
    public void setUp() throws Exception {
        fina = AppHarness.start();
        server = AppHarness.serve(fina);
        // sending re-dates the document to now, with seconds
        AppHarness.params(fina, "user", "2", "distributorID", "5", "storeID", "1", "RsActiveDate", "1");
        SyncModule sync = new SyncModule(fina.GetDataManager(), fina);
        assertTrue(AppHarness.syncStockAndPrices(fina) && sync.SyncCompanyForRS() && sync.SyncSettings());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Printed on a device whose numbers take a decimal comma. */
    @Test
    public void saleWaybillPrintsTheDocument() {
        // Locale.GERMANY is in force only while printing, so amounts show decimal commas, four
        // places in the table and two in the total.
        String html = print(ProductOutsListActivity.class, R.id.lvCustomerOrders, R.id.img_view_New_Doc,
                R.id.btnProductsAdd, R.id.btnProductOutSaveUpdate, 101, Locale.GERMANY);
        // 10 x 1.30 (customer price) + 5 x 1.00 (price type 3)
        assertHas(html, "845130001", "შპს ალფა", "205123456", "შპს ვაჭრობის სახლი", "205000111", "TB-123-AA",
                "ლიმონათი მსხალი 0.5ლ", "LM-050", "10,0000", "1,3000", "13,0000", "მინერალური წყალი 0.5ლ", "5,0000", "1,0000",
                "18,00 - თვრამეტი ლარი", fina.getString(R.string.qvezednadebi));
    }

    @Test
    public void returnWaybillPrintsTheDocument() {
        // With round at 3 the total before the words keeps three decimals, while the table cells
        // still show four.
        AppHarness.params(fina, "round", "3");
        String html = print(CustomerReturnListActivity.class, R.id.lvCustomerReturns, R.id.imgNewDoc,
                R.id.btnCustomerReturnProducts, R.id.btnCustomerReturnSaveUpdate, 102, Locale.GERMANY);
        // 10000100.005 x 1.60 at price type 2, customer 102's; in words to the tetri, under a decimal comma
        assertHas(html, "845130001", "ი/მ ნინო ლომიძე", "01008012345", "ლიმონათი მსხალი 0.5ლ", "10000100,0050", "1,6000",
                "16000160,0080", "16000160,008 - თექვსმეტი მილიონი ასსამოცი ლარი და ერთი თეთრი",
                fina.getString(R.string.ukan_dabruneba));
    }

    /** Makes a document for the customer with 10 of product 201 (10000100.005 for a return, and 5 of 202 for a sale), sends it, prints it in the locale. */
    private <T extends Activity> String print(Class<T> listClass, int listId, int newDoc, int products, int save, long customer,
                                              Locale locale) {
        T list = AppHarness.open(listClass, new Intent(fina, listClass));
        list.findViewById(newDoc).performClick();
        Activity doc = AppHarness.follow(list);
        Activity customers = pick(doc, R.id.imageButtonCustomer, R.id.listViewCustomers, customer);
        back(doc, customers);
        Activity picker = pick(doc, products, R.id.listViewProducts, 201);
        // A return takes the large amount to test rounding and the words for millions; a sale
        // takes 10 of 201 and then 5 of 202 in the same picker.
        type(doc instanceof ProductOutActivity ? "10" : "10000100.005");
        if (doc instanceof ProductOutActivity) {
            shadowOf((ListView) picker.findViewById(R.id.listViewProducts)).performItemClick(row(picker, R.id.listViewProducts, 202));
            type("5");
        }
        back(doc, picker);
        doc.findViewById(save).performClick();
        // The dialog shown on save is closed with its negative button before going back to the
        // list.
        choose(((AlertDialog) latest()).getButton(AlertDialog.BUTTON_NEGATIVE));
        back(list, doc);
        menu(list, listId, R.string.gagzavna);
        // The locale changes only around printing and is restored in finally, so sending and later
        // tests keep the device locale.
        Locale device = Locale.getDefault();
        Locale.setDefault(locale);
        try {
            menu(list, listId, R.string.bechdva);
        } finally {
            Locale.setDefault(device);
        }
        String html = AppHarness.printed();
        // the document's date and time, as tdate gives them
        assertTrue(html, html.matches("(?s).*<p>\\d{4}/\\d\\d/\\d\\d&nbsp;\\d\\d:\\d\\d:00</p>.*"));
        return html;
    }

    private static Activity pick(Activity doc, int button, int listId, long id) {
        // Opens a picker from the document, taps the row whose item id matches, and returns the
        // picker so back can pass its result.
        doc.findViewById(button).performClick();
        Activity picker = AppHarness.follow(doc);
        shadowOf((ListView) picker.findViewById(listId)).performItemClick(row(picker, listId, id));
        return picker;
    }

    private static int row(Activity screen, int listId, long id) {
        ListView lv = screen.findViewById(listId);
        // Waits for the list to load: with a negative id any row will do and row 0 is used,
        // otherwise it waits until a row with that id exists.
        AppHarness.until(() -> id < 0 ? lv.getCount() > 0 : rowIn(lv, id));
        return id < 0 ? 0 : AppHarness.rowOf(lv, id);
    }

    private static boolean rowIn(ListView lv, long id) {
        for (int i = 0; i < lv.getCount(); i++) {
            if (lv.getItemIdAtPosition(i) == id) return true;
        }
        return false;
    }

    private static void back(Activity to, Activity from) {
        // Consumes the next activity that to started for a result and delivers from's result code
        // and intent to it, so calls must follow the order in which the screens were started.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent, shadowOf(from).getResultCode(),
                shadowOf(from).getResultIntent());
        AppHarness.idle();
    }

    private static void type(String digits) {
        Dialog calc = latest();
        calc.findViewById(R.id.calc_btn_c).performClick();
        for (char c : digits.toCharArray()) {
            // Each character maps to a button: 0, 1 and the dot have their own, and any other
            // character presses 5, so only amounts made of 0, 1, 5 and a dot come out right;
            // 10000100.005 ends with dot, 0, 0, 5.
            calc.findViewById(c == '0' ? R.id.calc_btn_0 : c == '1' ? R.id.calc_btn_1 : c == '.' ? R.id.calc_btn_dot : R.id.calc_btn_5).performClick();
        }
        choose(calc.findViewById(R.id.calc_btn_ok));
    }

    /** Taps the day list's document and the menu item with this label. */
    private static void menu(Activity list, int listId, int label) {
        // Opens the menu of the list's first row (a negative id) and taps the entry whose text
        // equals the label, failing if none does.
        shadowOf((ListView) list.findViewById(listId)).performItemClick(row(list, listId, -1));
        ListView items = ((AlertDialog) latest()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (list.getString(label).contentEquals((CharSequence) items.getItemAtPosition(i))) {
                shadowOf(items).performItemClick(i);
                AppHarness.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + list.getString(label));
    }

    private static void choose(android.view.View v) {
        v.performClick();
        AppHarness.idle();
    }

    private static Dialog latest() {
        // Queued work runs first so that a dialog shown from a posted task is already the latest
        // one.
        AppHarness.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void assertHas(String html, String... parts) {
        // A null html fails each check, with the missing part named in the message.
        for (String part : parts) assertTrue(part + " in " + html, html != null && html.contains(part));
    }
}
