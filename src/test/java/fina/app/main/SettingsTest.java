/*
 * Robolectric tests that open the settings screen through the main menu and the parameters screen,
 * and enter a password. They check that each settings row stores its param in the DataManager and
 * changes the screens and menu that read it. setUp starts and serves the app, then starts it again
 * through AppHarness.startRefused, and every test works on that second activity while the server
 * runs until tearDown. The SettingsScreens helpers find rows by their string resource, so the
 * tests do not depend on row order.
 */
package fina.app.main;

import static fina.app.main.SettingsScreens.*;
import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackOfficeServer;
import sync.SyncModule;

/** Job 28: the settings behind the sPass password, run from the parameters screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Reassigned in setUp; the first activity is used only to start the server.
     */
    private FinaActivity fina;
    private BackOfficeServer server;

    @Before
    public void setUp() throws Exception {
        fina = AppHarness.start();
        server = AppHarness.serve(fina);
        // The tests run on the activity that startRefused returns.
        fina = AppHarness.startRefused();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void settingsChosenFromTheServiceSteerTheScreensAndTheMenu() {
        SettingsActivity settings = settings(fina, "fina");
        // The password "fina" is accepted, and the settings list has 44 rows.
        assertEquals(44, ((ListView) settings.findViewById(R.id.lvSetting)).getCount());

        // The bortis_ID dialog offers two entries; picking the second stores user "3".
        tapRow(settings, R.string.bortis_ID);
        assertEquals(2, dialog().getListView().getCount());
        tap(dialog().getListView(), 1);
        assertEquals("3", param(settings, "user"));

        // With operaciebis_cashla toggled, the operations list has that row; tapText throws
        // AssertionError if it is missing.
        tapRow(settings, R.string.operaciebis_cashla);
        OperationsActivity operations = menu(fina, R.string.operaciebi);
        tapText(operations.findViewById(R.id.lvOperations), R.string.operaciebis_cashla);

        tapRow(settings, R.string.operaciebis_martva);
        tap(dialog().getListView(), 4);
        // After row 4 of the operaciebis_martva dialog is tapped, oper holds six comma-separated
        // flags.
        assertEquals("1,1,1,1,1,0", param(settings, "oper"));
        // A fresh start reads the stored oper. Before the refusal is acknowledged, its menu
        // includes gadatanebi and distribuciebi.
        FinaActivity next = AppHarness.start();
        String licensed = menuTitles(next);
        assertTrue(licensed, licensed.contains(next.getString(R.string.gadatanebi))
                && licensed.contains(next.getString(R.string.distribuciebi)));
        AppHarness.acknowledgeRefusal(next);
        // After acknowledgeRefusal, the menu is reduced to exactly these five titles.
        assertEquals("ძირითადი;ცნობარები;სხვა;პარამეტრები;ოპერაციები;", menuTitles(next));
    }

    @Test
    public void passwordGatesSettingsAndDeletion() {
        SettingsActivity refused = settings(fina, "wrong");
        // A wrong password finishes the screen before any adapter is set on the list.
        assertTrue(refused.isFinishing());
        assertNull(((ListView) refused.findViewById(R.id.lvSetting)).getAdapter());

        SettingsActivity settings = settings(fina, "fina");
        tapRow(settings, R.string.parolis_shecvla);
        // The change dialog opens filled with the current password.
        assertEquals("fina", ((android.widget.EditText) dialog().findViewById(R.id.txtSettingsInput)).getText().toString());
        type(R.id.txtSettingsInput, "sa77");
        press(AlertDialog.BUTTON_POSITIVE);
        // The old password is now refused. " sa77 " is accepted, so spaces around the password do
        // not matter.
        assertTrue(settings(fina, "fina").isFinishing());
        assertFalse(settings(fina, " sa77 ").isFinishing());

        tapRow(settings, R.string.operaciebis_cashla);
        OperationsActivity operations = menu(fina, R.string.operaciebi);
        tapText(operations.findViewById(R.id.lvOperations), R.string.operaciebis_cashla);
        type(R.id.editTxt_password, "fina");
        press(AlertDialog.BUTTON_POSITIVE);
        // The delete row asks for a password of its own. The old one opens no lvOperationsList,
        // and the new one does.
        assertNull(dialog().findViewById(R.id.lvOperationsList));
        tapText(operations.findViewById(R.id.lvOperations), R.string.operaciebis_cashla);
        type(R.id.editTxt_password, "sa77");
        press(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(dialog().findViewById(R.id.lvOperationsList));
    }

    /**
     * Each pair is a row title resource and the param that the on-off row writes; both loops of
     * everyOnOffRowStoresItsParam walk this table.
     */
    private static final Object[][] FLAGS = {
        {R.string.rs_aqtivaciis_tarigis_minicheba, "RsActiveDate"}, {R.string.fasis_shecvla, "summ"},
        {R.string.tanxis_safudzveli, "docPay"}, {R.string.fasdakleba, "disc"}, {R.string.yvela_myidveli, "custAll"},
        {R.string.avtomaturi_tanxis_migheba, "MonIn"}, {R.string.angarish_factura, "DocFactura"},
        {R.string.gaxidvebis_chamotvirtva, "outsSync"}, {R.string.parametrebis_sinqronizacia, "SettingsSync"},
        {R.string.avtomaturi_fasdakleba, "sales"}, {R.string.fasebi_periodit, "prices_by_period"},
        {R.string.myidvelis_davalianeba, "custDebtState"}, {R.string.kodi_da_dasaxeleba_saqonelshi, "CodeAndName"},
        {R.string.shekvetebis_minusebshi_gaxidva, "OrderMinus"}, {R.string.saqonlis_jgufebis_gamochena, "showGroups"},
        {R.string.myidvelebis_jgufebis_gamochena, "showCustomerGroups"}, {R.string.operaciebis_cashla, "operDelete"},
        {R.string.myidvelis_agcera, "custInv"}, {R.string.shekvetebis_shemocmeba, "orderRestCheck"},
        {R.string.shekvetebis_rezervacia, "orderReserve"}, {R.string.viziti_myidveltan, "custVisit"},
        {R.string.myidvelis_damateba, "custAdd"}, {R.string.limitis_shemowmeba, "check_limit"},
        {R.string.dabrunebebis_shemowmeba, "check_return"}, {R.string.min_fasi, "minPrice"},
        {R.string.shtrixkodit_dzebna, "BarcodeFind"}, {R.string.tara, "tara"}, {R.string.tanxis_gegma, "schedule"},
        {R.string.superviser_angarishgebebi, "supervisorReports"}, {R.string.saqonlis_suratebi, "product_images"}};

    @Test
    public void everyOnOffRowStoresItsParam() {
        SettingsActivity settings = settings(fina, "fina");
        ListView list = settings.findViewById(R.id.lvSetting);
        for (Object[] flag : FLAGS) {
            String before = param(settings, (String) flag[1]);
            int at = row(settings, (Integer) flag[0]);
            tap(list, at);
            // The row view is found by subtracting the first visible position, because tap
            // scrolled the list.
            CheckedTextView shown = list.getChildAt(at - list.getFirstVisiblePosition()).findViewById(R.id.settings_checkText);
            // The expected value flips: "1" becomes "0", and any other value becomes "1".
            String after = before.equals("1") ? "0" : "1";
            assertEquals(settings.getString((Integer) flag[0]), after, param(settings, (String) flag[1]));
            assertEquals(after.equals("1"), shown.isChecked());
        }
        // The second pass scrolls back to each row after all taps and checks that the shown tick
        // still matches the stored param.
        for (Object[] flag : FLAGS) {
            int at = row(settings, (Integer) flag[0]);
            list.setSelection(at);
            AppHarness.idle();
            CheckedTextView shown = list.getChildAt(at - list.getFirstVisiblePosition()).findViewById(R.id.settings_checkText);
            assertEquals(settings.getString((Integer) flag[0]), param(settings, (String) flag[1]).equals("1"), shown.isChecked());
        }
    }

    @Test
    public void valueRowsStoreWhatIsChosenOrTyped() {
        // SyncPrices must succeed; the fasis_tipi dialog later lists 3 rows.
        assertTrue(new SyncModule(fina.GetDataManager(), fina).SyncPrices());
        SettingsActivity settings = settings(fina, "fina");
        // Each entry holds a row title, the dialog position to tap, a param and the expected
        // value; position 1 of salaros_ID, for example, stores cashID "2".
        Object[][] lists = {{R.string.salaros_ID, 1, "cashID", "2"}, {R.string.jgufis_ID, 1, "groupID", "11"},
            {R.string.taras_jgufi, 3, "GroupTara", "13"}, {R.string.dabrunebis_sawyobi, 1, "returnStore", "4"}};
        for (Object[] list : lists) {
            tapRow(settings, (Integer) list[0]);
            tap(dialog().getListView(), (Integer) list[1]);
            assertEquals((String) list[3], param(settings, (String) list[2]));
        }

        tapRow(settings, R.string.shekvetis_sawyobi);
        // The store dialog takes several choices. Tapping 0 and then 1 stores "1,4", and tapping 0
        // again drops store 1, leaving "4".
        tap(dialog().getListView(), 0);
        tap(dialog().getListView(), 1);
        assertEquals("1,4", param(settings, "storeID"));
        tap(dialog().getListView(), 0);
        assertEquals("4", param(settings, "storeID"));
        tapRow(settings, R.string.jgufebis_martva);
        // GroupsOper keeps the order of the taps, so 2 and then 1 give "12,11".
        tap(dialog().getListView(), 2);
        tap(dialog().getListView(), 1);
        assertEquals("12,11", param(settings, "GroupsOper"));

        tapRow(settings, R.string.fasis_tipi);
        ListView prices = dialog().findViewById(R.id.lvDefpriceType);
        assertEquals(3, prices.getCount());
        // The price dialog opens with position 2 checked.
        assertEquals(2, prices.getCheckedItemPosition());
        tap(prices, 0);
        ((CheckBox) dialog().findViewById(R.id.chkEnablePriceypes)).performClick();
        // Tapping 0 and then the chkEnablePriceypes checkbox stores priceId "1" and priceType "1".
        assertEquals("1", param(settings, "priceId"));
        assertEquals("1", param(settings, "priceType"));

        tapRow(settings, R.string.gadaxdis_saxeoba);
        tap(dialog().getListView(), 0);
        assertEquals("0", param(settings, "payType"));
        tapRow(settings, R.string.rs_ge);
        tap(dialog().getListView(), 1);
        tap(dialog().getListView(), 2);
        // Taps 1 and 2 of the rs_ge dialog store RSupload "0,1" and MoveRsUpload "1".
        assertEquals("0,1", param(settings, "RSupload"));
        assertEquals("1", param(settings, "MoveRsUpload"));

        Object[][] typed = {{R.string.tanxis_damrgvaleba, "round"}, {R.string.fasdaklebis_limiti, "sales_limit"}};
        for (Object[] row : typed) {
            tapRow(settings, (Integer) row[0]);
            // The second text replaces "0". The stored value is "5", so the trailing x does not
            // reach the param.
            type(R.id.txtSettingsInput, "0");
            type(R.id.txtSettingsInput, "5x");
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals("5", param(settings, (String) row[1]));
        }
    }
}
