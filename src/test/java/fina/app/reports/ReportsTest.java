/*
 * Opens report screens through the reports menu in Robolectric, using data synced from a
 * BackOfficeServer, plus one customer-menu report and a direct Functions.createHtml call. The
 * tests check rows, totals, search, date and spinner filters, printed HTML and failure toasts.
 * setUp sets the params, including those that show the optional reports, and syncs customers,
 * products and settings. report opens the menu and follows the tapped row to its screen; rows and
 * texts flatten each list row into its non-empty texts joined by "|", so expected rows are written
 * as single strings. The PrintedWebView shadow lets print capture the HTML a report hands to its
 * WebView.
 */
package fina.app.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import fina.app.main.AppHarness;
import fina.app.main.CustomersActivity;
import fina.app.main.FinaActivity;
import fina.app.main.R;
import standin.BackOfficeServer;
import sync.SyncModule;
import utils.Functions;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.PrintedWebView.class)
public class ReportsTest {


    /**
     * Fixed once when the class loads, in the ISO form yyyy-MM-dd that rows show before the time.
     */
    static final String TODAY = LocalDate.now().toString();
    FinaActivity fina;
    BackOfficeServer server;

    @Before
    public void setUp() throws Exception {
        fina = AppHarness.start();
        server = AppHarness.serve(fina);
        // custInv, schedule and supervisorReports are the three params
        // menuListsOptionalReportsByTheirParams turns off to hide reports.
        AppHarness.params(fina, "distributorID", "5", "user", "2", "storeID", "1", "DistrName", "\"გიორგი ბერიძე\"",
                "custInv", "1", "schedule", "1", "supervisorReports", "1", "tara", "1");
        SyncModule sync = new SyncModule(fina.GetDataManager(), fina);
        assertTrue(sync.SyncCustomers() && sync.SyncProducts() && sync.SyncSettings());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the reports menu as the main menu does and taps the row with this label. */
    <T extends Activity> T report(int label) {
        // A fresh menu activity is opened on each call, so a test can call report more than once.
        // The row is found by its label, and follow returns the activity the click started.
        ReportsMainActivity menu = AppHarness.open(ReportsMainActivity.class, new Intent(fina, ReportsMainActivity.class));
        ListView lv = menu.findViewById(R.id.lvReports);
        shadowOf(lv).performItemClick(AppHarness.position(lv, label));
        return AppHarness.follow(menu);
    }

    /** What each row of the list shows, its texts joined by "|". */
    static List<String> rows(Activity a, int list) {
        ListView lv = a.findViewById(list);
        ListAdapter adapter = lv.getAdapter();
        List<String> rows = new ArrayList<>();
        // getView with no convert view builds a new row for each position, so rows off screen are
        // read too; a null adapter gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add(texts(adapter.getView(i, null, lv)));
        return rows;
    }

    static String texts(View v) {
        // A TextView ends the recursion with its text; a ViewGroup joins its children's non-empty
        // texts depth first, and any other view gives "". Example: TextViews "A", "" and "46.0"
        // give "A|46.0".
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            // The separator goes in only before a second or later non-empty part, so empty texts
            // add no stray |.
            if (!t.isEmpty()) s.append(s.length() > 0 ? "|" : "").append(t);
        }
        return s.toString();
    }

    static void pickSpinner(Activity a, int position) {
        ((Spinner) a.findViewById(R.id.spinnerStaff)).setSelection(position);
        // Idling after the selection lets the work it queued run before the rows are read.
        AppHarness.idle();
    }

    /**
     * Picks the day in the field's date dialog and confirms it as its OK button does, leaving the
     * result of the load it starts queued: a second pick can follow before that result is shown.
     */
    static void pickDateQuickly(Activity a, int field, LocalDate day) {
        a.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, hence getMonthValue() - 1.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // Calling onClick with BUTTON_POSITIVE runs the dialog's OK path directly; no idle
        // follows, so the load it starts is still queued on return.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        picker.dismiss();
    }

    static LocalDate daysAgo(int n) {
        return LocalDate.now().minusDays(n);
    }

    /** Opens the search of the action bar as a user taps it and types the query. */
    static void search(Activity a, String query) {
        // A second of main-looper time lets pending screen work finish. If no SearchView is in the
        // decor view yet, action_search is clicked to create it and the tree is searched again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SearchView view = searchView(a.getWindow().getDecorView());
        if (view == null) {
            a.findViewById(R.id.action_search).performClick();
            AppHarness.idle();
            view = searchView(a.getWindow().getDecorView());
        }
        // With submit false only the query text changes; no submit is sent.
        view.setQuery(query, false);
    }

