/*
 * Reuses the parent's spinner, tasks and array field and overrides only its three hooks.
 * showScreen loads this report's layout and also finds the total view, getRows asks the service
 * for the chosen distributor's customer debts, and refreshData binds four columns and writes their
 * sum.
 */
package fina.app.reports;

import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import fina.app.main.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import sync.SyncModule;

/**
 * Supervisor report: the debts of the customers of the distributor picked in the spinner, with
 * their codes and addresses and the total. The spinner and the loading are the van report's.
 */
public class SupervisorDistrRestByAddressActivity extends SupervisorDistrRestActivity {

	private TextView FullSum;
	DecimalFormat df = new DecimalFormat("#0.00");

	@Override
	protected ListView showScreen() {
		setContentView(R.layout.activity_supervisor_distr_rest_by_address);
		setHeaderTitle(getResources().getString(R.string.distributoris_nashtebi_misamartebit));

		ListView list = (ListView) findViewById(R.id.lvSupervisorDistrRestByAddress);
		// The parent's onCreate calls showScreen before any load can start, so FullSum is set
		// before refreshData first needs it.
		FullSum = (TextView) findViewById(R.id.txt_OperFullSum);
		return list;
	}

	@Override
	protected ArrayList<HashMap<String, Object>> getRows(String distributor) {
		return new SyncModule(GetDataManager(), this).getCustomersDebtByDistributor(distributor);
	}

	@Override
	protected void refreshData() {
		String[] from = new String[] {"name", "code", "address", "amount"};
		int[] to = new int[] {R.id.distr_rest_list_txtName, R.id.distr_rest_list_txtCode,
				R.id.distr_rest_list_txtAddress, R.id.distr_rest_list_txtAmount};
		adapter = new SimpleAdapter(this, array, R.layout.list_distr_rest_by_address, from, to);
		lvMain.setAdapter(adapter);

		Double sum = 0.0;
		// Each "amount" is parsed from its string form, so a missing key or non-numeric text
		// throws on the UI thread; amounts 12.5 and 7.25 show as 19.75, and an empty list shows
		// 0.00.
		for (HashMap<String, Object> val : array)
			sum = sum + Double.valueOf(val.get("amount").toString());
		FullSum.setText(getResources().getString(R.string.grid_full_sum_title) + " " + df.format(sum));
	}
}
