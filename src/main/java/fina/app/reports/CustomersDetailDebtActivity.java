/*
 * Shows a per-customer debt turnover for one distributor over a date range, and can print it. On
 * create, OnStaffTask fills the distributor spinner behind a placeholder row. Choosing a real
 * distributor, or editing either date field, starts GetData. GetData fetches rows through
 * SyncModule off the UI thread, then binds them to the list and updates the total. The array field
 * holds the last successful load, and both refreshSumm and onPrintReport read it, so a printout
 * matches the list on screen.
 */
package fina.app.reports;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fina.app.main.CustomTitle;
import fina.app.main.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

public class CustomersDetailDebtActivity extends CustomTitle {

	public ListView lv;

	private SimpleAdapter adapter, sp_adapter;
	/**
	 * array holds the rows of the last successful load and is the very list the row adapter
	 * displays.
	 */
	private ArrayList<HashMap<String, Object>> array, filteredArray;
	private SearchView mSearchView;
	private TextView DateFrom, DateTo, summView;
	private Spinner spStaff;
	/**
	 * Formats money with at least one integer digit and exactly two decimals, e.g. 8.5 becomes
	 * "8.50" and 0 becomes "0.00".
	 */
	DecimalFormat df = new DecimalFormat("#0.00");
	/**
	 * from and to are parallel: the row value under key from[i] is shown in view to[i] of each
	 * list_customers_details_debt row, so both arrays must keep the same order and length.
	 */
	private String[] from;
	private int[] to;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customers_detail_debt_activity);
		setHeaderTitle(getResources().getString(R.string.myidvelebis_detaluri_brunva));

		Calendar calendar = Calendar.getInstance();

		// Column names and view IDs
		from = new String[] { "name", "start_rest", "in", "paid", "end_rest" };
		to = new int[] { R.id.name, R.id.start_rest, R.id.in, R.id.paid, R.id.end_rest };

		lv = (ListView) findViewById(R.id.lv);
		summView = (TextView) findViewById(R.id.txt_OperFullSum);

		spStaff = (Spinner) findViewById(R.id.spinnerStaff);
		spStaff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the "----" placeholder that OnStaffTask inserts, so selecting it,
				// including the selection that follows setAdapter, starts no load.
				if(position>0) {
					String i = ((HashMap<String, String>)sp_adapter.getItem(position)).get("id");
					new GetData().execute(i);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		DateFrom = (TextView) findViewById(R.id.edit_txt_StartDate);
		DateTo = (TextView) findViewById(R.id.edit_txt_EndDate);

		// Both dates start at today in yyyy-MM-dd form, and the text is set before the watcher is
		// attached, so filling the initial dates does not start a load.
		DateTo.setText(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
		DateTo.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Runs on every change of the end date and only checks that some spinner row is
				// selected; with the placeholder selected it loads with its id "0".
				if(spStaff.getSelectedItemPosition()!=AdapterView.INVALID_POSITION){
					String i = ((HashMap<String, String>)sp_adapter.getItem(spStaff.getSelectedItemPosition())).get("id");
					new GetData().execute(i);			
				}
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
		});
		DateFrom.setText(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
		DateFrom.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Same reload as the end-date watcher, so a change to either bound reloads the
				// current distributor.
				if(spStaff.getSelectedItemPosition()!=AdapterView.INVALID_POSITION){
					String i = ((HashMap<String, String>)sp_adapter.getItem(spStaff.getSelectedItemPosition())).get("id");
					new GetData().execute(i);			
				}
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
		});

		// Only the distributor list loads on start; report rows appear once a distributor is
		// chosen or a date changes.
		new OnStaffTask().execute();

	}

	public void edit_txt_StartDate_Click(View v)
	{
		showPayDate(DateFrom);
	}

	public void edit_txt_EndDate_Click(View v)
	{
		showPayDate(DateTo);
	}

	private void showPayDate(TextView textView)
	{
		DialogsForAll dfa = new DialogsForAll(this, GetDataManager());

		dfa.ShowDateTimeDialog(getResources().getString(R.string.tarigi), textView);
	}

	/**
	 * Called from GetData.doInBackground, so it runs off the UI thread; the dates are passed
	 * exactly as the fields display them.
	 */
	private ArrayList<HashMap<String, Object>> getData(String dis)
	{

		SyncModule syn = new SyncModule(GetDataManager(), this);
		return syn.getCustomersDetailDebts(dis,
				DateFrom.getText().toString(), DateTo.getText().toString());

	}

	/**
	 * Adds up end_rest over all loaded rows, e.g. rows with "10.5" and "-2" give 8.5, shown as
	 * "8.50" after the label text.
	 */
	private void refreshSumm()
	{
		Double sum = 0d;
		for(HashMap<String, Object> h : array){
			// Values are parsed from their string form, so a non-numeric end_rest throws
			// NumberFormatException here.
			sum += Double.valueOf(h.get("end_rest").toString());
		}
		summView.setText(getResources().getString(R.string.saboloo_nashti) + " " + df.format(sum));
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.print_menu, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the print item is handled here and reported as consumed; every other item goes to
		// the superclass.
		switch(item.getItemId()){
		case R.id.print_report:
			onPrintReport();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;

	}


	/**
	 * Builds an XML document with a data root holding an items element with one item per loaded
	 * row, then a static element with the total, the distributor name and the period. It passes
	 * the document to Functions.creatSpecReport with the "customer_detail_debt" template and
	 * prints the result. Any exception is only logged, and nothing is printed.
	 */
	private void onPrintReport(){
		try {
			Document dom;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.newDocument();

			//create the root element
			Element rootEle = dom.createElement("data");
			dom.appendChild(rootEle);

			Element staticEl = dom.createElement("items");
			Element dataEl, fieldEl;

			rootEle.appendChild(staticEl);
			double sum=0;
			for(int i=0; i<array.size();i++){
				dataEl = dom.createElement("item");
				staticEl.appendChild(dataEl);

				fieldEl = dom.createElement("name");
				fieldEl.appendChild(dom.createTextNode(array.get(i).get("name").toString()));
				dataEl.appendChild(fieldEl);

				fieldEl = dom.createElement("start_rest");
				fieldEl.appendChild(dom.createTextNode(array.get(i).get("start_rest").toString()));;
				dataEl.appendChild(fieldEl);

				fieldEl = dom.createElement("in");
				fieldEl.appendChild(dom.createTextNode(array.get(i).get("in").toString()));;
				dataEl.appendChild(fieldEl);

				fieldEl = dom.createElement("paid");
				fieldEl.appendChild(dom.createTextNode(array.get(i).get("paid").toString()));;
				dataEl.appendChild(fieldEl);

				fieldEl = dom.createElement("end_rest");
				fieldEl.appendChild(dom.createTextNode(array.get(i).get("end_rest").toString()));;
				dataEl.appendChild(fieldEl);

				// The total is recomputed the same way as in refreshSumm, so the printed summ
				// matches the on-screen total for the same rows.
				sum+=Double.valueOf(array.get(i).get("end_rest").toString());
			}
			staticEl = dom.createElement("static");
			rootEle.appendChild(staticEl);

			fieldEl = dom.createElement("summ");
			DecimalFormat dcf = new DecimalFormat("#0.00");
			fieldEl.appendChild(dom.createTextNode(dcf.format(sum)));
			staticEl.appendChild(fieldEl);
			
			// The name comes from the currently selected spinner row, which is "----" when the
			// placeholder is selected.
			String dist = ((HashMap<String, String>)sp_adapter.getItem(spStaff.getSelectedItemPosition())).get("name");			
			fieldEl = dom.createElement("distributor");
			fieldEl.appendChild(dom.createTextNode(dist));
			staticEl.appendChild(fieldEl);
			
			fieldEl = dom.createElement("cur_date");
			// A single-day period prints as one date with dashes turned into slashes, e.g.
			// yyyy/MM/dd; different bounds print as "from - to" in the same form.
			String date = DateTo.getText().toString().contentEquals(DateFrom.getText().toString()) ? DateTo.getText().toString().replace('-', '/') : (DateFrom.getText().toString().replace('-', '/') + " - " + DateTo.getText().toString().replace('-', '/'));
			fieldEl.appendChild(dom.createTextNode(date));
			staticEl.appendChild(fieldEl);


			Functions.onPrint(this, Functions.creatSpecReport(this, dom, "customer_detail_debt"), getString(R.string.myidvelebis_detaluri_brunva));


		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Loads rows for the distributor id passed as the only argument. Each change starts a new
	 * task, and every successful run sets the array field in onPostExecute.
	 */
	private class GetData extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>>
	{
		private ProgressDialog mDialog = new ProgressDialog(CustomersDetailDebtActivity.this, R.style.FinaDialog);

		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(String... i) {
			try
			{
				// Only onPostExecute writes the field, on the UI thread; a failure leaves the rows
				// of the last successful load.
				return getData(i[0]);
			}
			catch(Exception e)
			{
				return null;
			}
		}

		@Override
		protected void onPreExecute()
		{	
			mDialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			mDialog.show();
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, Object>> array)
		{		
			// The dialog is dismissed before the result is checked, so it closes on failure too.
			mDialog.dismiss();

			if(array != null)
			{
				CustomersDetailDebtActivity.this.array = array;
				filteredArray = new ArrayList<HashMap<String, Object>>(array);
				adapter = new SimpleAdapter(CustomersDetailDebtActivity.this, CustomersDetailDebtActivity.this.array, R.layout.list_customers_details_debt, from, to);
				lv.setAdapter(adapter);
				refreshSumm();
			}
			else
			{
				// On failure the list and the total still show the previous successful load.
				Toast.makeText(CustomersDetailDebtActivity.this,
						R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();	
			}
		}

	}
	/**
	 * Loads the distributor list once for the spinner, off the UI thread.
	 */
	private class OnStaffTask extends AsyncTask<Void,Void, ArrayList<HashMap<String,String>>>{
		private ProgressDialog mDialog = new ProgressDialog(CustomersDetailDebtActivity.this, R.style.FinaDialog);
		@Override
		protected ArrayList<HashMap<String,String>> doInBackground(Void... n) {
			SyncModule syn = new SyncModule(GetDataManager(), getApplicationContext());
			return syn.GetDistributors();
		}
		@Override
		protected void onPreExecute()
		{	
			mDialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			mDialog.show();
		}
		@Override
		protected void onPostExecute(ArrayList<HashMap<String,String>> result) {
			mDialog.dismiss();
			// A null result leaves the spinner without an adapter and shows no message.
			if(result!= null){
				
				// The placeholder at index 0 makes the spinner open on a neutral row, which the
				// selection listener skips because of its position check.
				HashMap<String, String> placeholder = new HashMap<String, String>();
				placeholder.put("id", "0");placeholder.put("name", "----");
				result.add(0, placeholder);
				sp_adapter = new SimpleAdapter(CustomersDetailDebtActivity.this, result,android.R.layout.simple_spinner_item,
						new String[] {"name"}, new int[] {android.R.id.text1});
				sp_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spStaff.setAdapter(sp_adapter);
			}
		}


	}



}
