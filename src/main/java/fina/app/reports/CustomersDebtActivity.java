/*
 * Shows customers' debts as of a chosen date with a total, and lets the user filter them by name.
 * The date field starts at today. A GetDebts task fetches rows for that date and the distributor
 * through SyncModule. On the UI thread it keeps every row in array, copies them into filteredArray
 * for the adapter, and totals them. The search box refills filteredArray from array and recomputes
 * the total, so the sum covers only the rows shown.
 */
package fina.app.reports;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import fina.app.main.CustomTitle;
import fina.app.main.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

public class CustomersDebtActivity extends CustomTitle implements SearchView.OnQueryTextListener {
    private ListView lvCustdebt;
    private String[] from;
    private int[] to;
    private SimpleAdapter adapter;
    private SearchView mSearchView;
    private TextView FullSum, Date;
    private ArrayList<HashMap<String, Object>> filteredArray;
    private ArrayList<HashMap<String, Object>> array;
    /**
     * Shared by refreshSumm: two decimals and at least one integer digit, so zero shows as "0.00"
     * and 0.5 as "0.50".
     */
    DecimalFormat df = new DecimalFormat("#0.00");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customersdebt);
        setHeaderTitle(getResources().getString(R.string.momcodeblebis_brunva));
        lvCustdebt = (ListView) findViewById(R.id.lvCustomersdebt);
        FullSum = (TextView) findViewById(R.id.txt_OperFullSum);

        from = new String[]{"name", "region", "amount"};
        to = new int[] {R.id.cust_debt_list_txtName, R.id.cust_debt_list_txtRegion, R.id.cust_debt_list_txtAmount};

        Calendar dt = Calendar.getInstance();
        Date = (TextView) findViewById(R.id.txt_CustDebtDate);
        // Set before the watcher is attached, so only the explicit execute at the end of onCreate
        // triggers the first load.
        Date.setText(new SimpleDateFormat("yyyy-MM-dd").format(dt.getTime()));
        Date.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each change of the date, such as one made through the dialog opened by
                // getDate_Click, starts a fresh load that replaces array, filteredArray and the
                // adapter.
                new GetDebts().execute(Date.getText().toString());
            }
        });

        new GetDebts().execute(Date.getText().toString());
    }

    public void getDate_Click(View sender) {
        showDate(Date);
    }

    private void showDate(final TextView txtDate){
        DialogsForAll DilVar = new DialogsForAll(this, GetDataManager());
        DilVar.ShowDateTimeDialog(getResources().getString(R.string.gadaxdis_tarigi), txtDate);
    }

    private ArrayList<HashMap<String, Object>> getData(String date) {
        // Read on each call, from the background thread, rather than kept in a field.
        String staffId = GetDataManager().GetParamValue("distributorID");
        SyncModule obj = new SyncModule(GetDataManager(), this);
        return obj.getCustomersDebt(date, staffId);
    }

    private void refreshSumm(){
        // Example: amounts "12.5" and "7.5" give 20.0, shown after the total label as "20.00".
        // Each amount must parse as a double, or valueOf throws.
        Double summ = 0D;
        for(HashMap<String, Object> item: filteredArray){
            summ += Double.valueOf(item.get("amount").toString());
        }
        FullSum.setText(getResources().getString(R.string.grid_full_sum_title)+" "+df.format(summ));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customers_debt, menu);

        MenuItem menuItem = menu.findItem(R.id.action_search);

        mSearchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        if (mSearchView != null) {
            mSearchView.setIconifiedByDefault(true);
            mSearchView.setOnQueryTextListener(this);
            mSearchView.setQueryHint(getResources().getString(R.string.dzebna));
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Refills the adapter's own list in place, so notifyDataSetChanged redraws it. The match
        // is a case-sensitive substring test against the text returned by Functions.getLetters. If
        // that text is empty, every row matches.
        filteredArray.clear();
        newText = Functions.getLetters(newText, getApplicationContext());
        for (HashMap<String, Object> map: array) {
            if (map.get("name").toString().contains(newText)) {
                filteredArray.add(map);
            }
        }

        adapter.notifyDataSetChanged();
        // Recomputed after filtering, so the total matches the narrowed list rather than the whole
        // load.
        refreshSumm();
        return false;
    }

    // inner Task
    private class GetDebts extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>>{
        private ProgressDialog Dialog = new ProgressDialog(CustomersDebtActivity.this, R.style.FinaDialog);

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... date) {
            try {
                return getData(date[0]);
            } catch (Exception e) {
                // Exceptions yield null, as a failed getData does, so the error toast appears.
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            Dialog.show();
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
            Dialog.dismiss();
            if(result != null) {
                array = result;
                // This is a copy, so search can clear and refill it without losing the rows held
                // in array.
                filteredArray = new ArrayList<>(result);
                adapter = new SimpleAdapter(CustomersDebtActivity.this, filteredArray, R.layout.customer_debt_list, from, to);
                lvCustdebt.setAdapter(adapter);
                refreshSumm();
            }
            else {
                Toast.makeText(CustomersDebtActivity.this, getResources().getString(R.string.chamotirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
            }
        }
    }
}
