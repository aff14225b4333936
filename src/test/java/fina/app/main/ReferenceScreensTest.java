/*
 * Robolectric tests that drive the customers list, the customer cycle and the products list
 * through their own views, dialogs and menus. They check the rows shown, the params stored in the
 * DataManager and the requests the BackOfficeServer received. setUp starts the app, serves it,
 * sets distributorID, user and storeID, and syncs customers with SyncModule, so customer rows
 * exist before any screen opens. Loader-backed screens must be settled after each action, because
 * their cursors load off the main thread. The helpers row, choose, hold and search wrap the
 * layout, dialog and touch steps the tests repeat.
 */
package fina.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import dbgenerator.DataManager;
import standin.BackOfficeServer;
import sync.SyncModule;

/**
 * Jobs 4 to 7: customers, new customer, customer cycle, products; run from their screens against
 * the back-office stand-in with customers synced by the app's own SyncModule.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferenceScreensTest {
    /**
     * Main activity from AppHarness.start; the DataManager is taken from it, and it is the context
     * for every Intent the tests build.
     */
    private FinaActivity fina;
    /**
     * Started in setUp and stopped in tearDown after each test; tests read the request bodies it
     * got through received(name).
     */
    private BackOfficeServer server;
    private DataManager dm;

    @Before
    public void setUp() throws Exception {
        fina = AppHarness.start();
        server = AppHarness.serve(fina);
        dm = fina.GetDataManager();
        // The staff_id "5" expected later in the SetNewCustomer body matches the distributorID set
        // here.
        AppHarness.params(fina, "distributorID", "5", "user", "2", "storeID", "1");
        // Setup fails at once if the customer sync returns false, so no test runs on an empty
        // customers table.
        assertTrue(new SyncModule(dm, fina).SyncCustomers());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets the screen's cursor loader finish on its own thread and deliver to the list. */
    private static void settle(Activity screen) throws InterruptedException {
        // quiet only after several passes in a row without a running loader and its delivery
        for (int i = 0, quiet = 0; i < 500 && quiet < 5; i++) {
            AppHarness.idle();
            // Any pass that finds a loader still running resets the count to zero, so a loader
            // that restarts keeps the loop going. The cap of 500 passes of about 10 ms bounds the
            // wait to roughly five seconds.
            quiet = LoaderManager.getInstance((CustomTitle) screen).hasRunningLoaders() ? 0 : quiet + 1;
            // The sleep gives the loader's background thread time to run between passes of the
            // main looper.
            Thread.sleep(10);
        }
        // A last idle delivers anything posted after the final check.
        AppHarness.idle();
    }

    private static View row(ListView list, int position) {
        // Without a measure and layout pass the list has no child views. The 1080 by 4000 size
        // leaves the list at its top, so the child index passed to getChildAt matches the adapter
        // position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(position);
    }

    private static String text(View view, int id) {
        // Throws ClassCastException if the view found is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void longPress(ListView list, int position) {
        // Calls the long-click listener directly, with the laid-out row and its id, and sends no
        // touch events, unlike hold.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position,
                list.getItemIdAtPosition(position));
    }

    /** Presses the row, holds it past the long-press time and lifts the finger, as a user long-presses. */
    private static void hold(ListView list, int position) {
        View row = row(list, position);
        // The touch point is the centre of the row, in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // Both events share this down time, so the UP ends the gesture the DOWN began.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the clock past the tap timeout plus the long-press timeout, with a 100 ms
        // margin, lets the list's pending long-press check fire while the finger is still down.
        ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle();
    }

    /** Taps a row of the list dialog shown last and returns the dialog. */
    private static AlertDialog choose(int position) {
        // The cast assumes that the dialog shown last is an appcompat AlertDialog with a list.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(position);
        AppHarness.idle();
        return menu;
    }

    private static Menu optionsMenu(Activity screen) {
        // The bare MenuBuilder is filled by the screen's own onCreateOptionsMenu, so items can be
        // looked up without an action bar.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    private static void search(Activity screen, String typed) throws InterruptedException {
        ((SearchView) optionsMenu(screen).findItem(R.id.action_search).getActionView()).setQuery(typed, false);
        settle(screen);
    }

    private CustomersActivity openCustomers(String isCorder) throws InterruptedException {
        Intent intent = new Intent(fina, CustomersActivity.class);
        // The extra is a String. The tests pass "" for the plain list and "1" for the picker,
        // which returns a customer and has no new-customer item.
        intent.putExtra("isCorder", isCorder);
        CustomersActivity screen = AppHarness.open(CustomersActivity.class, intent);
        settle(screen);
        return screen;
    }

    private ProductsListActivity openProducts(Intent intent) throws InterruptedException {
        SyncModule sync = new SyncModule(dm, fina);
        // The schedule param is set to "1" before the syncs run. The && chain stops at the first
        // sync that returns false, and the assertion then fails.
        dm.SetParamValue("schedule", "1");
        assertTrue(sync.SyncProducts() && sync.SyncProductsAmounts() && sync.SyncProductAmountSchedules()
                && sync.SyncProductPrices() && sync.SyncCustomerPrices() && sync.SyncProductImages());
        ProductsListActivity screen = AppHarness.open(ProductsListActivity.class, intent);
        settle(screen);
        return screen;
    }

    @Test
    public void customersMakeCurrentShowDebtAndRecordVisit() throws Exception {
        // custVisit is set to "1" before the screen opens; the visit is then recorded through the
        // long-press menu.
        dm.SetParamValue("custVisit", "1");
        CustomersActivity screen = openCustomers("");
        ListView list = screen.findViewById(R.id.listViewCustomers);
        // All three synced customers are listed.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("შპს ალფა", text(row(list, 1), R.id.cust_list_txtFullName));
        assertEquals("205123456", text(row(list, 1), R.id.cust_list_txtCode));

        // Tapping a row opens a list dialog. Its first entry makes that customer current, stored
        // as curCust "101".
        shadowOf(list).performItemClick(1);
        choose(0);
        assertEquals("101", dm.GetParamValue("curCust"));

        shadowOf(list).performItemClick(1);
        // The second entry opens the details dialog.
        choose(1);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("შპს ალფა", ((TextView) details.findViewById(R.id.txtCustomerDetails_name)).getText().toString());
        assertEquals(screen.getString(R.string.cust_debt),
                ((TextView) details.findViewById(R.id.txtCustomerDetails_debtTitle)).getText().toString());
        // The debt 230.5 is shown with the lari string after a space.
        assertEquals("230.5 " + screen.getString(R.string.lari),
                ((TextView) details.findViewById(R.id.txtCustomerDetails_debt)).getText().toString());

        // The visit is recorded through a real press and hold, not through the direct listener
        // call that longPress makes.
        hold(list, 1);
        choose(0);
        settle(screen);
        assertEquals(1, dm.GetIntegerValue("select count(*) from customervisits where customer_id=101", null));
        // The visited row gets the 0xFF524E50 background, while the unvisited row keeps a
        // ColorDrawable of 0, fully transparent.
        assertEquals(0xFF524E50, ((ColorDrawable) row(list, 1).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) row(list, 0).getBackground()).getColor());
    }

    @Test
    public void contextMenuSendsTheFixAndOpensCycleAndTare() throws Exception {
        // tara is set to "1" before the screen opens. The last step expects the fifth dialog entry
        // to start fina.app.reports.TaraRestActivity.
        dm.SetParamValue("tara", "1");
        // Location permission is granted before the screen opens, so the screen can take the
        // location simulated below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CustomersActivity screen = openCustomers("");
        ListView list = screen.findViewById(R.id.listViewCustomers);

        shadowOf(list).performItemClick(1);
        choose(3);
        // With no location yet, choice 3 only shows this toast.
        assertEquals("კოორდინატები ვერ იპოვა", ShadowToast.getTextOfLatestToast());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.7151);
        fix.setLongitude(44.8271);
        // The simulated GPS location reaches the screen once the looper idles.
        shadowOf((LocationManager) screen.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
        AppHarness.idle();
        shadowOf(list).performItemClick(1);
        choose(3);
        // Exactly one SetCoordinates body arrived, so the earlier attempt without a location sent
        // nothing. The body carries the coordinates, code "none" and customer_id 101.
        assertEquals(List.of("{\"add\":{\"latitude\":41.7151,\"longitude\":44.8271,\"code\":\"none\",\"customer_id\":101}}"),
                server.received("SetCoordinates"));

        shadowOf(list).performItemClick(1);
        choose(2);
        // getNextStartedActivity takes the Intent of the activity the screen started.
        Intent cycle = shadowOf(screen).getNextStartedActivity();
        assertEquals(CustomerCycleActivity.class.getName(), cycle.getComponent().getClassName());
        assertEquals(101, cycle.getIntExtra("customer_id", 0));
        shadowOf(list).performItemClick(1);
        choose(4);
        Intent tare = shadowOf(screen).getNextStartedActivity();
        assertEquals("fina.app.reports.TaraRestActivity", tare.getComponent().getClassName());
        assertEquals(101, tare.getIntExtra("customer_id", 0));
    }

    @Test
    public void newCustomerIsAddedOnTheService() throws Exception {
        CustomersActivity screen = openCustomers("");
        assertNotNull(optionsMenu(screen).findItem(R.id.action_customer_new));
        // Both rounds add the same code. The first is accepted, and the second must be refused and
        // leave a single row.
        for (int attempt = 0; attempt < 2; attempt++) {
            shadowOf(screen).clickMenuItem(R.id.action_customer_new);
            AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
            ((TextView) add.findViewById(R.id.editTxt_CustomerCode)).setText("206111222");
            // No company RS data is synced: the look-up stops at RSService.isEnabled.
            add.findViewById(R.id.img_view_CustomerCodeFind).performClick();
            // An empty name shows that the look-up wrote nothing into the dialog.
            assertEquals("", text(add.getWindow().getDecorView(), R.id.editTxt_CustomerName));
            ((TextView) add.findViewById(R.id.editTxt_CustomerName)).setText("შპს გამა");
            ((TextView) add.findViewById(R.id.editTxt_CustomerAddress)).setText("ბათუმი, გორგასლის ქ. 5");
            add.findViewById(R.id.buttonSaveCustomer).performClick();
            settle(screen);
        }
        assertEquals("{\"customer\":{\"code\":\"206111222\",\"name\":\"შპს გამა\",\"staff_id\":\"5\","
                + "\"address\":\"ბათუმი, გორგასლის ქ. 5\",\"vat\":\"1\",\"comp_code\":\"none\"}}",
                server.received("SetNewCustomer").get(0));
        // The second save of the same code is refused by the service, and its text is shown.
        assertEquals("მყიდველი კოდით 206111222 უკვე არსებობს", ShadowToast.getTextOfLatestToast());
        // Only one row exists for the code, and the list shows four: the three synced customers
        // plus the new one.
        assertEquals(1, dm.GetIntegerValue("select count(*) from customers where code='206111222'", null));
        assertEquals(4, ((ListView) screen.findViewById(R.id.listViewCustomers)).getAdapter().getCount());
    }

    @Test
    public void cycleShowsTheCustomersStatementForChosenDatesAndOpensTheLocalSale() throws Exception {
        // The statement rows come from SyncProductOuts. No settle follows the open, so the list is
        // expected to be filled by the time AppHarness.open returns.
        assertTrue(new SyncModule(dm, fina).SyncProductOuts());
        Intent intent = new Intent(fina, CustomerCycleActivity.class);
        intent.putExtra("customer_id", 101);
        CustomerCycleActivity screen = AppHarness.open(CustomerCycleActivity.class, intent);
        ListView list = screen.findViewById(R.id.lvCustomerCycle);
        assertEquals(3, list.getAdapter().getCount());
        // The text has a leading space and three decimals. It shows the same 230.5 debt as in the
        // customer details.
        assertEquals(" 230.500", ((TextView) screen.findViewById(R.id.txtEndAmount)).getText().toString());

        longPress(list, 1);
        Intent sale = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProductOutActivity.class.getName(), sale.getComponent().getClassName());
        // The expected general_id is read from productsout by waybill number, so the test does not
        // depend on the local id the sync assigned.
        assertEquals(dm.GetIntegerValue("select general_id from productsout where wabel_num='0845120027'", null),
                sale.getIntExtra("general_id", 0));

        // Picking a period from 45 to 20 days back reloads the statement, and the list view is
        // then looked up again.
        AppHarness.pickDate(screen, R.id.edit_txt_StartDate, LocalDate.now().minusDays(45));
        AppHarness.pickDate(screen, R.id.edit_txt_EndDate, LocalDate.now().minusDays(20));
        list = screen.findViewById(R.id.lvCustomerCycle);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("0845119980", text(row(list, 0), R.id.cust_cycle_list_waybillNum));
        assertEquals("280.0", text(row(list, 1), R.id.cust_cycle_list_payAmount));
        // The opening balance is 100.000 and the closing balance 150.500 for the chosen period.
        assertEquals(" 100.000", ((TextView) screen.findViewById(R.id.txt_StartAmount)).getText().toString());
        assertEquals(" 150.500", ((TextView) screen.findViewById(R.id.txtEndAmount)).getText().toString());

        // A reload that fails leaves the rows shown usable: a long press still reads them.
        server.stop();
        // With the server stopped, the reload for the new end date fails and shows the
        // chamotirtva_ver_shesrulda toast.
        AppHarness.pickDate(screen, R.id.edit_txt_EndDate, LocalDate.now().minusDays(10));
        assertEquals(screen.getString(R.string.chamotirtva_ver_shesrulda), ShadowToast.getTextOfLatestToast());
        // The long press runs on the rows loaded before the failed reload, and they are still all
        // three.
        longPress(list, 0);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void productsShowGroupPricesAndImage() throws Exception {
        Intent intent = new Intent(fina, ProductsListActivity.class);
        // The screen opens with NOT_ORDER "1"; the picker test uses ORDER instead.
        intent.putExtra("NOT_ORDER", "1");
        ProductsListActivity screen = openProducts(intent);
        ListView list = screen.findViewById(R.id.listViewProducts);
        ListView groups = screen.findViewById(R.id.listViewProductGroups);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("მინერალური წყალი 0.5ლ", text(row(list, 1), R.id.txt_prod_listName));
        // The first product shows 1.35 here, against 1.3 under the PRICE and CONTR_ID extras of
        // the picker test.
        assertEquals("1.35", text(row(list, 0), R.id.txt_prod_listPrice));

        longPress(list, 0);
        // The image dialog's content root holds the ImageView as its first child. The bitmap's
        // width of 8 is that of the synced image.
        ImageView image = (ImageView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // Tapping the first group row reloads both lists. The groups list then has 3 rows, and no
        // products are listed.
        shadowOf(groups).performItemClick(0);
        settle(screen);
        assertEquals("სასმელები", text(row(groups, 0), R.id.txt_group_listName));
        assertEquals(3, groups.getAdapter().getCount());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void customerGroupsOpenOnTheBuyersGroup() throws Exception {
        dm.SetParamValue("showCustomerGroups", "1");
        CustomersActivity screen = openCustomers("");
        ListView groups = screen.findViewById(R.id.listViewCustomerGroups);
        ListView list = screen.findViewById(R.id.listViewCustomers);
        // Row 0 of the groups list is "...". Until a group is chosen, no customers are listed.
        assertEquals("...", text(row(groups, 0), R.id.txt_group_listName));
        assertEquals("მაღაზიები", text(row(groups, 1), R.id.txt_group_listName));
        assertEquals(0, list.getAdapter().getCount());
        // Choosing group 1 lists 2 customers, and the search then narrows them to 1.
        shadowOf(groups).performItemClick(1);
        settle(screen);
        assertEquals(2, list.getAdapter().getCount());
        search(screen, "nino");
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void searchTypedInLatinMatchesNameCodeOrAddress() throws Exception {
        CustomersActivity screen = openCustomers("");
        ListView list = screen.findViewById(R.id.listViewCustomers);
        // Latin input finds a Georgian name. A prefix of the code "205123" matches by code, and
        // the mixed-case "aRmaS" still matches, so the case of the letters does not matter.
        search(screen, "beta");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("შპს ბეტა მარკეტი", text(row(list, 0), R.id.cust_list_txtFullName));
        search(screen, "205123");
        assertEquals("შპს ალფა", text(row(list, 0), R.id.cust_list_txtFullName));
        search(screen, "aRmaS");
        assertEquals("ი/მ ნინო ლომიძე", text(row(list, 0), R.id.cust_list_txtFullName));
        // Clearing the box brings every customer back.
        search(screen, "");
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void regionFilterKeepsCheckedRegionsAndStaysStored() throws Exception {
        CustomersActivity screen = openCustomers("");
        screen.findViewById(R.id.btnCustomerRegions).performClick();
        AlertDialog regions = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("დიდუბე", regions.getListView().getItemAtPosition(1));
        // Rows 1 and 3 are checked. The stored filterQuery joins their regions with or inside a
        // where clause.
        shadowOf(regions.getListView()).performItemClick(1);
        shadowOf(regions.getListView()).performItemClick(3);
        regions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(screen);
        assertEquals("where ( region='დიდუბე' or region='რუსთავი')", dm.GetParamValue("filterQuery"));
        assertEquals(2, ((ListView) screen.findViewById(R.id.listViewCustomers)).getAdapter().getCount());

        // A new screen starts from the stored filterQuery, so it again shows 2 rows, and the
        // search for alfa finds none inside that filter.
        screen = openCustomers("");
        ListView list = screen.findViewById(R.id.listViewCustomers);
        assertEquals(2, list.getAdapter().getCount());
        search(screen, "alfa");
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void customerPickerReturnsIdAndName() throws Exception {
        CustomersActivity screen = openCustomers("1");
        // With isCorder "1" the options menu has no new-customer item.
        assertNull(optionsMenu(screen).findItem(R.id.action_customer_new));
        ListView list = screen.findViewById(R.id.listViewCustomers);
        // The list is laid out before the click, so position 2 has a child view.
        row(list, 2);
        shadowOf(list).performItemClick(2);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The id comes back as the String "103", not as an int extra.
        assertEquals("103", result.getStringExtra("c_id"));
        assertEquals("შპს ბეტა მარკეტი", result.getStringExtra("name"));
        // The picker finishes itself once it has set the result.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void productPickerReturnsTheAmountWithinStock() throws Exception {
        Intent intent = new Intent(fina, ProductsListActivity.class);
        intent.putExtra("ORDER", "1");
        // PRICE is an int extra, while CONTR_ID is a String. cur_array is an empty list.
        intent.putExtra("PRICE", 3);
        intent.putExtra("CONTR_ID", "101");
        intent.putExtra("cur_array", new ArrayList<HashMap<String, String>>());
        ProductsListActivity screen = openProducts(intent);
        ListView list = screen.findViewById(R.id.listViewProducts);
        View lemonade = row(list, 0);
        assertEquals("1.3", text(lemonade, R.id.txt_prod_listPrice));
        // The stock shows 96, and the schedule shows 320.0 at 64%.
        assertEquals("96", text(lemonade, R.id.txt_prod_listAmount));
        assertEquals("320.0 (64%)", text(lemonade, R.id.txt_prod_listSchedule));

        shadowOf(list).performItemClick(0);
        AlertDialog calc = (AlertDialog) ShadowDialog.getLatestDialog();
        // The calculator opens with the stock of 96.0.
        assertEquals("96.0", text(calc.getWindow().getDecorView(), R.id.txt_calc_amountCount));
        // the result takes the calculator's keys alone: a tap on it and the keyboard's erase leave it as it is
        calc.findViewById(R.id.txt_calc_res).requestFocus();
        AppHarness.idle();
        // With the result view focused, a DEL key event still leaves the result at "0".
        calc.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("0", text(calc.getWindow().getDecorView(), R.id.txt_calc_res));
        // Typing 100 and pressing OK exceeds the 96 in stock. The toast is shown and the dialog
        // stays open.
        for (int button : new int[]{R.id.calc_btn_1, R.id.calc_btn_0, R.id.calc_btn_0, R.id.calc_btn_ok}) {
            calc.findViewById(button).performClick();
        }
        assertEquals(screen.getString(R.string.mititebuli_nashti_agemateba_arsebul_nashts), ShadowToast.getTextOfLatestToast());
        assertTrue(calc.isShowing());
        // C clears the entry, and 12 fits within the stock, so OK returns it.
        for (int button : new int[]{R.id.calc_btn_c, R.id.calc_btn_1, R.id.calc_btn_2, R.id.calc_btn_ok}) {
            calc.findViewById(button).performClick();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        HashMap<String, String> picked = new HashMap<>();
        picked.put("prod_id", "201");
        picked.put("name", "ლიმონათი მსხალი 0.5ლ");
        picked.put("price", "1.3");
        picked.put("amount", "12");
        // The data extra is a list holding one map of Strings, with the amount "12" and the shown
        // price "1.3".
        assertEquals(List.of(picked), shadowOf(screen).getResultIntent().getSerializableExtra("data"));

        // The same screen still filters: the Latin mineral matches one product.
        search(screen, "mineral");
        assertEquals(1, list.getAdapter().getCount());
    }
}
