package fina.app.main;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;

import org.robolectric.shadows.ShadowDialog;

/** Test helper for the parameters, settings and operations screens: taps as a user does. */
final class SettingsScreens {
    private SettingsScreens() {
    }

    /** Scrolls the list to the row, then taps it. */
    static void tap(ListView list, int position) {
        list.setSelection(position);
        AppHarness.idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppHarness.idle();
    }

    /** Taps the row whose text is the given string. */
    static void tapText(ListView list, int text) {
        String label = list.getContext().getString(text);
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            AppHarness.idle();
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            if (row instanceof TextView && label.contentEquals(((TextView) row).getText())) {
                tap(list, i);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Taps the main-menu entry with the given title and opens the screen it starts. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T menu(FinaActivity fina, int title) {
        ExpandableListView menu = fina.findViewById(R.id.lvMainMenu);
        for (int i = 0; i < menu.getCount(); i++) {
            Object item = menu.getItemAtPosition(i);
            if (item instanceof HashMap && ((HashMap<String, Object>) item).get("title").equals(title)) {
                tap(menu, i);
                return AppHarness.follow(fina);
            }
        }
        throw new AssertionError("no menu entry " + fina.getString(title));
    }

    /** Menu titles shown now, group rows included. */
    @SuppressWarnings("unchecked")
    static String menuTitles(FinaActivity fina) {
        ExpandableListView menu = fina.findViewById(R.id.lvMainMenu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.getCount(); i++) {
            Object item = menu.getItemAtPosition(i);
            int title = item instanceof HashMap ? (Integer) ((HashMap<String, Object>) item).get("title") : (Integer) item;
            titles.append(fina.getString(title)).append(';');
        }
        return titles.toString();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into a view of the latest dialog. */
    static void type(int field, String text) {
        ((EditText) dialog().findViewById(field)).setText(text);
    }

    /** Presses a button of the latest dialog. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        AppHarness.idle();
    }

    /** Opens the parameters screen from the main menu. */
    static PreferencesActivity preferences(FinaActivity fina) {
        return menu(fina, R.string.parametrebi);
    }

    /** Opens the settings from the parameters screen and logs in with the password. */
    static SettingsActivity settings(FinaActivity fina, String password) {
        PreferencesActivity prefs = preferences(fina);
        tapText(prefs.findViewById(R.id.lvPreferences), R.string.privilegiebi);
        SettingsActivity settings = AppHarness.follow(prefs);
        type(R.id.editTxt_password, password);
        press(AlertDialog.BUTTON_POSITIVE);
        return settings;
    }

    /** Position of the settings row named by the string. */
    @SuppressWarnings("unchecked")
    static int row(SettingsActivity settings, int name) {
        ListView list = settings.findViewById(R.id.lvSetting);
        for (int i = 0; i < list.getCount(); i++) {
            if (((HashMap<String, Integer>) list.getItemAtPosition(i)).get("name") == name) {
                return i;
            }
        }
        throw new AssertionError("no settings row " + settings.getString(name));
    }

    static void tapRow(SettingsActivity settings, int name) {
        tap(settings.findViewById(R.id.lvSetting), row(settings, name));
    }

    static String param(CustomTitle screen, String name) {
        return screen.GetDataManager().GetParamValue(name);
    }
}
