/*
 * Lists the sums collected between two dates and the total of their amounts. onCreate sets both
 * date fields to today and then attaches one TextWatcher to both, so each later edit of either
 * field starts GetTanxisAmogebisReestri with the param "from;to". One explicit call at the end of
 * onCreate does the first load. The click handlers open the shared date dialog on the matching
 * field, and any text it writes there triggers the reload. The task splits the param and calls
 * getData off the UI thread; on success it stores array and calls refreshData, which binds the
 * rows and writes the total.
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

/**
 * Lists the sums the distributor collected between two dates, with their total; reloads on each
 * date change.
 */
public class TanxisAmogebisReestrActivity extends CustomTitle {

    private ListView lvTanxisAmogebisReestr;
    private SimpleAdapter adapter;

    private TextView DateFrom;
    private TextView DateTo;
    private TextView FullSum;

    private ArrayList<HashMap<String, Object>> array;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tanxis_amogebis_reestr);
        setHeaderTitle(getResources().getString(R.string.tanxis_amogebis_reestri));

        lvTanxisAmogebisReestr = (ListView) findViewById(R.id.lvTanxisAmogebisReestr);
        FullSum = (TextView) findViewById(R.id.txt_OperFullSum);

        Calendar currDate = Calendar.getInstance();
        // Both default dates are formatted with the yyyy-MM-dd pattern.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        DateFrom = (TextView) findViewById(R.id.edit_txt_StartDate);
        DateTo = (TextView) findViewById(R.id.edit_txt_EndDate);

        // Both dates default to today; they are set before the watchers, so only the call at the
        // end of onCreate loads first.
        DateTo.setText(df.format(currDate.getTime()));
        DateFrom.setText(df.format(currDate.getTime()));

        // One watcher serves both fields and always reads both, so a change to either field sends
        // the whole current range.
        TextWatcher reload = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                new GetTanxisAmogebisReestri().execute(DateFrom.getText().toString() + ";" + DateTo.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        DateTo.addTextChangedListener(reload);
        DateFrom.addTextChangedListener(reload);

        // Needed because the defaults were set before the watchers existed, so setting them
        // started no load.
        new GetTanxisAmogebisReestri().execute(DateFrom.getText().toString() + ";" + DateTo.getText().toString());
    }

    public void edit_txt_StartDate_Click(View v) {
        showPayDate(DateFrom);
    }

    public void edit_txt_EndDate_Click(View v) {
        showPayDate(DateTo);
    }

    /**
     * The TextView passed in decides whether the start or the end of the range is edited.
     */
    private void showPayDate(TextView date) {
        DialogsForAll dlg = new DialogsForAll(this, GetDataManager());
        dlg.ShowDateTimeDialog(getResources().getString(R.string.tarigi), date);
    }

    private void refreshData() {

        String[] from = new String[]{"date", "customer", "amount"};
        int[] to = new int[]{R.id.summ_in_list_txtDate, R.id.summ_in_list_txtCustomer, R.id.summ_in_list_txtAmount};
        adapter = new SimpleAdapter(this, array, R.layout.summ_in_list, from, to);
        lvTanxisAmogebisReestr.setAdapter(adapter);

        // Rows with amounts 100 and 25.5 give 125.5, shown as 125.50; an empty register shows
        // 0.00, and a missing or non-numeric "amount" throws on the UI thread.
        double sum = 0;
        for (HashMap<String, Object> item : array)
            sum = sum + Double.valueOf(item.get("amount").toString());
        FullSum.setText(getResources().getString(R.string.grid_full_sum_title) + " " + new DecimalFormat("#0.00").format(sum));
    }

    private ArrayList<HashMap<String, Object>> getData(String startDate, String endDate) {
        return new SyncModule(GetDataManager(), this).getTanxisAmogebisReestri(startDate, endDate);
    }

    /**
     * Loads the register for a date range; the single param is "from;to".
     */
    private class GetTanxisAmogebisReestri extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {

        /**
         * Each task has its own dialog, shown in onPreExecute and dismissed in onPostExecute
         * whether or not the load succeeded.
         */
        private ProgressDialog Dialog = new ProgressDialog(TanxisAmogebisReestrActivity.this, R.style.FinaDialog);

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... params) {
            try {
                // Splitting on ";" gives dates[0] as the start and dates[1] as the end; a param
                // without a second part throws, and the catch below turns that into null.
                String[] dates = params[0].split(";");
                return getData(dates[0], dates[1]);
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
            // Null here covers both an exception in doInBackground and a null list from the
            // service, and either case leaves the previous list and total on screen.
            if (result != null) {
                array = result;
                refreshData();
            } else {
                Toast.makeText(TanxisAmogebisReestrActivity.this, getResources().getString(R.string.chamotirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
            }
        }
    }
}
