/*
 * Shows one day's customer inventory documents with their total amount, and lets the user add,
 * open, delete or upload them. Date drives SQL_QUERY, which loader 0 runs through
 * CursorDataLoader; onLoadFinished swaps the result into the list adapter and recomputes the
 * total. Tapping a row stores its id in selectedID and offers a menu. The menu's actions open
 * CustomerInventoryActivity, delete the document in one transaction, or start an upload task whose
 * success marks syncID as synced. SQL_QUERY must be rebuilt before each loader restart, because
 * onCreateLoader reads it only then.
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
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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

public class CustomerInventoryListActivity extends CustomTitle implements OnTaskCompleteListener, LoaderManager.LoaderCallbacks<Cursor>

{
	private ListView lvMain;
	private TextView summTxt;
	/**
	 * Id of the last tapped row, -1 until a row is tapped; the edit and delete paths check it
	 * before acting.
	 */
	private long		selectedID = -1;
	// The stock-take whose upload runs; the row tapped meanwhile may be another.
	private long		syncID = -1;
	/**
	 * Day being listed, kept as yyyy-MM-dd, because FindOper reads the year, month and day from
	 * fixed character positions.
	 */
	String Date;

	private SimpleCursorAdapter adapter;
	private Cursor cursor;
	/**
	 * Read only when the loader is created, so changing it has no effect until onUpdateRow
	 * restarts the loader.
	 */
	private String SQL_QUERY = "";

	private DecimalFormat df;

	private AsyncTaskManager mAsyncTaskManager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.customerinventories);

		lvMain = findViewById(R.id.lvCustomerInventoryes);
		summTxt = findViewById(R.id.txt_OperFullSum);
		this.setHeaderTitle(getResources().getString(R.string.myidvelis_agcerebi));

		mAsyncTaskManager = new AsyncTaskManager(this, this);
		// Hands the object retained by the previous instance of this activity, if any, to the task
		// manager.
		mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

		NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
		// The pattern's decimal places come from the "round" parameter, parsed as an integer.
		df = new DecimalFormat(Functions.getDecimaNumberZeros(Functions.tryParse(GetDataManager().GetParamValue("round")).intValue()));
		df.setDecimalFormatSymbols(((DecimalFormat) nf).getDecimalFormatSymbols());
		// English locale symbols give a '.' decimal separator to the "round" pattern, and with
		// grouping off a total of 1234.5 shows as "1234.50" (round 2), not "1,234.50".
		df.setGroupingUsed(false);

		Calendar c = Calendar.getInstance();
		// This local SimpleDateFormat hides the DecimalFormat field for the rest of onCreate, so
		// the field keeps its amount pattern.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date = df.format(c.getTime());

		// Builds the adapter and starts the first load; it runs after Date is set because the
		// query embeds it.
		OnCustomerInventoriesFill();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.operations, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			finish();
			return true;
		}
		else if (id == R.id.action_operation_date)
		{
			FindOper();
			return true;
		}
		else
		{
			return false;
		}
	}

	private void setSumm()
	{
		double fulSumm = 0;
		Cursor cursor = adapter.getCursor();
		// With no rows the loop is skipped and the total shows as zero formatted by df.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Sums every loaded row, for example amounts 10.5 and 4.25 give 14.75.
				double sum = cursor.getDouble(cursor.getColumnIndex("amount"));
				fulSumm += sum;
			} while (cursor.moveToNext());

		}
		summTxt.setText(getResources().getString(R.string.grid_full_sum_title_2) + df.format(fulSumm));
	}
	
	private void OnCustomerInventoriesFill()
	{
		String[] from = new String[] { "img", "tdate", "name", "amount" };
		int[] to = new int[] { R.id.cust_order_list_img, R.id.cust_order_list_txtDate, R.id.cust_order_list_txtCustomer, R.id.cust_order_list_txtAmount };

		// The cursor field is still null here, so the list starts empty until onLoadFinished swaps
		// in data.
		adapter = new SimpleCursorAdapter(this, R.layout.customer_orders_list,cursor, from, to);
		adapter.setViewBinder(vBinder);

		lvMain.setAdapter(adapter);
		lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) 
			{
				selectedID = id;

				// Delete is offered only when the parameter is exactly "1".
				boolean canDelete = GetDataManager().GetParamValue("operDelete").contentEquals("1");

				// A status of 1 marks an uploaded document: it gets a view-only entry and no send
				// entry. Otherwise it gets edit and send. With delete allowed, an uploaded row
				// shows three items and an unsynced one shows four.
				int syncStatus = GetDataManager().GetIntegerValue("select sync_status from generaldocs where _id=? limit 1", new String[]{String.valueOf(id)});
				CharSequence[] items = syncStatus == 1 ? (
						canDelete ? new CharSequence[]{getResources().getString(R.string.datvaliereba), getResources().getString(R.string.cashla), getResources().getString(R.string.daxurva)}
								: new CharSequence[]{getResources().getString(R.string.datvaliereba), getResources().getString(R.string.daxurva)})
						: (canDelete ? new CharSequence[]{getResources().getString(R.string.redaqtireba), getResources().getString(R.string.cashla), getResources().getString(R.string.gagzavna), getResources().getString(R.string.daxurva)}
								: new CharSequence[]{getResources().getString(R.string.redaqtireba), getResources().getString(R.string.gagzavna), getResources().getString(R.string.daxurva)});

				AlertDialog.Builder builder = new AlertDialog.Builder(CustomerInventoryListActivity.this, R.style.FinaAlertDialog);
				builder.setCancelable(true);
				builder.setItems(items, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						AlertDialog alert = (AlertDialog) dialog;
						ListView listView = alert.getListView();
						// Chooses the action by the item's text rather than its position, because
						// the position of each action differs between the four menu layouts.
						String item = (String) listView.getItemAtPosition(which);

						if (item.contentEquals(getResources().getString(R.string.datvaliereba))
								|| item.contentEquals(getResources().getString(R.string.redaqtireba)))
						{
							OnEditCustomerInventory();
						}
						else if (item.contentEquals(getResources().getString(R.string.cashla)))
						{
							if (selectedID != -1)
							{
								AlertDialog.Builder dlg = new AlertDialog.Builder(CustomerInventoryListActivity.this, R.style.FinaAlertDialog);

								dlg.setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri)).setCancelable(true)
										.setPositiveButton(getResources().getString(R.string.diax), new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int id)
											{
												// The list reloads only when every delete succeeded.
												if (OnDeleteCustomerInventory(String.valueOf(selectedID)))
												{
													onUpdateRow();
												}
											}
										})
										.setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int id)
											{
												dialog.cancel();
											}
										});
								AlertDialog alertConfirm = dlg.create();
								alertConfirm.show();
							}
						}
						else if (item.contentEquals(getResources().getString(R.string.gagzavna)))
						{
							// The upload is set up from selectedID, the row tapped for this menu.
							OnSyncSingleCustomerInventory((int)selectedID);
						}
						else
						{
							dialog.cancel();
						}
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		// strftime keeps only the date part of tdate, so every document from that day matches
		// whatever its time. The constant 'img' column gives the adapter a column to map to the
		// image view.
		SQL_QUERY = "select t0._id,t0.tdate,t2.name,t1.amount,t0.sync_status,'img' as img from generaldocs as t0 " +
				" inner join customerinventory as t1 on t1.general_id=t0._id " +
				" inner join customers as t2 on t2._id=t0.cont_id " +
				"where strftime('%Y-%m-%d',t0.tdate)='" + Date + "' " +
				"order by t0.tdate desc";

		// If loader 0 already exists, for example after the activity is recreated, it is reused
		// and onCreateLoader is not called again.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	private void onUpdateRow()
	{
		// Restarting discards the old loader, so onCreateLoader runs again with the current
		// SQL_QUERY.
		getSupportLoaderManager().restartLoader(0, null, this);
	}
	
	public void img_view_New_Inv_Click(View v)
	{
		OnNewCustomerInventory();
	}
	
	private void FindOper()
	{
		// The month is reduced by one because DatePickerDialog counts months from zero.
		int y = Integer.valueOf(Date.substring(0, 4));
		int m = Integer.valueOf(Date.substring(5, 7)) - 1;
		int d = Integer.valueOf(Date.substring(8, 10));

		final DatePickerDialog dlg = new DatePickerDialog(this,
				R.style.FinaAlertDialog,
				new DatePickerDialog.OnDateSetListener() 
				{
					public void onDateSet(DatePicker view, int year, int month, int day)
					{
						// Zero-pads the month and day, so month index 2 with day 7 becomes
						// "-03-07", matching the stored yyyy-MM-dd form.
						Date = year + "-" + ((month + 1) < 10 ? "0" + (month + 1) : (month + 1)) + "-" + (day < 10 ? "0" + day : day);
						SQL_QUERY = "select t0._id,t0.tdate,t2.name,t1.amount,t0.sync_status,'img' as img from generaldocs as t0 " +
								" inner join customerinventory as t1 on t1.general_id=t0._id " +
								" inner join customers as t2 on t2._id=t0.cont_id " +
								"where strftime('%Y-%m-%d',t0.tdate)='" + Date + "' " +
								"order by t0.tdate desc";
						onUpdateRow();
					}
				}, y, m, d);
		dlg.show();
	}
	
	private void OnEditCustomerInventory()
	{
		if (selectedID != -1)
		{
			Intent intent = new Intent(this, CustomerInventoryActivity.class);
			// Passing general_id opens the existing document, and request code 1 makes
			// onActivityResult reload the list.
			intent.putExtra("general_id", selectedID);
			startActivityForResult(intent, 1);
		}
	}
	
	private void OnNewCustomerInventory()
	{
		Intent intent = new Intent(this, CustomerInventoryActivity.class);
		intent.putExtra("fromlist", "1");
		startActivityForResult(intent, 1);
	}
	
	private boolean OnDeleteCustomerInventory(String orderID)
	{
		// The inventory rows and product flow rows are deleted before their generaldocs header. A
		// failed step ends the transaction without marking it successful, so SQLite rolls back the
		// earlier deletes.
		GetDataManager().m_DataBase.beginTransaction();
		if (GetDataManager().ExecuteDeleteSql("customerinventory", "general_id=?", new String[] { orderID }) == false)
		{
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
        if (GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[] { orderID }) == false)
        {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
		if (GetDataManager().ExecuteDeleteSql("generaldocs", "_id=?", new String[] { orderID }) == false)
		{
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();
		
		return true;
	}

	private boolean OnSyncSingleCustomerInventory(int oper_id)
	{
		SyncModule Syncf = new SyncModule(GetDataManager(), this);

		// Fixed here so the completion handler marks this document even if another row is tapped
		// while the task runs.
		syncID = selectedID;
		mAsyncTaskManager.setupTask(new Task(getResources(), Syncf, syncID, "CustomerInventorySingle"));

		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Reloads for any result code, including a cancelled edit, so the list and total always
		// reflect the database.
		if (requestCode == 1)
		{
			onUpdateRow();
		}
	}


	private void onUpdateAfterSync()
	{
		ContentValues updItemValues = new ContentValues();
		updItemValues.put("sync_status", 1);

		// Marks the row whose upload ran, whatever row was tapped meanwhile.
		GetDataManager().ExecuteUpdateSql("generaldocs", updItemValues, "_id=" + syncID);

		onUpdateRow();
	}

	SimpleCursorAdapter.ViewBinder vBinder = new SimpleCursorAdapter.ViewBinder() {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Only the status image is bound here; returning false for other views leaves their
			// text to the adapter's default binding.
			if (view != null && view.getId() == R.id.cust_order_list_img) {
					int v = cursor.getInt(cursor.getColumnIndex("sync_status"));
					if (v == 1) {
						((ImageView) view).setImageResource(R.drawable.uploaded);
					} else {
						((ImageView) view).setImageResource(R.drawable.not_uploaded);
					}
				return true;
				}

			return false;
		}
	};
	@Override
	public void onTaskComplete(Task task)
	{
		// Stays null if get throws, and then no message is shown and nothing is marked.
		Boolean result = null;
		try {
			result = task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (result != null) {
			if (result) {
				Toast.makeText(this, getString(R.string.atvirtva_shesrulda), Toast.LENGTH_LONG).show();
				// The status is written only after a successful upload, so a failed one leaves the
				// document editable and sendable.
				onUpdateAfterSync();
			} else {
				Toast.makeText(this, getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Snapshots the query string at creation time.
		return new CursorDataLoader(this, GetDataManager(), SQL_QUERY);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		// The total is recomputed on every load, so it follows date changes, deletes and uploads.
		setSumm();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is releasing.
		adapter.swapCursor(null);
	}
}
