/*
 * Builds and edits a stock-move document between two places, the user's own entry ("borti"
 * resource) and the first configured store, and saves it to the local database. The row list in
 * `array` drives a ProductProcessAdapter behind a ListView with one header row, and the total
 * shown in `summView` is recomputed from it after every change. Rows come from
 * ProductsListActivity, or from existing generaldocs/productsflow rows when a "general_id" extra
 * is passed. Saving writes generaldocs, productsmove and productsflow rows in one transaction,
 * then can hand `cur_saved_id` to SyncModule on a background task. Editing an existing document
 * rewrites its rows under the same transaction pattern.
 */
package fina.app.main;

import adapters.ProductProcessAdapter;

import android.app.ProgressDialog;
import android.content.ContentValues;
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
import java.util.Date;
import java.util.HashMap;

import sync.SyncModule;

import utils.AsyncTaskManager;
import utils.Functions;

public class ProductMoveActivity extends CustomTitle{
	

	/**
	 * Both spinners share `sp_adapter`, so each offers the same two entries: position 0 is the
	 * user id and position 1 is the store id.
	 */
	private Spinner                      spFrom,spTo;
	private SimpleAdapter                sp_adapter;
	private ProductProcessAdapter        adapter;
	private DecimalFormat 				 df;

	/**
	 * Read from the "user" and "storeID" parameters in onCreate; they become the `_id` values of
	 * the spinner entries and end up in generaldocs.user_id/cont_id.
	 */
	private String bortId,storeId;
	/**
	 * Id of the generaldocs row written by the last onProductMoveSave; SendProductMove and
	 * onUpdateAfterSync work on this id, so it must be set before either runs.
	 */
	private int cur_saved_id;
	
	
	/**
	 * Stored as generaldocs.tdate, at minute precision with no seconds.
	 */
	private DateFormat            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public ListView gView;
	public View calc_layout;
	/**
	 * Scratch row reference reused by setExistingData and the calculator's OK handler.
	 */
	HashMap<String, String> map;
	/**
	 * The list shown by the adapter and summed by getFullSumm; each map holds "name", "price",
	 * "amount" and "prod_id" as strings.
	 */
	ArrayList<HashMap<String, String>> array = null;
	TextView summView;
	/**
	 * Rounding setting from the "round" parameter; it sets both the total's decimal pattern and
	 * the adapter's rounding.
	 */
	private int mSummRound=0;
	private AsyncTaskManager                         mAsyncTaskManager;
	
	
	private final int REQUEST_CODE_PRODUCT = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {		

		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productsmove);
		

		// The total format is built from this value, and grouping is turned off so the formatted
		// total has no thousands separators and can be stored in productsmove.amount as is.
		mSummRound=Functions.tryParse(GetDataManager().GetParamValue("round"));
		df = new DecimalFormat(Functions.getDecimaNumberZeros(mSummRound));
		df.setGroupingUsed(false);
		

	    spFrom  = (Spinner)  findViewById(R.id.spinnerStoreFrom);
	    spTo  = (Spinner)  findViewById(R.id.spinnerStoreTo);
	    bortId=GetDataManager().GetParamValue("user");
	    // Only the first comma-separated entry is used, so a "storeID" of "3,7" gives "3".
	    storeId=GetDataManager().GetParamValue("storeID").split(",")[0];
	    summView=(TextView) findViewById(R.id.txt_FullSum);
	    gView = (ListView) findViewById(R.id.listViewProductProcess);
	    
	    if(bortId.isEmpty() || storeId.isEmpty()){finish();} 
	    setHeaderTitle(getResources().getString(R.string.axali_gadatana));//axali_gadatanebis dagemva
	    
