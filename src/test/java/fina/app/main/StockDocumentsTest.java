/*
 * Robolectric tests take each stock document through its day list: customer returns, customer
 * stock-takes, store orders, transfers and distributions. Each document is created from the
 * new-document button, given a customer and products through picker activities and the calculator
 * dialog, then saved, edited, sent to the back-office server, viewed and deleted. setUp launches
 * the app, starts the server, sets the van, distributor and store params, and syncs stock, prices
 * and settings. Screens started for a result are opened by hand from the intent the shadow
 * captured, and their result is handed back with receiveResult. Lists fill on a loader thread, so
 * the helpers poll with AppHarness.until before asserting.
 */
package fina.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import dbgenerator.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackOfficeServer;
import sync.SyncModule;

/**
 * Jobs 11-15: returns, customer stock-takes, store orders, transfers and distributions, each run
 * from its day list against the back-office stand-in, with the pickers the editors open.
 */
@RunWith(RobolectricTestRunner.class)
public class StockDocumentsTest {
    /**
     * The started main screen; it is the context for the intents that open list screens and
     * editors.
     */
    private FinaActivity fina;
    /**
     * A back-office server started fresh for each test; tearDown stops it.
     */
    private BackOfficeServer server;
    /**
     * The running app's DataManager; tests set params through it and read its tables with SQL to
     * check what a screen stored.
     */
    private DataManager dm;

    @Before
    public void setUp() throws Exception {
        fina = AppHarness.start();
        server = AppHarness.serve(fina);
        dm = fina.GetDataManager();
        // Van 2 driven by distributor 5, warehouses 1 and 4, deletes allowed.
        AppHarness.params(fina, "user", "2", "distributorID", "5", "storeID", "1,4", "operDelete", "1");
        // Both the stock-and-price sync and the settings sync must succeed; otherwise every test
        // would start without products, customers or stores.
        assertTrue(AppHarness.syncStockAndPrices(fina) && new SyncModule(dm, fina).SyncSettings());
    }

    @After
    public void tearDown() {
        // Stopping the server here keeps the next test's server from meeting one that is still
        // running.
        server.stop();
    }