    /**
     * Depth-first walk of the view tree; returns the first SearchView met, or null when there is
     * none.
     */
    static SearchView searchView(View v) {
        if (v instanceof SearchView) return (SearchView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Taps Print; returns the HTML given to the WebView and lets it go on to the print service. */
    static String print(Activity a) {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.print_report));
        // AppHarness.printed returns the HTML that the PrintedWebView shadow recorded for the
        // print item.
        return AppHarness.printed();
    }

    static String slashed(LocalDate d) {
        // Turns yyyy-MM-dd into yyyy/MM/dd, the form the printed period uses.
        return d.toString().replace('-', '/');
    }

    static void assertHas(String html, String... parts) {
        // On failure the message names the missing part and shows the whole HTML.
        for (String part : parts) assertTrue(part + " in " + html, html.contains(part));
    }

    @Test
    public void menuListsOptionalReportsByTheirParams() {
        ReportsMainActivity menu = AppHarness.open(ReportsMainActivity.class, new Intent(fina, ReportsMainActivity.class));
        // 13 rows with all three optional params on, 8 with them at 0, so together they hide five
        // rows; R.string.samushaos_shesrulebis_reestri is then the last, at position 7.
        assertEquals(13, ((ListView) menu.findViewById(R.id.lvReports)).getCount());
        for (String p : new String[]{"custInv", "schedule", "supervisorReports"}) fina.GetDataManager().SetParamValue(p, "0");
        menu = AppHarness.open(ReportsMainActivity.class, new Intent(fina, ReportsMainActivity.class));
        ListView lv = menu.findViewById(R.id.lvReports);
        assertEquals(8, lv.getCount());
        assertEquals(menu.getString(R.string.samushaos_shesrulebis_reestri), lv.getItemAtPosition(7));
    }

    @Test
    public void customersDebtOnChosenDateWithSearch() {
        Activity a = report(R.string.momcodeblebis_brunva);
        assertEquals("[შპს ალფა|ვაკე|230.5, ი/მ ნინო ლომიძე|დიდუბე|125.2, შპს ბეტა მარკეტი|რუსთავი|46.0]", rows(a, R.id.lvCustomersdebt).toString());
        AppHarness.pickDate(a, R.id.txt_CustDebtDate, daysAgo(15));
        assertEquals("[შპს ალფა|ვაკე|150.5, ი/მ ნინო ლომიძე|დიდუბე|125.2, შპს ბეტა მარკეტი|რუსთავი|-15.0]", rows(a, R.id.lvCustomersdebt).toString());
        // The total is the sum of the three rows, 150.5 + 125.2 − 15.0 = 260.70, shown with two
        // decimals.
        assertEquals("სულ: 260.70", AppHarness.text(a, R.id.txt_OperFullSum));
        // Latin letters are typed as the Georgian ones of the keyboard: S is "შ".
        search(a, "S");
        assertEquals("[შპს ალფა|ვაკე|150.5, შპს ბეტა მარკეტი|რუსთავი|-15.0]", rows(a, R.id.lvCustomersdebt).toString());
        // 150.5 − 15.0 = 135.50 for the two rows the search leaves; clearing it brings back all
        // three rows and the 260.70 total.
        assertEquals("სულ: 135.50", AppHarness.text(a, R.id.txt_OperFullSum));
        search(a, "");
        assertEquals(3, rows(a, R.id.lvCustomersdebt).size());
        assertEquals("სულ: 260.70", AppHarness.text(a, R.id.txt_OperFullSum));
    }

    @Test
    public void salesSummaryShowsTheServiceTotal() {
        Activity a = report(R.string.gaxidvebi_jamuri);
        assertEquals("[შპს ალფა|130.0]", rows(a, R.id.lvSalesSummary).toString());
        AppHarness.pickDate(a, R.id.edit_txt_StartDate, daysAgo(20));
        assertEquals("[შპს ალფა|280.5, ი/მ ნინო ლომიძე|125.2]", rows(a, R.id.lvSalesSummary).toString());
        // From 20 days back, 280.5 + 125.2 = 405.7, shown here with one decimal.
        assertEquals("სულ: 405.7", AppHarness.text(a, R.id.txt_OperFullSum));
    }

