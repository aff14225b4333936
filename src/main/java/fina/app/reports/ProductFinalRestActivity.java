/*
 * Shows a product rest list with code, name and amount for the id and title resource passed in the
 * launching intent. GetProductFinalRest loads the rows through SyncModule off the UI thread and
 * stores them in the array field. refreshData then binds that field to the list.
 */
package fina.app.reports;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import fina.app.main.CustomTitle;
import fina.app.main.R;

import java.util.ArrayList;
import java.util.HashMap;

import sync.SyncModule;

public class ProductFinalRestActivity extends CustomTitle
{

	private ListView lvMain;
	private ArrayList<HashMap<String, Object>> array;
	private SimpleAdapter adapter;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_final_rest);
		// The "title" extra must hold a string resource id, as ReportsMainActivity puts it, not
		// text.
		setHeaderTitle(getResources().getString(getIntent().getExtras().getInt("title")));
		
		lvMain = (ListView)findViewById(R.id.lvProductRestFinal);
		
		// The "id" extra selects whose rests are loaded; ReportsMainActivity passes either the
		// user or the store id.
		new GetProductFinalRest().execute(getIntent().getExtras().getString("id"));
	}
	
	private void refreshData()
	{

		// Each key of a row map is shown in the view at the same index of to.
		String[] from = { "code", "name", "amount" };
		int[] to = { R.id.txt_prod_final_rest_code, R.id.txt_prod_final_rest_name,R.id.txt_prod_final_rest_amount };

		adapter = new SimpleAdapter(this, array, R.layout.product_final_rest_list, from, to);
		lvMain.setAdapter(adapter);		
	}
	
	
	private ArrayList<HashMap<String, Object>> getData(String id)
	{
		SyncModule syn = new SyncModule(GetDataManager(), this);
		return syn.getProductFinalRest(id);
	}
	
	
	private class GetProductFinalRest extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>>
	{
		private ProgressDialog Dialog = new ProgressDialog(ProductFinalRestActivity.this, R.style.FinaDialog);

		@Override
		protected ArrayList<HashMap<String,Object>> doInBackground(String... id) {
			try
			{
				// A failed load sets the field to null, and onPostExecute then shows an error
				// toast instead of binding.
				array = getData(id[0]);
			}
			catch(Exception e)
			{
				array = null;
			}

			return array;
		}

		@Override
		protected void onPreExecute()
		{	
			Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			Dialog.show();
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String,Object>> array)
		{		
			Dialog.dismiss();		
			if(array != null)
			{
				// refreshData binds the array field, which is the same list this method received.
				refreshData();
			}
			else
			{
				Toast.makeText(ProductFinalRestActivity.this,
						getResources().getString(R.string.chamotirtva_ver_shesrulda), Toast.LENGTH_LONG).show();	
			}
		}
	}
}
