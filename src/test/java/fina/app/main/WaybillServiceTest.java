/*
 * Runs waybill upload, closing and tax-number look-up through the app's screens in Robolectric. A
 * BackOfficeServer supplies the synced data, and a WaybillServer records the waybills it receives.
 * setUp starts both servers, passes the WaybillServer URL through the waybill.service system
 * property, and syncs customers, products, prices and company data; the tests rely on these for
 * customer 101 and products 201 and 202. tearDown clears the property and the default time zone
 * before stopping both servers. The helpers pickCustomer and choose imitate user taps and
 * newReturn writes a return straight into the tables; the tests then read the recorded waybills,
 * toasts and table columns.
 */
package fina.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.StringReader;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import dbgenerator.DataManager;
import standin.BackOfficeServer;
import standin.WaybillServer;
import sync.SyncModule;

/** Jobs 5, 8 and 11 against the waybill service stand-in: upload, close, tax-number look-up. */
@RunWith(RobolectricTestRunner.class)
public class WaybillServiceTest {
    private FinaActivity fina;
    private DataManager dm;
    private BackOfficeServer office;
    private WaybillServer rs;

    @Before
    public void setUp() throws Exception {
        fina = AppHarness.start();
        office = AppHarness.serve(fina);
        rs = new WaybillServer(0, new File("stubs/waybill-data.properties"));
        rs.start();
        // Set before any screen is opened; this property is how the WaybillServer's URL reaches
        // the app in these tests.
        System.setProperty("waybill.service", rs.getUrl());
        dm = fina.GetDataManager();
        AppHarness.params(fina, "user", "2", "distributorID", "5"); // user: the distributor chosen in Settings
        SyncModule sync = new SyncModule(dm, fina);
        // The && stops at the first sync that returns false, so later syncs are skipped and the
        // assertion fails.
        assertTrue(sync.SyncCustomers() && sync.SyncProducts() && sync.SyncPrices() && sync.SyncCompanyForRS());
    }

    @After
    public void tearDown() {
        System.clearProperty("waybill.service");
        TimeZone.setDefault(null); // back to the machine's zone
        rs.stop();
        office.stop();
    }