    @Test
    public void sumsReceivedInTheChosenRange() {
        Activity a = report(R.string.mighebuli_tanxebi);
        assertEquals("[შპს ალფა|" + TODAY + " 11:20:00|50.0, ი/მ ნინო ლომიძე|" + daysAgo(6) + " 12:10:00|40.0]",
                rows(a, R.id.lvSummIn).toString());
        assertEquals("სულ: 90.00", AppHarness.text(a, R.id.txt_OperFullSum));
        // Ending the range a day back drops today's 50.0, leaving the receipt from six days ago
        // and a total of 40.00.
        AppHarness.pickDate(a, R.id.edit_txt_EndDate, daysAgo(1));
        assertEquals(1, rows(a, R.id.lvSummIn).size());
        assertEquals("სულ: 40.00", AppHarness.text(a, R.id.txt_OperFullSum));
    }

    @Test
    public void stockOnTheVanAndInTheStore() {
        Activity a = report(R.string.saqonlis_nashtebi_bortze);
        assertEquals("[LM-050|ლიმონათი მსხალი 0.5ლ|96.0, MW-050|მინერალური წყალი 0.5ლ|120.0, CH-090|შოკოლადი რძიანი 90გ|40.0, TR-001|პლასტმასის ყუთი|25.0]",
                rows(a, R.id.lvProductRestFinal).toString());
        // The second report call opens a fresh menu; the store report lists the same four rows
        // with other amounts.
        a = report(R.string.saqonlis_nashtebi_sawyobshi);
        assertEquals("LM-050|ლიმონათი მსხალი 0.5ლ|1200.0", rows(a, R.id.lvProductRestFinal).get(0));
        assertEquals(4, rows(a, R.id.lvProductRestFinal).size());
    }

    @Test
    public void waybillRegisterListsAndPrints() {
        Activity a = report(R.string.zeddebulis_reestri);
        AppHarness.pickDate(a, R.id.edit_txt_StartDate, daysAgo(20));
        // 150.5 + 130.0 + 125.2 = 405.70 is the figure the print must show, with the distributor
        // name and the period written from - to in slashed form.
        assertEquals("[შპს ალფა|0845120011|150.5, შპს ალფა|0845120027|130.0, ი/მ ნინო ლომიძე|0845120035|125.2]",
                rows(a, R.id.lvZeddebulisReestr).toString());
        assertHas(print(a), "<td>3</td><td>0845120035</td><td>ი/მ ნინო ლომიძე</td><td class=\"n\">125.2</td>",
                ">405.70<", "გიორგი ბერიძე", slashed(daysAgo(20)) + " - " + slashed(LocalDate.now()));
        // Two dates picked in quick succession, the second while the service is down: the first
        // load shows its own rows and the second reports its failure.
        pickDateQuickly(a, R.id.edit_txt_StartDate, daysAgo(1));
        server.stop();
        pickDateQuickly(a, R.id.edit_txt_StartDate, daysAgo(2));
        AppHarness.idle();
        assertEquals(a.getString(R.string.chamotirtva_ver_shesrulda), ShadowToast.getTextOfLatestToast());
        assertEquals("[შპს ალფა|0845120027|130.0]", rows(a, R.id.lvZeddebulisReestr).toString());
    }

    @Test
    public void sumCollectionRegisterInTheChosenRange() {
        Activity a = report(R.string.tanxis_amogebis_reestri);
        assertEquals("[შპს ალფა|" + TODAY + " 11:20:00|50.0]", rows(a, R.id.lvTanxisAmogebisReestr).toString());
        AppHarness.pickDate(a, R.id.edit_txt_StartDate, daysAgo(40));
        // From 40 days back three collections, totalling 370.00.
        assertEquals(3, rows(a, R.id.lvTanxisAmogebisReestr).size());
        assertEquals("სულ: 370.00", AppHarness.text(a, R.id.txt_OperFullSum));
    }

    @Test
    public void workRegisterListsAndPrintsItsTotals() {
        Activity a = report(R.string.samushaos_shesrulebis_reestri);
        AppHarness.pickDate(a, R.id.edit_txt_StartDate, daysAgo(20));
        assertEquals("[ლიმონათი მსხალი 0.5ლ|96.0|102, შოკოლადი რძიანი 90გ|40.0|90, მინერალური წყალი 0.5ლ|120.0|34]",
                rows(a, R.id.lvSamushaosReestr).toString());
        String html = print(a);
        // The print's three totals use three decimals, and the third is the first minus the
        // second: 405.700 − 90.000 = 315.700.
        assertHas(html, "<td>2</td><td>შოკოლადი რძიანი 90გ</td><td class=\"n\">90</td><td class=\"n\">40.0</td>",
                "გაყიდვები</td><td class=\"n\">405.700", "თანხა</td><td class=\"n\">90.000", "სხვაობა</td><td class=\"n\">315.700");
    }

