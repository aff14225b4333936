/*
 * Shows a customer's tara rest per item for a chosen date, with a total underneath. onCreate reads
 * the customer id from the intent extras, puts today's date in the date field and starts a
 * GetDebts task. Every later change of that field's text starts another task. The task fetches
 * rows through SyncModule off the main thread, and onPostExecute stores them in array and rebuilds
 * the list and total through refreshData.
 */
package fina.app.reports;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import fina.app.main.CustomTitle;
import fina.app.main.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import sync.SyncModule;

import utils.DialogsForAll;

public class TaraRestActivity extends CustomTitle {

    private ListView lvTaraRest;

    private TextView Date;
    private TextView FullSum;
    private String id;

    private ArrayList<HashMap<String, Object>> array;
    private SimpleAdapter adapter;
    /**
     * Total format with at least one integer digit and exactly two decimals, so 3.5 becomes "3.50"
     * and 0 becomes "0.00".
     */
    DecimalFormat df = new DecimalFormat("#0.00");

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_tara_rest);
        setHeaderTitle(getResources().getString(R.string.taras_nashtebi));
        lvTaraRest = (ListView) findViewById(R.id.lvTaraRest);
        FullSum = (TextView) findViewById(R.id.txt_OperFullSum);

        // Needs a customer_id extra in the starting intent; the value may be of any type, as only
        // its string form is used.
        id = getIntent().getExtras().get("customer_id").toString();
        Calendar currDate = Calendar.getInstance();
        Date = (TextView) findViewById(R.id.txt_CustDebtDate);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // The text is set before the watcher is attached, so this does not start a task; the
        // explicit execute at the end of onCreate makes the first load.
        Date.setText(df.format(currDate.getTime()));

        Date.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Each change starts a separate task that reads the field's current text together
                // with the customer id.
                new GetDebts().execute(new String[]{Date.getText().toString(), id});

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        new GetDebts().execute(new String[]{Date.getText().toString(), id});

    }

    public void getDate_Click(View v) {
        showDate(Date);
    }

    private void showDate(TextView date) {
        // The date field itself is passed to the dialog helper, so the watcher attached in
        // onCreate reacts if its text changes.
        DialogsForAll dlg = new DialogsForAll(this, GetDataManager());
        dlg.ShowDateTimeDialog(getResources().getString(R.string.gadaxdis_tarigi), date);
    }


    private class GetDebts extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {

        /**
         * Created with the task, so each execution has its own dialog, shown in onPreExecute and
         * dismissed in onPostExecute on both outcomes.
         */
        private ProgressDialog Dialog = new ProgressDialog(TaraRestActivity.this, R.style.FinaDialog);

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... params) {
            try {
                // The rows go to onPostExecute, which hands them to refreshData; any exception
                // yields null, which onPostExecute reports with a toast.
                return getData(params[0], params[1]);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            Dialog.show();
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
            Dialog.dismiss();
            if (result != null) {
                array = result;
                refreshData();
            } else {
                Toast.makeText(TaraRestActivity.this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
            }

        }
    }

    private ArrayList<HashMap<String, Object>> getData(String date, String localCustId) {
        // Distributor id and GroupTara are read from stored parameters on every call, so a changed
        // setting takes effect on the next load.
        String distributorID = GetDataManager().GetParamValue("distributorID");
        String groupTara = GetDataManager().GetParamValue("GroupTara");
        return new SyncModule(GetDataManager(), this).getTaraRest(date, distributorID, localCustId, groupTara);
    }

    private void refreshData() {
        String[] from = new String[]{"name", "rest"};
        int[] to = new int[]{R.id.cust_debt_list_txtName, R.id.cust_debt_list_txtAmount};
        // A new adapter is built on every load, binding name and rest of each row map to the two
        // text views of list_tara_rest.
        adapter = new SimpleAdapter(this, array, R.layout.list_tara_rest, from, to);
        lvTaraRest.setAdapter(adapter);
        Double sum = 0.0;
        // Each row needs a rest value whose string form parses as a double. For example, rests 2.5
        // and 1 give a sum of 3.5, shown as the title text, a space and "3.50"; an empty result
        // shows an empty list and 0.00.
        for (HashMap<String, Object> val : array)
            sum = sum + Double.valueOf(val.get("rest").toString());
        FullSum.setText(getResources().getString(R.string.grid_full_sum_title) + " " + df.format(sum));

    }

}
