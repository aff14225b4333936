/*
 * Shows one day's money-in documents as a list, with a running total, an upload-status icon per
 * row and a per-row action menu. onCreate builds the amount format and today's date, then
 * FillMoneyIns wires the adapter and click menu, builds SQL_QUERY for that date and starts loader
 * 0. onCreateLoader turns SQL_QUERY into a CursorDataLoader, and onLoadFinished swaps in the
 * cursor and recomputes the total. A date change, a confirmed delete, an edit returning RESULT_OK
 * and a successful single upload all reload through onUpdateRow. The tapped row's id is shared
 * between the menu, the dialogs and the upload callback through the selectedID field.
 */
package fina.app.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import sync.SyncModule;

import utils.AsyncTaskManager;
import utils.CursorDataLoader;
import utils.Functions;
import utils.OnTaskCompleteListener;
import utils.Task;

public class MoneyInsListActivity extends CustomTitle implements OnTaskCompleteListener,LoaderManager.LoaderCallbacks<Cursor>{
	
	
	/**
	 * Current filter day as yyyy-MM-dd; it is spliced into SQL_QUERY and parsed by fixed substring
	 * offsets in FindOper, so it must keep exactly that layout.
	 */
	String Date;
	private ListView lvMain;
	private TextView summTxt;
	private DecimalFormat df;
	/**
	 * Id of the last tapped row, -1 until a row is tapped; the edit, delete, upload and
	 * post-upload steps all read this field.
	 */
	private long selectedID=-1;
	/**
	 * Read by onCreateLoader each time a loader is built, so it must be set before initLoader or
	 * restartLoader runs.
	 */
	private String SQL_QUERY="";
	private AsyncTaskManager mAsyncTaskManager;
	private SimpleCursorAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.money_ins);
		setHeaderTitle(getResources().getString(R.string.migebuli_tanxebi));
		lvMain=(ListView) findViewById(R.id.lvMoneyIns);	
		summTxt=(TextView) findViewById(R.id.txt_OperFullSum);
		
		mAsyncTaskManager = new AsyncTaskManager(this, this);
		// Passes whatever getLastNonConfigurationInstance returns to the manager; on a fresh start
		// that value is null.
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
		final NumberFormat countryFormatter = NumberFormat.getNumberInstance(Locale.ENGLISH);
		// The number of decimal places comes from the stored round parameter, passed through
		// Functions.tryParse and getDecimaNumberZeros.
		df = new DecimalFormat(Functions.getDecimaNumberZeros(Functions.tryParse(GetDataManager().GetParamValue("round"))));
		// English symbols keep a dot as the decimal separator on every device locale, so 12.5
		// never prints as 12,5.
		df.setDecimalFormatSymbols(((DecimalFormat) countryFormatter).getDecimalFormatSymbols());
		// Turns grouping off so the total prints as digits only, e.g. 12345.50 rather than
		// 12,345.50.
		df.setGroupingUsed(false);
		
		Calendar calendar=Calendar.getInstance();
		// The yyyy-MM-dd pattern must match the strftime('%Y-%m-%d') comparison in the query and
		// the offsets used in FindOper.
		@SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date=dateFormat.format(calendar.getTime());
		FillMoneyIns();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.operations, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_operation_date:
			FindOper();
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Walks every row of the adapter's cursor and adds up the amount column; rows of 10.5 and 4.25
	 * give 14.75 in df's format. With no cursor or no rows the total shown is 0.
	 */
	private void setSumm(){
		double sum=0;
		Cursor mCursor=adapter.getCursor();
		if (mCursor != null && mCursor.moveToFirst()) {
			do{
				sum+=mCursor.getDouble(mCursor.getColumnIndex("amount"));
			}while(mCursor.moveToNext());			
		}
		summTxt.setText(getResources().getString(R.string.grid_full_sum_title_2)+df.format(sum));
	}
	
	/**
	 * Handles only the icon view: sync_status 1 gets the uploaded image and any other value gets
	 * not_uploaded. Returning false for the other views leaves their text binding to
	 * SimpleCursorAdapter.
	 */
	SimpleCursorAdapter.ViewBinder vBinder=new SimpleCursorAdapter.ViewBinder(){

		@Override
		public boolean setViewValue(View v, Cursor c, int i) {
			if ((v != null) && (v.getId() == R.id.cust_order_list_img)) {
				if(c.getInt(c.getColumnIndex("sync_status"))==1){
					((ImageView)v).setImageResource(R.drawable.uploaded);
				}else{
					((ImageView)v).setImageResource(R.drawable.not_uploaded);
				}
				
				return true;
			}
			
			return false;
		}
		
	};

	private void FillMoneyIns(){
		// from and to pair by position, so img feeds the icon and tdate, name and amount feed the
		// three text views; both arrays must keep the same length and order.
		String[] from = new String[] {"img","tdate", "name", "amount"};
		int[] to = new int[] { R.id.cust_order_list_img,R.id.cust_order_list_txtDate, R.id.cust_order_list_txtCustomer,R.id.cust_order_list_txtAmount};
		// Starts with no cursor; the loader supplies one in onLoadFinished.
		adapter=new SimpleCursorAdapter(this, R.layout.customer_orders_list, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		adapter.setViewBinder(vBinder);
		lvMain.setAdapter(adapter);
		
		lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, android.view.View v,
					int position, long id) {
				selectedID=id;
				// Status is read fresh from generaldocs for the tapped id rather than from the
				// list cursor.
				int sync_status=GetDataManager().GetIntegerValue("select sync_status from generaldocs where _id=? limit 1", new String[]{String.valueOf(id)});
				CharSequence[] items;
				boolean operDelete=(GetDataManager().GetParamValue("operDelete").contentEquals("1")) ? true : false;
				// Uploaded rows (status 1) offer datvaliereba instead of redaqtireba and no
				// gagzavna, and cashla appears only when operDelete is "1"; an unsent row with
				// operDelete "1" thus gets four items.
				if(sync_status==1){
					if(operDelete){
						items=new CharSequence[] {
								getResources().getString(R.string.datvaliereba), 
								getResources().getString(R.string.cashla),
								getResources().getString(R.string.daxurva)};
					}else{
						items=new CharSequence[] {
								getResources().getString(R.string.datvaliereba), 
								getResources().getString(R.string.daxurva)};
					}					
				}else{
					if(operDelete){
						items=new CharSequence[] {
								getResources().getString(R.string.redaqtireba), 
								getResources().getString(R.string.cashla),
								getResources().getString(R.string.gagzavna),
								getResources().getString(R.string.daxurva)};
					}else{
						items=new CharSequence[] {
								getResources().getString(R.string.redaqtireba), 
								getResources().getString(R.string.gagzavna),
								getResources().getString(R.string.daxurva)};
					}
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(MoneyInsListActivity.this,R.style.FinaAlertDialog);
				builder.setCancelable(true);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						AlertDialog alert = (AlertDialog) dialog;
						ListView listView = alert.getListView();
						// Items are matched by their text rather than their position, since the
						// four menu variants place the same action at different indexes.
						String txt = (String) listView.getItemAtPosition(item);
						if ((txt.contentEquals(getResources().getString(R.string.datvaliereba)))
								|| (txt.contentEquals(getResources().getString(R.string.redaqtireba)))
								) {
							// Viewing and editing both open the same screen for the selected
							// document.
							OnEditMoneyIn(selectedID);
						}else if((txt.contentEquals(getResources().getString(R.string.cashla)))){
							if(selectedID!=-1){
								new AlertDialog.Builder(MoneyInsListActivity.this,R.style.FinaAlertDialog)
								.setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
								.setCancelable(true)
								.setPositiveButton(getResources().getString(R.string.diax), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// The list reloads only when all three deletes succeeded.
										if (OnDeleteMoneyIn(String.valueOf(selectedID))){
											onUpdateRow();
										}
									}
				                })
								.setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								})
				                .create()
				                .show();
							}
						}else if((txt.contentEquals(getResources().getString(R.string.gagzavna)))){
							OnSyncSingleMoneyIn((int) selectedID);
						}else{
							dialog.cancel();
						}
					}
				}).create().show();
			}
		});
		// Joins each document to its moneyin amount and customer name, keeps those whose tdate,
		// cut to the day, equals Date, newest first; the constant 'img' column exists only so the
		// icon has a column to map.
		SQL_QUERY = "select t0._id,t0.tdate,t2.name,t1.amount,t0.sync_status,'img' as img from generaldocs as t0 inner join moneyin as t1 on t1.general_id=t0._id inner join customers as t2 on t2._id=t0.cont_id where strftime('%Y-%m-%d',t0.tdate)='" + Date + "' order by t0.tdate desc";
		// initLoader reuses loader 0 if it already exists; later query changes go through
		// restartLoader instead.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	private void onUpdateRow(){
		// Restarting drops the old loader and calls onCreateLoader again, which picks up the
		// current SQL_QUERY.
		getSupportLoaderManager().restartLoader(0, null, this);
	}
	
	public void FindOper(){
		String tmpDate=Date;
		// Offsets 0-4, 5-7 and 8-10 assume yyyy-MM-dd; the month is lowered by one because
		// DatePickerDialog months are zero-based.
		int year=Integer.valueOf(tmpDate.substring(0, 4));
		int month=Integer.valueOf(tmpDate.substring(5, 7))-1;
		int day=Integer.valueOf(tmpDate.substring(8, 10));
		DatePickerDialog mDateDialog=new DatePickerDialog(this, R.style.FinaAlertDialog, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker arg0, int _year, int _month,int _day) {
				// Pads month and day to two digits: month index 2 and day 5 become -03-05,
				// matching the strftime output in the query.
				Date=String.valueOf(_year)+"-"+(_month+1<10 ? "0"+String.valueOf(_month+1):_month+1)+"-"+(_day<10 ? "0"+String.valueOf(_day):_day);
				// Rebuilt here because the previous query still holds the old Date text.
				SQL_QUERY = "select t0._id,t0.tdate,t2.name,t1.amount,t0.sync_status,'img' as img from generaldocs as t0 inner join moneyin as t1 on t1.general_id=t0._id inner join customers as t2 on t2._id=t0.cont_id where strftime('%Y-%m-%d',t0.tdate)='" + Date + "' order by t0.tdate desc";
				onUpdateRow();
			}
		}, year, month, day);
		mDateDialog.show();
	}
	
	/**
	 * Marks the selectedID document as uploaded, then reloads so its icon changes.
	 */
	private void onUpdateAfterSync(){
		ContentValues tmpCons=new ContentValues();
		tmpCons.put("sync_status", 1);
		GetDataManager().ExecuteUpdateSql("generaldocs", tmpCons, "_id="+selectedID);
		onUpdateRow();
	}
	
	/**
	 * The three deletes share one transaction; if any ExecuteDeleteSql returns false the
	 * transaction ends without setTransactionSuccessful, so the earlier deletes in it are rolled
	 * back.
	 */
	private boolean OnDeleteMoneyIn(String selectedID){
		GetDataManager().m_DataBase.beginTransaction();
		if(!GetDataManager().ExecuteDeleteSql("moneyin", "general_id=?", new String[]{selectedID})){
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		if(!GetDataManager().ExecuteDeleteSql("generaldocs", "_id=?", new String[]{selectedID})){
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		if(!GetDataManager().ExecuteDeleteSql("paydocuments", "general_id=?", new String[]{selectedID})){
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();
		return true;
	}
	
	private void OnEditMoneyIn(long selectedID){
		// Tests the field rather than the parameter; the menu passes the field's value, so both
		// agree.
		if(this.selectedID!=-1){
			Intent intent=new Intent(MoneyInsListActivity.this, MoneyInActivity.class);
			intent.putExtra("general_id", selectedID);
			// Request code 1 is the one onActivityResult reloads for.
			startActivityForResult(intent, 1);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==Activity.RESULT_OK){
			if(requestCode==1){
				onUpdateRow();
			}
		}
	}

	private boolean OnSyncSingleMoneyIn(int selectedID){
		SyncModule syncModule=new SyncModule(GetDataManager(), this);
		// The task is built from the selectedID field, not the int parameter, and the method
		// returns true in every case.
		mAsyncTaskManager.setupTask(new Task(getResources(), syncModule, this.selectedID,"MoneyInSingle"));
		return true;
	}
	
	public void img_view_New_Doc_Click(View v) {
		Intent myAct = new Intent(MoneyInsListActivity.this, MoneyInActivity.class);
		// Uses the same request code 1, so saving a new document also reloads the list.
		myAct.putExtra("fromlist", "1");
		startActivityForResult(myAct, 1);
	}

	/**
	 * Uploads, one at a time through SyncSingleMoneyIn, each moneyin document whose tdate compares
	 * greater than Date as text, behind a progress dialog that cannot be cancelled.
	 */
	private class SendMoneyIns extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * The dialog is created with the task object, so the task must be constructed on the UI
		 * thread.
		 */
		private ProgressDialog _dialog = new ProgressDialog(MoneyInsListActivity.this,R.style.FinaDialog);
		@Override
		protected Boolean doInBackground(Void... arg0) {
			SyncModule syncModule=new SyncModule(GetDataManager(), MoneyInsListActivity.this);
			Cursor cursor = GetDataManager().GetCursor(
					"SELECT t0._id FROM generaldocs as t0 inner join moneyin as t1 on t0._id=t1.general_id WHERE t0.tdate > '" + Date + "' ");
	            int y = 0, x = 0;
	            // With no matching rows the loop body never runs, so size is never used as a
	            // divisor.
	            int size = cursor.getCount();
            	while (cursor.moveToNext()) {
            		syncModule.SyncSingleMoneyIn(cursor.getInt(0));
            		y = y + 1;
            		x = x + y;
            		publishProgress(x * 100 / size);
	            }
	            return true;
		}
		
		@Override
		protected void onPreExecute() {
			_dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            _dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            _dialog.setCancelable(false);
            _dialog.show();
		}
		
	    protected void onPostExecute(final Object[] params) {
			_dialog.dismiss();
		    Toast.makeText(MoneyInsListActivity.this, R.string.atvirtva_shesrulda, Toast.LENGTH_LONG).show();
	    }
		
	}
	
	@Override
	public void onTaskComplete(Task task) {
		// A cancelled task shows the sync failure toast; otherwise get() supplies the result, and
		// an exception there leaves it null so no toast is shown.
		if (task.isCancelled()) {
			Toast.makeText(MoneyInsListActivity.this, R.string.sinqronizacia_ver_shesrulda,Toast.LENGTH_LONG).show();
		} else {
			Boolean result = null;
			try {
				result = task.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result != null) {
				if (result.booleanValue()) {
					Toast.makeText(MoneyInsListActivity.this, R.string.atvirtva_shesrulda,Toast.LENGTH_LONG).show();
					// Only a true result marks the document uploaded and reloads the list.
					onUpdateAfterSync();
				} else {
					Toast.makeText(MoneyInsListActivity.this, R.string.atvirtva_ver_shesrulda,Toast.LENGTH_LONG).show();
				}
			}
		}
		
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorDataLoader(MoneyInsListActivity.this, GetDataManager(), SQL_QUERY);
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the previous cursor; the loader owns and closes the cursors it
		// delivers.
		adapter.swapCursor(data);
		// The total is recomputed only here, so it always matches the cursor being shown.
		setSumm();
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference so the loader can close the cursor it owns.
		adapter.swapCursor(null);
	}
}
