/*
 * Builds and edits a store order: a list of product rows (maps with name, price, amount and
 * prod_id) held in array and shown through ProductProcessAdapter under a header row, plus a
 * spinner of stores that OnStoresTask fetches and filters by the storeID parameter. Rows come back
 * from StoreOrderProductsActivity or, when the intent carries general_id, are loaded from the
 * database by setExistingData once the store list has arrived. Tapping a row opens a calculator
 * dialog to change its amount, or removes the row, and every change recomputes the total in
 * getFullSumm. Saving writes generaldocs, storeorders and productsflow in one transaction, either
 * inserting a new document or replacing the rows of an existing one. After an insert the user may
 * upload the document through a SyncModule task, and onTaskComplete marks it synced when the
 * upload succeeds.
 */
package fina.app.main;

import adapters.ProductProcessAdapter;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import sync.SyncModule;

import utils.AsyncTaskManager;
import utils.Functions;
import utils.OnTaskCompleteListener;
import utils.Task;

/**
 * Implements OnTaskCompleteListener so that AsyncTaskManager can hand back the upload task started
 * from the save dialog.
 */
public class StoreOrderActivity extends CustomTitle implements OnTaskCompleteListener{

	private Spinner spStore;
	/**
	 * Timestamp pattern down to minutes, used as tdate for each new generaldocs row.
	 */
	private DateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private SimpleAdapter sp_adapter;
	TextView summView;
	private ProductProcessAdapter adapter;
	/**
	 * Built in onCreate from the round parameter with grouping turned off, so the total text kept
	 * in summView's tag has no group separators when it is stored as an amount.
	 */
	private DecimalFormat df;
	/**
	 * Id of the generaldocs row that onSave last inserted, read by the upload task and by
	 * onUpdateAfterSync.
	 */
	private int cur_saved_id;
	private AsyncTaskManager mAsyncTaskManager;
	public View calc_layout;
	HashMap<String, String>map;
	public ListView gView;
	
	 /**
	  * Order rows shared by the adapter, getFullSumm, the delete and amount edits, and both save
	  * paths. Both the product picker result and setExistingData replace the whole list, so the
	  * adapter has to be rebuilt afterwards.
	  */
	 ArrayList<HashMap<String, String>> array=null;
	
