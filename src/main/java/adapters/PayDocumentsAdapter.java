/*
 * Binds each row map to a layout with a check view and two text views, and picks one of two row
 * shapes by whether the map has the is_edit key. The tick state is kept in checkeditems, not in
 * the views. A recycled row is therefore ticked again from that list every time it is bound. A
 * screen reads the same list to learn which documents were picked.
 */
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
 * A customer's pay documents in the receipt screen. Rows from the service (id, doc_num, due_days,
 * rest) can be ticked, and checkeditems holds the ids of the ticked ones; rows of a saved receipt
 * (is_edit: doc_gen_id, amount, pay_type, pay_date) show the paid document and the part paid.
 */
public class PayDocumentsAdapter extends ArrayAdapter<HashMap<String, Object>> {
    private final ArrayList<HashMap<String, Object>> mRows;
    private final int mLayout;
    /**
     * Ids of ticked rows in the order they were ticked. Each id appears at most once, because a
     * click removes an id that is present and adds one only when it is absent.
     */
    public final ArrayList<Integer> checkeditems = new ArrayList<Integer>();

    public PayDocumentsAdapter(Context context, ArrayList<HashMap<String, Object>> rows, int layout,
                               String[] from, int[] to) {
        super(context, layout, rows);
        mRows = rows;
        mLayout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        }
        final HashMap<String, Object> row = mRows.get(position);
        final CheckedTextView check = (CheckedTextView) convertView.findViewById(R.id.pdl_check);
        TextView days = (TextView) convertView.findViewById(R.id.pdl_days);
        TextView rest = (TextView) convertView.findViewById(R.id.pdl_rest);
        // A saved payment row and a pickable document row share one layout; is_edit alone decides
        // which fields fill it.
        if (row.containsKey("is_edit")) {
            check.setText(String.valueOf(row.get("doc_gen_id")));
            // A saved payment cannot be ticked, so the check mark and any click handler left on a
            // recycled view are cleared.
            check.setCheckMarkDrawable(null);
            check.setOnClickListener(null);
            days.setText(String.valueOf(row.get("pay_type")) + " " + String.valueOf(row.get("pay_date")));
            rest.setText(String.valueOf(row.get("amount")));
        } else {
            // The id is boxed as an Integer. contains and remove then compare by equals, and
            // remove(Object) is chosen rather than removal by list index.
            final Integer id = (Integer) row.get("id");
            check.setText(String.valueOf(row.get("doc_num")));
            check.setChecked(checkeditems.contains(id));
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkeditems.contains(id)) {
                        checkeditems.remove(id);
                    } else {
                        checkeditems.add(id);
                    }
                    // The view is set from the list after the toggle, so what is shown matches
                    // checkeditems.
                    check.setChecked(checkeditems.contains(id));
                }
            });
            days.setText(String.valueOf(row.get("due_days")));
            rest.setText(String.valueOf(row.get("rest")));
        }
        return convertView;
    }
}
