/*
 * Lists payments received in a date range and shows their total. The end date defaults to today
 * and the start date to one month earlier; editing either field starts a GetSummIn task with
 * "from;to". The task fetches rows through SyncModule in the background. On success refreshData
 * binds the rows to the list and adds up their "amount" values into the total label.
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

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import sync.SyncModule;

import utils.DialogsForAll;

public class SummInActivity extends CustomTitle {

	private ListView lvSummIn;
	private ArrayList<HashMap<String, Object>> array;
	private SimpleAdapter adapter;

	private TextView DateFrom,DateTo,FullSum;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.summ_in);
		setHeaderTitle(getResources().getString(R.string.mighebuli_tanxebi));

		lvSummIn = (ListView)findViewById(R.id.lvSummIn);

		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");


		DateFrom = (TextView) findViewById(R.id.edit_txt_StartDate);
		FullSum = (TextView)findViewById(R.id.txt_OperFullSum);
		
		DateTo = (TextView) findViewById(R.id.edit_txt_EndDate);
		// The default is set before the watcher is attached, so it does not trigger a fetch.
		DateTo.setText(df.format(c.getTime()));
		DateTo.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(android.text.Editable s) {				
				new GetSummIn().execute(DateFrom.getText().toString()+";"+DateTo.getText().toString());				
			}
		});

		// The calendar is shifted only after DateTo has taken today's date, so the default range
		// is the month up to today; Calendar clamps the day to the end of a shorter month.
		c.add(Calendar.MONTH, -1);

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
				new GetSummIn().execute(DateFrom.getText().toString()+";"+DateTo.getText().toString());				
			}
		});		

		// The single initial fetch; neither default triggered one, because both watchers were
		// attached after the text was set.
		new GetSummIn().execute(DateFrom.getText().toString()+";"+DateTo.getText().toString());
	}

	public void edit_txt_StartDate_Click(View v) { showPayDate(DateFrom);}
	public void edit_txt_EndDate_Click(View v) { showPayDate(DateTo); }

	private void showPayDate(TextView view) {
		DialogsForAll DP = new DialogsForAll(this,GetDataManager());
		DP.ShowDateTimeDialog(getResources().getString(R.string.tarigi), view);
	}

	private void refreshData() {

		String[] from = new String[] {"date","customer","amount"};
		int[] to = new int[]{R.id.summ_in_list_txtDate, R.id.summ_in_list_txtCustomer, R.id.summ_in_list_txtAmount};

		adapter = new SimpleAdapter(this, array, R.layout.summ_in_list, from, to);
		lvSummIn.setAdapter(adapter);
		
		// The sum runs over every row in the adapter, and each "amount" must be numeric text for
		// Double.valueOf. The result is rounded to two decimals: amounts 3 and 4.5 give "7.50",
		// and an empty result gives "0.00".
		double sum = 0;	
		for(int i = 0; i<adapter.getCount(); i++)
		{			
			HashMap<String, Object> item = (HashMap<String, Object>)adapter.getItem(i);
			double amount = Double.valueOf(item.get("amount").toString());
			sum+=amount;
		}
		FullSum.setText(getResources().getString(R.string.grid_full_sum_title)+" "+new DecimalFormat("#0.00").format(sum));

	}

	private ArrayList<HashMap<String, Object>> getData(String _dateFrom, String _dateTo){

		SyncModule SM = new SyncModule(GetDataManager(), this);
		return SM.getSummIn(_dateFrom, _dateTo);
	}
	private class GetSummIn extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {

		private ProgressDialog Dialog = new ProgressDialog(SummInActivity.this,R.style.FinaDialog);

		/**
		 * Splits "from;to"; a missing part or any fetch error returns null, which onPostExecute
		 * turns into a failure toast without touching the list.
		 */
		protected ArrayList<HashMap<String, Object>> doInBackground(String... values) {
			try {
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

			if(array!=null) {
				// Assigns the field that refreshData reads; the parameter shadows it.
				SummInActivity.this.array = array;
				refreshData();
			}
			else
			{
				Toast.makeText(SummInActivity.this, getResources().getString(R.string.chamotirtva_ver_shesrulda), 
						Toast.LENGTH_LONG).show();
			}
		}

	}
}
