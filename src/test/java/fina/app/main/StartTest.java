/*
 * Robolectric tests of the app's start, each launching FinaActivity through AppHarness and
 * checking what the start leaves behind: the main menu, the base list, the database schema and the
 * activity's base count. The licence test also runs a BackOfficeServer and counts the requests it
 * received. The base-list test goes through DataBaseActivity built from the launcher intent. The
 * schema test writes a version-1 database file before the app opens it.
 */
package fina.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import dbgenerator.DataBases;
import dbgenerator.DataManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackOfficeServer;

/** Job 1: the start, from the launcher intent to the main menu behind the licence refusal, with one base and with two. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startMeetsTheLicenceRefusalAndKeepsParametersAndOperations() throws Exception {
        // The server is started against a first launch, and it is stopped in the finally block so
        // that a failing assertion does not leave it running into later tests.
        BackOfficeServer server = AppHarness.serve(AppHarness.start());
        try {
            FinaActivity fina = AppHarness.start();
            assertEquals(fina.getString(R.string.fina_title), fina.getTitle().toString());
            // The refusal dialog is acknowledged before the menu titles are read; the returned
            // refusal text begins with a space.
            assertEquals(" licence not valid", AppHarness.acknowledgeRefusal(fina));
            assertEquals("ძირითადი;ცნობარები;სხვა;პარამეტრები;ოპერაციები;", SettingsScreens.menuTitles(fina));
            // The licence key stays empty after the refusal, and exactly one CheckLicense request
            // reached the server.
            assertEquals("", fina.GetDataManager().GetParamValue("license_key"));
            assertEquals(1, server.received("CheckLicense").size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void twoBasesShowTheBaseList() {
        AppHarness.start();
        Application app = RuntimeEnvironment.getApplication();
        // A second base is registered before the base screen is built, so the list adapter then
        // counts two rows.
        assertTrue(new DataBases(app).onAddDataBase("მეორე"));
        // The write permission is granted before setup, so the screen is created with external
        // storage writable.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        DataBaseActivity bases = Robolectric.buildActivity(DataBaseActivity.class, launch).setup().get();
        ListView list = bases.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the second base; follow() returns the FinaActivity it started, whose
        // header and the "currentBase" preference both name that base.
        shadowOf(list).performItemClick(1);
        FinaActivity fina = AppHarness.follow(bases);
        assertEquals("მეორე", ((TextView) fina.findViewById(R.id.txtCurDataBase)).getText().toString());
        assertEquals("fina_2.db", app.getSharedPreferences("DataBase", 0).getString("currentBase", ""));
    }

    /** A base left at version 1 (its tables that later steps alter) is raised at the start through every step. */
    @Test
    public void aBaseOfVersionOneIsUpgradedToTheCurrentSchema() {
        Application app = RuntimeEnvironment.getApplication();
        // mkdirs makes sure the databases folder exists, because the file is created here before
        // the app has opened any database.
        File file = app.getDatabasePath("fina.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Only the tables that later upgrade steps alter are created, with the fewest columns
        // those steps need.
        for (String table : new String[] {"params (name text,value text)", "customers (_id integer primary key,name text)",
                "products (_id integer primary key,name text)", "productsout (_id integer primary key,general_id integer)",
                "customerorders (_id integer primary key,general_id integer)",
                "customerreturn (_id integer primary key,general_id integer)",
                "productsout_rest (_id integer primary key autoincrement,out_id integer)"}) {
            old.execSQL("create table " + table);
        }
        old.execSQL("insert into params values('oper','1,1,1,1,0,0')");
        // Setting the SQLite user version to 1 makes the app's open helper run its upgrade steps
        // from 1 when the app starts.
        old.setVersion(1);
        // The file is closed so that the app opens it itself at start.
        old.close();

        // the later steps ran: the last step's param and columns added after the steps that create their tables
        DataManager dm = AppHarness.start().GetDataManager();
        assertEquals("0", dm.GetParamValue("prices_by_period"));
        for (String[] column : new String[][] {{"customerinventory", "address"}, {"product_shipping", "waybil_id"},
                {"productsmove", "wabel_num"}, {"products", "order_by"}}) {
            assertEquals(column[1], 1, dm.GetIntegerValue("select count(*) from pragma_table_info(?) where name=?", column));
        }
    }

    /** A screen opened again (as after the process was ended) while FINA/databases.xml is gone. */
    @Test
    public void aScreenOpensWhenTheBaseListFileIsGone() {
        AppHarness.start();
        Application app = RuntimeEnvironment.getApplication();
        // The delete must succeed, which shows that the start created the file and that the test
        // really removes it.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "FINA/databases.xml").delete());
        // The screen is opened directly with a plain intent, as it would be after the process
        // ended; a count of 0 shows it read no bases from the missing file.
        FinaActivity fina = AppHarness.open(FinaActivity.class, new Intent(app, FinaActivity.class));
        assertEquals(0, fina.mDataBaseCount);
    }
}
