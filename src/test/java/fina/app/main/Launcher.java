package fina.app.main;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.BackOfficeServer;
import standin.WaybillServer;

/**
 * The start command of the README (mvn test -Dtest=Launcher), not part of the test suite: serves
 * the back-office and waybill stand-ins, starts the app from its launcher intent under Robolectric, its host
 * here, and prints what the main screen shows; target/start.png is a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        // the first start creates FINA/databases.xml and the base; the server address is then set
        // as the Preferences screen stores it, and the app is started again
        FinaActivity first = AppHarness.start();
        BackOfficeServer server = AppHarness.serve(first);
        System.out.println("back-office stand-in on 127.0.0.1:" + server.getPort());
        WaybillServer waybills = new WaybillServer(0, new File("stubs/waybill-data.properties"));
        waybills.start();
        System.setProperty("waybill.service", waybills.getUrl());
        System.out.println("waybill service stand-in at " + waybills.getUrl());
        ShadowDialog.reset();
        FinaActivity fina = AppHarness.start();
        System.out.println("title: " + fina.getTitle());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null) {
                System.out.println("dialog: " + message.getText());
            }
        }
        print(fina);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing()) {
                ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEUTRAL).performClick();
                AppHarness.idle();
            }
        }
        System.out.println("after the dialogs are closed:");
        print(fina);
        View screen = fina.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream(new File("target/start.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
        waybills.stop();
    }

    private static void print(FinaActivity fina) {
        ExpandableListAdapter menu = ((ExpandableListView) fina.findViewById(R.id.lvMainMenu)).getExpandableListAdapter();
        for (int g = 0; g < menu.getGroupCount(); g++) {
            System.out.println("[" + fina.getString((Integer) menu.getGroup(g)) + "]");
            for (int c = 0; c < menu.getChildrenCount(g); c++) {
                Object title = ((java.util.HashMap<?, ?>) menu.getChild(g, c)).get("title");
                System.out.println("  " + fina.getString((Integer) title));
            }
        }
    }
}
