/*
 * Lists customer inventory entries between two dates with their total amount, and opens the
 * money-in screen for a tapped entry. Both date fields start at today in yyyy-MM-dd. After each
 * text change of either field, a GetCustomerInventories task joins the two dates with ";" and
 * fetches rows through SyncModule in the background. On the UI thread it then stores the rows in
 * array and calls refreshData, which rebuilds the adapter and the sum. The click listener reads
 * from array, so it relies on array being the same list the adapter shows.
 */
package fina.app.reports;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import fina.app.main.CustomTitle;
import fina.app.main.MoneyInActivity;
import fina.app.main.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import sync.SyncModule;

import utils.DialogsForAll;

public class CustomerInventoriesActivity extends CustomTitle {
    private ArrayList<HashMap<String, Object>> array;
    private ListView lvMain;
    private TextView FullSum, DateFrom, DateTo;
    private SimpleAdapter adapter;
    /**
     * Sends the tapped row's customer and amount, in that order, as a two-element string list
     * under the "dataInventory" extra. The position matches array because refreshData builds the
     * adapter directly on array.
     */
    AdapterView.OnItemClickListener lv_Click = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            ArrayList<String> data = new ArrayList<String>();
            data.add(array.get(position).get("customer").toString());
            data.add(array.get(position).get("amount").toString());
            Intent intent = new Intent(CustomerInventoriesActivity.this, MoneyInActivity.class);
            intent.putExtra("dataInventory", data);
            startActivity(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_inventory_report);
        setHeaderTitle(getResources().getString(R.string.myidvelis_agcerebi));
        lvMain = (ListView)findViewById(R.id.lvCustomerInvReport);
        lvMain.setOnItemClickListener(lv_Click);
        FullSum = (TextView) findViewById(R.id.txt_OperFullSum);

        Calendar currDate = Calendar.getInstance();
        DateFrom = (TextView) findViewById(R.id.edit_txt_StartDate);
        DateTo =  (TextView) findViewById(R.id.edit_txt_EndDate);
        // Set before its watcher is attached, so filling in the starting date does not trigger a
        // load.
        DateTo.setText(new SimpleDateFormat("yyyy-MM-dd").format(currDate.getTime()));
        DateTo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Every change, including one arriving through the date dialog, starts its own
                // task with the current pair of dates.
                new GetCustomerInventories().execute(DateFrom.getText().toString()+";"+DateTo.getText().toString());
            }
        });

        // Also set before its own watcher exists. DateTo's watcher listens only to DateTo, so this
        // set does not fire it either, and the explicit execute below is the single first load.
        DateFrom.setText(new SimpleDateFormat("yyyy-MM-dd").format(currDate.getTime()));
        DateFrom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                new GetCustomerInventories().execute(DateFrom.getText().toString()+";"+DateTo.getText().toString());
            }
        });
        new GetCustomerInventories().execute(DateFrom.getText().toString()+";"+DateTo.getText().toString());
    }

    public void edit_txt_StartDate_Click(View cmd) {
        showPayDate(DateFrom);
    }

    public void edit_txt_EndDate_Click(View cmd) {
        showPayDate(DateTo);
    }

    /**
     * The field is handed to the dialog, so any value the dialog writes there fires that field's
     * watcher and reloads the report.
     */
    private void showPayDate(final TextView date){
        DialogsForAll DilVar = new DialogsForAll(this, GetDataManager());
        DilVar.ShowDateTimeDialog(getResources().getString(R.string.tarigi), date);
    }

    private void refreshData(){
        String [] fromColumns = {"date","customer","amount"};
        adapter = new SimpleAdapter(this, array, R.layout.summ_in_list, fromColumns, new int[] {R.id.summ_in_list_txtDate, R.id.summ_in_list_txtCustomer, R.id.summ_in_list_txtAmount});
        lvMain.setAdapter(adapter);

        // Sums the "amount" strings parsed as doubles. For example, 10.5 and 2.25 give 12.75,
        // shown as "12.75". An empty list shows "0.00", and the "#0.00" pattern rounds to two
        // places using DecimalFormat's default half-even mode.
        double summ = 0d;
        for(int i = 0; i< adapter.getCount(); i++){
            summ += Double.valueOf(((HashMap) adapter.getItem(i)).get("amount").toString());
        }
        FullSum.setText(getResources().getString(R.string.grid_full_sum_title) + " " + new DecimalFormat("#0.00").format(summ));
    }

    private ArrayList<HashMap<String, Object>> getData(String dateFrom, String dateTo) {
        SyncModule SyncObj = new SyncModule(GetDataManager(), this);
        return  SyncObj.getCustomerInventories( dateFrom, dateTo);
    }

    // inner Task
    private class GetCustomerInventories extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>>{
        private ProgressDialog Dialog = new ProgressDialog(CustomerInventoriesActivity.this, R.style.FinaDialog);
        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... dates) {
            try {
                // The single argument is "from;to", so split puts the start date at index 0 and
                // the end date at index 1.
                String [] dt = dates[0].split(";");
                // The rows go to onPostExecute, which sets array on the UI thread for refreshData.
                return getData(dt[0],dt[1]);
            } catch (Exception e) {
                // On failure the result is null, and onPostExecute shows the error toast instead
                // of refreshing.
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
                refreshData();
            }
            else {
                Toast.makeText(CustomerInventoriesActivity.this, getResources().getString(R.string.chamotirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
            }
        }
    }
}
