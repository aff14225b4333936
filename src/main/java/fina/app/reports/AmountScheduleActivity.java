/*
 * Shows an amount schedule report. On start, a background task loads the list of schedules into a
 * spinner, and picking a spinner entry starts a second task that loads that schedule's rows for
 * the current distributor into the list. Both tasks build a SyncModule from the data manager in
 * the background and pass the results back to the UI thread in onPostExecute, which replaces the
 * adapters. The search box filters the loaded rows by name: filteredArray is the list the row
 * adapter displays, while array keeps every row of the last load, so each query starts again from
 * the full set.
 */
package fina.app.reports;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import fina.app.main.CustomTitle;
import fina.app.main.R;

import java.util.ArrayList;
import java.util.HashMap;

import sync.SyncModule;

import utils.Functions;

public class AmountScheduleActivity extends CustomTitle implements SearchView.OnQueryTextListener {
    private ListView lv;
    /**
     * Parallel arrays: the row map key at each index of from is shown in the view with the id at
     * the same index of to, so both must keep the same length and order.
     */
    private String[] from;
    private int[] to;
    private SimpleAdapter adapter;
    private String mStaffId;
    Spinner spinner;
    /**
     * Rows of the schedule list. The spinner position passed to onItemSelected indexes this list,
     * so it must hold the same rows, in the same order, as the spinner adapter.
     */
    private ArrayList<HashMap<String, Object>> spinnerArray;
    private ArrayList<HashMap<String, Object>> filteredArray;
    private ArrayList<HashMap<String, Object>> array;
    private SearchView mSearchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amountschedule);
        setHeaderTitle(getResources().getString(R.string.tanxis_gegma));
        lv = (ListView) findViewById(R.id.lvAmountSchedule);

        // Read once here and passed to every schedule flow request made through getData.
        mStaffId = GetDataManager().GetParamValue("distributorID");

        spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The chosen row's "id" value is the schedule key sent to getAmountScheduleFlow.
                // Each selection starts a fresh task, which replaces the list when it finishes.
                new GetScheduleFlowTask().execute(spinnerArray.get(i).get("id").toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        from = new String[] {"name", "amount", "done_amount", "diff", "probable"};
        to = new int[] {R.id.amount_schedule_list_name, R.id.amount_schedule_list_amount,
                R.id.amount_schedule_list_done_amount, R.id.amount_schedule_list_diff, R.id.amount_schedule_list_probable};

        // The spinner has no adapter until this task finishes, so no row load can start before the
        // schedules arrive.
        new GetSchedulesTask().execute();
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
        // Filters in place on the same list the adapter was given, so notifyDataSetChanged is
        // enough to redraw. The match is a case-sensitive substring test on the text returned by
        // Functions.getLetters. If that text is empty, contains matches every name and the full
        // list comes back.
        filteredArray.clear();
        newText = Functions.getLetters(newText, getApplicationContext());
        for (HashMap<String, Object> map: array) {
            if (map.get("name").toString().contains(newText)) {
                filteredArray.add(map);
            }
        }

        adapter.notifyDataSetChanged();
        return false;
    }

    private ArrayList<HashMap<String, Object>> getData(String schedule) {
        SyncModule obj = new SyncModule(GetDataManager(), this);
        return obj.getAmountScheduleFlow(schedule, mStaffId);
    }

    private class GetScheduleFlowTask extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {
        private ProgressDialog Dialog = new ProgressDialog(AmountScheduleActivity.this, R.style.FinaDialog);

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... schedule) {
            // Any exception becomes null, as a failed getData does, so onPostExecute shows the
            // error toast.
            try {
                return getData(schedule[0]);
            } catch (Exception e) {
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
                // This is a copy, so clearing it during a search leaves array intact. A new
                // adapter is built for each load because the previous one still points at the old
                // list.
                filteredArray = new ArrayList<>(result);
                adapter = new SimpleAdapter(AmountScheduleActivity.this, filteredArray, R.layout.list_amountschedule, from, to);
                lv.setAdapter(adapter);
            } else {
                Toast.makeText(AmountScheduleActivity.this, getResources().getString(R.string.chamotirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
            }
        }
    }

    private class GetSchedulesTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> {
        private ProgressDialog Dialog = new ProgressDialog(AmountScheduleActivity.this, R.style.FinaDialog);

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(Void... nothing) {
            try {
                SyncModule obj = new SyncModule(GetDataManager(), getApplicationContext());
                return obj.getAmountSchedules();
            } catch (Exception e) {
                // Unlike the flow task, a failure here yields an empty list rather than null.
                // onPostExecute then installs an empty spinner and shows no toast.
                return new ArrayList<>();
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
                spinnerArray = result;
                // This local adapter shows only each row's "name" in the spinner and shadows the
                // field, which stays the row list adapter. Once a non-empty adapter is set, the
                // spinner selects position 0 and normally calls onItemSelected, which loads the
                // first schedule's rows.
                SimpleAdapter adapter = new SimpleAdapter(AmountScheduleActivity.this, result, android.R.layout.simple_spinner_item, new String[] {"name"}, new int[] {android.R.id.text1});
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
            }
        }
    }
}
