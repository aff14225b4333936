/*
 * Runs the data sync of FinaActivity in Robolectric against a local BackOfficeServer. It checks
 * that a full sync fills the local tables, and that failed or incomplete replies leave the earlier
 * rows in place. startApp stores the params, starts the server through AppHarness.serve, then
 * replaces the activity with the one AppHarness.startRefused returns, and every test works on that
 * activity. stopService stops whichever server the field holds when the test ends, so a test may
 * swap in its own. Tests compare row counts read through count before and after a sync.
 */
package fina.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import dbgenerator.DataManager;

import java.io.File;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.BackOfficeServer;
import sync.SyncModule;

/** Job 2: sync from the main screen behind the licence refusal, against the back-office stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private FinaActivity fina;
    private BackOfficeServer server;

    @Before
    public void startApp() throws Exception {
        // The params and serve calls run against the activity from start; the field is then
        // replaced by the activity startRefused returns, which is the one all tests use.
        fina = AppHarness.start();
        AppHarness.params(fina, "distributorID", "5", "user", "2", "storeID", "2", "schedule", "1", "product_images", "1",
                "SettingsSync", "1", "outsSync", "1");
        // Kept in a field so the After method can stop it, and so tests can stop it early to make
        // later calls fail.
        server = AppHarness.serve(fina);
        fina = AppHarness.startRefused();
    }

    @After
    public void stopService() {
        server.stop();
    }

    /**
     * The text is appended to "select count(*) from " with no bound arguments, so callers may pass
     * a table followed by a where clause, as "products where amount > 0" does.
     */
    private int count(String table) {
        return fina.GetDataManager().GetIntegerValue("select count(*) from " + table, new String[0]);
    }

    @Test
    public void syncDialogFillsLocalTables() {
        DataManager data = fina.GetDataManager();
        ReflectionHelpers.callInstanceMethod(fina, "OnSyncronize"); // as the menu's sync entry does
        // The sync entry opens an AlertDialog listing the categories; each row is clicked once
        // before the positive button starts the sync.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView categories = dialog.getListView();
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            shadowOf(categories).performItemClick(i);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling is needed before the toast and tables are read, so that the sync has finished.
        AppHarness.idle();

        assertEquals(fina.getString(R.string.sinqronizacia_shesrulda), ShadowToast.getTextOfLatestToast());
        // Only customers and productimages are checked for an exact number; the other tables only
        // have to be non-empty.
        assertEquals(3, count("customers"));
        assertTrue(count("customergroups") > 0 && count("customeradresses") > 0 && count("consigmentterms") > 0);
        assertTrue(count("products") > 0 && count("productgroups") > 0);
        assertTrue(count("products where amount > 0") > 0 && count("productschedules") > 0);
        assertTrue(count("productprices") > 0 && count("customerproductsprice") > 0);
        assertTrue(count("prices") > 0 && count("sales") > 0);
        assertEquals("205000111", data.GetStringValue("select org_code from company_rs limit 1", new String[0]));
        assertEquals("13", data.GetParamValue("GroupTara"));
        assertTrue(count("productsout") > 0);
        // Four images, the same count missingReplyLeavesOldRows still expects after its failed
        // image call.
        assertEquals(4, count("productimages"));
    }

    @Test
    public void missingReplyLeavesOldRows() {
        // One module instance serves the images and customer-prices calls before and after the
        // stop; SyncCustomers after the stop gets a fresh instance.
        SyncModule sync = new SyncModule(fina.GetDataManager(), fina);
        assertTrue(sync.SyncCustomerPrices());
        assertTrue(sync.SyncCustomers());
        assertTrue(sync.SyncProductImages());
        // Counts taken while the server is up, to compare with the counts after the failing calls.
        int customers = count("customers");
        int prices = count("customerproductsprice");
        server.stop();
        // a failed call answers nothing: this module's earlier reply (the last page of images) does not stand in for it
        assertFalse(sync.SyncProductImages());
        assertFalse(sync.SyncCustomerPrices());
        assertFalse(new SyncModule(fina.GetDataManager(), fina).SyncCustomers());
        assertEquals(4, count("productimages"));
        assertEquals(customers, count("customers"));
        assertEquals(prices, count("customerproductsprice"));
    }

    /** With the schedule param on, a stock sync the service refuses is reported as failed. */
    @Test
    public void refusedStockIsReportedWithSchedulesOn() throws Exception {
        // Port 0 on the loopback address lets the system pick a free port, read back through
        // getAddress; backlog 0 takes the system default.
        HttpServer office = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        office.createContext("/", exchange -> {
            // Only paths containing /GetProductsAmounts/ get status 500 with a quoted error
            // string. All others get 200 with an empty JSON array, so the stock request is the one
            // that fails.
            boolean stock = exchange.getRequestURI().getPath().contains("/GetProductsAmounts/");
            byte[] body = (stock ? "\"Error: refused\"" : "[]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(stock ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        office.start();
        try {
            // serviceAddr is pointed at this server's port for the rest of the test, replacing the
            // BackOfficeServer set up in startApp.
            AppHarness.params(fina, "serviceAddr", "127.0.0.1:" + office.getAddress().getPort());
            ReflectionHelpers.callInstanceMethod(fina, "OnSyncronize");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Only the row labelled R.string.saqonlis_nashtebi, found by AppHarness.position, is
            // clicked, so that is the one category chosen.
            shadowOf(dialog.getListView()).performItemClick(AppHarness.position(dialog.getListView(), R.string.saqonlis_nashtebi));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHarness.idle();
        } finally {
            // stop(0) does not wait for open exchanges; being in finally, it runs even when a step
            // above throws.
            office.stop(0);
        }
        assertEquals(fina.getString(R.string.sinqronizacia_ver_shesrulda), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void priceEntryWithoutItsPriceLeavesOldRows() throws Exception {
        // A first sync on the unchanged data stores the customer prices whose count must survive
        // the failing sync.
        assertTrue(new SyncModule(fina.GetDataManager(), fina).SyncCustomerPrices());
        int prices = count("customerproductsprice");
        // the service leaves out the price of the second customer price
        ObjectMapper mapper = new ObjectMapper();
        // The data file is read as a tree so one field can be dropped. The changed tree is written
        // under target and served by a new BackOfficeServer on port 0, whose chosen port then goes
        // into serviceAddr.
        JsonNode data = mapper.readTree(new File("stubs/backoffice-data.json"));
        ((ObjectNode) data.get("customer_prices").get(1)).remove("prc");
        File changed = new File("target/backoffice-data-without-price.json");
        mapper.writeValue(changed, data);
        server.stop();
        server = new BackOfficeServer(0, changed, new File("target/backoffice-log"));
        server.start();
        AppHarness.params(fina, "serviceAddr", "127.0.0.1:" + server.getPort());
        // The sync with the incomplete entry must return false, and the table keeps the row count
        // it had before.
        assertFalse(new SyncModule(fina.GetDataManager(), fina).SyncCustomerPrices());
        assertEquals(prices, count("customerproductsprice"));
    }
}
