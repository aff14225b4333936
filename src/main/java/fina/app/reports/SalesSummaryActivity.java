/*
 * Shows sales totals for a date range chosen in two date fields. onCreate fills both fields with
 * today's date and starts a GetSalesSumary task; after that, any text change in either field
 * starts another task with both dates joined by ";". The task fetches rows through SyncModule off
 * the UI thread. On success it stores them in array and calls refreshData, which splits off the
 * last row as the grand total and binds the remaining rows to the list.
 */
package fina.app.reports;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import fina.app.main.CustomTitle;
import fina.app.main.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import sync.SyncModule;

import utils.DialogsForAll;

public class SalesSummaryActivity extends CustomTitle {

	private ListView lvSummIn;
	private ArrayList<HashMap<String, Object>> array;
	private SimpleAdapter adapter;

	private TextView DateFrom,DateTo,SalesFullSum;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sales_summary);
		setHeaderTitle(getResources().getString(R.string.gaxidvebi_jamuri));

		lvSummIn = (ListView)findViewById(R.id.lvSalesSummary);
		SalesFullSum = (TextView)findViewById(R.id.txt_OperFullSum);

		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		

		DateFrom = (TextView) findViewById(R.id.edit_txt_StartDate);
		
		DateTo = (TextView) findViewById(R.id.edit_txt_EndDate);
		// The text is set before the watcher is attached, so filling in the default date does not
		// start a fetch of its own; the single initial fetch is the explicit call at the end of
		// onCreate.
		DateTo.setText(df.format(c.getTime()));
		DateTo.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(android.text.Editable s) {				
				// Each change starts a new task, so several can run at once; each one replaces
				// array and rebuilds the list when it finishes, so whichever finishes last decides
				// what is shown.
				new GetSalesSumary().execute(DateFrom.getText().toString()+";"+DateTo.getText().toString());				
			}
		});

		DateFrom.setText(df.format(c.getTime()));
		DateFrom.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(android.text.Editable s) {
				new GetSalesSumary().execute(DateFrom.getText().toString()+";"+DateTo.getText().toString());				
			}
		});		
		
		new GetSalesSumary().execute(DateFrom.getText().toString()+";"+DateTo.getText().toString());
	}
	
	public void edit_txt_StartDate_Click(View v) { showPayDate(DateFrom);}
	public void edit_txt_EndDate_Click(View v) { showPayDate(DateTo); }

	/**
	 * The dialog is handed the target field, and any text change made to that field fires its
	 * watcher, which fetches the summary again.
	 */
	private void showPayDate(TextView view) {
		DialogsForAll DP = new DialogsForAll(this,GetDataManager());
		DP.ShowDateTimeDialog(getResources().getString(R.string.tarigi), view);
	}

	private void refreshData() {

		String[] from = new String[] {"name","amount"};
		int[] to = new int[]{R.id.sales_summ_list_txtName, R.id.sales_summ_list_txtAmount};

		// the last row carries the overall total
		HashMap<String, Object> totalRow =  array.remove(array.size()-1);
		// The total is read from the row's "summ" key, while the other rows are bound by "name"
		// and "amount"; removing the total row first keeps it out of the list.
		String total = totalRow.get("summ").toString();
		adapter = new SimpleAdapter(this, array, R.layout.sales_summary_list, from, to);
		lvSummIn.setAdapter(adapter);
		SalesFullSum.setText(getResources().getString(R.string.grid_full_sum_title)+" "+total);

	}

	private ArrayList<HashMap<String, Object>> getData(String _dateFrom, String _dateTo){

		SyncModule SM = new SyncModule(GetDataManager(), this);
		return SM.getSalesSummary(_dateFrom, _dateTo);
	}


	/**
	 * Fetches the summary off the UI thread; onPostExecute stores the result in the activity's
	 * array field, which refreshData reads.
	 */
	private class GetSalesSumary extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {

		private ProgressDialog Dialog = new ProgressDialog(SalesSummaryActivity.this,R.style.FinaDialog);

		protected ArrayList<HashMap<String, Object>> doInBackground(String... values) {
			try {
				// The argument has the form "from;to", and yyyy-MM-dd dates contain no ";", so the
				// split gives exactly two parts. Any exception here or in the fetch becomes null,
				// which onPostExecute reports with a toast.
				String[] params = values[0].split(";");
				return getData(params[0],params[1]);
			}
			catch (Exception e) {
				return null;
			}
		}
		@Override
		protected void onPreExecute() {
			Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			Dialog.show();
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, Object>> array) {
			Dialog.dismiss();
			if(array!=null){
				// The parameter shadows the field, hence the qualified assignment; refreshData
				// reads the field.
				SalesSummaryActivity.this.array = array;
				refreshData();
			}
			else
			{
				Toast.makeText(SalesSummaryActivity.this, getResources().getString(R.string.chamotirtva_ver_shesrulda), Toast.LENGTH_LONG).show();		
			}
		}

	}


}
