package fina.app.reports;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fina.app.main.CustomTitle;
import fina.app.main.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import sync.SyncModule;

/**
 * Supervisor report: the debts of the customers of the distributor picked in the spinner, with
 * their codes and addresses and the total.
 */
public class SupervisorDistrRestByAddressActivity extends CustomTitle {

	private ListView lvMain;
	private Spinner spStaff;
	private TextView FullSum;
	private SimpleAdapter adapter, sp_adapter;
	private ArrayList<HashMap<String, Object>> array;
	DecimalFormat df = new DecimalFormat("#0.00");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_supervisor_distr_rest_by_address);
		setHeaderTitle(getResources().getString(R.string.distributoris_nashtebi_misamartebit));

		lvMain = (ListView) findViewById(R.id.lvSupervisorDistrRestByAddress);
		FullSum = (TextView) findViewById(R.id.txt_OperFullSum);

		spStaff = (Spinner) findViewById(R.id.spinnerStaff);
		spStaff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the "----" placeholder: it loads nothing.
				if(position>0) {
					String i = ((HashMap<String, String>)sp_adapter.getItem(position)).get("id");
					new GetData().execute(i);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		new OnStaffTask().execute();
	}

	private void refreshData() {
		String[] from = new String[] {"name", "code", "address", "amount"};
		int[] to = new int[] {R.id.distr_rest_list_txtName, R.id.distr_rest_list_txtCode,
				R.id.distr_rest_list_txtAddress, R.id.distr_rest_list_txtAmount};
		adapter = new SimpleAdapter(this, array, R.layout.list_distr_rest_by_address, from, to);
		lvMain.setAdapter(adapter);

		Double sum = 0.0;
		for (HashMap<String, Object> val : array)
			sum = sum + Double.valueOf(val.get("amount").toString());
		FullSum.setText(getResources().getString(R.string.grid_full_sum_title) + " " + df.format(sum));
	}

	private class GetData extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {
		private ProgressDialog mDialog = new ProgressDialog(SupervisorDistrRestByAddressActivity.this, R.style.FinaDialog);

		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(String... i) {
			try {
				array = new SyncModule(GetDataManager(), SupervisorDistrRestByAddressActivity.this).getCustomersDebtByDistributor(i[0]);
			} catch (Exception e) {
				array = null;
			}
			return array;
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
				refreshData();
			} else {
				Toast.makeText(SupervisorDistrRestByAddressActivity.this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Fills the distributor spinner, with the placeholder first.
	 */
	private class OnStaffTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		private ProgressDialog mDialog = new ProgressDialog(SupervisorDistrRestByAddressActivity.this, R.style.FinaDialog);

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... n) {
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
				result.add(0, placeholder);
				sp_adapter = new SimpleAdapter(SupervisorDistrRestByAddressActivity.this, result, android.R.layout.simple_spinner_item,
						new String[] {"name"}, new int[] {android.R.id.text1});
				sp_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spStaff.setAdapter(sp_adapter);
			}
		}
	}
}
