/*
 * Shows a customer's account movements and opening and closing balances between two dates, for the
 * customer id passed as the "customer_id" extra. The dates default to one month back through
 * today, and every later change to either date text starts a new GetCustomerCycle task. That task
 * fetches rows through SyncModule, takes the first row as the balances and hands the rest to
 * refreshData, which binds the list and positions the balance labels. A long press on a row looks
 * up the matching document by amount, date and, for some types, waybill number, then opens the
 * activity that edits that document type.
 */
package fina.app.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

public class CustomerCycleActivity extends CustomTitle {

	private ListView lvCycle;
	private SimpleAdapter adapter;
	private ArrayList<HashMap<String, Object>> array;
	/**
	 * Holds "start_amount" and "end_amount"; it is assigned in doInBackground and read by
	 * refreshData after the task finishes.
	 */
	HashMap<String, Object> deb_credit;
	private TextView endDate, startDate;
	private String id;
	/**
	 * Three fixed decimals, so -12.5 is shown as "-12.500".
	 */
	DecimalFormat df = new DecimalFormat("#0.000");


	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Replaces the layout that CustomTitle.onCreate set.
		setContentView(R.layout.customer_cycle);
		setHeaderTitle(getResources().getString(R.string.brunva));
		lvCycle = (ListView) findViewById(R.id.lvCustomerCycle);
		Dates();
		id = getIntent().getExtras().get("customer_id").toString();
		if(id==null) return;
		// The first fetch starts here; Dates attaches its watchers only after filling in the
		// default dates, so those defaults do not start a fetch of their own.
		new GetCustomerCycle().execute(id,startDate.getText().toString(),endDate.getText().toString());
	}

	private void Dates()
	{
		startDate = (TextView) findViewById(R.id.edit_txt_StartDate);
		endDate = (TextView) findViewById(R.id.edit_txt_EndDate);
		Calendar cal = Calendar.getInstance();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		endDate.setText(dateFormat.format(cal.getTime()));
		// Stepping back one calendar month sets the default start date one month before today.
		cal.add(Calendar.MONTH, -1);
		startDate.setText(dateFormat.format(cal.getTime()));

		startDate.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// A new task starts on every text change. Earlier tasks are not cancelled, and
				// each one overwrites the list when it finishes.
				new GetCustomerCycle().execute(id,s.toString(),endDate.getText().toString());
			}
		});

		endDate.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				new GetCustomerCycle().execute(id,startDate.getText().toString(),s.toString());
			}
		});

	}

	/**
	 * The purpose text is compared with localized string resources, and an unmatched purpose falls
	 * through to customer orders. Each query uses limit 1, so when several documents share the
	 * same values, only the first match opens. Money-in and return rows are matched on pay_amount,
	 * while product-out and order rows are matched on amount.
	 */
	private void ShowReportDoc(String wabelNum,String date,String purpose,String amount,String pay_amount)
	{
		int generalID=0;
		Intent intent=null;
		if(purpose.contentEquals(getResources().getString(R.string.migebuli_tanxebi)))
		{//money in
			generalID=GetDataManager().GetIntegerValue("select t0._id from generaldocs as t0 inner join moneyin as t1 on t1.general_id=t0._id where t1.amount=? and t0.tdate=? limit 1",new String[]{pay_amount,date});
			intent=new Intent(CustomerCycleActivity.this,MoneyInActivity.class);
		}
		else if(purpose.contentEquals(getResources().getString(R.string.gayidvebi)))
		{//products out
			// ifnull makes a document with no waybill number compare equal to an empty wabelNum.
			generalID=GetDataManager().GetIntegerValue("select t0._id from generaldocs as t0 inner join productsout as t1 on t1.general_id=t0._id where t1.amount=? and t0.tdate=? and ifnull(t1.wabel_num,'')=? limit 1",new String[]{amount,date,wabelNum});
			intent=new Intent(CustomerCycleActivity.this,ProductOutActivity.class);
		}
		else if(purpose.contentEquals(getResources().getString(R.string.dabrunebebis_sia)))
		{
			//customer returns
			generalID=GetDataManager().GetIntegerValue("select t0._id from generaldocs as t0 inner join customerreturn as t1 on t1.general_id=t0._id where t1.amount=? and t0.tdate=? and ifnull(t1.wabel_num,'')=? limit 1",new String[]{pay_amount,date,wabelNum});
			intent=new Intent(CustomerCycleActivity.this,CustomerReturnActivity.class);
		}
		else
		{//customers  orders
			generalID=GetDataManager().GetIntegerValue("select t0._id from generaldocs as t0 inner join customerorders as t1 on t1.general_id=t0._id where t1.amount=? and t0.tdate=? limit 1",new String[]{amount,date});
			intent=new Intent(CustomerCycleActivity.this,CustomerOrderActivity.class);
		}

		// A zero id is treated as no match, and no activity opens.
		if(generalID!=0)
		{
			intent.putExtra("general_id", generalID);
			startActivity(intent);
		}
	}

	private void refreshData()
	{
		String[] from = { "date", "purpose", "amount","pay_amount","waybill_num","full_date" };
		int[] to = { R.id.cust_cycle_list_txtDate,
				R.id.cust_cycle_list_txtPurpose, R.id.cust_cycle_list_txtAmount,
				R.id.cust_cycle_list_payAmount, R.id.cust_cycle_list_waybillNum,
				R.id.cust_cycle_list_txt_fullDate};
		// A new adapter is built for each fetch. Each key in from fills the view id at the same
		// position in to.
		adapter = new SimpleAdapter(CustomerCycleActivity.this,
				array, R.layout.customer_cycle_list, from, to);
		lvCycle.setAdapter(adapter);
		lvCycle.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int position, long id) {
				HashMap<String, Object> obj=array.get(position);

				ShowReportDoc(
						obj.get("waybill_num").toString(),
						obj.get("full_date").toString(),
						obj.get("purpose").toString(),
						obj.get("amount").toString(),
						obj.get("pay_amount").toString()

				);
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		// A missing deb_credit, for example after an empty result, or an unparsable amount is
		// caught and logged here. The list stays bound, but the balance labels keep their old
		// values.
		try {
			TextView txtStartAmount = (TextView) findViewById(R.id.txt_StartAmount), txtEndAmount = (TextView) findViewById(R.id.txtEndAmount);
			double StartAmount = Double.valueOf(deb_credit.get("start_amount")
					.toString());
			double EndAmount = Double.valueOf(deb_credit.get("end_amount")
					.toString());

			txtStartAmount.setText(" " + df.format(StartAmount));
			txtEndAmount.setText(" " + df.format(EndAmount));
			LinearLayout.LayoutParams startAmountPrms = (LinearLayout.LayoutParams) txtStartAmount
					.getLayoutParams();

			LinearLayout.LayoutParams endAmountPrms = (LinearLayout.LayoutParams) txtEndAmount
					.getLayoutParams();

			// Density turns the dp margins into pixels, so at density 2.0 a negative amount gets
			// 250 px and any other amount gets 150 px.
			float d = Functions.getDensity(this);
			int margin = 0;
			// negative amounts get a wider left margin
			if (StartAmount < 0)

				margin = (int) (125 * d);
			else
				margin = (int) (75 * d);

			startAmountPrms.setMargins(margin, 0, 0, 0);
			txtStartAmount.setLayoutParams(startAmountPrms);

			if (EndAmount < 0)
				margin = (int) (125 * d);
			else
				margin = (int) (75 * d);

			endAmountPrms.setMargins(margin, 0, 0, 0);
			txtEndAmount.setLayoutParams(endAmountPrms);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class GetCustomerCycle extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {

		private ProgressDialog Dialog = new ProgressDialog(
				CustomerCycleActivity.this,R.style.FinaDialog);

		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(String... param){
			// This runs off the UI thread, so its rows stay in this local until onPostExecute hands
			// them to the field that refreshData and the long press read.
			ArrayList<HashMap<String, Object>> array;
			try {
				array = getData(param[0],param[1],param[2]);
				if(array.size()>0)
				{
					// first row carries the start and end balances
					deb_credit = array.get(0);
					array.remove(0);
				}
			} catch (Exception e) {
				// A failed fetch returns null, which onPostExecute reports with a toast instead of
				// touching the list.
				array = null;
			}

			return array;
		}

		@Override
		protected void onPreExecute() {

			Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			Dialog.show();
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, Object>> result)
		{
			// The progress dialog is dismissed before the branch, so it closes on success and on
			// failure alike.
			Dialog.dismiss();

			if (result != null)
			{
				array = result;
				refreshData();
			}
			else
				Toast.makeText(
						CustomerCycleActivity.this,getResources().getString(R.string.chamotirtva_ver_shesrulda)
						,Toast.LENGTH_LONG).show();
		}
	}

	private ArrayList<HashMap<String, Object>> getData(String customerID, String from_date, String to_date) {
		// SyncCusrtomerCycle takes the two dates first and the customer id last, which is the
		// reverse of this method's parameter order.
		return new SyncModule(GetDataManager(), this).SyncCusrtomerCycle(from_date, to_date, customerID);
	}

	/**
	 * Opens the date picker for the start date. Any change it makes to the text fires the watcher
	 * from Dates and starts a new fetch.
	 */
	public void edit_txt_StartDate_Click(View view)
	{
		showPayDate(startDate);
	}

	public void edit_txt_EndDate_Click(View view)
	{
		showPayDate(endDate);
	}

	private void showPayDate(TextView editText)
	{
		DialogsForAll dialogsForAll=new DialogsForAll(CustomerCycleActivity.this,GetDataManager());
		dialogsForAll.ShowDateTimeDialog(getResources().getString(R.string.gadaxdis_tarigi),editText);
	}


}