		// fillData must run before setExistingData or setNewData, because both select spinner
		// positions in the adapter it creates.
		fillData();//sawyisi moduls sheivsebs spinnerebsis mnishvnelobebit
		// With a "general_id" extra the screen loads that document, otherwise it starts a new one.
		if (getIntent().getExtras()!=null&&getIntent().getExtras().containsKey("general_id")) setExistingData();
		else setNewData();
		
		

	}
	

	private void fillData() {
		if (array == null) array = new ArrayList<HashMap<String, String>>();
		// The header is added only while the list has no child views, so that it is not inserted
		// twice.
		if (gView.getChildCount() == 0) { // check if header already setted
			 ViewGroup header = (ViewGroup)getLayoutInflater().inflate(R.layout.product_process_list_header,gView,false);
	         header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	         gView.addHeaderView(header,null,false);
		    }
		
			// Order matters: setNewData, onAddProducts and the position lookups rely on the user
			// entry at index 0 and the store entry at index 1.
			ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> map = new HashMap<String, String>();
		    map.put("_id", bortId);
		    map.put("name", getResources().getString(R.string.borti));
		    list.add(map);
		    
		    map = new HashMap<String, String>();
		    map.put("_id", storeId);
		    map.put("name", getResources().getString(R.string.mtavari_sawyobi));
		    list.add(map);
		    
		    	    
		    sp_adapter = new SimpleAdapter(this,list,
		    							     android.R.layout.simple_spinner_item,
		    							     new String[]      {"name"},
		    							     new int[] {android.R.id.text1});
	    
		    sp_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spFrom.setAdapter(sp_adapter);
		    spTo.setAdapter(sp_adapter);
		    
			// Binds the list to `array` (empty at first) and shows a total of zero.
			RefreshData();
			gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	  			public void onItemClick(AdapterView<?> adapter, View v,
	  					int position, long arg3) {
	  				
	  				// the list has a header row, so data rows are shifted by one
	  				final int rowPos=position-1;
	  				
	  				// The list's own adapter includes the header, so it is read with the raw
	  				// position, while `array` is addressed with `rowPos`.
	  				HashMap<String, String> item = (HashMap<String, String>)gView.getAdapter().getItem(position);
	  				final String prod_id=item.get("prod_id");
	  				final String amount=item.get("amount");
	  				
	  				// The menu order must match the `which` cases below: 0 edits the amount, 1
	  				// deletes the row and 2 closes.
	  				CharSequence[] items={getResources().getString(R.string.raodenobis_shecvla),
	    		           				  getResources().getString(R.string.cashla),
	    								  getResources().getString(R.string.daxurva)};
	    				
	  				AlertDialog.Builder builder = new AlertDialog.Builder(ProductMoveActivity.this,R.style.FinaAlertDialog);
	  	    		builder.setCancelable(true);
	  	    		
	  	    		builder.setItems(items, new DialogInterface.OnClickListener() 
					    {
					        @Override
					        public void onClick(DialogInterface dialog, int which) 
					        {
					        	switch (which)
					        	{
					        	case 0: GetCalculator(amount,prod_id,rowPos);
					        	        break;
					        	case 1: ProductMoveProductsDel(rowPos);
					        	        break;
					        	case 2: dialog.cancel();
					        		    break;
					        	}
					        }
					    }).create().show();
	  			}
	  			});
			
	  		

		}
    
	
	private void setNewData(){
		// A new move defaults to the store as source and the user entry as destination.
		spFrom.setSelection(1);//saxelmtsifos timze gadaapia
		spTo.setSelection(0);  //borti
	}

	private void setExistingData(){
		Button btn;
		int syncStatus=1;
		long spTo_id=0,spFrom_id=0;
		// The id is interpolated straight into the SQL below, so it is parsed to an int first.
		int id=Functions.tryParse(getIntent().getExtras().get("general_id").toString());
		// Inner joins mean a document with no flow rows, product or productsmove row yields
		// nothing; the spinner ids then stay 0 and `syncStatus` keeps its default 1.
		String sql="select t0._id,t0.cont_id,t2.name,t1.product_id,t1.amount,t1.price,t0.sync_status,t0.user_id from generaldocs as t0 "+
		           "inner join productsflow as t1 on t1.general_id=t0._id "+
				   "inner join products as t2 on t2._id=t1.product_id "+
		           "inner join productsmove as t3 on t3.general_id=t0._id "+
				   "where t0._id="+id;
		array = new ArrayList<HashMap<String, String>>();
		Cursor c = GetDataManager().GetCursor(sql);
		// Source, destination and sync status are the same on every joined row, so they are read
		// once from the first row.
		if (c.moveToFirst()){
			spFrom_id=c.getLong(c.getColumnIndex("user_id"));
			spTo_id=c.getLong(c.getColumnIndex("cont_id")); 
			syncStatus=c.getInt(c.getColumnIndex("sync_status"));
			do {
				
				map = new HashMap<String, String>();
				map.put("name", c.getString(c.getColumnIndex("name")));
				map.put("price",c.getString(c.getColumnIndex("price")));
				map.put("amount",c.getString(c.getColumnIndex("amount")));
				map.put("prod_id",c.getString(c.getColumnIndex("product_id")));
				array.add(map);	
			} 
			while (c.moveToNext());
		}
		c.close();
		
		// The source is generaldocs.user_id and the destination is cont_id, the same columns that
		// onProductMoveSave writes.
		spFrom.setSelection(Functions.getSimpleAdapterPositionById(sp_adapter,spFrom_id),true);
		spTo.setSelection(Functions.getSimpleAdapterPositionById(sp_adapter,spTo_id),true);

		btn=(Button) findViewById(R.id.btnProductMoveSaveUpdate);
		// An unsynced document keeps the button but tags it with its id, which sends the click to
		// onProductMoveUpdate; a synced one (status 1) hides it.
		if (syncStatus!=1){
			btn.setTag(id);
			btn.setText(getResources().getString(R.string.ganaxleba));
		}
		else btn.setVisibility(View.INVISIBLE);
	    
		// Replaces the empty adapter that fillData set, now backed by the loaded rows.
		adapter = new ProductProcessAdapter(this, array, R.layout.product_process_list_template,null,null,mSummRound);
		gView.setAdapter(adapter);
		getFullSumm();
		// Called after getFullSumm, so it overrides the `setIsClosing(false)` that a nonzero total
		// triggers there.
		setIsClosing(true); 
		
	}
	private void RefreshData()
	{
		adapter = new ProductProcessAdapter(this, array, R.layout.product_process_list_template,null,null,mSummRound);
		gView.setAdapter(adapter);
		getFullSumm();
	}
	
	/**
	 * Sums amount × price over `array`; every row must hold parseable "amount" and "price"
	 * strings. With rows (2, 3.5) and (1.5, 4) the total is 7 + 6 = 13. The tag keeps the same
	 * formatted text, which the save and update methods store as productsmove.amount.
	 */
	public void getFullSumm() {
		Double full_summ=0.0;
		for (HashMap<String, String> arr : array) 
			full_summ=full_summ+Double.valueOf(arr.get("amount"))*Double.valueOf(arr.get("price"));
		summView.setText(df.format(full_summ));
		summView.setTag(df.format(full_summ));

		if (full_summ!=0) setIsClosing(false); 
	}
	
	/**
	 * `rowpos` indexes `array` directly (header already subtracted); the row is removed only on
	 * the positive answer.
	 */
	private void ProductMoveProductsDel(final int rowpos) {

		AlertDialog.Builder built = new AlertDialog.Builder(ProductMoveActivity.this,R.style.FinaAlertDialog);

		built.setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
		         .setCancelable(true)
		         .setPositiveButton(getResources().getString(R.string.diax), new DialogInterface.OnClickListener() {
		    	  
		           public void onClick(DialogInterface dialog, int id) {
		        	   
		        	   array.remove(rowpos);
		       		   adapter.notifyDataSetChanged();
		        	   // The adapter's own running total is cleared before the screen total is
		        	   // recomputed from the shortened list.
		        	   adapter.fullSumm=0.0;
		        	   getFullSumm();
		           }
		         })
		         .setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		             dialog.cancel();
		             
		      
		           }
			     }).create().show();
	
	}	
	
	public void btnProductMoveSaveUpdate_Click(View v){

		// The count includes the header row, so a value below 2 means there are no product rows.
		if (gView.getAdapter().getCount()<2){
			Toast.makeText(this, getResources().getString(R.string.sasaqonlo_sia_carielia), Toast.LENGTH_SHORT).show();
			return;
		}
 		// Source and destination are compared by `_id`, so picking the same entry in both spinners
 		// blocks the save.
 		if (((HashMap<String, String>) spFrom.getSelectedItem()).get("_id").contentEquals(((HashMap<String, String>) spTo.getSelectedItem()).get("_id"))){
			Toast.makeText(this, getResources().getString(R.string.gadatana_akrdzalulia), Toast.LENGTH_SHORT).show();
			return;
		}
 		
		// No tag means a new document. The positive answer saves and then syncs; the negative
		// answer only saves locally and closes.
		if (v.getTag()==null){
 			
	 			 AlertDialog.Builder built = new AlertDialog.Builder(ProductMoveActivity.this,R.style.FinaAlertDialog);

	 			 built.setMessage(getResources().getString(R.string.tan_avtvirto))
	 			        .setCancelable(true)
				        .setPositiveButton(getResources().getString(R.string.diax), new DialogInterface.OnClickListener() {
				    	  
				           public void onClick(DialogInterface dialog, int id) {
				        	   	if (onProductMoveSave())
				        	   	new SendProductMove().execute();	
				           }
				         })
				         .setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	     if (onProductMoveSave())
				        	     {
				                   // The caller sees RESULT_OK only when it started this screen
				                   // with a "fromlist" extra.
				                   if (getIntent().getExtras()!=null&&getIntent().getExtras().containsKey("fromlist")){
				                	    Intent data = new Intent();
									    setResult(RESULT_OK, data);		                	    
				                   }
				        	    finish();
				           }
				         }
					     }).create().show();
		}
		else {
			 // The tag holds the generaldocs id set in setExistingData; the screen closes only if
			 // the update commits.
			 if (onProductMoveUpdate(v)){
				Intent data = new Intent();
				setResult(RESULT_OK, data);
				finish();
			 }
		}
	}

	/**
	 * Each step returns false after endTransaction with no setTransactionSuccessful, so a failed
	 * insert discards the rows written before it.
	 */
	private boolean onProductMoveSave()
	{
		int general_id=0,id=0;
		String from_store_id="0",to_store_id="0",from_store_name="";
		
		GetDataManager().m_DataBase.beginTransaction();
		ContentValues values = new ContentValues();
	
		// The productsmove id taken at 332 is also used as out_id in productsout_rest, tying the
		// rest rows to this move.
		general_id=GetDataManager().GetUniqueTableID("generaldocs");
		
		from_store_id=((HashMap<String, String>) spFrom.getSelectedItem()).get("_id");
		to_store_id=((HashMap<String, String>) spTo.getSelectedItem()).get("_id");
		from_store_name=((HashMap<String, String>) spFrom.getSelectedItem()).get("name");
		
		values.put("_id",general_id);
		values.put("tdate",formatter.format(new Date()));
		values.put("user_id", from_store_id);
		values.put("cont_id", to_store_id);
		// New documents start unsynced (0); onUpdateAfterSync later sets 1.
		values.put("sync_status", "0");
		
		if (!GetDataManager().ExecuteInsertSql("generaldocs",values)) {
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		// Stored before the remaining inserts; it is set even if a later step fails.
		cur_saved_id=general_id;
		
		id=GetDataManager().GetUniqueTableID("productsmove");
		
		values.clear();
		values.put("_id",id);
		values.put("general_id",general_id);
		values.put("amount", summView.getTag().toString());
		
		if (!GetDataManager().ExecuteInsertSql("productsmove",values))
		{
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}

	    if (adapter != null) 
	    {
	          // Walks the adapter's own rows, which match `array` and have no header.
	          for (int i = 0; i < adapter.getCount(); i++)
	          {
					values.clear();

					HashMap<String, String> itm = adapter.getItem(i);
					values.put("product_id", itm.get("prod_id"));
					values.put("amount", itm.get("amount"));
					values.put("price", itm.get("price"));
					values.put("general_id", general_id);
					
					if (!GetDataManager().ExecuteInsertSql("productsflow",values)) 
					{
						GetDataManager().m_DataBase.endTransaction();
						return false;
					}
					// Rest rows with operation 2 are written only when the source's name is not
					// the store name, that is when moving out of the user entry.
					if (!from_store_name.contentEquals(getResources().getString(R.string.mtavari_sawyobi))){
	                  values.clear();
	                  values.put("cur_amount",itm.get("amount"));
	                  values.put("product_id",itm.get("prod_id"));
	                  values.put("out_id",id);
	                  values.put("operation",2);
	                  if (!setProductsAmountRest(id,values,true))
	                  {
			           GetDataManager().m_DataBase.endTransaction();
			           return false;
	                  }
					}
					
	          }

	    }
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();
		
		return true;
	}

	private boolean onProductMoveUpdate(View v)
	{
		// The tag set by setExistingData is the generaldocs id.
		int general_id=Integer.valueOf(v.getTag().toString());
		int out_id=0;
		String from_store_id="0",to_store_id="0",from_store_name="";
		
		ContentValues values = new ContentValues();
	
		from_store_id=((HashMap<String, String>) spFrom.getSelectedItem()).get("_id");
		to_store_id=((HashMap<String, String>) spTo.getSelectedItem()).get("_id");
		from_store_name=((HashMap<String, String>) spFrom.getSelectedItem()).get("name");
				
		GetDataManager().m_DataBase.beginTransaction();
		
		// Only source and destination change; tdate and sync_status keep their stored values.
		values.put("user_id", from_store_id);
		values.put("cont_id", to_store_id);
		
		if (!GetDataManager().ExecuteUpdateSql("generaldocs", values, "_id="+general_id)) {
    		GetDataManager().m_DataBase.endTransaction();
    		return false;
	    }
	    
	    values.clear();
	    values.put("amount", summView.getTag().toString());
	    
	    if (!GetDataManager().ExecuteUpdateSql("productsmove", values, "general_id="+general_id)) {
    		GetDataManager().m_DataBase.endTransaction();
    		return false;
	    }
	    
	    // The productsmove id is read before the flow lines are deleted. The lines and their rest
	    // rows (keyed by that id) are then replaced wholesale from the current list, not merged.
	    out_id=GetDataManager().GetIntegerValue("select _id from productsmove where general_id=?", new String[]{String.valueOf(general_id)});
		// Both deletes must succeed before the lines are reinserted.
		if (!GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[]{String.valueOf(general_id)})
				|| !GetDataManager().ExecuteDeleteSql("productsout_rest", "out_id=? and operation=2", new String[]{String.valueOf(out_id)})) {
			GetDataManager().m_DataBase.endTransaction();
    		return false;
	    }
		
		 if (adapter != null) 
		 {
		          for (int i = 0; i < adapter.getCount(); i++)
		          {
						values.clear();

						HashMap<String, String> itm = adapter.getItem(i);
						values.put("product_id", itm.get("prod_id"));
						values.put("amount", itm.get("amount"));
						values.put("price", itm.get("price"));
						values.put("general_id", general_id);
						
						if (!GetDataManager().ExecuteInsertSql("productsflow",values)) 
						{
							GetDataManager().m_DataBase.endTransaction();
							return false;
						}
						
						// Same rule as in onProductMoveSave, but the rest rows reuse the existing
						// productsmove id.
						if (!from_store_name.contentEquals(getResources().getString(R.string.mtavari_sawyobi))){
			                  values.clear();
			                  values.put("cur_amount",itm.get("amount"));
			                  values.put("product_id",itm.get("prod_id"));
			                  values.put("out_id",out_id);
			                  values.put("operation",2);
			                  if (!setProductsAmountRest(out_id,values,true))
			                  {
					           GetDataManager().m_DataBase.endTransaction();
					           return false;
			                  }
						}
							
		          }

		 }
		
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();
		
		return true;
	}	
	
	/**
	 * Marks the last saved document as synced and stores the trimmed number returned by the sync
	 * call on its productsmove row.
	 */
	private void onUpdateAfterSync(String wabelNum){
		ContentValues values = new ContentValues();
		values.put("sync_status",1);
		GetDataManager().ExecuteUpdateSql("generaldocs",values,"_id="+cur_saved_id);
		
		if (!wabelNum.isEmpty()){
			values.clear();
			values.put("wabel_num",wabelNum.trim());
			GetDataManager().ExecuteUpdateSql("productsmove",values,"general_id="+cur_saved_id);
		}
	}

	/**
	 * With `newRecord` the values are inserted as a new row; otherwise every rest row for `out_id`
	 * with operation 2 is updated. Both callers here pass true.
	 */
	private boolean setProductsAmountRest(int out_id,ContentValues values,boolean newRecord)
	{
		if (newRecord)
		{
			if (!GetDataManager().ExecuteInsertSql("productsout_rest",values)) 
			return false;
		}
		else{
			if (!GetDataManager().ExecuteUpdateSql("productsout_rest", values, "out_id="+out_id+" and operation=2")) 
			{
			return false;
			}
		}
		return true;
	}	
	
	public void img_btn_ProductMoveAdd_Click(View v){
	
		onAddProducts();
		
	}
	private void onAddProducts()
	{
	   Intent intent = new Intent(this, ProductsListActivity.class);
	   // sasawyisos produqti movshi daamatebistvis iwereba ORDER=2 da misi gamoyenebac unda movaxdinot mandacemtan "bortid/storeId"
	   intent.putExtra("ORDER", spFrom.getSelectedItemPosition()==0? "1":"2");
	   intent.putExtra("CONTR_ID", "0");
	   // The current rows go along so the picker can start from them; the list it returns replaces
	   // `array`.
	   intent.putExtra("cur_array", array);
	   startActivityForResult(intent,REQUEST_CODE_PRODUCT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == RESULT_OK && requestCode == REQUEST_CODE_PRODUCT) {
		    if (data != null) {
		    	// The returned list replaces the rows wholesale, and RefreshData rebuilds the
		    	// adapter and total.
		    	array = (ArrayList<HashMap<String, String>>)data.getExtras().get("data");
		    	RefreshData();
		    }
		}
	}
	
	/**
	 * Stock of the product being edited, read when the calculator opens and checked by its OK
	 * button.
	 */
	int anount;
	
	private void GetCalculator(final String amount,final String prod_id,final int rowpos) {
		

		LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// `calc_layout` is shared with CalcNumberClick, which reads the entry field through it.
		calc_layout = mInflater.inflate(R.layout.calculator, (ViewGroup) findViewById(R.id.calc_layout), true);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ProductMoveActivity.this,R.style.FinaAlertDialog);
		builder.setView(calc_layout);
		final AlertDialog alert = builder.create();
		alert.show();
		
		final EditText etext=(EditText) calc_layout.findViewById(R.id.txt_calc_res);
		
		etext.setText(amount);
		
		// Without a product id the stock line is hidden and the OK button closes without changing
		// the row.
		if (prod_id.isEmpty()) calc_layout.findViewById(R.id.calcAmountTitlelayout).setVisibility(View.GONE);
		else{
			TextView text=(TextView) calc_layout.findViewById(R.id.txt_calc_amountCount);
	 		// Stock comes from products.amount as an integer.
	 		this.anount = GetDataManager().GetIntegerValue("select amount from products where _id=? limit 1", new String[] { prod_id });
	 		text.setText(String.valueOf(anount));
		}

		((Button) calc_layout.findViewById(R.id.calc_btn_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alert.dismiss();
			}
			});
		
		 ((Button) calc_layout.findViewById(R.id.calc_btn_clear)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String text=etext.getText().toString();
          	    if (!text.isEmpty()){
          	    	// Drops the last character; removing the only one leaves "0", so "7" becomes
          	    	// "0" and "12" becomes "1".
          	    	String shortened=text.substring(0,text.length()-1);
              		if (shortened.isEmpty()) shortened="0";
              		etext.setText(shortened);
          	  
              	} 
			}
			});
		
		 ((Button) calc_layout.findViewById(R.id.calc_btn_c)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				etext.setText("0");
			}
			});
		
		 ((Button) calc_layout.findViewById(R.id.calc_btn_ok)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The amount may be fractional (".5" after the point on a zero, or a reopened
					// line's "5.0"); it must be above zero and at most the stock read for the product.
					double value=Functions.tryDoubleParse(((EditText) calc_layout.findViewById(R.id.txt_calc_res)).getText().toString());
					// With stock 5, entering 0 or 7 shows a message and keeps the dialog open,
					// while 3 is stored on the row as "3.0".
					if (!prod_id.isEmpty()){

						if (value==0)
						{
							Toast.makeText(ProductMoveActivity.this,getResources().getString(R.string.ricxvi_arascoria),Toast.LENGTH_LONG).show();
							return;
						}
						else if (value>anount)
						{
							Toast.makeText(ProductMoveActivity.this,getResources().getString(R.string.mititebuli_nashti_agemateba_arsebul_nashts),Toast.LENGTH_LONG).show();
							return;
						}
						
				    	// `rowpos` indexes `array` directly, since the header was already
				    	// subtracted by the click handler.
				    	map = array.get(rowpos);
				    	if (map!=null){
				    		map.put("amount", String.valueOf(value));
				    		adapter.notifyDataSetChanged();
				    	}	
				    	getFullSumm();
					}
			    	alert.dismiss();
				}
				});
		
	}
	
	/**
	 * A field showing "0" is replaced by the pressed key, so "0" then "7" gives "7" and "0" then
	 * "." gives "."; otherwise the key is appended ("12" then "3" gives "123") unless it is ".".
	 */
	public void CalcNumberClick(View v)
	{
		String tmp;
		EditText etext=(EditText) calc_layout.findViewById(R.id.txt_calc_res);
		if (etext.getText().toString().contentEquals("0")) tmp = ((Button)v).getText().toString();
		else{
			if (((Button)v).getText().toString().contentEquals(".")) return;
			tmp = etext.getText().toString()+((Button)v).getText().toString();
		}
		etext.setText(tmp);
	}

	/**
	 * Shows a progress dialog while SyncModule sends the document saved as `cur_saved_id`, then
	 * reports the result and closes the screen.
	 */
	private class SendProductMove extends AsyncTask<Void, Void, String> {
		private ProgressDialog Dialog = new ProgressDialog(ProductMoveActivity.this,R.style.FinaDialog);
		protected String doInBackground(Void... params) {
			try {
				// Any exception is printed and turns into a null result, which onPostExecute
				// reports as a failed upload.
				return  new SyncModule(GetDataManager(), ProductMoveActivity.this).SyncSingleProductMove(cur_saved_id);

		    } catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		protected void onPreExecute() {
			Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			Dialog.show();
		}
		
		protected void onPostExecute(String wabelNum) {
			Dialog.dismiss();
			// A non-blank result ending in "." is shown as is and leaves the document unsynced;
			// any other non-blank result counts as success and is stored as wabel_num; null or
			// blank shows the failure message.
			if (wabelNum != null && !wabelNum.trim().isEmpty())
				if (wabelNum.trim().endsWith(".")) Toast.makeText(ProductMoveActivity.this, wabelNum, Toast.LENGTH_LONG).show();
			   else{
				   Toast.makeText(ProductMoveActivity.this, ProductMoveActivity.this.getString(R.string.atvirtva_shesrulda), Toast.LENGTH_LONG).show();
				   onUpdateAfterSync(wabelNum);
			   }
			else Toast.makeText(ProductMoveActivity.this, ProductMoveActivity.this.getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_LONG).show();

			// The screen closes whatever the outcome, with RESULT_OK only for a "fromlist" caller.
			if (getIntent().getExtras()!=null&&getIntent().getExtras().containsKey("fromlist")){
        	    Intent data = new Intent();
			    setResult(RESULT_OK, data);		                	    
           }
			finish();
		}
	}
	
}
