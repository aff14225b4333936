package fina.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import dbgenerator.DataBases;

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
        BackOfficeServer server = AppHarness.serve(AppHarness.start());
        try {
            FinaActivity fina = AppHarness.start();
            assertEquals(fina.getString(R.string.fina_title), fina.getTitle().toString());
            assertEquals(" licence not valid", AppHarness.acknowledgeRefusal(fina));
            assertEquals("ძირითადი;ცნობარები;სხვა;პარამეტრები;ოპერაციები;", SettingsScreens.menuTitles(fina));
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
        assertTrue(new DataBases(app).onAddDataBase("მეორე"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        DataBaseActivity bases = Robolectric.buildActivity(DataBaseActivity.class, launch).setup().get();
        ListView list = bases.getListView();
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        FinaActivity fina = AppHarness.follow(bases);
        assertEquals("მეორე", ((TextView) fina.findViewById(R.id.txtCurDataBase)).getText().toString());
        assertEquals("fina_2.db", app.getSharedPreferences("DataBase", 0).getString("currentBase", ""));
    }
}