	//param
	private int mSummRound=0;
	/**
	 * Stock amount of the product open in the calculator, read from the products table. It is the
	 * upper limit that the OK button accepts.
	 */
	int anount;
	private final int REQUEST_CODE_PRODUCT=1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_order);
		// The parsed round parameter feeds both the decimal pattern for df and the adapter created
		// in RefreshData.
		mSummRound=Functions.tryParse(GetDataManager().GetParamValue("round"));
		df=new DecimalFormat(Functions.getDecimaNumberZeros(mSummRound));
		df.setGroupingUsed(false);
		spStore=(Spinner)findViewById(R.id.spinnerStore);
		summView=(TextView) findViewById(R.id.txt_FullSum);
		gView=(ListView)findViewById(R.id.listViewProductProcess);
		setHeaderTitle(getResources().getString(R.string.axali_shekveta));
		fillData();
		RefreshData();
		// The store list loads in the background. An existing document is filled in only after it
		// arrives, because setExistingData selects the store through sp_adapter.
		new OnStoresTask().execute();
	}
	
	private void fillData() {
		if (array==null)array=new ArrayList<HashMap<String,String>>();
		
		mAsyncTaskManager = new AsyncTaskManager(this, this);
		// Hands over the object kept by a previous instance of the activity, so that the manager
		// can take over a task it was running.
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
		// Add header to list view
		if (gView.getChildCount() == 0) {
			ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.product_process_list_header, gView, false);
			header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
			gView.addHeaderView(header, null, false);
		}
		RefreshData();
		

		gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Converts the list position into an array index, e.g. tapping the first product
				// (position 1) edits array index 0.
				final int rowPos=position-1;
				// The wrapping adapter's getItem takes the unadjusted position, because it skips
				// the header itself.
				final HashMap<String,String>myMap=(HashMap<String, String>) gView.getAdapter().getItem(position);
				final String prod_id=myMap.get("prod_id");
				final String amount=myMap.get("amount");
				final CharSequence[] items ={getResources().getString(R.string.raodenobis_shecvla),
						 					getResources().getString(R.string.cashla), 
						 					getResources().getString(R.string.daxurva)};
				AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(StoreOrderActivity.this,R.style.FinaAlertDialog);
				alertDialogBuilder.setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into items: 0 opens the calculator, 1 asks to delete
						// the row, and 2 just closes the menu.
						switch (which) {
						case 0:
							GetCalculator(amount,prod_id, rowPos);
							break;
						case 1:
							StoreOrdersProductsDel(rowPos);
							break;
						case 2:
							dialog.cancel();
							break;
						}
						
					}
				}).create().show();
				
				return;
			}
		});

	}
	
	private void RefreshData(){
		// A new adapter is needed whenever array is replaced, because the old adapter would still
		// hold the previous list. The total is then recomputed from the current rows.
		adapter=new ProductProcessAdapter(this, array, R.layout.product_process_list_template, null,null, mSummRound);
		gView.setAdapter(adapter);
		getFullSumm();
	}
	
    private void setExistingData() {
    	
    	// Called only when the general_id extra is present (see OnStoresTask.onPostExecute).
    	int idItem= Functions.tryParse(getIntent().getExtras().get("general_id").toString());
    	
		array=new ArrayList<HashMap<String,String>>();
		// If the query returns no rows, these defaults remain: store id 0 and sync status 1, which
		// hides the save button.
		int mySync_StatusItem=1;
		long contrID=0;
		
		// The inner joins drop the document unless it has storeorders and productsflow rows whose
		// products exist.
		Cursor c =GetDataManager().GetCursor(
				"select t0._id,t0.cont_id,t2.name,t1.product_id,t1.amount,t1.price,t0.sync_status from generaldocs as t0"+
				" inner join productsflow as t1 on t1.general_id=t0._id"+
				" inner join products as t2 on t2._id=t1.product_id"+
				" inner join storeorders as t3 on t3.general_id=t0._id"+
				" where t0._id="+idItem);
		if (c.moveToFirst()) {
			do {
				 // cont_id and sync_status are the same on every row of one document, so the last
				 // row's values are the ones kept.
				 contrID=c.getLong(c.getColumnIndex("cont_id"));
				 mySync_StatusItem=c.getInt(c.getColumnIndex("sync_status"));
				map = new HashMap<String, String>();
				map.put("name", c.getString(c.getColumnIndex("name")));
				map.put("price", c.getString(c.getColumnIndex("price")));
				map.put("amount", c.getString(c.getColumnIndex("amount")));
				map.put("prod_id", c.getString(c.getColumnIndex("product_id")));
				array.add(map);
			} while (c.moveToNext());
		}
		c.close();

		// Moves the spinner to the store with the document's cont_id. sp_adapter was set just
		// before this method was called.
		spStore.setSelection(Functions.getSimpleAdapterPositionById_(sp_adapter, contrID), true);
		Button btnSave_Update=(Button)findViewById(R.id.btnStoreOrderSaveUpdate);
		// An unsynced document stays editable: the tag holds its id, which sends the save click to
		// onUpdate. A synced one (status 1) hides the button so no change can be saved.
		if (mySync_StatusItem!=1) {
			btnSave_Update.setTag(idItem);
			btnSave_Update.setText(getResources().getString(R.string.ganaxleba));
		} else btnSave_Update.setVisibility(View.INVISIBLE);
		
		adapter=new ProductProcessAdapter(this, array, R.layout.product_process_list_template, null,null, mSummRound);
		gView.setAdapter(adapter);
		getFullSumm();
		// Runs after getFullSumm, so it replaces the false that a nonzero total sets there.
		setIsClosing(true);
    }
    
	//*****************IBUTTONS CLICK**************************//
	
	public void btnStoreOrderSaveUpdate_Click(View v){
		
		// The count includes the header view, so a count under 2 means there are no product rows.
		if (gView.getAdapter().getCount()<2) {
			Toast.makeText(this, getResources().getString(R.string.sasaqonlo_sia_carielia) , Toast.LENGTH_SHORT).show();
			return;
		}
		// An empty store list (no store passes the storeID filter, or the fetch failed) leaves no
		// store to save the order with.
		if (spStore.getSelectedItem()==null) {
			Toast.makeText(this, getResources().getString(R.string.borti_an_mtavari_sawyobi_ar_aris_monishnuli) , Toast.LENGTH_SHORT).show();
			return;
		}
		
		// A null tag means a new document. Yes saves it and starts the upload for cur_saved_id. No
		// saves and closes, returning RESULT_OK only when the activity was opened with the
		// fromlist extra.
		if (v.getTag()==null) {
			new AlertDialog.Builder(StoreOrderActivity.this,R.style.FinaAlertDialog)
			.setMessage(getResources().getString(R.string.tan_avtvirto)).setCancelable(true)
			.setPositiveButton(getResources().getString(R.string.diax),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (onSave() ) {
								SyncModule syncModule = new SyncModule(GetDataManager(), StoreOrderActivity.this);
								mAsyncTaskManager.setupTask(new Task(getResources(), syncModule, cur_saved_id, "StoreOrderSingle"));
							}
						}
					})
			.setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (onSave()){
								if (getIntent().getExtras()!=null && getIntent().getExtras().containsKey("fromlist")) {
									Intent data=new Intent();
									setResult(RESULT_OK, data);
								}
								finish();
							}
						}
					})
			.create().show();
		}else {
			// A tagged button means an existing document. The activity closes with RESULT_OK only
			// if the update succeeds, and stays open on failure.
			if (onUpdate(v)) {
				Intent data=new Intent();
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
	
	private boolean onSave(){
		// All inserts share one transaction. Any failed insert ends it without
		// setTransactionSuccessful, so the rows already written are rolled back.
		GetDataManager().m_DataBase.beginTransaction();
		ContentValues vals=new ContentValues();
		//general docs
		int general_id=GetDataManager().GetUniqueTableID("generaldocs");
		// Spinner items are the store maps from GetStores, each keyed by id and name.
		String cont_id=((HashMap<String, String>) spStore.getSelectedItem()).get("id");
		String store_Name=((HashMap<String, String>) spStore.getSelectedItem()).get("name");
		vals.put("_id", general_id);
		vals.put("tdate", formatter.format(new Date()));
		vals.put("user_id", 0);
		vals.put("cont_id", cont_id);
		// Status "0" marks the document as not yet uploaded, which setExistingData treats as
		// editable.
		vals.put("sync_status", "0");

		if (!GetDataManager().ExecuteInsertSql("generaldocs", vals)) {
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		cur_saved_id=general_id;
		vals.clear();
		vals.put("general_id", general_id);
		// The total is stored as the text that getFullSumm put in summView's tag.
		vals.put("amount", summView.getTag().toString());
		vals.put("store_name", store_Name);
		if (!GetDataManager().ExecuteInsertSql("storeorders", vals)) {
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		
		if (adapter!=null) {
		// The adapter's own indices have no header offset, so i runs over every product row.
		for (int i = 0; i < adapter.getCount(); i++) {
			vals.clear();
			HashMap<String, String> map=adapter.getItem(i);
			vals.put("product_id", map.get("prod_id"));
			vals.put("amount", map.get("amount"));
			vals.put("price", map.get("price"));
			vals.put("general_id", general_id);
			
			if (!GetDataManager().ExecuteInsertSql("productsflow", vals)) {
				GetDataManager().m_DataBase.endTransaction();
				return false;
			}
		}}
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();
		return true;
	}
	
	/************************************ON_UPDATE*****************************************************/
	private boolean onUpdate(View v) {	
		// The tag holds the document id set in setExistingData.
		int genID=Integer.valueOf(v.getTag().toString());
		ContentValues vals=new ContentValues();
		String cont_ID=((HashMap<String, String>) spStore.getSelectedItem()).get("id");
		String store_Name=((HashMap<String, String>) spStore.getSelectedItem()).get("name");
		GetDataManager().m_DataBase.beginTransaction();
		//general docs cont_id
		vals.put("cont_id", cont_ID);
		if (!GetDataManager().ExecuteUpdateSql("generaldocs", vals, "_id="+genID)) {
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		vals.clear();
		vals.put("amount", summView.getTag().toString());
		vals.put("store_name", store_Name);
		if (!GetDataManager().ExecuteUpdateSql("storeorders", vals, "general_id="+genID)) {
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		//delete
		if (!GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?",new String[]{String.valueOf(genID)})) {
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		
		if (adapter!=null) {
		//insert
		for (int i = 0; i < adapter.getCount(); i++) {
			vals.clear();
			HashMap<String, String> map=adapter.getItem(i);
			vals.put("product_id", map.get("prod_id"));
			vals.put("amount", map.get("amount"));
			vals.put("price", map.get("price"));
			vals.put("general_id", genID);
			
			if (!GetDataManager().ExecuteInsertSql("productsflow", vals)) {
				GetDataManager().m_DataBase.endTransaction();
				return false;
			}
		}
		}
		
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();
		return true;
	}
	
	/************************************SUMM CACLULATE****************************************************/
	public void getFullSumm(){
		// Sums amount times price over all rows, e.g. amounts 2 and 1.5 at prices 3 and 4 give 6 +
		// 6 = 12, which is then formatted with df.
		Double fullSumm = 0.0;
		for (HashMap<String, String> row : array) {
			fullSumm+=Double.valueOf(row.get("amount"))*Double.valueOf(row.get("price"));
		}
		summView.setText(df.format(fullSumm));
		summView.setTag(df.format(fullSumm));
		
		// Only a nonzero total calls setIsClosing(false). An empty or zero-sum list leaves the
		// previous setting in place.
		if (fullSumm!=0) setIsClosing(false);
	}
	
	private void StoreOrdersProductsDel(final int rowpos){
		new AlertDialog.Builder(StoreOrderActivity.this,R.style.FinaAlertDialog)
		  .setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri)).setCancelable(true)
		  .setPositiveButton(getResources().getString(R.string.diax),new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog,int id) {
		    	// rowpos has already been shifted past the header by the item click handler.
		    	array.remove(rowpos);
				adapter.notifyDataSetChanged();
				adapter.fullSumm=0.0;
				getFullSumm();
		    }
		  })
		  .setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog,int id) {
		    	dialog.cancel();
		    }
		  })
		  .create().show();
	}
	
	/**
	 * Passes the current rows so the picker starts from them. Its result replaces array entirely
	 * in onActivityResult.
	 */
	private void onAddProducts(){
		Intent i = new Intent(this,StoreOrderProductsActivity.class);
		i.putExtra("CONTR_ID", "0");
		i.putExtra("cur_array", array);
		startActivityForResult(i, REQUEST_CODE_PRODUCT);
	}
	
	public void img_btn_ProductsAdd_Click(View v){
		onAddProducts();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode==RESULT_OK && requestCode==REQUEST_CODE_PRODUCT) {
			if (data!=null) {
				// Replaces the list with the picker's data extra, so RefreshData must rebuild the
				// adapter over the new list.
				array=(ArrayList<HashMap<String, String>>) data.getExtras().get("data");
				RefreshData();
			}
		}
	}
	
	private void GetCalculator(String number,final String prod_id ,final int rowpos) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Kept in a field so that CalcNumberClick can reach the text box of the open calculator.
		calc_layout = inflater.inflate(R.layout.calculator,(ViewGroup) findViewById(R.id.calc_layout), true);
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.FinaAlertDialog);
	    
	    builder.setView(calc_layout);
	    final AlertDialog alert = builder.create();
	    alert.show();
	    
	    final EditText etext=(EditText) calc_layout.findViewById(R.id.txt_calc_res);
	    etext.setText(number);
	   
	    // With an empty prod_id the stock row is hidden and OK only closes the dialog.
	    if (prod_id.isEmpty()) {
	    	calc_layout.findViewById(R.id.calcAmountTitlelayout).setVisibility(View.GONE);
	    } else {
	    	TextView amountCount=((TextView)calc_layout.findViewById(R.id.txt_calc_amountCount));
			// Reads the product's stock as an integer, which becomes the upper limit for the
			// entered amount.
			anount = GetDataManager().GetIntegerValue("select amount from products where _id=? limit 1", new String[]{prod_id});
			amountCount.setText(String.valueOf(anount));	
		}
	    
	    
	    Button btn_calc_close=(Button) calc_layout.findViewById(R.id.calc_btn_close);
	    btn_calc_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alert.dismiss();
			}
		});
	    
	  //CLEAR
	    Button btn_calc_clear=(Button) calc_layout.findViewById(R.id.calc_btn_clear);
	    btn_calc_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Removes the last character. Removing the only character leaves "0", e.g. "12"
				// becomes "1" and "5" becomes "0".
				String e=etext.getText().toString();
				if (!e.isEmpty()) {
					e=e.substring(0, e.length()-1);
					e=e.isEmpty()?"0":e;
					etext.setText(e);
				}
			}
		});
	    
	  //C
	    Button btn_calc_c=(Button) calc_layout.findViewById(R.id.calc_btn_c);
	    btn_calc_c.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				etext.setText("0");
			}
		});
	  
	  //OK
	    Button btn_calc_ok=(Button) calc_layout.findViewById(R.id.calc_btn_ok);
	    btn_calc_ok.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// The text may hold a point, e.g. "." from the point key on the initial zero, which
			// reads as zero.
			double writedAmount=Functions.tryDoubleParse(((EditText)calc_layout.findViewById(R.id.txt_calc_res)).getText().toString());
			if (!prod_id.isEmpty()) {
				// For a product, the accepted amount is above zero and up to anount. Zero or more
				// than the stock shows a message and keeps the dialog open.
				if (writedAmount==0) {
					Toast.makeText(StoreOrderActivity.this, getResources().getString(R.string.ricxvi_arascoria), Toast.LENGTH_LONG).show();
					return;
				}else if (writedAmount>anount) {
					Toast.makeText(StoreOrderActivity.this, getResources().getString(R.string.mititebuli_nashti_agemateba_arsebul_nashts), Toast.LENGTH_LONG).show();
					return;
				} else {
					// rowpos is the header-adjusted index. The amount is stored as String.valueOf
					// of a double, so 3 becomes "3.0".
					map=array.get(rowpos);
					if (map!=null) {
						map.put("amount",String.valueOf(writedAmount) );
						adapter.notifyDataSetChanged();
					}
					getFullSumm();	
				}
			}
			alert.dismiss();
		}
	   });
	  }
	

    public void CalcNumberClick(View v){
	    EditText calc_txt_res=(EditText)calc_layout.findViewById(R.id.txt_calc_res);
	    // When the text is exactly "0" the pressed key replaces it, so "." gives ".". Otherwise a
	    // "." key is ignored and other keys append, e.g. "0", 5, "." gives "5".
	    if (calc_txt_res.getText().toString().contentEquals("0")) {
	    	calc_txt_res.setText(((Button)v).getText().toString());
	    } else {
	    	if (((Button)v).getText().toString().contentEquals(".")) {
	    		return;
			}
			calc_txt_res.setText(calc_txt_res.getText().toString()+((Button)v).getText().toString());
		}
   }

