package fina.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import dbgenerator.DataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackOfficeServer;
import sync.SyncModule;

/** Job 2 (sync from the main menu) and job 1's licence refusal, against the back-office stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private FinaActivity fina;
    private BackOfficeServer server;

    @Before
    public void startApp() throws Exception {
        fina = AppHarness.start();
        AppHarness.params(fina, "distributorID", "5", "user", "2", "storeID", "2", "schedule", "1", "product_images", "1",
                "SettingsSync", "1", "outsSync", "1");
        // back to the main menu with these settings, before the server address is set
        fina = AppHarness.open(FinaActivity.class, new Intent(fina, FinaActivity.class));
        server = AppHarness.serve(fina);
    }

    @After
    public void stopService() {
        server.stop();
    }

    private int count(String table) {
        return fina.GetDataManager().GetIntegerValue("select count(*) from " + table, new String[0]);
    }

    /** The menu entries as the user sees them, with their flat list positions. */
    static List<String> menu(FinaActivity screen) {
        ExpandableListAdapter adapter = ((ExpandableListView) screen.findViewById(R.id.lvMainMenu)).getExpandableListAdapter();
        List<String> entries = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                entries.add(screen.getString((Integer) ((HashMap<?, ?>) adapter.getChild(g, c)).get("title")));
            }
        }
        return entries;
    }

    static void clickMenu(FinaActivity screen, int title) {
        ExpandableListView list = screen.findViewById(R.id.lvMainMenu);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if ((Integer) ((HashMap<?, ?>) adapter.getChild(g, c)).get("title") == title) {
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(null, flat, 0);
                    AppHarness.idle();
                    return;
                }
            }
        }
        throw new AssertionError("no menu entry " + screen.getString(title));
    }

    @Test
    public void syncDialogFillsLocalTables() {
        DataManager data = fina.GetDataManager();
        clickMenu(fina, R.string.sincronizaia);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView categories = dialog.getListView();
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            shadowOf(categories).performItemClick(i);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();

        assertEquals(fina.getString(R.string.sinqronizacia_shesrulda), ShadowToast.getTextOfLatestToast());
        assertEquals(3, count("customers"));
        assertTrue(count("customergroups") > 0 && count("customeradresses") > 0 && count("consigmentterms") > 0);
        assertTrue(count("products") > 0 && count("productgroups") > 0);
        assertTrue(count("products where amount > 0") > 0 && count("productschedules") > 0);
        assertTrue(count("productprices") > 0 && count("customerproductsprice") > 0);
        assertTrue(count("prices") > 0 && count("sales") > 0);
        assertEquals("205000111", data.GetStringValue("select org_code from company_rs limit 1", new String[0]));
        assertEquals("13", data.GetParamValue("GroupTara"));
        assertTrue(count("productsout") > 0);
        assertEquals(4, count("productimages"));
    }

    @Test
    public void missingReplyLeavesOldRows() {
        SyncModule sync = new SyncModule(fina.GetDataManager(), fina);
        assertTrue(sync.SyncCustomerPrices());
        assertTrue(sync.SyncCustomers());
        int customers = count("customers");
        int prices = count("customerproductsprice");
        server.stop();
        // this module's last reply (the customers) comes back in place of the prices: no rows
        assertFalse(sync.SyncCustomerPrices());
        assertFalse(new SyncModule(fina.GetDataManager(), fina).SyncCustomers());
        assertEquals(customers, count("customers"));
        assertEquals(prices, count("customerproductsprice"));
    }

    @Test
    public void licenceRefusalKeepsParametersAndOperations() {
        FinaActivity again = AppHarness.start();
        AlertDialog refusal = null;
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView message = shown.findViewById(android.R.id.message);
            if (shown instanceof AlertDialog && message != null && message.getText().toString().contains("licence not valid")) {
                refusal = (AlertDialog) shown;
            }
        }
        refusal.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHarness.idle();
        List<String> entries = menu(again);
        assertEquals(List.of(again.getString(R.string.parametrebi), again.getString(R.string.operaciebi)), entries);
        assertEquals("", again.GetDataManager().GetParamValue("license_key"));
        assertEquals(1, server.received("CheckLicense").size());
    }
}