    @Test
    public void returnJob() {
        CustomerReturnListActivity list = open(CustomerReturnListActivity.class);
        ListView rows = list.findViewById(R.id.lvCustomerReturns);
        // newDocument presses the new-document button and returns the captured intent, which
        // AppHarness.open turns into a running editor.
        IntentForResult started = newDocument(list);
        CustomerReturnActivity editor = AppHarness.open(CustomerReturnActivity.class, started.intent);
        pickCustomer(editor, 102);
        pickProduct(editor, R.id.btnCustomerReturnProducts, 201, "3");
        // customer 102 buys at price type 2: 3 x 1.60
        assertEquals("4.8", AppHarness.text(editor, R.id.txt_FullSum));
        editor.findViewById(R.id.btnCustomerReturnSaveUpdate).performClick();
        // The negative answer to the question after save keeps the return unsent; in
        // returnTakesTheCustomersDiscount the positive answer sends it at once.
        button(DialogInterface.BUTTON_NEGATIVE);
        back(list, started, editor, rows, 1);
        // The editor shows 4.8, while the list total is shown with two decimals.
        assertTotal(list, "4.80");
        // the waybill service is not set up: the upload reports its failure
        menu(list, rows, R.string.RS_atvirtva);
        assertEquals(list.getString(R.string.rs_atvirtva_ver_shesrulda), ShadowToast.getTextOfLatestToast());

        // The edit item starts the editor for the same document; menu returns the captured intent.
        started = menu(list, rows, R.string.redaqtireba);
        editor = AppHarness.open(CustomerReturnActivity.class, started.intent);
        changeAmount(editor, "5");
        editor.findViewById(R.id.btnCustomerReturnSaveUpdate).performClick();
        AppHarness.idle();
        back(list, started, editor, rows, 1);
        // 5 x 1.60 = 8.00 after the amount changed from 3 to 5.
        assertTotal(list, "8.00");

        menu(list, rows, R.string.gagzavna);
        // The first SetCustomerReturns body must carry customer 102, the edited quantity 5 and the
        // amount 8.
        String sent = server.received("SetCustomerReturns").get(0);
        assertTrue(sent, sent.contains("\"contr_id\":102") && sent.contains("\"amount\":8") && sent.contains("\"quantity\":5"));
        // The waybill number arrives after the send answer, so the row is re-bound on each poll
        // until it shows.
        assertEventually("845130001", () -> {
            shadowOf(rows).populateItems();
            return ((TextView) rows.getChildAt(0).findViewById(R.id.txtWabelnum)).getText().toString();
        });
        // A return that got its waybill has sync_status 2; stock-takes and store orders, which get
        // none here, stay at 1 after sending.
        assertEquals(2, dm.GetIntegerValue("select sync_status from generaldocs", null));

        // a sent return opens read-only
        started = menu(list, rows, R.string.datvaliereba);
        editor = AppHarness.open(CustomerReturnActivity.class, started.intent);
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.btnCustomerReturnSaveUpdate).getVisibility());

        // Deleting the return must clear its rows in all three tables, so the sum of the three
        // counts must be 0.
        deleteFirst(list, rows);
        assertEquals(0, dm.GetIntegerValue("select count(*) from customerreturn", null)
                + dm.GetIntegerValue("select count(*) from productsflow", null) + dm.GetIntegerValue("select count(*) from generaldocs", null));
    }

    @Test
    public void inventoryJob() {
        CustomerInventoryListActivity list = open(CustomerInventoryListActivity.class);
        ListView rows = list.findViewById(R.id.lvCustomerInventoryes);
        // One stock-take of 7 of product 202 at customer 101 is saved and listed.
        saveStockTakeOfSeven(list, rows);
        // 7 x 1.00 at the default price type 3
        assertTotal(list, "7.00");

        IntentForResult started = menu(list, rows, R.string.redaqtireba);
        CustomerInventoryActivity editor = AppHarness.open(CustomerInventoryActivity.class, started.intent);
        changeAmount(editor, "9");
        editor.findViewById(R.id.btnCustomerInventorySaveUpdate).performClick();
        back(list, started, editor, rows, 1);
        // 9 x 1.00 after the edit.
        assertTotal(list, "9.00");

        menu(list, rows, R.string.gagzavna);
        String sent = server.received("SetCustomerInventories").get(0);
        // the customer's debt is the stand-in's account of 101: 230.5
        assertTrue(sent, sent.contains("\"contr_id\":101") && sent.contains("\"debt_amount\":230.5")
                && sent.contains("\"quantity\":9") && sent.contains("ჭავჭავაძის"));
        // The stock-take stays at sync_status 1 after sending, and it still opens read-only below.
        assertEquals(1, dm.GetIntegerValue("select sync_status from generaldocs", null));
        started = menu(list, rows, R.string.datvaliereba);
        editor = AppHarness.open(CustomerInventoryActivity.class, started.intent);
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.btnCustomerInventorySaveUpdate).getVisibility());

        deleteFirst(list, rows);
        assertEquals(0, dm.GetIntegerValue("select count(*) from customerinventory", null));
    }

    @Test
    public void storeOrderJob() {
        StoreOrdersListActivity list = open(StoreOrdersListActivity.class);
        ListView rows = list.findViewById(R.id.lvStoreOrders);
        IntentForResult started = newDocument(list);
        StoreOrderActivity editor = AppHarness.open(StoreOrderActivity.class, started.intent);
        ((Spinner) editor.findViewById(R.id.spinnerStore)).setSelection(1);
        editor.findViewById(R.id.btnStoreOrderProducts).performClick();
        IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        StoreOrderProductsActivity products = AppHarness.open(StoreOrderProductsActivity.class, picker.intent);
        ListView lv = products.findViewById(R.id.listViewProducts);
        // The filter button shows the filter field; typing in it narrows the products to one row.
        products.findViewById(R.id.btnProductsFilter).performClick();
        ((TextView) products.findViewById(R.id.txtProductFilter)).setText("ლიმონ");
        assertEquals(1, lv.getAdapter().getCount());
        shadowOf(lv).populateItems();
        // rowOf finds the list position of product 201, and its click opens the calculator that
        // type fills.
        shadowOf(lv).performItemClick(AppHarness.rowOf(lv, 201));
        type("12");
        // The picker's result is fed back with the original intent so the editor receives it as
        // the answer to its own request.
        shadowOf(editor).receiveResult(picker.intent, shadowOf(products).getResultCode(), shadowOf(products).getResultIntent());
        editor.findViewById(R.id.btnStoreOrderSaveUpdate).performClick();
        button(DialogInterface.BUTTON_NEGATIVE);
        back(list, started, editor, rows, 1);
        // 12 x 1.35 = 16.20, and after the edit 5 x 1.35 = 6.75.
        assertTotal(list, "16.20"); // two decimals, as the round param says

        started = menu(list, rows, R.string.redaqtireba);
        editor = AppHarness.open(StoreOrderActivity.class, started.intent);
        // The spinner items are maps, and the reopened order selects the one whose "id" is the
        // saved store 4.
        assertEquals("4", ((java.util.Map<?, ?>) ((Spinner) editor.findViewById(R.id.spinnerStore)).getSelectedItem()).get("id"));
        android.app.Dialog calc = amountCalculator(editor);
        calc.findViewById(R.id.calc_btn_c).performClick();
        calc.findViewById(R.id.calc_btn_dot).performClick(); // the point on the initial zero, then OK: no amount
        calc.findViewById(R.id.calc_btn_ok).performClick();
        // The refused entry shows this toast; changeAmount then opens a fresh calculator for the
        // real amount.
        assertEquals(editor.getString(R.string.ricxvi_arascoria), ShadowToast.getTextOfLatestToast());
        changeAmount(editor, "5");
        editor.findViewById(R.id.btnStoreOrderSaveUpdate).performClick();
        back(list, started, editor, rows, 1);
        assertTotal(list, "6.75");

        menu(list, rows, R.string.gagzavna);
        String sent = server.received("SetStoreOrder").get(0);
        // For a store order, contr_id carries the chosen store 4, not a customer.
        assertTrue(sent, sent.contains("\"contr_id\":4") && sent.contains("\"amount\":6.75") && sent.contains("\"quantity\":5"));
        assertEquals(1, dm.GetIntegerValue("select sync_status from generaldocs", null));
        deleteFirst(list, rows);
        assertEquals(0, dm.GetIntegerValue("select count(*) from storeorders", null));
    }

    @Test
    public void storeOrderPickerSearchesBeforeTheFilterButtonAndNoStoreKeepsItUnsaved() {
        dm.SetParamValue("storeID", "9"); // no store of the service passes
        StoreOrdersListActivity list = open(StoreOrdersListActivity.class);
        IntentForResult started = newDocument(list);
        StoreOrderActivity editor = AppHarness.open(StoreOrderActivity.class, started.intent);
        editor.findViewById(R.id.btnStoreOrderProducts).performClick();
        IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        StoreOrderProductsActivity products = AppHarness.open(StoreOrderProductsActivity.class, picker.intent);
        ListView lv = products.findViewById(R.id.listViewProducts);
        ((TextView) products.findViewById(R.id.txtProductFilter)).setText("მინერ"); // typed before the filter button
        // Text typed before the filter button is pressed already narrows the list to one row.
        assertEquals(1, lv.getAdapter().getCount());
        shadowOf(lv).populateItems();
        shadowOf(lv).performItemClick(AppHarness.rowOf(lv, 202));
        type("3");
        shadowOf(editor).receiveResult(picker.intent, shadowOf(products).getResultCode(), shadowOf(products).getResultIntent());
        editor.findViewById(R.id.btnStoreOrderSaveUpdate).performClick();
        // With no store passing, the save shows this toast and stops.
        assertEquals(editor.getString(R.string.borti_an_mtavari_sawyobi_ar_aris_monishnuli), ShadowToast.getTextOfLatestToast());
        // The editor stays open, no database transaction is left open, and nothing was written to
        // generaldocs.
        assertFalse(editor.isFinishing());
        assertFalse(dm.m_DataBase.inTransaction());
        assertEquals(0, dm.GetIntegerValue("select count(*) from generaldocs", null));
    }

    @Test
    public void transferJob() {
        ProductMovesListActivity list = open(ProductMovesListActivity.class);
        ListView rows = list.findViewById(R.id.lvProductMoves);
        IntentForResult started = newDocument(list);
        ProductMoveActivity editor = AppHarness.open(ProductMoveActivity.class, started.intent);
        // a new transfer goes from the main store to the van
        pickProduct(editor, R.id.btnProductMoveProducts, 201, "20");
        editor.findViewById(R.id.btnProductMoveSaveUpdate).performClick();
        button(DialogInterface.BUTTON_NEGATIVE);
        back(list, started, editor, rows, 1);
        assertTotal(list, "27.00");

        started = menu(list, rows, R.string.redaqtireba);
        editor = AppHarness.open(ProductMoveActivity.class, started.intent);
        changeAmount(editor, "8");
        editor.findViewById(R.id.btnProductMoveSaveUpdate).performClick();
        back(list, started, editor, rows, 1);
        assertTotal(list, "10.80");

        menu(list, rows, R.string.gagzavna);
        String sent = server.received("SetProductMove").get(0);
        // The transfer body carries user_id 1, contr_id 2 and the edited quantity 8.
        assertTrue(sent, sent.contains("\"user_id\":1") && sent.contains("\"contr_id\":2") && sent.contains("\"quantity\":8"));
        // A transfer receives a waybill number after sending, as a return does.
        assertEventually("845130001", () -> {
            shadowOf(rows).populateItems();
            return ((TextView) rows.getChildAt(0).findViewById(R.id.txtWabelnum)).getText().toString();
        });
        deleteFirst(list, rows);
        assertEquals(0, dm.GetIntegerValue("select count(*) from productsmove", null));
    }

    @Test
    public void distributionJob() {
        // the other van: its waybill and its stock
        dm.SetParamValue("user", "3");
        DistributionsListActivity list = open(DistributionsListActivity.class);
        ListView rows = list.findViewById(R.id.lvDistributions);
        // Here the new-document button opens no editor: it loads this van's waybill into the list,
        // so the test only waits for one row.
        list.findViewById(R.id.imgNewDoc).performClick();
        awaitRows(rows, 1);
        assertEquals("0845120002", ((TextView) rows.getChildAt(0).findViewById(R.id.shipp_list_txtNum)).getText().toString());
        assertTotal(list, "1380.50");
        // Loading the distribution also sets the van stock of product 201 to 48.
        assertEquals(48, dm.GetIntegerValue("select bort_amount from products where _id=201", null));

        menu(list, rows, R.string.rs_gauqmeba);
        // Closing the waybill sends a single SetWaybillClose request that names its number, and a
        // toast confirms the close.
        assertEquals("[{\"data\":\"none@0845120002@DISTRIBUTION\"}]", server.received("SetWaybillClose").toString());
        assertEquals("ზედნადები 0845120002 დაიხურა", ShadowToast.getTextOfLatestToast());
    }

    /** The return sent gets its waybill, though the user leaves the wait and taps another row before the answer. */
    @Test
    public void returnSentIsMarkedThoughAnotherRowIsTapped() {
        CustomerReturnListActivity list = open(CustomerReturnListActivity.class);
        ListView rows = list.findViewById(R.id.lvCustomerReturns);
        // Two returns are saved, for customers 101 and 102; the list grows to 1 and then to 2
        // rows.
        for (long customer : new long[]{101, 102}) {
            IntentForResult started = newDocument(list);
            CustomerReturnActivity editor = AppHarness.open(CustomerReturnActivity.class, started.intent);
            pickCustomer(editor, customer);
            pickProduct(editor, R.id.btnCustomerReturnProducts, 201, "3");
            editor.findViewById(R.id.btnCustomerReturnSaveUpdate).performClick();
            button(DialogInterface.BUTTON_NEGATIVE);
            back(list, started, editor, rows, customer == 101 ? 1 : 2);
        }
        // The id of row 0 is kept before sending, because the row tapped later is a different
        // document.
        long sent = rows.getItemIdAtPosition(0);
        shadowOf(rows).performItemClick(0);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(AppHarness.position(items, R.string.gagzavna));
        // Back leaves the wait dialog before the answer arrives, then row 1 is tapped, and idle
        // lets the answer land.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(rows).performItemClick(1);
        AppHarness.idle();
        // Both the sync status and the waybill number must belong to the document that was sent,
        // not to the row tapped last.
        assertEquals(sent, dm.GetIntegerValue("select _id from generaldocs where sync_status=2", null));
        assertEquals(sent, dm.GetIntegerValue("select general_id from customerreturn where wabel_num='845130001'", null));
    }

    /** With check_return on, a product the return store does not keep stops the save. */
    @Test
    public void returnCheckRefusesWhatTheStoreDoesNotKeep() {
        dm.SetParamValue("check_return", "1");
        dm.SetParamValue("returnStore", "4");
        // The editor is opened directly with the fromlist extra instead of through the list.
        CustomerReturnActivity editor = AppHarness.open(CustomerReturnActivity.class,
                new Intent(fina, CustomerReturnActivity.class).putExtra("fromlist", "1"));
        pickCustomer(editor, 101);
        pickProduct(editor, R.id.btnCustomerReturnProducts, 202, "2");
        editor.findViewById(R.id.btnCustomerReturnSaveUpdate).performClick();
        AppHarness.idle();
        // The SetCheckReturn request names return store 4.
        assertTrue(server.received("SetCheckReturn").get(0).contains("none@4"));
        // The refusal message lists the product the store does not keep, and nothing is saved.
        assertEquals(editor.getString(R.string.dabrunebit_ar_miigheba) + "\nმინერალური წყალი 0.5ლ",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, dm.GetIntegerValue("select count(*) from customerreturn", null));

        // After the return store is changed to 1, the same editor saves again, and this time the
        // check lets the return through.
        dm.SetParamValue("returnStore", "1");
        editor.findViewById(R.id.btnCustomerReturnSaveUpdate).performClick();
        AppHarness.idle();
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, dm.GetIntegerValue("select count(*) from customerreturn", null));
    }

    /** A customer's discount is taken off the stored and sent amount, the address is chosen in the dialog. */
    @Test
    public void returnTakesTheCustomersDiscount() {
        CustomerReturnActivity editor = AppHarness.open(CustomerReturnActivity.class,
                new Intent(fina, CustomerReturnActivity.class).putExtra("fromlist", "1"));
        pickCustomer(editor, 103);
        pickProduct(editor, R.id.btnCustomerReturnProducts, 201, "10");
        // customer 103: price type 1 (1.20), 5 % off
        assertEquals("12", AppHarness.text(editor, R.id.txt_FullSum));
        // 12 x 0.95 = 11.4: the 5 % discount is taken off the full sum.
        assertEquals(editor.getString(R.string.grid_full_sum_title) + "11.4", AppHarness.text(editor, R.id.txt_summ));
        editor.findViewById(R.id.btnCustomerReturnUtils).performClick();
        AlertDialog utils = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) utils.findViewById(R.id.spinnerCustomerAddresses)).setSelection(1);
        utils.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        editor.findViewById(R.id.btnCustomerReturnSaveUpdate).performClick();
        // The positive answer sends at once: the body carries the discounted amount, the discount
        // and the price, the waybill number is stored and the editor closes.
        button(DialogInterface.BUTTON_POSITIVE);
        String sent = server.received("SetCustomerReturns").get(0);
        assertTrue(sent, sent.contains("\"amount\":11.4") && sent.contains("\"discount\":5") && sent.contains("\"price\":1.2")
                && sent.contains("მეგობრობის"));
        assertEquals("845130001", dm.GetStringValue("select wabel_num from customerreturn", null));
        assertTrue(editor.isFinishing());
    }

    /** Leaving a return with lines asks first: "no" keeps it open, "yes" closes it. */
    @Test
    public void leavingAReturnWithLinesAsksFirst() {
        CustomerReturnActivity editor = AppHarness.open(CustomerReturnActivity.class,
                new Intent(fina, CustomerReturnActivity.class).putExtra("fromlist", "1"));
        pickCustomer(editor, 101);
        pickProduct(editor, R.id.btnCustomerReturnProducts, 201, "2");
        // pressBack returns the title of the question, and the negative answer leaves the editor
        // open.
        assertEquals(editor.getString(R.string.davtovo_activity), pressBack(editor, DialogInterface.BUTTON_NEGATIVE));
        assertFalse(editor.isFinishing());
        pressBack(editor, DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
    }

    /** Editing a transfer from the van rewrites the van bookings to the new lines, a fractional amount too. */
    @Test
    public void transferFromVanBooksTheEditedAmounts() {
        ProductMovesListActivity list = open(ProductMovesListActivity.class);
        ListView rows = list.findViewById(R.id.lvProductMoves);
        IntentForResult started = newDocument(list);
        ProductMoveActivity editor = AppHarness.open(ProductMoveActivity.class, started.intent);
        ((Spinner) editor.findViewById(R.id.spinnerStoreFrom)).setSelection(0);
        ((Spinner) editor.findViewById(R.id.spinnerStoreTo)).setSelection(1);
        pickProduct(editor, R.id.btnProductMoveProducts, 201, "5");
        pickProduct(editor, R.id.btnProductMoveProducts, 202, "4");
        editor.findViewById(R.id.btnProductMoveSaveUpdate).performClick();
        button(DialogInterface.BUTTON_NEGATIVE);
        back(list, started, editor, rows, 1);
        started = menu(list, rows, R.string.redaqtireba);
        editor = AppHarness.open(ProductMoveActivity.class, started.intent);
        changeAmount(editor, ".5"); // the point typed on the calculator's 0
        editor.findViewById(R.id.btnProductMoveSaveUpdate).performClick();
        // productsout_rest rows with operation 2 hold what each product has booked; after the edit
        // 201 went from 5 to 0.5 and 202 kept 4, and sorting by product_id keeps the string
        // stable.
        assertEquals("201x0.5,202x4.0", dm.GetStringValue(
                "select group_concat(product_id||'x'||cur_amount) from (select * from productsout_rest where operation=2 order by product_id)", null));
    }

    /** A stock-take whose product the product list no longer holds still goes out as a whole package. */
    @Test
    public void stockTakeOfAProductNoLongerListedIsSentWhole() {
        CustomerInventoryListActivity list = open(CustomerInventoryListActivity.class);
        ListView rows = list.findViewById(R.id.lvCustomerInventoryes);
        saveStockTakeOfSeven(list, rows);
        dm.ExecuteDeleteSql("products", "_id=?", new String[]{"202"}); // as a product sync leaves it once the service drops 202

        menu(list, rows, R.string.gagzavna);
        // The send still succeeds and sets sync_status 1 after product 202 was deleted.
        assertEquals(1, dm.GetIntegerValue("select sync_status from generaldocs", null));
    }

    // ------------------------------------------------------------------ helpers

    /** Saves a stock-take of 7 of product 202 at customer 101 from the list. */
    private void saveStockTakeOfSeven(CustomerInventoryListActivity list, ListView rows) {
        IntentForResult started = newDocument(list);
        CustomerInventoryActivity editor = AppHarness.open(CustomerInventoryActivity.class, started.intent);
        pickCustomer(editor, 101);
        pickProduct(editor, R.id.btnCustomerInventoryProducts, 202, "7");
        editor.findViewById(R.id.btnCustomerInventorySaveUpdate).performClick();
        // The negative answer saves without sending, so the stock-take stays unsent for the
        // caller.
        button(DialogInterface.BUTTON_NEGATIVE);
        back(list, started, editor, rows, 1);
    }

    private <T extends Activity> T open(Class<T> screen) {
        // The intent is built on the main screen as context, with no extras.
        return AppHarness.open(screen, new Intent(fina, screen));
    }

    private static IntentForResult newDocument(Activity list) {
        list.findViewById(R.id.imgNewDoc).performClick();
        // The editor is started for a result; the shadow captures its intent instead of launching
        // it.
        return shadowOf(list).getNextStartedActivityForResult();
    }

    /** Hands the editor's result back to the list and waits for the list to show rows. */
    private static void back(Activity list, IntentForResult started, Activity editor, ListView rows, int count) {
        // idle lets the save's queued work finish before the editor must be finishing.
        AppHarness.idle();
        assertTrue(editor.isFinishing());
        // The result is delivered with the intent the list started, so the list handles it as its
        // own request.
        shadowOf(list).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        awaitRows(rows, count);
    }

    /** The lists load on a loader thread: waits for count rows (any, when negative). */
    private static void awaitRows(ListView rows, int count) {
        // A negative count waits for any row at all; the product lists use this because their size
        // is not fixed.
        AppHarness.until(() -> count < 0 ? rows.getAdapter().getCount() > 0 : rows.getAdapter().getCount() == count);
        // The check is repeated after the wait, so a timeout fails with an assertion instead of
        // passing silently.
        assertTrue(count < 0 ? rows.getAdapter().getCount() > 0 : rows.getAdapter().getCount() == count);
        // populateItems creates the row views, so getChildAt and item clicks work on them.
        shadowOf(rows).populateItems();
    }

    private static void assertTotal(Activity list, String amount) {
        // The list total is the title string followed by the amount, and it is polled because the
        // list reloads after each change.
        assertEventually(list.getString(R.string.grid_full_sum_title_2) + amount, () -> AppHarness.text(list, R.id.txt_OperFullSum));
    }

    /** What a day list shows arrives from its loader thread: waits for it. */
    private static void assertEventually(String expected, java.util.function.Supplier<String> shown) {
        AppHarness.until(() -> expected.equals(shown.get()));
        // Asserting after the wait makes a timeout report the expected and shown text.
        assertEquals(expected, shown.get());
    }

    /** Clicks the first row and the menu item with that label; returns what that started, if anything. */
    private static IntentForResult menu(Activity list, ListView rows, int label) {
        // A row click opens an AlertDialog menu, and the item is found by its label instead of a
        // fixed position.
        shadowOf(rows).performItemClick(0);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(AppHarness.position(items, label));
        AppHarness.idle();
        // getNextStartedActivityForResult gives null when the item started nothing, as with send
        // or delete.
        return shadowOf(list).getNextStartedActivityForResult();
    }

    /** Deletes the first document from its menu, confirms, and waits for the list to be empty. */
    private static void deleteFirst(Activity list, ListView rows) {
        menu(list, rows, R.string.cashla);
        button(DialogInterface.BUTTON_POSITIVE);
        // After the confirmation, the list must reload empty.
        awaitRows(rows, 0);
    }

    /** Presses and releases the back key; checks the screen is still open with its question shown, answers it and returns the question. */
    private static String pressBack(Activity screen, int answer) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both the down and the up event are sent, so the screen sees a complete back press.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHarness.idle();
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The question must be showing and the screen must not be finishing before it is answered.
        assertTrue(ask.isShowing() && !screen.isFinishing());
        String question = shadowOf(ask).getTitle().toString();
        ask.getButton(answer).performClick();
        AppHarness.idle();
        return question;
    }

    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // idle runs whatever the button click queued before the test goes on.
        AppHarness.idle();
    }

    /** Types digits into the open calculator and presses OK. */
    private static void type(String digits) {
        AppHarness.typeOnCalculator(ShadowDialog.getLatestDialog(), digits);
    }

    /** Taps the customer image, picks the customer in the customer list and hands it back. */
    private static void pickCustomer(Activity editor, long id) {
        editor.findViewById(R.id.imageButtonCustomer).performClick();
        IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        CustomersActivity customers = AppHarness.open(CustomersActivity.class, picker.intent);
        ListView lv = customers.findViewById(R.id.listViewCustomers);
        // The customer list must hold exactly three customers before one is picked by its id.
        awaitRows(lv, 3);
        shadowOf(lv).performItemClick(AppHarness.rowOf(lv, id));
        shadowOf(editor).receiveResult(picker.intent, shadowOf(customers).getResultCode(), shadowOf(customers).getResultIntent());
    }

    /** Opens the product list, gives the product an amount in its calculator, hands the list back. */
    private static void pickProduct(Activity editor, int button, long id, String amount) {
        editor.findViewById(button).performClick();
        IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        ProductsListActivity products = AppHarness.open(ProductsListActivity.class, picker.intent);
        ListView lv = products.findViewById(R.id.listViewProducts);
        // Any number of products is accepted; the row is found by the product id.
        awaitRows(lv, -1);
        shadowOf(lv).performItemClick(AppHarness.rowOf(lv, id));
        type(amount);
        // The product list is handed back only after the calculator took the amount.
        shadowOf(editor).receiveResult(picker.intent, shadowOf(products).getResultCode(), shadowOf(products).getResultIntent());
    }

    /** Taps the first line of the editor and sets its amount through the calculator. */
    private static void changeAmount(Activity editor, String amount) {
        amountCalculator(editor);
        type(amount);
    }

    /** Taps the first line of the editor and opens its amount calculator. */
    private static android.app.Dialog amountCalculator(Activity editor) {
        ListView lines = editor.findViewById(R.id.listViewProductProcess);
        shadowOf(lines).populateItems();
        // The line click opens a dialog whose first item, position 0, opens the amount calculator.
        shadowOf(lines).performItemClick(1);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        AppHarness.idle();
        // The calculator is now the latest dialog, so it is returned for the caller's buttons or
        // for type.
        return ShadowDialog.getLatestDialog();
    }
}