    @Test
    public void amountScheduleBySpinnerWithSearch() {
        Activity a = report(R.string.tanxis_gegma);
        // In each row the fourth figure is the first minus the second, for example 1000.0 − 640.0
        // = 360.0.
        assertEquals("[ლიმონათი მსხალი 0.5ლ|1000.0|640.0|360.0|960.0, შოკოლადი რძიანი 90გ|400.0|150.0|250.0|310.0]",
                rows(a, R.id.lvAmountSchedule).toString());
        search(a, "S");
        assertEquals("[შოკოლადი რძიანი 90გ|400.0|150.0|250.0|310.0]", rows(a, R.id.lvAmountSchedule).toString());
        search(a, "");
        assertEquals(2, rows(a, R.id.lvAmountSchedule).size());
        ((Spinner) a.findViewById(R.id.spinner)).setSelection(1);
        AppHarness.idle();
        assertEquals("[ლიმონათი მსხალი 0.5ლ|3000.0|1850.0|1150.0|2900.0]", rows(a, R.id.lvAmountSchedule).toString());
    }

    @Test
    public void distributorRestsOnTheVanAndByAddress() {
        Activity a = report(R.string.distributoris_nashtebi_bortze);
        // At the spinner's first position the list is empty; rows appear only after a staff
        // position is picked.
        assertEquals(0, rows(a, R.id.lvSupervisorDistrRest).size());
        pickSpinner(a, 2);
        assertEquals("[ლიმონათი მსხალი 0.5ლ|48, მინერალური წყალი 0.5ლ|60]", rows(a, R.id.lvSupervisorDistrRest).toString());
        a = report(R.string.distributoris_nashtebi_misamartebit);
        pickSpinner(a, 2);
        assertEquals("[ი/მ ნინო ლომიძე|თბილისი, აღმაშენებლის გამზ. 78|01008012345|40.0, შპს ბეტა მარკეტი|რუსთავი, კოსტავას ქ. 9|404987654|46.0]",
                rows(a, R.id.lvSupervisorDistrRestByAddress).toString());
        // 40.0 + 46.0 = 86.00, the two address rows summed.
        assertEquals("სულ: 86.00", AppHarness.text(a, R.id.txt_OperFullSum));
    }

    @Test
    public void customersDetailDebtListsAndPrints() {
        Activity a = report(R.string.myidvelebis_detaluri_brunva);
        pickSpinner(a, 1);
        AppHarness.pickDate(a, R.id.edit_txt_StartDate, daysAgo(30));
        // The last figure is the first plus the second minus the third, 0.0 + 280.5 − 50.0 =
        // 230.5, and the footer sums it: 230.5 + 85.2 = 315.70.
        assertEquals("[შპს ალფა|0.0|280.5|50.0|230.5, ი/მ ნინო ლომიძე|0.0|125.2|40.0|85.2]", rows(a, R.id.lv).toString());
        assertEquals("საბოლოო ნაშთი 315.70", AppHarness.text(a, R.id.txt_OperFullSum));
        assertHas(print(a), "<td>შპს ალფა</td><td class=\"n\">0.0</td><td class=\"n\">280.5</td><td class=\"n\">50.0</td><td class=\"n\">230.5</td>",
                ">315.70<", "გიორგი ბერიძე", slashed(daysAgo(30)) + " - ");
    }

