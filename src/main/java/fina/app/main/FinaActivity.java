/*
 * Main menu screen that builds a two-level expandable list of work areas from stored parameters
 * and opens the matching screen when an entry is tapped. On creation it starts up to three
 * background tasks: a license check whose failure rebuilds the menu in a reduced form, an internet
 * reachability probe that only warns, and, when a dynamic address is configured, a lookup of the
 * server address over FTP. Each menu entry is a map holding a string resource id under "title" and
 * a drawable under "image", and that title id drives the click dispatch. The sync entry opens a
 * multi-choice dialog whose selected ids go to a background task that runs the matching SyncModule
 * steps in order.
 */
package fina.app.main;

import adapters.MainMenuAdapter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import fina.app.reports.ReportsMainActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import sync.FtpProcess;
import sync.SyncModule;

import utils.Functions;

public class FinaActivity extends CustomTitle{
	
	/**
	 * Read once in onCreate from the "schedule" parameter; when true, a successful stock sync is
	 * followed by a schedule sync.
	 */
	private boolean isProductSchedule = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fina);
		
		// Both checks run asynchronously, so the menu below is first built with full rights and
		// may be rebuilt later when GetLicense finishes.
		new GetLicense().execute();	
		onCheckConnection();				
		
		isProductSchedule = GetDataManager().GetParamValue("schedule").contentEquals("1");
		
		lvMain = (ExpandableListView) findViewById(R.id.lvMainMenu);		
		// The adapter has to be installed before expandGroup, since the groups being expanded come
		// from it.
		onFillMenu(true);
		
		lvMain.expandGroup(GROUP_DZIRIT);
		lvMain.expandGroup(GROUP_SAQMIANOBA);
		lvMain.expandGroup(GROUP_OTHER);
				
		lvMain.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, 
        			int groupPosition, int childPosition, long id) {
				
				Intent intent;
        		boolean isSetIntent = true;
				
				// The "title" value is the string resource id stored in onFillMenu, so it alone
				// decides the target; mAdapter is read at click time and so reflects the latest
				// menu rebuild.
				switch ((Integer) ((HashMap<String, Object>) mAdapter.getChild(groupPosition, childPosition)).get("title")) {
				
				case R.string.gayidvebi:
        			intent = new Intent(FinaActivity.this, ProductOutsListActivity.class);
        			break;        			
        			
				case R.string.myidvelebi:
        			intent = new Intent(FinaActivity.this, CustomersActivity.class);
        			intent.putExtra("isCorder", "");
        			break;
        			        			
				case R.string.myidvelis_agcera:
        			intent = new Intent(FinaActivity.this, CustomerInventoryListActivity.class);
        			break;

        		case R.string.shekvetebi:
        			intent = new Intent(FinaActivity.this, CustomerOrdersListActivity.class);
        			break;
        			
        		case R.string.sasaqonlo_sia:
        			intent = new Intent(FinaActivity.this, ProductsListActivity.class);
        			intent.putExtra("NOT_ORDER", "1");
        			break;
        			
        		case R.string.migebuli_tanxebi:
        			intent = new Intent(FinaActivity.this, MoneyInsListActivity.class);
        			break;
        			
        		case R.string.dabrunebebis_sia:
        			intent = new Intent(FinaActivity.this, CustomerReturnListActivity.class);
        			break;
        			
        		// Sync opens a dialog instead of a screen; isSetIntent is false so the empty
        		// Intent is never started.
        		case R.string.sincronizaia:
        			OnSyncronize();
        			isSetIntent = false;
        			intent = new Intent();
        			break;
        			
        		case R.string.parametrebi:
        			intent = new Intent(FinaActivity.this, PreferencesActivity.class);
        			break;
        			
        		case R.string.operaciebi:
        			intent = new Intent(FinaActivity.this, OperationsActivity.class);
        			break;
        			
        		case R.string.shekvetebi_sawyobshi:
	        		intent = new Intent(FinaActivity.this, StoreOrdersListActivity.class);
	    			break;
	    			
        		case R.string.gadatanebi:
        			intent = new Intent(FinaActivity.this, ProductMovesListActivity.class);
        			break;
        			
        		case R.string.distribuciebi:
        			intent = new Intent(FinaActivity.this, DistributionsListActivity.class);
        			break;
        			
        		case R.string.reports:
        			intent = new Intent(FinaActivity.this, ReportsMainActivity.class);
        			break;
        			
				default:
					intent = new Intent();
					break;
        		}
        		
        		if (isSetIntent) startActivity(intent);
        		
				// Returning false leaves the click unconsumed.
				return false;
			}
			
		});
		
		OnContentFill();
		
		// Only when "isDynamicIP" is "1" is the server address refreshed from FTP in the
		// background.
		if (GetDataManager().GetParamValue("isDynamicIP").contentEquals("1"))
			new GetIp().execute();
		
		// Clears the current customer each time this screen is created.
		GetDataManager().SetParamValue("curCust", "");
		
		setHeaderTitle(getResources().getString(R.string.fina_title));		
	}

	
	private void onCheckConnection() {
		
		new OnCheckInternet().execute();
	}	
	
	/**
	 * Reads the server's current IP from a file on the FTP server
	 * and stores it as the dynamic address.
	 */
	private void GetStaticIp() {		
		// Does network I/O, so it runs on the GetIp worker thread.
		try {			
			FtpProcess ftp = new FtpProcess("ftp.example", "ftpuser", "FTP_PASSWORD");
			// The file name is the value of "servUniqueCode" followed by ".txt".
			String address = ftp.getIp(GetDataManager().GetParamValue("servUniqueCode") + ".txt");
			
			if (!address.isEmpty())
				GetDataManager().SetParamValue("dynamicIP", address.trim() + ":8080");
			
		} catch (Exception ex) {
			// Any failure is printed and the stored address is kept as it was.
			ex.printStackTrace();
		}
	}
	
	@Override 
	public void onResume() {
		
		super.onResume();
		
		// Runs on every return to this screen so the label follows changes made elsewhere; double
		// quotes are stripped, so a stored name wrapped in quotes shows without them.
		String curCustName = GetDataManager().GetParamValue("DistrName");		
		((TextView) findViewById(R.id.txtCurCustomer)).setText(curCustName.replace("\"", ""));		
	}	
	
	/**
	 * Shows the current data base name when more than one data base exists.
	 */
	private void OnContentFill() {
		
		// mDataBaseCount is inherited; with a single data base the name row keeps its layout
		// visibility.
		if (mDataBaseCount > 1) {
			findViewById(R.id.LayoutBaseName).setVisibility(View.VISIBLE);
			
			// The name comes from the "currentBaseName" key of the private "DataBase" preferences
			// and is empty if unset.
			SharedPreferences shared = getSharedPreferences("DataBase", MODE_PRIVATE);			
				
			((TextView) findViewById(R.id.txtCurDataBase)).
				setText(shared.getString("currentBaseName", ""));
		}						
	}
	
	/**
	 * Builds three groups with their children and installs a fresh adapter; with isWithLicense
	 * false every map is still built but only parametrebi and operaciebi are added, both in
	 * GROUP_OTHER, so the first two groups stay empty.
	 */
	private void onFillMenu(boolean isWithLicense) {
		
		HashMap<String, Object> map;
		
		ArrayList<HashMap<String, Object>> childC  = new ArrayList<HashMap<String, Object>>();	
		ArrayList<Integer> groupC  = new ArrayList<Integer>();
		
		HashMap<Integer, ArrayList<HashMap<String, Object>>> childMap 
					   = new HashMap<Integer, ArrayList<HashMap<String, Object>>>();
		
		// "oper" is a comma list of flags read by position 0 to 5, so it needs at least six
		// fields; e.g. "1,0,1,0,0,1" puts gayidvebi, migebuli_tanxebi and shekvetebi_sawyobshi in
		// the first group.
		String[] operations = GetDataManager().GetParamValue("oper").split(",");
		
		// This order must match GROUP_DZIRIT, GROUP_SAQMIANOBA and GROUP_OTHER, which are used as
		// indexes into this list.
		groupC.add(R.string.dziritadi);
		groupC.add(R.string.cnobarebi);
		groupC.add(R.string.sxva);
				
		if (operations[0].contentEquals("1")) {
			childC = new ArrayList<HashMap<String, Object>>();
			
			map = new HashMap<String, Object>();
			
			map.put("title", R.string.gayidvebi);			
			map.put("image", R.drawable.ic_productout);
			
			if (isWithLicense) childC.add(map);
		}
		
		if (operations[1].contentEquals("1")) {
			map = new HashMap<String, Object>();
			
			map.put("title", R.string.shekvetebi);			
			map.put("image", R.drawable.ic_orders1);			
					
			if (isWithLicense) childC.add(map);
		}		
		
		if (operations[2].contentEquals("1")) {
			map = new HashMap<String, Object>();
			
			map.put("title", R.string.migebuli_tanxebi);			
			map.put("image", R.drawable.ic_moneyin);
			
			if (isWithLicense) childC.add(map);
		}		
		
		if (operations[3].contentEquals("1")) {
			map = new HashMap<String, Object>();
			
			map.put("title", R.string.dabrunebebis_sia);			
			map.put("image", R.drawable.ic_productreturn);
			
			if (isWithLicense) childC.add(map);
		}						
		
		// Flag 5 is checked before flag 4, so shekvetebi_sawyobshi is listed ahead of gadatanebi
		// and distribuciebi.
		if (operations[5].contentEquals("1")) {
			map = new HashMap<String, Object>();
			
			map.put("title", R.string.shekvetebi_sawyobshi);
			map.put("image", R.drawable.ic_orders);
			
			if (isWithLicense) childC.add(map);			
		}
		
		// This one flag controls two entries.
		if (operations[4].contentEquals("1")) {
			map = new HashMap<String, Object>();
			
			map.put("title", R.string.gadatanebi);
			map.put("image", R.drawable.ic_productmove);
			
			if (isWithLicense) childC.add(map);
			
			map = new HashMap<String, Object>();
			
			map.put("title", R.string.distribuciebi);
			map.put("image", R.drawable.ic_distribution);
			
			if (isWithLicense) childC.add(map);			
		}
		
		// Customer inventory depends on "custInv" rather than on the "oper" flags.
		if (GetDataManager().GetParamValue("custInv").contentEquals("1")) {
			map = new HashMap<String, Object>();
			
			map.put("title", R.string.myidvelis_agcera);			
			map.put("image", R.drawable.ic_orders);
			
			if (isWithLicense) childC.add(map);
		}
		
		// Children are keyed by the group's title id, not by its position.
		childMap.put(groupC.get(GROUP_DZIRIT), childC);		
	
		childC = new ArrayList<HashMap<String, Object>>();
		
		map = new HashMap<String, Object>();
		
		map.put("title", R.string.myidvelebi);
		map.put("image", R.drawable.ic_customers);
		
		if (isWithLicense) childC.add(map);
		
		map = new HashMap<String, Object>();
		
		map.put("title", R.string.sasaqonlo_sia);
		map.put("image", R.drawable.ic_products);					
		
		if (isWithLicense) childC.add(map); 
				
		childMap.put(groupC.get(GROUP_SAQMIANOBA), childC);
		
		childC = new ArrayList<HashMap<String, Object>>();
		
		map = new HashMap<String, Object>();
		
		map.put("title", R.string.sincronizaia);
		map.put("image", R.drawable.ic_sync);
		
		if (isWithLicense) childC.add(map);
		
		map = new HashMap<String, Object>();
		
		map.put("title", R.string.parametrebi);
		map.put("image", R.drawable.ic_pref);				
		
		// Added whatever the license state, so settings stay reachable in the reduced menu.
		childC.add(map);
		
		map = new HashMap<String, Object>();

		map.put("title", R.string.reports);
		map.put("image", R.drawable.ic_reports);

		if (isWithLicense) childC.add(map);
		
		map = new HashMap<String, Object>();
		
		map.put("title", R.string.operaciebi);
		map.put("image", R.drawable.ic_operations);		
		
		childC.add(map);
		
		childMap.put(groupC.get(GROUP_OTHER), childC);		
		
		// Callers expand groups after this call, once the new adapter is in place.
		mAdapter = new MainMenuAdapter(FinaActivity.this, groupC, childMap);		
		lvMain.setAdapter(mAdapter);		
	}	
	
	/**
	 * Shows a multi-choice list of data categories to sync and starts Syncronize with the ids
	 * picked when the positive button is pressed.
	 */
	private void OnSyncronize() {
		
		final ArrayList<Integer> cats = new ArrayList<Integer>();
		final ArrayList<Integer> mSelectedItems = new ArrayList<Integer>();	
		
		cats.add(R.string.myidvelebi);
		cats.add(R.string.sasaqonlo_sia);
		cats.add(R.string.saqonlis_nashtebi);
		cats.add(R.string.saqonlis_pasebi);
		cats.add(R.string.saqonlis_suratebi);
		cats.add(R.string.fasis_tipi);
		cats.add(R.string.companiis_rekvizitebi);
		cats.add(R.string.parametrebi);
		cats.add(R.string.gayidvebi);		
		
		// The int argument makes this remove-by-position; GROUP_SAQONLIS_SURATEBI is 4, the index
		// of saqonlis_suratebi in the nine entries above.
		if (GetDataManager().GetParamValue("product_images").contentEquals("0"))
			cats.remove(GROUP_SAQONLIS_SURATEBI);
		
		// Counting from the end stays correct whatever was removed before, since parametrebi is
		// second to last and gayidvebi last; with all three flags "0" the nine entries shrink to
		// six.
		if (GetDataManager().GetParamValue("SettingsSync").contentEquals("0"))
			cats.remove(cats.size() - 2);
		
		if (GetDataManager().GetParamValue("outsSync").contentEquals("0")) 
			cats.remove(cats.size() - 1);			
		
		final ArrayList<String> listitems = new ArrayList<String>();
		
		for (Integer res:cats) listitems.add(getResources().getString(res));		
		
		// The null argument leaves every item unchecked, which agrees with the empty selection
		// list.
		new AlertDialog.Builder(this, R.style.FinaAlertDialog)
		.setTitle(R.string.sincronizaia)
		.setMultiChoiceItems(Functions.toCharSequence(listitems), null, new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if (isChecked) {
					// Stock sync needs both "user" and "storeID" set to something other than empty
					// or "0"; otherwise a toast is shown and the id is not added to the selection.
					if (cats.get(which) == R.string.saqonlis_nashtebi) {
						String user 	= GetDataManager().GetParamValue("user");
						String storeId 	= GetDataManager().GetParamValue("storeID");
						
						if (user.isEmpty() || user.contentEquals("0") || 
							storeId.isEmpty() || storeId.contentEquals("0")) {
							Toast.makeText(FinaActivity.this, 
									R.string.borti_an_mtavari_sawyobi_ar_aris_monishnuli, 
									Toast.LENGTH_SHORT).show();							
							return;							
						}
					}
					
					// The selection keeps click order without duplicates, and that is the order
					// the sync steps run in.
					if (! mSelectedItems.contains(cats.get(which))) 
						mSelectedItems.add(cats.get(which));					
				}
				else if (mSelectedItems.contains(cats.get(which))) {
					// cats.get returns an Integer, so this is remove(Object) and drops the id by
					// value rather than by position.
					mSelectedItems.remove(cats.get(which));
				}					
			}
		}).setCancelable(true)
		.setPositiveButton(R.string.shesruleba, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				new Syncronize().execute(mSelectedItems);				
			}
		})
		.setNegativeButton(R.string.daxurva, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();				
			}
		})
		.create()
		.show();		
	}	
	
	/**
	 * Runs the chosen sync steps on a worker thread behind a progress dialog and reports the
	 * overall result with a toast.
	 */
	private class Syncronize extends AsyncTask<ArrayList<Integer>, Integer, Boolean> {

		private ProgressDialog dialog;

	    public Syncronize() {
	    	dialog = new ProgressDialog(FinaActivity.this, R.style.FinaAlertDialog);
	    }
	    
		@Override
	    protected Boolean doInBackground(ArrayList<Integer>... list) {
				
			SyncModule sync = new SyncModule(GetDataManager(), FinaActivity.this);				
			
			boolean isSync = false;			
			
			// Only the first argument list is read.
			Iterator<Integer> iter = list[0].iterator();		    	
			
		    while(iter.hasNext()) {
		    	switch (iter.next()) {
		    		case R.string.myidvelebi:
		    			isSync = sync.SyncCustomers();
		    			break;
		    		case R.string.sasaqonlo_sia:
		    			isSync = sync.SyncProducts();
		    			break;
		    		case R.string.saqonlis_nashtebi:
		    			isSync = sync.SyncProductsAmounts();
		    			// Paired steps call the second method only after the first succeeded; the
		    			// schedule step also needs isProductSchedule.
		    			if (isSync && isProductSchedule) isSync = sync.SyncProductAmountSchedules();
		    			break;
		    		case R.string.saqonlis_pasebi:
		    			isSync = sync.SyncProductPrices();
		    			if (isSync)
		    				isSync = sync.SyncCustomerPrices();		    			
		    			break;
		    		case R.string.fasis_tipi:
		    			isSync = sync.SyncPrices();
		    			if (isSync) 
		    				isSync = sync.SyncSales();	    			
		    			break;
		    		case R.string.companiis_rekvizitebi:
		    			isSync = sync.SyncCompanyForRS();
		    			break;
		    		case R.string.parametrebi:
		    			isSync = sync.SyncSettings();
						break;
		    		case R.string.gayidvebi:
		    			isSync = sync.SyncProductOuts();	
		    			break;				    		                                 
		    		case R.string.saqonlis_suratebi:
		    			isSync = sync.SyncProductImages();		    			
		    			break;		    			  		    			
		    	} 
		    	
		    	// Stops at the first failing step and skips the rest; with an empty selection the
		    	// loop never runs, false is returned and the failure toast shows.
		    	if (!isSync) return false;
		    }
		    
			return isSync;		
	    }
	     
	    @Override
	    protected void onPreExecute() {
	        dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));	        
	        dialog.setCancelable(true);
	        dialog.show();
	    }
	 
	    @Override
	    protected void onPostExecute(final Boolean success) {
	    	 
	        dialog.dismiss();	        
	        if (success) {
				Toast.makeText(getApplicationContext(), 
						getString(R.string.sinqronizacia_shesrulda), 
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), 
						getString(R.string.sinqronizacia_ver_shesrulda), 
						Toast.LENGTH_LONG).show();				
			} 
	    }		
	}
	
	/**
	 * Wraps GetStaticIp in a background task with a progress dialog; the result is always null and
	 * onPostExecute only closes the dialog.
	 */
	private class GetIp extends AsyncTask<View, Integer, Boolean> {

		private ProgressDialog dialog;
		
		public GetIp() {
			dialog =  new ProgressDialog(FinaActivity.this, R.style.FinaDialog);
		}
		
		@Override
		protected Boolean doInBackground(View... constView) {		
		
			GetStaticIp();

	        return null;
		}
	    
		@Override
	    protected void onPreExecute() {	       
	        dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
	        dialog.setCancelable(true);	        
	        dialog.show();
	    } 

		
		@Override
		protected void onPostExecute(final Boolean success) {
			
			dialog.dismiss();	        
	    }		
	}
	
	/**
	 * Asks SyncModule for the license on a worker thread, stores the key on success and, on an
	 * error reply, shows the message and reduces the menu.
	 */
	private class GetLicense extends AsyncTask<Void, Void, String> {

		private ProgressDialog dialog;
		
		public GetLicense() {
			dialog =  new ProgressDialog(FinaActivity.this, R.style.FinaAlertDialog);
		}
		
		@Override
		protected String doInBackground(Void... params) {		
			
			// Uses the application context, whereas Syncronize passes the activity.
			SyncModule sync = new SyncModule(GetDataManager(), getApplicationContext());
			return sync.CheckLicense();
		}
	    
		@Override
	    protected void onPreExecute() {	       
	        dialog.setMessage(getResources().getString(R.string.licenziis_shemocmeba));
	        dialog.show();
	    } 

		
		@Override
		protected void onPostExecute(final String success) {
			 
	        dialog.dismiss();
	        
	        // Anything that does not start with "Error:" after trimming counts as a key and is
	        // stored, while null stores nothing; e.g. "Error: expired" takes the else branch and
	        // shows " expired", since substring(6) drops the six characters of "Error:".
	        if (success == null || success.isEmpty() || !success.trim().startsWith("Error:")) {
				if (success != null)
					GetDataManager().SetParamValue("license_key", success);
				
			} else {					
				// Not cancelable, so OK is the only way to close it and reduce the menu.
				new AlertDialog.Builder(FinaActivity.this, R.style.FinaAlertDialog)
				.setTitle(R.string.fina_title)
				.setMessage(success.substring(6))					
				.setCancelable(false)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
						// Rebuilds the menu without licensed entries; only GROUP_OTHER is expanded
						// because the other two groups are now empty.
						onFillMenu(false);
						
						lvMain.expandGroup(GROUP_OTHER);							
					}
					
				})
				.create()
				.show();
				// Runs right after show(), before the user presses OK, so the stored key is
				// cleared at once.
				GetDataManager().SetParamValue("license_key", "");				
			}
	    }		
	}
	
	/**
	 * Probes a fixed public HTTPS address with 3 second connect and read timeouts; only an HTTP
	 * 200 reply counts as online, and any I/O error counts as offline.
	 */
	private class OnCheckInternet extends AsyncTask<Void, Void, Boolean> {
				
		@Override
		protected Boolean doInBackground(Void... params) {
			
			URL url;
			try {
				url = new URL("https://www.amazon.com/");

				HttpURLConnection urlc = (HttpURLConnection) url.openConnection();				
		        urlc.setConnectTimeout(3000);
		        urlc.setReadTimeout(3000);
		        
		        urlc.connect();

		        return (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
			} catch (IOException e) {
				return false;
			}	        	
		}	    
		
		@Override
		protected void onPostExecute(final Boolean success) {
			
			// Only when offline is a notice shown; its OK handler is empty because the dialog
			// button closes the dialog by itself.
			if (success) return;
			
			new AlertDialog.Builder(FinaActivity.this, R.style.FinaAlertDialog)
			.setTitle(R.string.fina_title)
			.setMessage(R.string.telefonshi_interneti_ar_aris_chartuli)						
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
				
			})
			.create()
			.show();			
	    }
	}
	
	/**
	 * Positions of the three groups in groupC, also passed to expandGroup.
	 */
	private static final int GROUP_DZIRIT = 0;
	private static final int GROUP_SAQMIANOBA = 1;
	private static final int GROUP_OTHER = 2;
	
	/**
	 * Index of saqonlis_suratebi in the sync list built by OnSyncronize, not a menu group.
	 */
	private static final int GROUP_SAQONLIS_SURATEBI = 4;
	
	/**
	 * Replaced on each onFillMenu call; the child click listener reads it to turn a click into a
	 * title id.
	 */
	private MainMenuAdapter mAdapter;
	private ExpandableListView lvMain;
}
