/*
 * Shows the rows of a list of string maps owned by the caller, and keeps a running document total
 * beside them. The total is recomputed when the adapter is built and on every
 * notifyDataSetChanged, before the views are told to redraw. Callers therefore change the list
 * first and notify afterwards. Each row's price and row sum are formatted with a pattern built
 * from the rounding digits given to the constructor.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import fina.app.main.R;

import utils.Functions;

import java.text.DecimalFormat;

/**
 * Rows of a document's product list: name, price, amount and the row total, read from the
 * caller's own list (name, price, amount, prod_id), which the caller edits and then calls
 * notifyDataSetChanged. fullSumm holds the document total of the rows.
 */
public class ProductProcessAdapter extends ArrayAdapter<HashMap<String, String>> {
    private final ArrayList<HashMap<String, String>> mRows;
    private final int mLayout;
    private final DecimalFormat mFormat;
    /**
     * Unrounded sum of amount times price over all rows. Rows at price 2.5 with amount 4, and
     * price 1 with amount 3, give 10 + 3 = 13.0.
     */
    public Double fullSumm = 0.0;

    public ProductProcessAdapter(Context context, ArrayList<HashMap<String, String>> rows, int layout,
                                 String[] from, int[] to, int roundDigits) {
        super(context, layout, rows);
        mRows = rows;
        mLayout = layout;
        mFormat = new DecimalFormat(Functions.getDecimaNumberZeros(roundDigits));
        sumRows();
    }

    private void sumRows() {
        fullSumm = 0.0;
        for (HashMap<String, String> row : mRows) {
            // Both fields are parsed as numbers, so every row needs a numeric amount and price
            // under these keys.
            fullSumm += Double.valueOf(row.get("amount")) * Double.valueOf(row.get("price"));
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The total is recomputed first, so anything that runs during the redraw sees the new
        // value.
        sumRows();
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        }
        HashMap<String, String> row = mRows.get(position);
        double price = Double.valueOf(row.get("price"));
        // The amount column shows the stored text as it is, while price and row sum go through the
        // rounding format.
        double amount = Double.valueOf(row.get("amount"));
        ((TextView) convertView.findViewById(R.id.ppl_name)).setText(row.get("name"));
        ((TextView) convertView.findViewById(R.id.ppl_price)).setText(mFormat.format(price));
        ((TextView) convertView.findViewById(R.id.ppl_amount)).setText(row.get("amount"));
        ((TextView) convertView.findViewById(R.id.ppl_sum)).setText(mFormat.format(price * amount));
        return convertView;
    }
}
