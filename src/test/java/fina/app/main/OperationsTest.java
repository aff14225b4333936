package fina.app.main;

import static fina.app.main.SettingsScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import dbgenerator.DataBases;
import dbgenerator.DataManager;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import standin.BackOfficeServer;
import sync.SyncModule;

/** Job 29: the operations screen, run as a user does. */
@RunWith(RobolectricTestRunner.class)
public class OperationsTest {
    /**
     * The instance every test drives; setUp replaces the first start with the one returned by
     * AppHarness.startRefused.
     */
    private FinaActivity fina;
    private BackOfficeServer server;
    private OperationsActivity operations;

    @Before
    public void setUp() throws Exception {
        fina = AppHarness.start();
        server = AppHarness.serve(fina);
        fina = AppHarness.startRefused();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void operation(int name) {
        // The screen is opened from the R.string.operaciebi menu entry only on the first call and
        // kept, so a second operation in the same test taps the same screen rather than opening
        // another.
        if (operations == null) {
            operations = menu(fina, R.string.operaciebi);
        }
        tapText(operations.findViewById(R.id.lvOperations), name);
    }

    /** Downloads van 2's sale of today and its shipping waybill of today. */
    private DataManager documents() {
        // Picks the first entry of the R.string.bortis_ID list and taps the
        // R.string.operaciebis_cashla row before syncing; the sync then downloads the sale and the
        // shipping waybill for "2", and both calls must succeed.
        SettingsActivity settings = settings(fina, "fina");
        tapRow(settings, R.string.bortis_ID);
        tap(dialog().getListView(), 0);
        tapRow(settings, R.string.operaciebis_cashla);
        SyncModule sync = new SyncModule(fina.GetDataManager(), fina);
        assertTrue(sync.SyncProductOuts() && sync.SyncProductShipping("2"));
        return fina.GetDataManager();
    }

    private static android.widget.EditText editText() {
        // Takes the first child of the dialog's custom view area, so it only works for dialogs
        // whose custom view puts its EditText first.
        android.view.ViewGroup custom = dialog().findViewById(androidx.appcompat.R.id.custom);
        return (android.widget.EditText) custom.getChildAt(0);
    }

    private static int count(DataManager data, String table) {
        // The table name is joined into the SQL as it is, so callers pass only the fixed table
        // names used in this class.
        return data.GetIntegerValue("select count(*) from " + table, null);
    }

    private static String day(int offset) {
        // Today shifted by offset days in the default calendar and zone; Calendar.add carries over
        // month and year ends, so day(1) on the last day of a month gives the first of the next.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    @Test
    public void deletesTheChosenKindsBeforeThePickedDate() {
        DataManager data = documents();
        // documents leaves exactly one row in productsout, which the delete must remove.
        assertEquals(1, count(data, "productsout"));
        operation(R.string.operaciebis_cashla);
        type(R.id.editTxt_password, "fina");
        press(AlertDialog.BUTTON_POSITIVE);
        AlertDialog delete = dialog();
        TextView date = delete.findViewById(R.id.txt_operDelDate);
        assertEquals(day(0), date.getText().toString());
        // The dialog starts on today; moving the date to tomorrow puts today's documents before
        // it, so they fall in the deletion.
        date.performClick();
        AppHarness.pickDate(LocalDate.now().plusDays(1));
        assertEquals(day(1), date.getText().toString());
        // Only the first kind in the list is chosen: it empties the sale's tables, while the
        // product_shipping row survives.
        tap(delete.<ListView>findViewById(R.id.lvOperationsList), 0);
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();

        assertEquals(fina.getString(R.string.cashlis_operacia_carmatebit_shesrulda), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(data, "generaldocs") + count(data, "productsout") + count(data, "productsflow"));
        assertEquals(1, count(data, "product_shipping"));
    }

    @Test
    public void deleteKeepsOtherKindsAndTheChosenDay() {
        DataManager data = documents();
        String[] kinds = utils.Functions.getOperations(fina);
        // Kinds at indexes 1 to 4 before tomorrow leave the sale and its three productsflow rows,
        // so none of those kinds covers them.
        assertTrue(data.OperationsDelete(new ArrayList<>(Arrays.asList(kinds).subList(1, 5)), day(1)));
        // Kind 0 with today's date keeps today's sale, so a document of the given day is not
        // deleted for this kind.
        assertTrue(data.OperationsDelete(new ArrayList<>(List.of(kinds[0])), day(0)));
        assertEquals(1, count(data, "productsout"));
        assertEquals(3, count(data, "productsflow"));
        // Kind 5 before yesterday keeps today's waybill, while the same kind with today's date
        // removes it.
        assertTrue(data.OperationsDelete(new ArrayList<>(List.of(kinds[5])), day(-1)));
        assertEquals(1, count(data, "product_shipping"));
        assertTrue(data.OperationsDelete(new ArrayList<>(List.of(kinds[5])), day(0)));
        assertEquals(0, count(data, "product_shipping"));
    }

    @Test
    public void addedDatabaseIsOfferedAtNextStart() {
        // The first R.string.bazis_damateba dialog is confirmed without input; the second takes
        // the new base's name, making it the second base, and DataBases then adds a third
        // directly.
        operation(R.string.bazis_damateba);
        press(AlertDialog.BUTTON_POSITIVE);
        operation(R.string.bazis_damateba);
        type(R.id.txtSettingsInput, "საცდელი ბაზა");
        press(AlertDialog.BUTTON_POSITIVE);
        new DataBases(fina).onAddDataBase("მესამე");

        // Starting from the launcher intent opens the base chooser, whose three rows are the bases
        // in the order they were added.
        Intent launch = fina.getPackageManager().getLaunchIntentForPackage(fina.getPackageName());
        DataBaseActivity start = Robolectric.buildActivity(DataBaseActivity.class, launch).setup().get();
        ListView bases = start.getListView();
        assertEquals(3, bases.getCount());
        // Row 1 is the second base, whose file is fina_2.db: list rows count from 0 and file names
        // from 1, so the third base on row 2 is fina_3.db.
        tap(bases, 1);
        assertEquals("საცდელი ბაზა", ((TextView) bases.getChildAt(1)).getText().toString());
        FinaActivity second = AppHarness.follow(start);
        assertEquals("საცდელი ბაზა", ((TextView) second.findViewById(R.id.txtCurDataBase)).getText().toString());
        assertEquals("fina_2.db", second.getSharedPreferences("DataBase", 0).getString("currentBase", ""));
        // A newly added base has no server address of its own.
        assertEquals("", param(second, "serviceAddr"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "FINA/databases.xml").exists());
        assertEquals("fina_3.db", new DataBases(fina).getDataBases().get(2).get("file"));
    }

    @Test
    public void aboutAndClearedKeyLeaveTheLicenceCheckInForce() {
        // The key is written straight into the parameters so the about text has one to show.
        fina.GetDataManager().SetParamValue("license_key", "KEY-1");
        operation(R.string.programis_shesaxeb);
        String about = ((TextView) dialog().findViewById(R.id.legal_text)).getText().toString();
        assertTrue(about, about.contains("1.0") && about.contains("KEY-1"));
        press(AlertDialog.BUTTON_POSITIVE);
        // Choosing R.string.licenziis_sheyvana while a key is set clears it and shows
        // R.string.licenzia_dabrunebulia.
        operation(R.string.licenziis_sheyvana);
        assertEquals(fina.getString(R.string.licenzia_dabrunebulia), ShadowToast.getTextOfLatestToast());
        assertEquals("", param(fina, "license_key"));

        FinaActivity next = AppHarness.start();
        List<String> checks = server.received("CheckLicense");
        assertTrue(checks.get(checks.size() - 1).contains("\"key\":\"\""));
        AppHarness.acknowledgeRefusal(next);
        assertEquals("ძირითადი;ცნობარები;სხვა;პარამეტრები;ოპერაციები;", menuTitles(next));
    }

    /**
     * Conscrypt is turned off so HttpsURLConnection uses the JDK's TLS stack, the same SunJSSE
     * provider the local server's context is built on.
     */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void connectionCheckAsksTheHostItNames() throws Exception {
        // With no HTTPS server listening yet, the first check reports R.string.kavshiris_araris.
        operation(R.string.kavshiris_shamocmeba);
        assertEquals(fina.getString(R.string.kavshiris_araris), ShadowToast.getTextOfLatestToast());

        File store = new File(Files.createTempDirectory("tls").toFile(), "k.p12");
        // keytool makes a self-signed RSA key for the host name in the dname and SAN, valid for
        // two days, in a PKCS12 store in a fresh temp directory; a non-zero exit fails the test.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "s", "-keyalg", "RSA", "-dname", "CN=www.amazon.com", "-ext", "SAN=dns:www.amazon.com",
                "-validity", "2", "-storetype", "PKCS12", "-storepass", "secret", "-keystore", store.getPath())
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // The same store is loaded as trust material, so a client using this context accepts the
        // self-signed certificate.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Binds port 443 on the loopback address; every path answers 200 with a length of -1,
        // which sends no body.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        https.start();
        // The default socket factory is swapped for one that trusts the test certificate; the
        // finally block restores it and stops the server even when the assertion fails.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            operation(R.string.kavshiris_shamocmeba);
            assertEquals(fina.getString(R.string.kavshiris_aris), ShadowToast.getTextOfLatestToast());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
            https.stop(0);
        }
    }

