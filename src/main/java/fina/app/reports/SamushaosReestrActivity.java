/*
 * Shows a work register for a date range and can print it. Both date fields default to today, and
 * a text change in either one starts a GetSamushaosReestr task with "from;to". On success the
 * first returned row is kept in sums as the totals, and the remaining rows feed the list.
 * onPrintReport builds an XML document from array and sums, adds the distributor name and the date
 * range, and passes it to Functions to render and print. It relies on a load having completed
 * first.
 */
package fina.app.reports;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import fina.app.main.CustomTitle;
import fina.app.main.R;

import java.io.File;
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

public class SamushaosReestrActivity extends CustomTitle {

	private ListView lvSamushaosReestr;
	private ArrayList<HashMap<String, Object>> array;
	private SimpleAdapter adapter;

	private TextView DateFrom,DateTo;
	
	/**
	 * Used only for the printed totals and always gives three decimals, so 12.5 prints as "12.500"
	 * and 0 as "0.000".
	 */
	DecimalFormat df = new DecimalFormat("#0.000");
    /**
     * The totals row taken off the front of each loaded result; onPrintReport reads its four sum
     * keys.
     */
    HashMap<String, Object> sums;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.samushaos_reestr);
		setHeaderTitle(getResources().getString(R.string.samushaos_shesrulebis_reestri));

		lvSamushaosReestr = (ListView)findViewById(R.id.lvSamushaosReestr);
		Calendar c = Calendar.getInstance();
		// A local date format that shadows the DecimalFormat field for the rest of onCreate.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		

		DateFrom = (TextView) findViewById(R.id.edit_txt_StartDate);
		
		DateTo = (TextView) findViewById(R.id.edit_txt_EndDate);
		// Set before the watcher is attached so the default does not trigger a fetch; the one
		// initial fetch is made at the end of onCreate.
		DateTo.setText(df.format(c.getTime()));
		DateTo.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(android.text.Editable s) {				
				new GetSamushaosReestr().execute(DateFrom.getText().toString()+";"+DateTo.getText().toString());				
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
				new GetSamushaosReestr().execute(DateFrom.getText().toString()+";"+DateTo.getText().toString());				
			}
		});		
		
		new GetSamushaosReestr().execute(DateFrom.getText().toString()+";"+DateTo.getText().toString());
	}
	
	
	/** Initializing the Activity Menu */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.print_menu, menu);
		return true;
	}
	
	/**
	 * Only the print entry is handled here; any other item falls through to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		   case R.id.print_report:
			  onPrintReport();
			  return true;
		   default:
			  return super.onOptionsItemSelected(item);
		}
	}
	
	private void onPrintReport() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();
			
			Element data = doc.createElement("data");
			doc.appendChild(data);
			
			Element items = doc.createElement("items");
			data.appendChild(items);

			// Resulting shape: data > items > one item per row (iter, out_amount, product,
			// bort_amount), then data > static with the totals, the distributor and the date. iter
			// is 1-based, so the first row is numbered 1. The rows come from array after
			// refreshData has removed the totals row, so the totals never appear as an item.
			for(int i = 0; i < array.size(); i++){

				Element item = doc.createElement("item");
				items.appendChild(item);

				Element iter = doc.createElement("iter");
				iter.appendChild(doc.createTextNode(String.valueOf(i + 1)));
				item.appendChild(iter);

				Element out_amount = doc.createElement("out_amount");				
				out_amount.appendChild(doc.createTextNode(array.get(i).get("out_amount").toString()));
				item.appendChild(out_amount);

				Element product = doc.createElement("product");
				product.appendChild(doc.createTextNode(array.get(i).get("product").toString()));
				item.appendChild(product);
				
				Element bort_amount = doc.createElement("bort_amount");
				bort_amount.appendChild(doc.createTextNode(array.get(i).get("bort_amount").toString()));
				item.appendChild(bort_amount);
				
			}

			Element total = doc.createElement("static");
			data.appendChild(total);
			
	        Element consigSum = doc.createElement("consig_sum");
	        // Each total is parsed from its string form and reformatted with three decimals, so a
	        // stored "7.5" prints as "7.500".
	        consigSum.appendChild(doc.createTextNode(df.format(Double.valueOf(sums.get("consig_sum").toString()))));
	        total.appendChild(consigSum);
	        
	        Element diffSum = doc.createElement("diff_sum");
	        diffSum.appendChild(doc.createTextNode(df.format(Double.valueOf(sums.get("diff_sum").toString()))));
	        total.appendChild(diffSum);
	        
	        Element cashSum = doc.createElement("out_moneyIn_sum");
	        cashSum.appendChild(doc.createTextNode(df.format(Double.valueOf(sums.get("out_moneyIn_sum").toString()))));
	        total.appendChild(cashSum);
	        
	        Element noCashSum = doc.createElement("out_sum");
	        noCashSum.appendChild(doc.createTextNode(df.format(Double.valueOf(sums.get("out_sum").toString()))));
	        total.appendChild(noCashSum);
	        
	        Element distr = doc.createElement("distributor");
	        // Double quotes in the distributor name are replaced by spaces before the name enters
	        // the document.
	        distr.appendChild(doc.createTextNode(GetDataManager().GetParamValue("DistrName").replace('"', ' ')));
	        total.appendChild(distr);
			
	        Element curDate = doc.createElement("cur_date");
	        // A single day shows as one date and a range as "from - to"; in both cases the dashes
	        // of yyyy-MM-dd become slashes.
	        String date = DateTo.getText().toString().contentEquals(DateFrom.getText().toString()) ? DateTo.getText().toString().replace('-', '/')
					: DateFrom.getText().toString().replace('-', '/') + " - " + DateTo.getText().toString().replace('-', '/');
	        curDate.appendChild(doc.createTextNode(date));
	        total.appendChild(curDate);
			
	        // Functions.creatSpecReport turns the document into report text under the key
	        // "samushaos_reestr", and onPrint then prints it under the screen's title.
	        String report = Functions.creatSpecReport(this, doc, "samushaos_reestr");
		    Functions.onPrint(this, report, getString(R.string.samushaos_shesrulebis_reestri));
			
		} catch (Exception e) {
			 // Any failure while building or printing, including a missing key in a row or in
			 // sums, only prints a stack trace; no report is produced and the user sees no
			 // message.
			 e.printStackTrace();
		}
	}

	public void edit_txt_StartDate_Click(View v) { showPayDate(DateFrom);}
	public void edit_txt_EndDate_Click(View v) { showPayDate(DateTo); }

	private void showPayDate(TextView view) {
		DialogsForAll DP = new DialogsForAll(this,GetDataManager());
		DP.ShowDateTimeDialog(getResources().getString(R.string.tarigi), view);
	}

	private void refreshData() {

		String[] from = new String[] {"product","out_amount","bort_amount"};
		int[] to = new int[]{R.id.summ_in_list_txtCustomer, R.id.summ_in_list_txtAmount, R.id.summ_in_list_txtDate};

        // the first row holds the report totals
        sums =  array.remove(0);
		// The remaining rows bind "product", "out_amount" and "bort_amount" to three text views in
		// each zedd_list row.
		adapter = new SimpleAdapter(this, array, R.layout.zedd_list, from, to);
		lvSamushaosReestr.setAdapter(adapter);

	}

	private ArrayList<HashMap<String, Object>> getData(String _dateFrom, String _dateTo){

		SyncModule SM = new SyncModule(GetDataManager(), this);
		return SM.getSamushaosReestr(_dateFrom, _dateTo);
	}

	private class GetSamushaosReestr extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {

		private ProgressDialog Dialog = new ProgressDialog(SamushaosReestrActivity.this,R.style.FinaDialog);

		protected ArrayList<HashMap<String, Object>> doInBackground(String... values) {
			try {
				// "from;to" is split back into the two dates; a malformed argument or any fetch
				// failure yields null, which is shown as a toast.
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
				// Qualified because the parameter shadows the field that refreshData and
				// onPrintReport read.
				SamushaosReestrActivity.this.array = array;
				refreshData();
			}
			else
			{
				Toast.makeText(SamushaosReestrActivity.this, getResources().getString(R.string.chamotirtva_ver_shesrulda), 
						Toast.LENGTH_LONG).show();
			}
		}

	}
}