    @Test
    public void saleWaybillIsUploadedThenClosed() throws Exception {
        // the device's zone is one where it is now five in the morning: the waybill's hour has one digit
        int offset = (5 - LocalTime.now(ZoneOffset.UTC).getHour() + 36) % 24 - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
        // img_view_New_Doc_Click starts the sale screen, and AppHarness.follow gives back the
        // activity the list started.
        ProductOutsListActivity list = AppHarness.open(ProductOutsListActivity.class, new Intent(fina, ProductOutsListActivity.class));
        list.img_view_New_Doc_Click(null);
        ProductOutActivity out = AppHarness.follow(list);
        pickCustomer(out);
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        rows.add(row("201", "ლიმონათი მსხალი 0.5ლ", "3", "1.5"));
        out.btnProductsAdd_Click(null); // the picker answers with its rows
        ShadowActivity so = shadowOf(out);
        // The picker is not run: its answer is fed back as an OK result, for the intent the sale
        // started, whose data extra is the list of row maps.
        so.receiveResult(so.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent().putExtra("data", rows));
        out.findViewById(R.id.btnProductOutSaveUpdate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // save, send later

        // The list is opened anew so it shows the saved sale. choose taps row 0, the only
        // document, and its general_id is read first for the checks below.
        list = AppHarness.open(ProductOutsListActivity.class, new Intent(fina, ProductOutsListActivity.class));
        String id = dm.GetStringValue("select general_id from productsout", null);
        choose(list, R.id.lvCustomerOrders, R.string.RS_atvirtva);

        List<String> sent = rs.waybills();
        assertEquals(1, sent.size());
        Document wb = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(sent.get(0))));
        // The four fields are joined with | so one assertion checks them all: name, quantity 3,
        // TYPE 6 and the buyer tax number.
        assertEquals("ლიმონათი მსხალი 0.5ლ|3|6|205123456", wb.getElementsByTagName("W_NAME").item(0).getTextContent() + "|"
                + wb.getElementsByTagName("QUANTITY").item(0).getTextContent() + "|" + wb.getElementsByTagName("TYPE").item(0).getTextContent()
                + "|" + wb.getElementsByTagName("BUYER_TIN").item(0).getTextContent());
        String begin = wb.getElementsByTagName("BEGIN_DATE").item(0).getTextContent();
        // The hour may be 05 or 06 because an hour boundary can pass between setting the zone and
        // writing the waybill; the leading 0 is the one-digit hour being checked.
        assertTrue(begin, begin.matches("\\d{4}-\\d\\d-\\d\\dT0[56]:\\d\\d:\\d\\d"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(list.getString(R.string.RS_atvirtva_shesrulda)));
        assertEquals("3", dm.GetStringValue("select sync_status from generaldocs where _id=?", new String[]{id}));
        assertEquals("0000000001", dm.GetStringValue("select wabel_num from productsout where general_id=?", new String[]{id}));
        ListView shown = list.findViewById(R.id.lvCustomerOrders);
        // getChildAt(0) stays null until the list has laid out a row, so the wait checks for it
        // before reading the number.
        AppHarness.until(() -> shown.getChildAt(0) != null && "0000000001".equals(wabelNum(shown)));
        assertEquals("0000000001", wabelNum(shown));

        // Closing uses the same row menu, with the R.string.rs_gauqmeba item, and must end with
        // the R.string.rs_daxurva_shesrulda toast.
        choose(list, R.id.lvCustomerOrders, R.string.rs_gauqmeba);
        assertEquals(list.getString(R.string.rs_daxurva_shesrulda), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returnWaybillGetsItsNumber() {
        // newReturn(true) stores a return with one product line. It is sent as TYPE 5, and
        // productsout has no waybill number afterwards, so the number lands only on the return.
        long id = newReturn(true);
        CustomerReturnListActivity list = AppHarness.open(CustomerReturnListActivity.class, new Intent(fina, CustomerReturnListActivity.class));
        choose(list, R.id.lvCustomerReturns, R.string.RS_atvirtva);

        assertTrue(rs.waybills().get(0).contains("<TYPE>5</TYPE>"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(list.getString(R.string.RS_atvirtva_shesrulda)));
        assertEquals("3", dm.GetStringValue("select sync_status from generaldocs where _id=" + id, null));
        assertEquals("0000000001", dm.GetStringValue("select wabel_num from customerreturn where general_id=" + id, null));
        assertEquals("", dm.GetStringValue("select ifnull(wabel_num,'') from productsout", null));
    }

    @Test
    public void refusedWaybillShowsTheServiceMessage() {
        long id = newReturn(false); // no goods: the service refuses it
        CustomerReturnListActivity list = AppHarness.open(CustomerReturnListActivity.class, new Intent(fina, CustomerReturnListActivity.class));
        choose(list, R.id.lvCustomerReturns, R.string.RS_atvirtva);

        // The toast is the failure text, a newline, then the message the service sent back. No
        // waybill is recorded, and sync_status keeps the 0 newReturn wrote.
        assertEquals(list.getString(R.string.rs_atvirtva_ver_shesrulda) + "\nზედნადებს არ აქვს საქონელი", ShadowToast.getTextOfLatestToast());
        assertTrue(rs.waybills().isEmpty());
        assertEquals("0", dm.GetStringValue("select sync_status from generaldocs where _id=" + id, null));
    }

    @Test
    public void taxNumberLookUpFillsTheName() {
        // Stored before CustomersActivity is opened, so the screen is created with the param
        // already in place.
        dm.SetParamValue("custAdd", "1");
        CustomersActivity customers = AppHarness.open(CustomersActivity.class, new Intent(fina, CustomersActivity.class));
        customers.onOptionsItemSelected(new RoboMenuItem(R.id.action_customer_new));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTxt_CustomerCode)).setText("204567890");
        // The find button beside the code field runs the look-up; after idling, the name field
        // must hold the name the WaybillServer returns for 204567890.
        dialog.findViewById(R.id.img_view_CustomerCodeFind).performClick();
        AppHarness.idle();
        assertEquals("შპს ალფა", ((EditText) dialog.findViewById(R.id.editTxt_CustomerName)).getText().toString());
    }

    /** Picks customer 101 in the customer list the sale opens, as the user taps it. */
    private void pickCustomer(ProductOutActivity out) {
        out.findViewById(R.id.imageButtonCustomer).performClick();
        // The request intent is read before following, because receiveResult below must get the
        // same intent the sale started.
        Intent asked = shadowOf(out).getNextStartedActivityForResult().intent;
        CustomersActivity customers = AppHarness.follow(out);
        ListView lv = customers.findViewById(R.id.listViewCustomers);
        shadowOf(lv).populateItems();
        // AppHarness.rowOf gives the list position of customer 101; populateItems before it makes
        // the list build its rows.
        shadowOf(lv).performItemClick(AppHarness.rowOf(lv, 101));
        // The customer screen's result code and intent are handed back to the sale as if that
        // screen had finished.
        shadowOf(out).receiveResult(asked, shadowOf(customers).getResultCode(), shadowOf(customers).getResultIntent());
    }

    /** Taps the first row of the list and the menu item with the given label. */
    private static void choose(android.app.Activity screen, int listId, int label) {
        ListView lv = screen.findViewById(listId);
        // populateItems makes the list build its row views so the click on row 0 reaches its
        // listener. The row opens a menu dialog whose item is then found by its label.
        shadowOf(lv).populateItems();
        shadowOf(lv).performItemClick(0);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(menu).performItemClick(AppHarness.position(menu, label));
        AppHarness.idle();
    }

    /**
     * The keys prod_id, name, amount and price, all as strings, are the form the picker's data
     * extra carries in saleWaybillIsUploadedThenClosed.
     */
    private static HashMap<String, String> row(String prodId, String name, String amount, String price) {
        HashMap<String, String> r = new HashMap<>();
        r.put("prod_id", prodId);
        r.put("name", name);
        r.put("amount", amount);
        r.put("price", price);
        return r;
    }

    /** A return to customer 101 today, stored the way CustomerReturnListActivity and SyncModule read it. */
    private long newReturn(boolean withGoods) {
        // The generaldocs _id from GetUniqueTableID links the customerreturn row, and with goods
        // the productsflow row, through general_id.
        int id = dm.GetUniqueTableID("generaldocs");
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        // The date uses the default time zone, in the pattern yyyy-MM-dd HH:mm:ss.
        cv.put("tdate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        cv.put("user_id", "2");
        cv.put("cont_id", 101);
        cv.put("sync_status", 0);
        assertTrue(dm.ExecuteInsertSql("generaldocs", cv));
        cv.clear();
        cv.put("_id", dm.GetUniqueTableID("customerreturn"));
        cv.put("general_id", id);
        // 4.5 is the single line's 3 at 1.5. Without goods the amount is 0 and no productsflow row
        // is written.
        cv.put("amount", withGoods ? 4.5 : 0);
        cv.put("discount_percent", 0);
        cv.put("address", 0);
        assertTrue(dm.ExecuteInsertSql("customerreturn", cv));
        if (withGoods) {
            cv.clear();
            cv.put("product_id", 202);
            cv.put("general_id", id);
            cv.put("amount", 3);
            cv.put("price", 1.5);
            assertTrue(dm.ExecuteInsertSql("productsflow", cv));
        }
        return id;
    }

    /** The waybill number the day list's first row shows; the list reloads on its loader thread. */
    private static String wabelNum(ListView shown) {
        // Throws if the list has no first child yet, which is why the caller waits for one before
        // calling this.
        return ((TextView) shown.getChildAt(0).findViewById(R.id.txtWabelnum)).getText().toString();
    }
}