    @Test
    public void tareRestsFromTheCustomerMenu() {
        // The isCorder extra is present with an empty value; with it, the row menu holds
        // R.string.taras_nashtebi at position 4.
        Intent intent = new Intent(fina, CustomersActivity.class).putExtra("isCorder", "");
        CustomersActivity customers = AppHarness.open(CustomersActivity.class, intent);
        ListView lv = customers.findViewById(R.id.listViewCustomers);
        // rows is built twice, once to find the first row containing the name and once to take its
        // index; get throws if no row matches.
        int row = rows(customers, R.id.listViewCustomers).indexOf(rows(customers, R.id.listViewCustomers).stream()
                .filter(r -> r.contains("შპს ალფა")).findFirst().get());
        shadowOf(lv).performItemClick(row);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(customers.getString(R.string.taras_nashtebi), menu.getListView().getItemAtPosition(4));
        shadowOf(menu.getListView()).performItemClick(4);
        Activity a = AppHarness.follow(customers);
        assertEquals("[პლასტმასის ყუთი|12, მინის ბოთლი 0.5ლ|36]", rows(a, R.id.lvTaraRest).toString());
        // 12 + 36 = 48.00, the two tare rows summed.
        assertEquals("სულ: 48.00", AppHarness.text(a, R.id.txt_OperFullSum));
        // A second date picked while the first one's load is pending, and that second load fails.
        pickDateQuickly(a, R.id.txt_CustDebtDate, daysAgo(1));
        server.stop();
        pickDateQuickly(a, R.id.txt_CustDebtDate, daysAgo(2));
        AppHarness.idle();
        assertEquals(a.getString(R.string.chamotirtva_ver_shesrulda), ShadowToast.getTextOfLatestToast());
        assertEquals("სულ: 48.00", AppHarness.text(a, R.id.txt_OperFullSum));
    }

    @Test
    public void customerStockTakesUnderTheirParam() {
        Activity a = report(R.string.myidvelis_agcerebi);
        // From two days back, today's stock take and the one from two days ago: 42.0 + 17.0 =
        // 59.00.
        AppHarness.pickDate(a, R.id.edit_txt_StartDate, daysAgo(2));
        assertEquals("[შპს ალფა|" + TODAY + " 10:05:00|42.0, ი/მ ნინო ლომიძე|" + daysAgo(2) + " 12:40:00|17.0]",
                rows(a, R.id.lvCustomerInvReport).toString());
        assertEquals("სულ: 59.00", AppHarness.text(a, R.id.txt_OperFullSum));
    }

    @Test
    public void reportShowsFailureWhenTheServiceIsDown() {
        // Stopping the server before the report opens makes its first load fail, so the toast
        // shows and the list stays empty.
        server.stop();
        Activity a = report(R.string.zeddebulis_reestri);
        assertEquals(a.getString(R.string.chamotirtva_ver_shesrulda), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(a, R.id.lvZeddebulisReestr).size());
    }

    /** The waybill as the sales list prints it: fields, rows numbered from 1, 8 rows on page one. */
    @Test
    public void waybillHtmlHoldsTheDocument() {
        HashMap<String, Object> doc = new HashMap<>();
        for (String f : new String[]{"number", "date", "time", "buyer_name", "buyer_code", "customer_name", "customer_code",
                "operation_purpose", "transp_start", "transp_end", "transport_type", "transport_number", "driver_code",
                "transport_xarji", "full_amount", "buyer_license", "customer_license", "prod_date", "prod_time", "print_date"}) {
            // Each text field holds its own name in angle brackets, so the HTML must show it
            // escaped as &lt;name&gt;.
            doc.put(f, "<" + f + ">");
        }
        ArrayList<HashMap<String, String>> products = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            HashMap<String, String> p = new HashMap<>();
            p.put("name", "product " + i); p.put("code", "C" + i); p.put("unit", "ცალი");
            // Row i has amount i and price 1.5·i with "000" appended, for example 15.0 + "000"
            // gives 15.0000 for row 10.
            p.put("amount", i + ".0000"); p.put("unit_price", "1.5000"); p.put("price", (1.5 * i) + "000");
            products.add(p);
        }
        doc.put("products", products);
        String html = Functions.createHtml(fina, doc);
        assertHas(html, "<td>10</td><td>product 10</td><td>C10</td><td>ცალი</td><td class=\"n\">10.0000</td><td class=\"n\">1.5000</td><td class=\"n\">15.0000</td>");
        for (String f : doc.keySet()) if (!f.equals("products")) assertHas(html, "&lt;" + f + "&gt;");
        // Splitting gives one more piece than there are markers, so subtracting 1 counts two
        // pages.
        assertEquals(2, html.split("class=\"page\"").length - 1);
        // The second page marker is found by searching past the first. Row 8 lies before it and
        // row 9 after, so page one ends at row 8.
        assertTrue(html.indexOf("<td>8</td>") < html.indexOf("class=\"page\"", html.indexOf("class=\"page\"") + 1));
        assertTrue(html.indexOf("<td>9</td>") > html.indexOf("class=\"page\"", html.indexOf("class=\"page\"") + 1));
    }
}
