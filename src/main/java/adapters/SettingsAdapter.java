package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import fina.app.main.R;

/**
 * Rows of the settings screen. A row with "chek" is an on/off flag shown as a ticked or clear
 * CheckedTextView; any other row shows its label, tagged under R.id.setting_other_modal with "no"
 * for a plain input row or "yes" for a row that opens its own dialog.
 */
public class SettingsAdapter extends ArrayAdapter<HashMap<String, Integer>> {
    private final ArrayList<HashMap<String, Integer>> mRows;
    private final int mLayout;

    public SettingsAdapter(Context context, ArrayList<HashMap<String, Integer>> rows, int layout,
                           String[] from, int[] to) {
        super(context, layout, rows);
        mRows = rows;
        mLayout = layout;
    }

    private static boolean hasOwnDialog(int name) {
        return name == R.string.operaciebis_martva || name == R.string.serveris_misamarti
                || name == R.string.fasis_tipi || name == R.string.rs_ge
                || name == R.string.gadaxdis_saxeoba || name == R.string.ena;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        }
        HashMap<String, Integer> row = mRows.get(position);
        int name = row.get("name");
        TextView label = (TextView) convertView.findViewById(R.id.settings_item_label);
        CheckedTextView check = (CheckedTextView) convertView.findViewById(R.id.settings_checkText);
        if (row.containsKey("chek")) {
            label.setVisibility(View.GONE);
            check.setVisibility(View.VISIBLE);
            check.setText(name);
            check.setChecked(row.get("chek") == 1);
        } else {
            check.setVisibility(View.GONE);
            label.setVisibility(View.VISIBLE);
            label.setText(name);
            label.setTag(R.id.setting_other_modal, hasOwnDialog(name) ? "yes" : "no");
        }
        return convertView;
    }
}