    @Test
    public void updateIsFetchedBehindItsPasswordAndRefusedUnlessSignedLikeTheApp() throws Exception {
        List<String> asked = new ArrayList<>();
        // Listens on port 80 on the loopback address, logs each request as method and path, and
        // answers any path with the bytes of target/resources.ap_ as the downloaded package.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        files.createContext("/", exchange -> {
            asked.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        files.start();
        try {
            operation(R.string.programis_ganaxleba);
            // The first password makes no request at all, as the empty log shows; only the second
            // leads to a download.
            editText().setText("fina");
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(List.of(), asked);
            operation(R.string.programis_ganaxleba);
            editText().setText("ADMIN_PASSWORD");
            press(AlertDialog.BUTTON_POSITIVE);
        } finally {
            files.stop(0);
        }
        // Exactly one GET for the package is made; the result is then refused with
        // R.string.chamotirtva_ver_shesrulda, FINA holds nothing beside databases.xml and the
        // operations screen starts no activity.
        assertEquals(List.of("GET /downloads/app.apk"), asked);
        assertEquals(fina.getString(R.string.chamotirtva_ver_shesrulda), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{"databases.xml"}, new File(Environment.getExternalStorageDirectory(), "FINA").list());
        assertNull(shadowOf(operations).getNextStartedActivity());
    }
}
