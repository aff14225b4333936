/*
 * Lists the store orders dated on one chosen day, built from a join of generaldocs and
 * storeorders, and lets the user open, delete or upload a tapped order. SQL_QUERY holds the
 * current day's query. Loader 0 reads it in onCreateLoader, and onLoadFinished swaps the cursor
 * into the adapter and recomputes the total. A date picked in FindOper, a delete, a return from
 * StoreOrderActivity and a successful upload all go through onUpdateRow, which restarts that
 * loader. Uploads run through AsyncTaskManager and come back in onTaskComplete, which marks the
 * uploaded row as synced.
 */
package fina.app.main;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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

public class StoreOrdersListActivity extends CustomTitle implements OnTaskCompleteListener,LoaderManager.LoaderCallbacks<Cursor>{

	private ListView lvMain;
	private TextView summTxt;
	/**
	 * A value of -1 means no row has been tapped yet; OnEditStoreOrder and the delete branch do
	 * nothing while it stays -1.
	 */
	private long selectedID = -1;
	// The order whose upload runs; the row tapped meanwhile may be another.
	private long syncID = -1;
	/**
	 * Must be assigned before the loader is created or restarted, because onCreateLoader reads it
	 * at that moment; StoreOrdersFill and FindOper's date callback each set it just before
	 * touching the loader.
	 */
	private String SQL_QUERY = "";
	private SimpleCursorAdapter adapter;
	private DecimalFormat df;
	/**
	 * The day shown, as yyyy-MM-dd; FindOper parses it back by fixed character positions, so it
	 * must keep that exact zero-padded form.
	 */
	String Date;
	private AsyncTaskManager mAsyncTaskManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_storeorders);
        lvMain = (ListView)this.findViewById(R.id.lvStoreOrders);
		summTxt = (TextView)this.findViewById(R.id.txt_OperFullSum);
		setHeaderTitle(getResources().getString(R.string.shekvetebi_sawyobshi));
		mAsyncTaskManager = new AsyncTaskManager(this, this);
		// Hands any object retained across a configuration change to the task manager.
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
		df = new DecimalFormat(Functions.getDecimaNumberZeros(Functions.tryParse(GetDataManager().GetParamValue("round"))));
		// The sum takes the English-locale symbols, so the decimal separator is always a dot
		// whatever the device locale.
		df.setDecimalFormatSymbols(((DecimalFormat) nf).getDecimalFormatSymbols());
		// With grouping off, a total of 12345.5 prints without a thousands separator.
		df.setGroupingUsed(false);
		final Calendar c = Calendar.getInstance();
	 	SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// Starts on today, in the same form that the query compares against strftime('%Y-%m-%d',
		// tdate).
		Date = day.format(c.getTime());
		StoreOrdersFill();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.operations, menu);
		return true;
	}

	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id){
			case R.id.action_operation_date:
				FindOper();
				return true;
			case android.R.id.home:
				StoreOrdersListActivity.this.finish();
				return true;
		}
		return false;
	}
	/**
	 * Walks the whole cursor and adds up its amount column, so rows of 10.5 and 4.25 give 14.75
	 * before df formats it; a null or empty cursor gives 0.
	 */
	private void setSumm(){
		Cursor c = adapter.getCursor();
		double summ = 0;
		 if (c != null && c.moveToFirst()) {
             do {
            	 summ = summ + c.getDouble(c.getColumnIndex("amount"));
             } while (c.moveToNext());
         }
		 summTxt.setText(getResources().getString(R.string.grid_full_sum_title_2) + df.format(summ));
	}
	/**
	 * Binds the four query columns in order to the row's icon and its date, name and amount texts,
	 * then sets the tap handler and starts the loader.
	 */
	private void StoreOrdersFill() {
		String[] fieldNames = new String[] {"img","tdate","name", "amount" };
	    int[] viewIds = new int[] {R.id.cust_order_list_img,R.id.cust_order_list_txtDate,
	    		 R.id.cust_order_list_txtCustomer,R.id.cust_order_list_txtAmount};
		// No cursor yet; the loader supplies it through swapCursor.
		adapter = new SimpleCursorAdapter(this,R.layout.customer_orders_list, null, fieldNames,
						viewIds, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
	    // The img column is only a constant in the query; vBinder draws the icon from sync_status
	    // instead.
	    adapter.setViewBinder(vBinder); //img replace
	    lvMain.setAdapter(adapter);
	    lvMain.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, final long id) {
				selectedID = id;
				// Deletion is offered only when the operDelete parameter is exactly "1".
				boolean delete_oper = GetDataManager().GetParamValue("operDelete").contentEquals("1");

				CharSequence[] arr;
				//if the item is synced
				if(GetDataManager().GetIntegerValue("select sync_status from generaldocs where _id=? limit 1",new String[]{String.valueOf(id)}) == 1){
					if(delete_oper)
						arr = new CharSequence[] { getResources().getString(R.string.datvaliereba),
									getResources().getString(R.string.cashla),
									getResources().getString(R.string.daxurva)};
					else
						arr = new CharSequence[] { getResources().getString(R.string.datvaliereba),
								getResources().getString(R.string.daxurva)};
				}
				else{
					if(delete_oper)
						arr = new CharSequence[] { getResources().getString(R.string.redaqtireba),
							getResources().getString(R.string.cashla),
							getResources().getString(R.string.gagzavna),
							getResources().getString(R.string.daxurva)};
					else
					arr = new CharSequence[] { getResources().getString(R.string.redaqtireba),
							getResources().getString(R.string.gagzavna),
							getResources().getString(R.string.daxurva)};
				}


				AlertDialog.Builder builder = new AlertDialog.Builder(StoreOrdersListActivity.this, R.style.FinaAlertDialog);
				builder.setCancelable(true);
				builder.setItems(arr, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The choice is matched by its label, not its index, because entries shift
						// with the sync and delete flags; R.string.cashla is second in some lists
						// and absent from others.
						String name = (String) ((AlertDialog)dialog).getListView().getItemAtPosition(which);
						if (name.contentEquals(getResources().getString(R.string.datvaliereba))
								|| name.contentEquals(getResources().getString(R.string.redaqtireba)))
						{
							// The viewing label and the editing label both open the same editor.
							OnEditStoreOrder(selectedID);
						}
						else if (name.contentEquals(getResources().getString(R.string.cashla)))
						{
							if(selectedID != -1)
							{
							new AlertDialog.Builder(StoreOrdersListActivity.this, R.style.FinaAlertDialog)
							.setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
							.setCancelable(true)
							.setPositiveButton(getResources().getString(R.string.diax), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {


									// The list is reloaded only when the whole delete has
									// committed.
									boolean result = OnDeleteStoreOrder(String.valueOf(selectedID));
									if(result)
										onUpdateRow();
								}
							})
							.setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								};
							})
							.create().show();
							}
						}
						else if (name.contentEquals(getResources().getString(R.string.gagzavna)))
						{
							 OnSyncSingleStoreOrder((int)selectedID);
						}
						else
							dialog.cancel();
					}
				});
				builder.create().show();

				
			}
		});
	    
	    // Each generaldocs header is joined to its storeorders line through general_id. Only rows
	    // whose tdate falls on Date are kept, newest first.
	    SQL_QUERY = "select t0._id,t0.tdate,t1.store_name AS name,t1.amount,t0.sync_status,'img' as img from generaldocs as t0 "+
				"inner join storeorders as t1 on t1.general_id=t0._id where strftime('%Y-%m-%d',t0.tdate)='"+Date+
				"' order by t0.tdate desc";
		// initLoader reuses loader 0 if it already exists; later changes call restartLoader so
		// that a fresh SQL_QUERY is read.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	private void onUpdateRow() {
		getSupportLoaderManager().restartLoader(0,null,this);
	}

	public void FindOper(){

		// Splits yyyy-MM-dd by position; DatePickerDialog counts months from 0, hence the minus
		// one.
		int curYear = Integer.valueOf(Date.substring(0,4));
		int curMon = Integer.valueOf(Date.substring(5,7)) - 1;
		int curDay = Integer.valueOf(Date.substring(8,10));

		DatePickerDialog mDatePicker = new DatePickerDialog(this,R.style.FinaAlertDialog, new DatePickerDialog.OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker datepicker, int year, int month, int day) {
										// Zero-pads month and day so Date matches strftime output;
										// a month index of 2 and a day of 7 become -03-07 after
										// the year.
										Date = year + "-" + ((month + 1 < 10)?"0"+(month+1):(month+1)) + "-" + (( day < 10) ? "0"+day : day);
										SQL_QUERY = "select t0._id,t0.tdate,t1.store_name AS name,t1.amount,t0.sync_status,'img' as img from generaldocs as t0 "+
												"inner join storeorders as t1 on t1.general_id=t0._id where strftime('%Y-%m-%d',t0.tdate)='"+Date+
												"' order by t0.tdate desc";
										onUpdateRow();
									}
		}, curYear, curMon, curDay);
		mDatePicker.show();
	}

	/**
	 * Marks the row in syncID as synced, not whichever row is tapped now, then reloads so its icon
	 * changes.
	 */
	private void onUpdateAfterSync(){
		//update current row
		ContentValues value = new ContentValues();
		value.put("sync_status",1);
		GetDataManager().ExecuteUpdateSql("generaldocs",value,"_id="+ syncID);
		onUpdateRow();
	}

	/**
	 * Deletes the order's storeorders and productsflow rows before its generaldocs header, all in
	 * one transaction. If any delete reports failure, endTransaction runs without
	 * setTransactionSuccessful, so SQLite rolls back the earlier deletes, and false is returned.
	 */
	private boolean OnDeleteStoreOrder(String id) {
		GetDataManager().m_DataBase.beginTransaction();
		boolean result = true;
		//delete from storeorders
		if(!GetDataManager().ExecuteDeleteSql("storeorders", "general_id=?", new String[] { id }))
		{
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		//delete from productsflow
		if(!GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[] { id }))
		{
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		//delete from generaldocs
		if(!GetDataManager().ExecuteDeleteSql("generaldocs", "_id=?", new String[] { id }))
		{
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();
		return result;
	}
	private void OnNewStoreOrder() {
		Intent i = new Intent(this,StoreOrderActivity.class);
		i.putExtra("fromlist", "1");
		// Request code 1, shared with editing, makes onActivityResult reload the list whenever the
		// editor returns, whatever its result code.
		startActivityForResult(i, 1);
	}
	private void OnEditStoreOrder(long id) {
		if(selectedID != -1)
		{
			Intent i = new Intent(this,StoreOrderActivity.class);
			// The editor receives the order's generaldocs _id under general_id.
			i.putExtra("general_id", id);
			startActivityForResult(i, 1);
		}
	}
	
	public void img_view_New_Doc_Click(View v){
		OnNewStoreOrder();
	}

	private boolean OnSyncSingleStoreOrder(int id){
		// Each upload gets a new SyncModule built on the shared data manager.
		SyncModule sync = new SyncModule(GetDataManager(),this);
		// The task is given selectedID, not the int argument; syncID keeps it for the marking.
		syncID = selectedID;
		mAsyncTaskManager.setupTask(new Task(getResources(),sync,syncID,"StoreOrderSingle"));

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    switch (requestCode) {
	        case 1: onUpdateRow();
	            break;
	    }
	}
	/**
	 * Handles only the icon view. It shows uploaded or not_uploaded from sync_status and returns
	 * true so the adapter writes no text there. For any other view it returns false, and the
	 * adapter binds the column text itself.
	 */
	SimpleCursorAdapter.ViewBinder vBinder = new SimpleCursorAdapter.ViewBinder() {

		@Override
		public boolean setViewValue(View v, Cursor cursor, int arg2) {
			if(v != null && v.getId() == R.id.cust_order_list_img)
			{
				int sync_status = cursor.getInt(cursor.getColumnIndex("sync_status"));
				if(sync_status == 1)
					((ImageView)v).setImageResource(R.drawable.uploaded);
				else 
					((ImageView)v).setImageResource(R.drawable.not_uploaded);
		
			     
				return true;
			}
			return false;
		}
	};

	@Override
	public void onTaskComplete(Task task) {
		// If task.get() throws, result stays null, and then no message is shown and nothing is
		// marked. Only true leads to onUpdateAfterSync.
		Boolean result = null;
		try {
			result = task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (result != null) {
			if (result) {
				Toast.makeText(this, getString(R.string.atvirtva_shesrulda),Toast.LENGTH_LONG).show();
				onUpdateAfterSync();
			} else {
				Toast.makeText(this, getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		// The loader takes SQL_QUERY as it is at this moment, which is why the query is reassigned
		// before each restart.
		return new CursorDataLoader(this, GetDataManager(), SQL_QUERY);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
		// The total is recomputed after every load, so it always matches the rows listed for the
		// current day.
		setSumm();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clears the adapter's cursor when the loader resets.
		adapter.swapCursor(null);
	}
}
