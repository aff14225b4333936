/*
 * Shows a supervisor report whose rows depend on the distributor chosen in a spinner. onCreate
 * builds the screen through showScreen, attaches the selection listener and starts OnStaffTask,
 * which fetches the distributors in the background and puts a placeholder row first before giving
 * the spinner its adapter. Choosing any later row starts GetData with that row's "id". GetData
 * calls getRows off the UI thread, stores the result in array and calls refreshData to bind it to
 * the list. showScreen, getRows and refreshData are protected, so a subclass can change the
 * layout, data source and binding while keeping this flow.
 */
package fina.app.reports;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import fina.app.main.CustomTitle;
import fina.app.main.R;

import java.util.ArrayList;
import java.util.HashMap;

import sync.SyncModule;

/**
 * Supervisor report: the stock on the van of the distributor picked in the spinner.
 */
public class SupervisorDistrRestActivity extends CustomTitle {

	protected ListView lvMain;
	private Spinner spStaff;
	protected SimpleAdapter adapter;
	private SimpleAdapter sp_adapter;
	protected ArrayList<HashMap<String, Object>> array;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lvMain = showScreen();

		spStaff = (Spinner) findViewById(R.id.spinnerStaff);
		spStaff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the "----" placeholder: it loads nothing.
				if(position>0) {
					// The spinner items are the maps built by OnStaffTask, so getItem returns a
					// map with "id" and "name" keys; the cast relies on that.
					String i = ((HashMap<String, String>)sp_adapter.getItem(position)).get("id");
					// The id is the task's single param and reaches getRows as i[0].
					new GetData().execute(i);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// Runs after the listener is attached; the spinner has no adapter until this task's
		// onPostExecute sets sp_adapter, which the listener reads.
		new OnStaffTask().execute();
	}

	/** Sets this report's layout and title and returns its list. */
	protected ListView showScreen() {
		setContentView(R.layout.activity_supervisor_distr_rest);
		setHeaderTitle(getResources().getString(R.string.distributoris_nashtebi_bortze));
		return (ListView) findViewById(R.id.lvSupervisorDistrRest);
	}

	/** The report's rows for the distributor, as the service gives them. */
	protected ArrayList<HashMap<String, Object>> getRows(String distributor) {
		// Runs on the background thread inside GetData.doInBackground; subclasses override it to
		// ask the service for other rows.
		return new SyncModule(GetDataManager(), this).getBortRestByDistributor(distributor);
	}

	/**
	 * Binds the current array to the list, with each row's "name" and "rest" values filling the
	 * two text views of list_tara_rest; it is called only after array holds a non-null result.
	 */
	protected void refreshData() {
		String[] from = new String[] {"name", "rest"};
		int[] to = new int[] {R.id.cust_debt_list_txtName, R.id.cust_debt_list_txtAmount};
		adapter = new SimpleAdapter(this, array, R.layout.list_tara_rest, from, to);
		lvMain.setAdapter(adapter);
	}

	private class GetData extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {
		private ProgressDialog mDialog = new ProgressDialog(SupervisorDistrRestActivity.this, R.style.FinaDialog);

		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(String... i) {
			try {
				// Any exception from the service call becomes null, which onPostExecute reports
				// with a toast and leaves the list unchanged.
				return getRows(i[0]);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			mDialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			mDialog.show();
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
			mDialog.dismiss();
			if(result != null) {
				array = result;
				refreshData();
			} else {
				Toast.makeText(SupervisorDistrRestActivity.this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Fills the distributor spinner, with the placeholder first.
	 */
	private class OnStaffTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		private ProgressDialog mDialog = new ProgressDialog(SupervisorDistrRestActivity.this, R.style.FinaDialog);

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... n) {
			// A null result leaves the spinner without an adapter and shows no message.
			return new SyncModule(GetDataManager(), getApplicationContext()).GetDistributors();
		}

		@Override
		protected void onPreExecute() {
			mDialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			mDialog.show();
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			mDialog.dismiss();
			if(result != null) {
				HashMap<String, String> placeholder = new HashMap<String, String>();
				placeholder.put("id", "0");placeholder.put("name", "----");
				// Inserting at index 0 shifts every distributor down by one, so spinner position 3
				// maps to the third distributor returned, and the listener skips position 0 so
				// this row loads nothing.
				result.add(0, placeholder);
				sp_adapter = new SimpleAdapter(SupervisorDistrRestActivity.this, result, android.R.layout.simple_spinner_item,
						new String[] {"name"}, new int[] {android.R.id.text1});
				sp_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spStaff.setAdapter(sp_adapter);
			}
		}
	}
}
