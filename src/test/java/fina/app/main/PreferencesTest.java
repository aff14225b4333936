package fina.app.main;

import static fina.app.main.SettingsScreens.*;
import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackOfficeServer;
import sync.FtpProcess;
import sync.SyncModule;

/** Job 27 (parameters: server address and code, language, distributor) and job 3 (address over FTP). */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private FinaActivity fina;
    private BackOfficeServer server;
    /**
     * Only the FTP test starts this server, so tearDown stops it only when it is set.
     */
    private FtpServer ftp;

    @Before
    public void setUp() throws Exception {
        fina = AppHarness.start();
        server = AppHarness.serve(fina);
        fina = AppHarness.startRefused();
    }

    @After
    public void tearDown() {
        server.stop();
        if (ftp != null) {
            ftp.stop();
        }
    }

    @Test
    public void addressCodeDistributorAndLanguageReachTheServiceAtNextStart() {
        String address = "127.0.0.1:" + server.getPort();
        ListView list = preferences(fina).findViewById(R.id.lvPreferences);
        tapText(list, R.string.serveris_misamarti);
        // The dialog opens with the address AppHarness.serve stored, and the same address is typed
        // back together with the code K77.
        assertEquals(address, ((EditText) dialog().findViewById(R.id.txtSettServerName)).getText().toString());
        type(R.id.txtSettServerName, address);
        type(R.id.txtSettServerUnique, "K77");
        press(AlertDialog.BUTTON_POSITIVE);

        tapText(list, R.string.distributoris_ID);
        // The distributor list has two entries; picking index 1 makes the next CheckLicense carry
        // staff_id 6 and changes the customer shown.
        assertEquals(2, dialog().getListView().getCount());
        tap(dialog().getListView(), 1);
        // Index 1 of the language list switches the app to English, seen in the locale and in the
        // English menu titles.
        tapText(list, R.string.ena);
        tap(dialog().getListView(), 1);

        FinaActivity next = AppHarness.start();
        List<String> checks = server.received("CheckLicense");
        String check = checks.get(checks.size() - 1);
        assertTrue(check, check.contains("\"database\":\"K77\"") && check.contains("\"staff_id\":\"6\""));
        assertEquals("ნიკა კაპანაძე", ((TextView) next.findViewById(R.id.txtCurCustomer)).getText().toString());
        assertEquals("en", next.getResources().getConfiguration().locale.getLanguage());
        AppHarness.acknowledgeRefusal(next);
        assertEquals("Main;References;Other;Parameters;Operations;", menuTitles(next));
    }

    @Test
    public void dynamicAddressIsReadOverFtpAtStart() throws Exception {
        // The FTP user's home holds public_html/ips/K77.txt, named after the code and holding only
        // a host, which the app reads at start.
        File home = Files.createTempDirectory("ftp").toFile();
        File ips = new File(home, "public_html/ips");
        ips.mkdirs();
        Files.write(new File(ips, "K77.txt").toPath(), "127.0.0.1\n".getBytes(StandardCharsets.US_ASCII));
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("ftpuser");
        user.setPassword("FTP_PASSWORD");
        user.setHomeDirectory(home.getAbsolutePath());
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();

        tapText(preferences(fina).findViewById(R.id.lvPreferences), R.string.serveris_misamarti);
        ((CheckBox) dialog().findViewById(R.id.checkIsStaticIp)).performClick();
        EditText address = dialog().findViewById(R.id.txtSettServerName);
        assertFalse(address.isEnabled());
        type(R.id.txtSettServerUnique, "K77");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", param(fina, "isDynamicIP"));
        assertEquals(address.getText().toString(), param(fina, "serviceAddr"));

        FinaActivity next = AppHarness.start();
        assertEquals("127.0.0.1:8080", param(next, "dynamicIP"));
        // a sync then goes to the address read over FTP
        BackOfficeServer office = new BackOfficeServer(8080, new File("stubs/backoffice-data.json"), new File("target/backoffice-log"));
        office.start();
        try {
            assertTrue(new SyncModule(next.GetDataManager(), next).SyncProducts());
        } finally {
            office.stop();
        }
        // A missing file and a wrong password both give an empty string rather than an error.
        assertEquals("", new FtpProcess("ftp.example", "ftpuser", "FTP_PASSWORD").getIp("K7.txt"));
        assertEquals("", new FtpProcess("ftp.example", "ftpuser", "other").getIp("K77.txt"));
    }
}