/**
 * Marks the document saved by onSave as uploaded (status 1), which setExistingData later treats as
 * read-only.
 */
private void onUpdateAfterSync() {
	
	ContentValues vals=new ContentValues();
	vals.put("sync_status", 1);
	GetDataManager().ExecuteUpdateSql("generaldocs", vals, "_id="+cur_saved_id);
}

/******************************On Task Completee********************************************/
	@Override
	public void onTaskComplete(Task task) {
		// A cancelled task only shows a message and leaves the activity open.
		if (task.isCancelled()) {
			Toast.makeText(this, R.string.sinqronizacia_ver_shesrulda, Toast.LENGTH_SHORT).show();
		}else {
			Boolean result = null;
			try {
				// If get throws, result stays null and nothing further happens, so the activity
				// stays open.
				result = task.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result!=null) {
				if (result) {
					Toast.makeText(this, R.string.atvirtva_shesrulda, Toast.LENGTH_SHORT).show();
					onUpdateAfterSync();
					finish();
				}else {
					// A failed upload still closes the activity. The document remains saved with
					// status 0, so it can be reopened and updated.
					Toast.makeText(this, R.string.atvirtva_ver_shesrulda , Toast.LENGTH_SHORT).show();
					if (getIntent().getExtras()!=null && getIntent().getExtras().containsKey("fromlist")) {
						Intent data=new Intent();
						setResult(RESULT_OK, data);
					}
					finish();
				}
			}
		}
		
	}
	

	/*****************************************STORES_TASK_HTTP********************************************/
	private class OnStoresTask extends AsyncTask<Void, Void, ArrayList<HashMap<String,String>>>{
		/**
		 * Shown from onPreExecute until onPostExecute, covering the store fetch.
		 */
		private ProgressDialog mDialog=new ProgressDialog(StoreOrderActivity.this,R.style.FinaDialog);
		@Override
		protected void onPreExecute() {
			mDialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			mDialog.show();
		}
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
			SyncModule syncModule=new SyncModule(GetDataManager(), getApplicationContext());
			return syncModule.GetStores(true);
		}
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> stores) {
			mDialog.dismiss();
			// A null result leaves the spinner without an adapter, and an existing document is
			// then never loaded.
			if (stores!=null) {
				ArrayList<HashMap<String,String>>filterStore=new ArrayList<HashMap<String,String>>();
				//PARAM
				List<String> StoreIdList = Arrays.asList(GetDataManager().GetParamValue("storeID").split(","));
				for (HashMap<String, String> map : stores) {
					if (StoreIdList.contains(map.get("id"))) {
						filterStore.add(map);
					}
				}
				sp_adapter = new SimpleAdapter(StoreOrderActivity.this,filterStore,android.R.layout.simple_spinner_item, new String[]{"name"}, new int[] {android.R.id.text1});
				sp_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spStore.setAdapter(sp_adapter);
				
				// Loading an existing document waits until here so that the store can be selected
				// in the freshly filled spinner.
				if (getIntent().getExtras()!=null && getIntent().getExtras().containsKey("general_id")) {
					setExistingData();
				}
			}
		}
	}
}
