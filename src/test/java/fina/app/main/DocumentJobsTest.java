package fina.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import dbgenerator.DataManager;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.BackOfficeServer;
import sync.SyncModule;

/** Sales, customer orders and receipts run from their day lists against the back-office stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {
    /**
     * The main menu the app opened; it serves as the Context and the data-manager owner for the
     * syncs and lists started here.
     */
    private FinaActivity fina;
    private BackOfficeServer server;
    /**
     * The app's own data manager: tests change parameters and rows through it and read results
     * back with SQL.
     */
    private DataManager dm;

    @Before
    public void setUp() throws Exception {
        fina = AppHarness.start();
        server = AppHarness.serve(fina);
        dm = fina.GetDataManager();
        AppHarness.params(fina, "user", "2", "distributorID", "5", "storeID", "1", "cashID", "1", "operDelete", "1");
        // The && chain stops at the first sync that fails, so a false here means at least one
        // reference table was not loaded and no test can rely on the data.
        assertTrue(AppHarness.syncStockAndPrices(fina) && new SyncModule(dm, fina).SyncSales());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void saleJob() {
        // Set before the list opens, like every parameter in these tests.
        param("disc", "1");
        ProductOutsListActivity list = openList(ProductOutsListActivity.class);
        ProductOutActivity out = newDoc(list);
        pickCustomer(out, 101);
        pickProducts(out, R.id.btnProductsAdd, 201, "10", 202, "5");
        // Full sum 18 = 10 x 1.30 + 5 x 1.00 = 13 + 5, before any discount.
        assertEquals("18", text(out, R.id.txt_FullSum)); // 10 x 1.30 (customer price) + 5 x 1.00 (price type 3)

        // The document-utilities dialog holds the payment terms and the discount.
        out.findViewById(R.id.btnDocUtils).performClick();
        AlertDialog utils = latest();
        assertTrue(utils.findViewById(R.id.spinnerpayDate).isShown()); // consignment terms: the date is chosen there
        ((Spinner) utils.findViewById(R.id.spinnerPayTypes)).setSelection(0);
        idle();
        // Opens the calculator for the discount percent; 10 typed gives 18 less 10 % = 16.2, which
        // the summary view keeps in its tag.
        utils.findViewById(R.id.layoutChoiseDiscount).performClick();
        type(latest(), "10");
        button(utils, AlertDialog.BUTTON_POSITIVE);
        assertEquals("16.2", ((TextView) out.findViewById(R.id.txt_summ)).getTag());
        comment(out, "უკანა კარი");
        out.findViewById(R.id.btnProductOutSaveUpdate).performClick();
        // The negative button saves without sending, so the document stays local until the
        // gagzavna item is chosen below.
        button(latest(), AlertDialog.BUTTON_NEGATIVE);
        ListView rows = back(list, out, R.id.lvCustomerOrders, 1);
        assertEquals("16.20", total(list)); // two decimals, as the round parameter says
        // Checks that the pay type from spinner position 0, no pay days, the 10 % discount and the
        // comment were all written to the sale's row.
        assertEquals("0|0|10.0|უკანა კარი", dm.GetStringValue("select pay_type||'|'||pay_days||'|'||discount_percent||'|'||comment from productsout", null));

        // Reopens the saved sale through the datvaliereba item of the row's menu.
        menu(rows, 0, R.string.datvaliereba);
        ProductOutActivity edit = follow(list);
        ListView lines = edit.findViewById(R.id.listViewProductProcess);
        // Position 2 is product 202's line: changing it to 8 gives 10 x 1.30 + 8 x 1.00 = 21, less
        // 10 % = 18.90.
        menu(lines, 2, R.string.raodenobis_shecvla);
        type(latest(), "8");
        edit.findViewById(R.id.btnProductOutSaveUpdate).performClick();
        back(list, edit, R.id.lvCustomerOrders, 1);
        assertEquals("18.90", total(list));
        // The rest rows, ordered by product, show that only product 202's amount changed.
        assertEquals("201:10.0,202:8.0", dm.GetStringValue(
                "select group_concat(product_id||':'||cur_amount) from (select * from productsout_rest order by product_id)", null));

        menu(rows, 0, R.string.gagzavna);
        List<String> sent = server.received("SetProductsOut");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("\"amount\":18.9") && sent.get(0).contains("\"product_id\":202"));
        // The row's waybill number is filled in after the send, so the test waits for it; until
        // gives up silently after its tries, hence the assertion that follows.
        AppHarness.until(() -> "845130001".equals(text(rows.getChildAt(0), R.id.txtWabelnum)));
        assertEquals("845130001", text(rows.getChildAt(0), R.id.txtWabelnum));
        // Status 2 with the number stored means the sale counts as fully synced.
        assertEquals("2|845130001", dm.GetStringValue(
                "select sync_status||'|'||wabel_num from generaldocs inner join productsout on general_id=generaldocs._id", null));

        // Deletes the sale after confirmation; the list must empty and the sale's product-flow
        // rows must go with it.
        menu(rows, 0, R.string.cashla);
        button(latest(), AlertDialog.BUTTON_POSITIVE);
        AppHarness.until(() -> rows.getCount() == 0);
        assertEquals(0, dm.GetIntegerValue("select count(*) from productsflow", null));
    }

    @Test
    public void saleStatusRefreshBringsTheWaybillNumber() {
        ProductOutsListActivity list = openList(ProductOutsListActivity.class);
        // The list holds one saved sale of 10 x 1.30 = 13 to customer 101.
        ListView rows = savedSaleOfTen(list);
        menu(rows, 0, R.string.gagzavna);
        // as a send the service took without a waybill number yet: status 1, no number
        android.content.ContentValues sentWithoutNumber = new android.content.ContentValues();
        sentWithoutNumber.put("sync_status", 1);
        // "_id>?" with 0 matches every row, and there is a single document here, so it alone is
        // reset.
        dm.ExecuteUpdateSql("generaldocs", sentWithoutNumber, "_id>?", new String[]{"0"});
        sentWithoutNumber.clear();
        sentWithoutNumber.put("wabel_num", "");
        dm.ExecuteUpdateSql("productsout", sentWithoutNumber, "_id>?", new String[]{"0"});

        menu(rows, 0, R.string.statusis_ganaxleba);
        assertEquals(list.getString(R.string.statusi_ganaxlebulia), ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("SetProductOutStatus").get(0).contains("@101@13@5@2"));
        assertEquals("2|845130001", dm.GetStringValue(
                "select sync_status||'|'||wabel_num from generaldocs inner join productsout on general_id=generaldocs._id", null));
    }

    @Test
    public void orderJob() {
        // Two store ids make the order screen show its store spinner.
        param("storeID", "1,4");
        CustomerOrdersListActivity list = openList(CustomerOrdersListActivity.class);
        CustomerOrderActivity order = newDoc(list);
        Spinner stores = order.findViewById(R.id.spinnerStores);
        assertEquals(View.VISIBLE, order.findViewById(R.id.order_store_layout).getVisibility());
        stores.setSelection(1); // the second store, 4: its stock goes into products.amount
        // Waits for the loaded stock: product 201 shows 300 once store 4 is chosen.
        AppHarness.until(() -> dm.GetIntegerValue("select amount from products where _id=201", null) == 300);
        pickCustomer(order, 103);
        pickProducts(order, R.id.btnProductsAdd, 201, "20");
        // 20 x 1.20 = 24 before the customer's 5 % discount; 24 less 5 % gives the 22.80 total
        // below.
        assertEquals("24", text(order, R.id.txt_FullSum)); // 20 x 1.20 (price type 1), 5 % off
        order.findViewById(R.id.btnCustomerOrderSaveUpdate).performClick();
        button(latest(), AlertDialog.BUTTON_NEGATIVE);
        ListView rows = back(list, order, R.id.lvCustomerOrders, 1);
        assertEquals("22.80", total(list)); // two decimals, as the round param says
        // The id of the chosen store, 4, is what the order records as user_id and what its send
        // carries.
        assertEquals("4", dm.GetStringValue("select user_id from generaldocs", null));

        menu(rows, 0, R.string.redaqtireba);
        CustomerOrderActivity edit = follow(list);
        // Position 1 is the order's only product line.
        menu(edit.findViewById(R.id.listViewProductProcess), 1, R.string.raodenobis_shecvla);
        Dialog calc = latest();
        calc.findViewById(R.id.calc_btn_c).performClick();
        calc.findViewById(R.id.calc_btn_dot).performClick(); // the point on the initial zero, then OK: no amount
        calc.findViewById(R.id.calc_btn_ok).performClick();
        // A point alone on the initial zero is refused with a toast, and the calculator stays open
        // for the next entry.
        assertEquals(fina.getString(R.string.ricxvi_arascoria), ShadowToast.getTextOfLatestToast());
        // 30 x 1.20 = 36, less 5 % = 34.20, the new day total.
        type(calc, "30");
        comment(edit, "დილით");
        edit.findViewById(R.id.btnCustomerOrderSaveUpdate).performClick();
        back(list, edit, R.id.lvCustomerOrders, 1);
        assertEquals("34.20", total(list));
        assertEquals("დილით", dm.GetStringValue("select comment from customerorders", null));

        // Sending an order moves it to status 1 only; the realizacia step below takes it to 2.
        menu(rows, 0, R.string.gagzavna);
        assertEquals(1, server.received("SetCustomerOrders").size());
        assertTrue(server.received("SetCustomerOrders").get(0).contains("\"user_id\":4"));
        assertEquals(1, dm.GetIntegerValue("select sync_status from generaldocs", null));

        menu(rows, 0, R.string.realizacia);
        AppHarness.pickDate(LocalDate.of(2030, 1, 15));
        assertTrue(server.received("SetOrderRealize").get(0).contains("\"activate_date\":\"2030-01-15\""));
        assertEquals(2, dm.GetIntegerValue("select sync_status from generaldocs", null));
        menu(rows, 0, R.string.cashla);
        button(latest(), AlertDialog.BUTTON_POSITIVE);
        AppHarness.until(() -> rows.getCount() == 0);
    }

    @Test
    public void receiptJob() {
        // Set before the receipt list opens, as in the other tests.
        param("docPay", "1");
        MoneyInsListActivity list = openList(MoneyInsListActivity.class);
        MoneyInActivity money = newDoc(list);
        pickCustomer(money, 101);
        // Debt and limit come from customer 101's synced data and are shown as soon as the
        // customer is picked.
        assertEquals("230.5 ლარი", text(money, R.id.txtMoneyInCustDebt));
        assertEquals("1500.0", text(money, R.id.txtMoneyInCustLimit));
        money.findViewById(R.id.txtMoneyIn).performClick();
        type(latest(), "200");
        ListView docs = money.findViewById(R.id.lvPayDocs);
        // A header row plus customer 101's two pay documents, 5001 and 5002.
        assertEquals(3, docs.getCount());
        // Rows 1 and 2 are ticked in that order; the 200 received then splits as 150.5 to 5001 and
        // 49.5 to 5002, which the paydocuments rows show.
        docs.getChildAt(1).findViewById(R.id.pdl_check).performClick();
        docs.getChildAt(2).findViewById(R.id.pdl_check).performClick();
        money.findViewById(R.id.btnMoneyInSaveUpdate).performClick();
        button(latest(), AlertDialog.BUTTON_NEGATIVE);
        ListView rows = back(list, money, R.id.lvMoneyIns, 1);
        assertEquals("200.00", total(list));
        assertEquals("5001:150.5,5002:49.5", spread());

        menu(rows, 0, R.string.redaqtireba);
        MoneyInActivity edit = follow(list);
        // Reopened, the second document's check shows its id, so the earlier split was read back.
        assertEquals("5002", text(((ListView) edit.findViewById(R.id.lvPayDocs)).getChildAt(2), R.id.pdl_check));
        edit.findViewById(R.id.txtMoneyIn).performClick();
        // Lowering the amount to 180 changes the total, while the send still carries 5002 with
        // rest 49.5.
        type(latest(), "180");
        edit.findViewById(R.id.btnMoneyInSaveUpdate).performClick();
        back(list, edit, R.id.lvMoneyIns, 1);
        assertEquals("180.00", total(list));

        menu(rows, 0, R.string.gagzavna);
        String sent = server.received("SetMoneyIn").get(0);
        assertTrue(sent, sent.contains("\"amount\":180") && sent.contains("{\"id\":5002,\"rest\":49.5}"));
        assertEquals(1, dm.GetIntegerValue("select sync_status from generaldocs", null));
        menu(rows, 0, R.string.cashla);
        button(latest(), AlertDialog.BUTTON_POSITIVE);
        AppHarness.until(() -> rows.getCount() == 0);
        // Deleting the receipt also removes the pay-document rows linked to it.
        assertEquals(0, dm.GetIntegerValue("select count(*) from paydocuments", null));
    }

    @Test
    public void receiptForACustomerWithoutPayDocumentsLinksNone() {
        param("docPay", "1");
        // a customer just added on the service: it has no pay documents yet
        assertEquals("1", new SyncModule(dm, fina).SyncNewCustomer(new ArrayList<>(List.of("206111222", "ავანგარდი", "ბათუმი", "1"))));
        long added = dm.GetIntegerValue("select _id from customers where code='206111222'", null);
        MoneyInActivity money = newDoc(openList(MoneyInsListActivity.class));
        pickCustomer(money, 101);
        ListView docs = money.findViewById(R.id.lvPayDocs);
        // A pay document of customer 101 is ticked before the customer is switched.
        docs.getChildAt(1).findViewById(R.id.pdl_check).performClick();
        pickCustomer(money, added);
        // After the switch the list shows only its header, and the save below must link no pay
        // document at all.
        assertEquals(1, docs.getCount()); // the header alone
        money.findViewById(R.id.txtMoneyIn).performClick();
        type(latest(), "50");
        money.findViewById(R.id.btnMoneyInSaveUpdate).performClick();
        button(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, dm.GetIntegerValue("select count(*) from paydocuments", null));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void discountBandFollowsTheTotalAndStaysWithTheReopenedDocument() {
        param("sales", "1");
        CustomerOrdersListActivity orders = openList(CustomerOrdersListActivity.class);
        CustomerOrderActivity order = newDoc(orders);
        pickCustomer(order, 101);
        // 400 x 1.30 = 520, in the 500 to 999.99 band, giving 3 %: 520 less 3 % = 504.4.
        pickProducts(order, R.id.btnProductsAdd, 201, "400"); // 400 x 1.30 = 520: band 500-999.99
        // Accepts the dialog shown after the products are picked.
        button(latest(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("3.0 %", text(order, R.id.txtDiscountText));
        assertEquals("504.4", ((TextView) order.findViewById(R.id.txt_summ)).getTag());
        menu(order.findViewById(R.id.listViewProductProcess), 1, R.string.raodenobis_shecvla);
        // 800 x 1.30 = 1040 less 5 % = 988.
        type(latest(), "800"); // 1040: band from 1000
        assertEquals("5.0 %", text(order, R.id.txtDiscountText));
        assertEquals("988", ((TextView) order.findViewById(R.id.txt_summ)).getTag());
        menu(order.findViewById(R.id.listViewProductProcess), 1, R.string.raodenobis_shecvla);
        // 100 x 1.30 = 130 less 2.5 % = 126.75, the total checked after saving.
        type(latest(), "100"); // 130: band up to 499.99, 2.5 %
        order.findViewById(R.id.btnCustomerOrderSaveUpdate).performClick();
        button(latest(), AlertDialog.BUTTON_NEGATIVE);
        ListView rows = back(orders, order, R.id.lvCustomerOrders, 1);
        menu(rows, 0, R.string.redaqtireba);
        CustomerOrderActivity reopened = follow(orders);
        // The reopened order shows the band that fits its total, not the 5 % seen last before the
        // save.
        assertEquals("2.5 %", text(reopened, R.id.txtDiscountText));
        reopened.findViewById(R.id.btnCustomerOrderSaveUpdate).performClick();
        back(orders, reopened, R.id.lvCustomerOrders, 1);
        assertEquals("126.75", total(orders));

        ProductOutsListActivity sales = openList(ProductOutsListActivity.class);
        ProductOutActivity out = newDoc(sales);
        pickCustomer(out, 101);
        // The sale takes the same band rule: 20 x 1.30 = 26 less 2.5 % = 25.35, stored with its
        // percent.
        pickProducts(out, R.id.btnProductsAdd, 201, "20"); // 26, 2.5 % off
        button(latest(), AlertDialog.BUTTON_POSITIVE);
        out.findViewById(R.id.btnProductOutSaveUpdate).performClick();
        button(latest(), AlertDialog.BUTTON_NEGATIVE);
        rows = back(sales, out, R.id.lvCustomerOrders, 1);
        menu(rows, 0, R.string.datvaliereba);
        ProductOutActivity reopenedSale = follow(sales);
        assertEquals("2.5 %", text(reopenedSale, R.id.txtDiscountText));
        reopenedSale.findViewById(R.id.btnProductOutSaveUpdate).performClick();
        back(sales, reopenedSale, R.id.lvCustomerOrders, 1);
        assertEquals("25.35|2.5", dm.GetStringValue("select amount||'|'||discount_percent from productsout", null));
    }

    @Test
    public void creditLimitRefusesTheSaleOverIt() {
        // With the limit check on, a save over the limit is refused with a toast and nothing is
        // written.
        param("check_limit", "1");
        ProductOutsListActivity list = openList(ProductOutsListActivity.class);
        ProductOutActivity out = newDoc(list);
        pickCustomer(out, 102); // limit 300, debt 125.20
        // 96 x 1.60 = 153.60 and 50 x 1.30 = 65.00; with the debt of 125.20 that is 343.80, over
        // 300.
        pickProducts(out, R.id.btnProductsAdd, 201, "96", 202, "50"); // 153.60 + 65.00
        out.findViewById(R.id.btnProductOutSaveUpdate).performClick();
        button(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(out.isFinishing());
        // The toast ends with the customer's debt.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" 125.2"));
        assertEquals(0, dm.GetIntegerValue("select count(*) from generaldocs", null));
        // Position 2 is product 202's line.
        menu(out.findViewById(R.id.listViewProductProcess), 2, R.string.raodenobis_shecvla);
        type(latest(), "10"); // 153.60 + 13.00 + 125.20 = 291.80
        out.findViewById(R.id.btnProductOutSaveUpdate).performClick();
        button(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(out.isFinishing());
    }

    @Test
    public void creditLimitFollowsTheCustomerChosenLast() {
        param("check_limit", "1");
        // The debt then counts only this distributor's documents.
        param("custDebtState", "0"); // debt on this distributor's documents: 102 owes 85.20, 103 nothing
        android.content.ContentValues limit = new android.content.ContentValues();
        limit.put("climit", 100);
        // Customer 103 gets a limit of 100 so the check has something to compare with.
        dm.ExecuteUpdateSql("customers", limit, "_id=?", new String[]{"103"});
        ProductOutsListActivity list = openList(ProductOutsListActivity.class);
        ProductOutActivity out = newDoc(list);
        pickCustomer(out, 102);
        // Choosing 102 first and then 103 must leave 103's limit and debt in force; the save
        // succeeds only if 102's debt no longer counts.
        pickCustomer(out, 103);
        pickProducts(out, R.id.btnProductsAdd, 201, "20"); // 20.00 of 103's limit of 100, with no debt
        out.findViewById(R.id.btnProductOutSaveUpdate).performClick();
        button(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(out.isFinishing());
        assertEquals(1, dm.GetIntegerValue("select count(*) from generaldocs where cont_id=103", null));
    }

    @Test
    public void orderTakesTheDebtAndAddressOfTheCustomerChosenLast() {
        param("check_limit", "1");
        param("custDebtState", "0");
        param("distributorID", "6"); // distributor 6's account: 103 owes 46, 101 (limit 1500) nothing
        CustomerOrderActivity order = newDoc(openList(CustomerOrdersListActivity.class));
        pickCustomer(order, 103);
        order.findViewById(R.id.btnDocUtils).performClick();
        AlertDialog utils = latest();
        ((Spinner) utils.findViewById(R.id.spinnerCustomerAddresses)).setSelection(1); // 103's delivery address
        idle();
        button(utils, AlertDialog.BUTTON_POSITIVE);
        pickCustomer(order, 101);
        // 1150 x 1.30 = 1495 stays under 101's limit of 1500 with no debt, so the save succeeds.
        pickProducts(order, R.id.btnProductsAdd, 201, "1150"); // 1495: within 101's limit
        order.findViewById(R.id.btnCustomerOrderSaveUpdate).performClick();
        button(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(order.isFinishing());
        // The order is stored for 101 with address 0, so the address picked for 103 was dropped.
        assertEquals("101|0", dm.GetStringValue(
                "select cont_id||'|'||address from generaldocs inner join customerorders on general_id=generaldocs._id", null));
    }

    @Test
    public void orderIsNotSavedWithoutTheStoreList() {
        // Two stores make the order need the store list from the service.
        param("storeID", "1,4");
        server.stop(); // the store list cannot be fetched
        CustomerOrderActivity order = newDoc(openList(CustomerOrdersListActivity.class));
        pickCustomer(order, 103);
        pickProducts(order, R.id.btnProductsAdd, 201, "2");
        order.findViewById(R.id.btnCustomerOrderSaveUpdate).performClick();
        button(latest(), AlertDialog.BUTTON_NEGATIVE);
        // With the service down the save is refused with this toast, and no document is written.
        assertEquals(fina.getString(R.string.borti_an_mtavari_sawyobi_ar_aris_monishnuli), ShadowToast.getTextOfLatestToast());
        assertFalse(order.isFinishing());
        assertEquals(0, dm.GetIntegerValue("select count(*) from generaldocs", null));
    }

    @Test
    public void receiptAfterSaleSpreadsOverPayDocuments() {
        // With this parameter set, saving a sale makes the list start a receipt for the same
        // customer, which follow opens below.
        param("MonIn", "1");
        param("docPay", "1");
        ProductOutsListActivity list = openList(ProductOutsListActivity.class);
        ProductOutActivity out = newDoc(list);
        pickCustomer(out, 101);
        pickProducts(out, R.id.btnProductsAdd, 202, "10");
        out.findViewById(R.id.btnProductOutSaveUpdate).performClick();
        button(latest(), AlertDialog.BUTTON_NEGATIVE);
        ListView rows = back(list, out, R.id.lvCustomerOrders, 1);
        MoneyInActivity money = follow(list);
        assertEquals("შპს ალფა", text(money, R.id.txtCustomerName));
        money.findViewById(R.id.txtMoneyIn).performClick();
        type(latest(), "100");
        ListView docs = money.findViewById(R.id.lvPayDocs);
        docs.getChildAt(1).findViewById(R.id.pdl_check).performClick();
        docs.getChildAt(2).findViewById(R.id.pdl_check).performClick();
        docs.getChildAt(2).findViewById(R.id.pdl_check).performClick(); // untick
        // Row 2 is ticked, unticked and ticked again; its share is then 0, since all 100 went to
        // 5001 ticked first.
        docs.getChildAt(2).findViewById(R.id.pdl_check).performClick();
        money.findViewById(R.id.btnMoneyInSaveUpdate).performClick();
        // Save and send: the receipt leaves at once and reaches status 1.
        button(latest(), AlertDialog.BUTTON_POSITIVE); // save and send
        assertTrue(money.isFinishing());
        assertEquals("5001:100.0,5002:0.0", spread());
        assertEquals(1, server.received("SetMoneyIn").size());
        assertEquals(1, dm.GetIntegerValue("select sync_status from generaldocs inner join moneyin on general_id=generaldocs._id", null));

        menu(rows, 0, R.string.datvaliereba); // viewing a sale is no new sale: no receipt follows
        ProductOutActivity view = follow(list);
        view.finish();
        back(list, view, R.id.lvCustomerOrders, 1);
        // Viewing a saved sale and closing it must not start a new receipt.
        assertEquals(null, shadowOf(list).peekNextStartedActivity());
    }

    @Test
    public void storeStockCheckRefusesAnOrderOverTheStoreRest() {
        param("orderRestCheck", "1");
        param("storeID", "4"); // stock was synced from store 1 (1200 of product 201); store 4 keeps 300
        CustomerOrderActivity order = newDoc(openList(CustomerOrdersListActivity.class));
        pickCustomer(order, 101);
        pickProducts(order, R.id.btnProductsAdd, 201, "1000");
        order.findViewById(R.id.btnCustomerOrderSaveUpdate).performClick();
        button(latest(), AlertDialog.BUTTON_POSITIVE); // save and send: the store's rest is asked first
        // The rest check request names store 4, and the order over that store's 300 is refused
        // with a toast naming the product's rest.
        assertTrue(server.received("SetCheckOrderRest").get(0).contains("\"data\":\"none@4\""));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ლიმონათი მსხალი 0.5ლ -ის ნაშთი"));
        assertFalse(order.isFinishing());
        assertEquals(0, dm.GetIntegerValue("select count(*) from generaldocs", null));
        // The store's stock of 300 is what products now holds for 201.
        assertEquals(300, dm.GetIntegerValue("select amount from products where _id=201", null));
        menu(order.findViewById(R.id.listViewProductProcess), 1, R.string.raodenobis_shecvla);
        // 300 x 1.30 = 390, at the store's rest, so this save goes through and is sent.
        type(latest(), "300");
        order.findViewById(R.id.btnCustomerOrderSaveUpdate).performClick();
        button(latest(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(order.isFinishing());
        assertEquals(1, server.received("SetCustomerOrders").size());
        assertEquals("1|390.0", dm.GetStringValue("select sync_status||'|'||amount from generaldocs "
                + "inner join customerorders on general_id=generaldocs._id", null));
    }

    @Test
    public void failedSendKeepsTheSaleLocalUntilTheServiceAnswers() throws Exception {
        ProductOutsListActivity list = openList(ProductOutsListActivity.class);
        ProductOutActivity out = newDoc(list);
        pickCustomer(out, 103);
        pickProducts(out, R.id.btnProductsAdd, 201, "2");
        // The service is stopped after the products are picked, so only the save and send fail.
        server.stop();
        out.findViewById(R.id.btnProductOutSaveUpdate).performClick();
        button(latest(), AlertDialog.BUTTON_POSITIVE); // save and send while the service is down
        assertEquals(fina.getString(R.string.atvirtva_ver_shesrulda), ShadowToast.getTextOfLatestToast());
        ListView rows = back(list, out, R.id.lvCustomerOrders, 1);
        // Status 0: the sale was kept locally though the send failed.
        assertEquals(0, dm.GetIntegerValue("select sync_status from generaldocs", null));
        server = AppHarness.serve(list);
        menu(rows, 0, R.string.gagzavna);
        assertEquals("2|845130001", dm.GetStringValue(
                "select sync_status||'|'||wabel_num from generaldocs inner join productsout on general_id=generaldocs._id", null));
        // Once the sale is fully synced, its row menu must no longer offer gagzavna.
        shadowOf(rows).performItemClick(0);
        ListView items = ((AlertDialog) latest()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            assertFalse(fina.getString(R.string.gagzavna).contentEquals((CharSequence) items.getItemAtPosition(i)));
        }
    }

    /** A call that cannot be made at all (a space typed in the service address) is reported as failed. */
    @Test
    public void sendAndStatusRefreshThatCannotBeMadeReportAFailure() {
        ProductOutsListActivity list = openList(ProductOutsListActivity.class);
        ListView rows = savedSaleOfTen(list);
        // A space before the colon makes an address the call cannot use at all.
        param("serviceAddr", "127.0.0.1 :" + server.getPort());
        android.content.ContentValues status = new android.content.ContentValues();
        status.put("sync_status", 3); // waybill posted to RS, not yet sent to the service
        dm.ExecuteUpdateSql("generaldocs", status, "_id>?", new String[]{"0"});
        // Sending from status 3 must fail with the upload failure toast.
        menu(rows, 0, R.string.gagzavna);
        assertEquals(fina.getString(R.string.atvirtva_ver_shesrulda), ShadowToast.getTextOfLatestToast());

        // Status 1 lets the status refresh item be chosen, and it must report its own failure
        // toast.
        status.put("sync_status", 1);
        dm.ExecuteUpdateSql("generaldocs", status, "_id>?", new String[]{"0"});
        menu(rows, 0, R.string.statusis_ganaxleba);
        assertEquals(fina.getString(R.string.statusis_ganaxleba_ver_moxerxda), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ helpers

    /** Saves a sale of 10 of product 201 to customer 101 and returns the day list's rows. */
    private ListView savedSaleOfTen(ProductOutsListActivity list) {
        // Uses the default parameters from setUp; 10 x 1.30 = 13.
        ProductOutActivity out = newDoc(list);
        pickCustomer(out, 101);
        pickProducts(out, R.id.btnProductsAdd, 201, "10");
        out.findViewById(R.id.btnProductOutSaveUpdate).performClick();
        button(latest(), AlertDialog.BUTTON_NEGATIVE);
        // Saved without sending, so the document starts at status 0.
        return back(list, out, R.id.lvCustomerOrders, 1);
    }

    /**
     * Writes through the data manager at once; screens opened afterwards see the new value.
     */
    private void param(String name, String value) {
        dm.SetParamValue(name, value);
    }

    /**
     * Each pay document's general id and amount, ordered by id and joined with commas, such as
     * 5001:150.5,5002:49.5.
     */
    private String spread() {
        return dm.GetStringValue("select group_concat(doc_general_id||':'||amount) from (select * from paydocuments order by doc_general_id)", null);
    }

    /**
     * Opens a list the way the main menu would, with an explicit intent.
     */
    private <T extends Activity> T openList(Class<T> screen) {
        return AppHarness.open(screen, new Intent(fina, screen));
    }

    private static <T extends Activity> T newDoc(Activity list) {
        // The new-document button starts the document screen, which follow then opens.
        list.findViewById(R.id.img_view_New_Doc).performClick();
        return follow(list);
    }

    /**
     * until with a condition that always holds still idles the main looper four times with three
     * 20 ms pauses, which lets loaders on other threads deliver.
     */
    private static <T extends Activity> T follow(Activity from) {
        T screen = AppHarness.follow(from);
        AppHarness.until(() -> true);
        return screen;
    }

    /** Lets the screen's picker run and hands its result back as Android would. */
    private static <T extends Activity> T pick(Activity doc, int viewId) {
        // The picker screen is started by the tapped view and opened by follow.
        doc.findViewById(viewId).performClick();
        return follow(doc);
    }

    /**
     * Delivers the picker's result code and intent to the document screen, as onActivityResult
     * would get them.
     */
    private static void done(Activity doc, Activity picker) {
        shadowOf(doc).receiveResult(new Intent(doc, picker.getClass()), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        AppHarness.until(() -> true);
    }

    /**
     * Waits for the customer list to fill, taps the row whose adapter id is the given customer id,
     * then hands the choice back.
     */
    private static void pickCustomer(Activity doc, long id) {
        CustomersActivity customers = pick(doc, R.id.imageButtonCustomer);
        ListView lv = customers.findViewById(R.id.listViewCustomers);
        AppHarness.until(() -> lv.getCount() > 0);
        shadowOf(lv).performItemClick(AppHarness.rowOf(lv, id));
        done(doc, customers);
    }

    /**
     * Pairs are a boxed Integer product id and a quantity string; another id type fails the cast.
     * Each tapped row opens the calculator that takes the quantity.
     */
    private static void pickProducts(Activity doc, int viewId, Object... idsAndAmounts) {
        ProductsListActivity products = pick(doc, viewId);
        ListView lv = products.findViewById(R.id.listViewProducts);
        AppHarness.until(() -> lv.getCount() > 0);
        for (int i = 0; i < idsAndAmounts.length; i += 2) {
            shadowOf(lv).performItemClick(AppHarness.rowOf(lv, ((Integer) idsAndAmounts[i]).longValue()));
            type(latest(), (String) idsAndAmounts[i + 1]);
        }
        done(doc, products);
    }

    /** Writes the document's comment in the dialog its menu opens. */
    private static void comment(Activity doc, String text) {
        // The comment menu item is given to the activity as if chosen from the options menu.
        doc.onOptionsItemSelected(new RoboMenuItem(R.id.out_comment));
        AlertDialog dialog = latest();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(text);
        button(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Clears the calculator shown, types the digits and presses OK. */
    private static void type(Dialog calc, String digits) {
        AppHarness.typeOnCalculator(calc, digits);
        // Idling after OK lets the screen apply the typed amount before the next step.
        idle();
    }

    /** Finishes the document screen and gives its result to the list, then waits for the rows. */
    private static ListView back(Activity list, Activity doc, int listId, int count) {
        // The document screen must already have finished; otherwise the save was refused.
        assertTrue(doc.isFinishing());
        shadowOf(list).receiveResult(new Intent(list, doc.getClass()), shadowOf(doc).getResultCode(),
                shadowOf(doc).getResultIntent());
        ListView rows = list.findViewById(listId);
        // until stops after its tries without failing, so a row count that never arrives shows up
        // in later assertions.
        AppHarness.until(() -> rows.getCount() == count);
        return rows;
    }

    /** Taps a row and chooses the item with that label in the menu that opens. */
    private static void menu(ListView lv, int position, int label) {
        // Tapping a row opens an AlertDialog whose list holds the menu items.
        shadowOf(lv).performItemClick(position);
        ListView items = ((AlertDialog) latest()).getListView();
        shadowOf(items).performItemClick(AppHarness.position(items, label));
        AppHarness.until(() -> true);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T latest() {
        // Idling first lets a dialog posted to the main thread be shown before the latest one is
        // taken.
        idle();
        return (T) ShadowDialog.getLatestDialog();
    }

    private static void button(AlertDialog dialog, int which) {
        // The button's handler may start loaders or screens, so the looper runs on afterwards.
        dialog.getButton(which).performClick();
        AppHarness.until(() -> true);
    }

    /** The day list's total, after its label. */
    private static String total(Activity list) {
        // The total view holds the label followed by the number, so the label's length is cut off;
        // for "16.20" the rest is the number alone.
        return text(list, R.id.txt_OperFullSum).substring(list.getString(R.string.grid_full_sum_title_2).length());
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        // A null parent, such as a list row not yet laid out, gives null instead of an exception,
        // so until can keep trying.
        return parent == null ? null : String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    private static void idle() {
        // Runs only what is queued now; work posted from other threads later needs until.
        ShadowLooper.idleMainLooper();
    }

}
