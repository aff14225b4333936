/*
 * Lists the outgoing product documents of one day, shows their total, and offers per-document
 * actions whose set depends on each document's sync status. A loader runs SQL_QUERY, filtered by
 * the day held in Date, and feeds the cursor adapter; each load ends with the footer sum being
 * recomputed. A tap stores the document id and status in fields that the action dialog, the
 * delete, print and sync helpers and the AsyncTask classes all read later. Sync, status and
 * waybill tasks write their outcome back to generaldocs or productsout and then restart the loader
 * to refresh the list.
 */
package fina.app.main;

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
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import sync.RSService;
import sync.SyncModule;

import utils.CursorDataLoader;
import utils.Functions;
import utils.NumberString;
import utils.SyncStatus;

public class ProductOutsListActivity extends CustomTitle implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Id of the last tapped document, from the generaldocs _id column; -1 means nothing has been
	 * chosen yet, and the edit and delete paths check for it.
	 */
	private long selectedID = -1;
	/**
	 * Query run by every loader (re)start through onCreateLoader; it must be assigned before
	 * initLoader or restartLoader is called.
	 */
	private String SQL_QUERY = "";
	private SimpleCursorAdapter adapter;
	private ListView lvMain;
	private TextView sumTxt;
	/**
	 * Formats the footer total with as many decimal places as the "round" parameter gives.
	 */
	private DecimalFormat df;
	/**
	 * Day shown by the list, as yyyy-MM-dd; FindOper parses it by fixed character positions, so it
	 * must keep that exact layout.
	 */
	String Date;
	
	/**
	 * Status of the last tapped document; the action dialog and SendProductOut read it after the
	 * tap, so it has to stay in step with selectedID.
	 */
	private Enum isSynced;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productsouts);
		
		setHeaderTitle(getResources().getString(R.string.gayidvebi));
		
		lvMain = (ListView) findViewById(R.id.lvCustomerOrders);
        sumTxt = (TextView) findViewById(R.id.txt_OperFullSum);

        
        NumberFormat format =  NumberFormat.getNumberInstance(Locale.ENGLISH);
        // Functions.tryParse turns the "round" parameter value into the number of decimal places
        // used to build the pattern.
        int dopCount = Functions.tryParse(GetDataManager().GetParamValue("round"));
        df = new DecimalFormat(Functions.getDecimaNumberZeros(dopCount));
        
        // The "round" pattern stays, with the English-locale symbols, so the sum always uses '.'
        // as the decimal mark.
        df.setDecimalFormatSymbols(((DecimalFormat) format).getDecimalFormatSymbols());
        
        // With grouping off, a total such as 1234.5 prints without a thousands separator.
        df.setGroupingUsed(false);
		
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd");
		// Today's date is the starting filter, so the list first opens on documents dated today.
		Date = sdf.format(c.getTime());
		
		// Must run after df and Date are set, because it builds the query from Date and the first
		// load calls setSum, which uses df.
		ProductsOutFill();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.operations, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		switch (item.getItemId()) {
			case R.id.action_operation_date:
				FindOper();
				return true;
			case android.R.id.home:
				finish();
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Adds up the amount column of every row the adapter holds and writes the label text plus the
	 * formatted total; a null or empty cursor shows a total of 0.
	 */
	private void setSum() {
		Cursor cursor = adapter.getCursor();
		Double total = 0.0;
		
		// moveToFirst is false for an empty result, so the do-while body never reads a missing
		// row.
		if(cursor != null && cursor.moveToFirst()){
			do{
				total += cursor.getDouble(cursor.getColumnIndex("amount"));
			}while (cursor.moveToNext());
		}
		
		String sum = getResources().getString(R.string.grid_full_sum_title_2) + df.format(total);
		sumTxt.setText(sum);
	}

	private void ProductsOutFill(){
		String[] fromColumns = { "img", "tdate", "name", "amount","wabel_num" };
		int[] toViews = { R.id.cust_order_list_img, R.id.cust_order_list_txtDate,	R.id.cust_order_list_txtCustomer,R.id.cust_order_list_txtAmount,R.id.txtWabelnum};
		
		// The adapter starts without a cursor; onLoadFinished supplies one once the loader has run
		// the query.
		adapter = new SimpleCursorAdapter(this, R.layout.customer_orders_list, null, fromColumns, toViews, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		// vBinder fills the status icon and the waybill number; the adapter fills the other
		// columns itself.
		adapter.setViewBinder(vBinder);
       
        lvMain.setAdapter(adapter);
       
        View waybillnum = findViewById(R.id.txtWabelheader);
        // The waybill column header is hidden by default in the layout and is shown only on this
        // list.
        waybillnum.setVisibility(View.VISIBLE);
       
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {	
				
				selectedID = id;	
				
				// Delete entries (R.string.cashla) appear in the menus only when the operDelete
				// parameter is exactly "1".
				boolean deleteAllowed = GetDataManager().GetParamValue("operDelete").contentEquals("1");
				
				// Status is read from the database at tap time, not from the row's sync_status
				// column, so it reflects any change made since the last reload.
				isSynced = GetDataManager().GetSyncStatus(String.valueOf(id));
				
				CharSequence[] items;
				
				if(isSynced == SyncStatus.LOCAL){
					items = deleteAllowed
							? new CharSequence[] {getResources().getString(R.string.datvaliereba),getResources().getString(R.string.cashla),getResources().getString(R.string.gagzavna),getResources().getString(R.string.RS_atvirtva),getResources().getString(R.string.daxurva)}
							: new CharSequence[] {getResources().getString(R.string.datvaliereba),getResources().getString(R.string.gagzavna),getResources().getString(R.string.RS_atvirtva),getResources().getString(R.string.daxurva)};
				}else if(isSynced == SyncStatus.LOCAL_AND_UPLOADED){
					items = deleteAllowed
							? new CharSequence[] {getResources().getString(R.string.datvaliereba),getResources().getString(R.string.bechdva),getResources().getString(R.string.statusis_ganaxleba),getResources().getString(R.string.cashla),getResources().getString(R.string.daxurva)}
							: new CharSequence[] {getResources().getString(R.string.datvaliereba),getResources().getString(R.string.bechdva),getResources().getString(R.string.statusis_ganaxleba),getResources().getString(R.string.daxurva)};
				}else if(isSynced == SyncStatus.FULL) {
					items = deleteAllowed
							? new CharSequence[] {getResources().getString(R.string.datvaliereba),getResources().getString(R.string.bechdva),getResources().getString(R.string.rs_gauqmeba),getResources().getString(R.string.cashla),getResources().getString(R.string.daxurva)}
							: new CharSequence[] {getResources().getString(R.string.datvaliereba),getResources().getString(R.string.bechdva),getResources().getString(R.string.rs_gauqmeba),getResources().getString(R.string.daxurva)};
				}
				else if(isSynced == SyncStatus.RS){
					items = deleteAllowed
							? new CharSequence[] {getResources().getString(R.string.datvaliereba),getResources().getString(R.string.bechdva),getResources().getString(R.string.gagzavna),getResources().getString(R.string.rs_gauqmeba),getResources().getString(R.string.cashla),getResources().getString(R.string.daxurva)}
							: new CharSequence[] {getResources().getString(R.string.datvaliereba),getResources().getString(R.string.bechdva),getResources().getString(R.string.gagzavna),getResources().getString(R.string.rs_gauqmeba),getResources().getString(R.string.daxurva)};
				}else if(isSynced == SyncStatus.RS_CLOSED){
					items = deleteAllowed
							? new CharSequence[] {getResources().getString(R.string.datvaliereba),getResources().getString(R.string.bechdva),getResources().getString(R.string.gagzavna),getResources().getString(R.string.cashla),getResources().getString(R.string.daxurva)}
							: new CharSequence[] {getResources().getString(R.string.datvaliereba),getResources().getString(R.string.bechdva),getResources().getString(R.string.gagzavna),getResources().getString(R.string.daxurva)};
				}
				else{
					// Any status not matched above, including a null result, gets the redaqtireba
					// entry instead of datvaliereba, along with the send and upload entries.
					items = deleteAllowed
							?new CharSequence[] {getResources().getString(R.string.redaqtireba),getResources().getString(R.string.cashla),getResources().getString(R.string.gagzavna),getResources().getString(R.string.RS_atvirtva),getResources().getString(R.string.daxurva)}
							:new CharSequence[] {getResources().getString(R.string.redaqtireba),getResources().getString(R.string.gagzavna),getResources().getString(R.string.RS_atvirtva),getResources().getString(R.string.daxurva)};
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ProductOutsListActivity.this,R.style.FinaAlertDialog);
				builder.setCancelable(true);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// The chosen entry is matched by its label text instead of its position,
						// because the position of each action differs between the status-dependent
						// menus.
						String item = (String) ((AlertDialog) dialog).getListView().getItemAtPosition(which);
						
						if (item.contentEquals(getResources().getString(R.string.bechdva))) {							
							// Printing returns at once, so none of the branches below are checked
							// for it.
							OnDocumentPrint(selectedID);
							
							return;
						}

						if (item.contentEquals(getResources().getString(R.string.datvaliereba))
								|| item.contentEquals(getResources().getString(R.string.redaqtireba)))
						{					
							OnEditCustomerOrder(selectedID);
						}
						else if(item.contentEquals(getResources().getString(R.string.cashla)))
						{
							// Guards against the -1 sentinel before asking for confirmation.
							if (selectedID != -1) {
								
								new AlertDialog.Builder(ProductOutsListActivity.this,R.style.FinaAlertDialog)
										.setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
										.setCancelable(true)
										.setPositiveButton(getResources().getString(R.string.diax), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int which) {
												
												// The list is reloaded only when every delete in the
												// transaction succeeded; a failure leaves the rows
												// shown unchanged.
												if (OnDeleteProductOut(String.valueOf(selectedID))) {
													onUpdateRow();
												}
												
											}

						}).setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int id) {
		                               dialog.cancel();
							  }
						}).create().show();
								
						}
						}
						else if(item.contentEquals(getResources().getString(R.string.gagzavna)))
						{
							// sync single item...
							OnSyncSingleProductOut((int)selectedID);			
							
						}
						else if(item.contentEquals(getResources().getString(R.string.rs_gauqmeba)))
						{
							// close waybill...
							
							if(isSynced == SyncStatus.RS) {
								// An RS-status document is closed through RSService, using the
								// wabel_id stored in productsout for the selected document.
								new CloseRSWaybill().execute(GetDataManager().GetStringValue("select t1.wabel_id from generaldocs as t0 inner join productsout as t1 on t1.general_id=t0._id where t0._id=? limit 1",new String[]{String.valueOf(selectedID)}));

							}else  if(isSynced == SyncStatus.FULL) {
								// A FULL-status document is closed through SyncModule instead, and
								// that path is given the waybill number (wabel_num), not the id.
								new SendCloseWaybill().execute(GetDataManager().GetStringValue("select t1.wabel_num from generaldocs as t0 inner join productsout as t1 on t1.general_id=t0._id where t0._id=? limit 1",new String[]{String.valueOf(selectedID)}));
							}
						}
						else if(item.contentEquals(getResources().getString(R.string.RS_atvirtva))){
							// upload waybill...
							
							new RSUpload().execute(new String[] {"OUT"});
							
						}
						else if(item.contentEquals(getResources().getString(R.string.statusis_ganaxleba))){
							//get status...
							
							Cursor cur = adapter.getCursor();
							if(cur != null){
								// The adapter cursor is moved to the tapped row so that
								// OnStatusChange reads that row's _id, amount and name columns.
								cur.moveToPosition(position);
								
								OnStatusChange(cur);
							}
						}//sxva
						else{
							// Reached for the last entry of each menu (R.string.daxurva), which
							// only closes the dialog.
							dialog.cancel();
						}
					}
				});	
				builder.create().show();				
			}
		});

        
        // Matches the day part of tdate against Date and lists the newest first; FindOper builds
        // the same string, so both must be changed together.
        SQL_QUERY ="select t0._id,strftime('%Y-%m-%d %H:%M',t0.tdate) AS tdate,t2.name,t1.amount,t0.sync_status,'img' as img,t1.wabel_num from generaldocs as t0 inner join productsout as t1 on t1.general_id=t0._id inner join customers as t2 on t2._id=t0.cont_id where strftime('%Y-%m-%d',t0.tdate)='" + Date+"' order by t0.tdate desc";
        // Loader id 0 is shared with restartLoader in onUpdateRow, which is how every later
        // refresh reuses this loader.
        getSupportLoaderManager().initLoader(0, null, this);
	}
	
	SimpleCursorAdapter.ViewBinder vBinder = new SimpleCursorAdapter.ViewBinder() {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			
			if(view!=null){
				
				// Icon by sync_status: 1 shows information, 2 shows uploaded, 3 or 4 shows
				// rs_upload, and any other value, 0 included, shows not_uploaded.
				if(view.getId() == R.id.cust_order_list_img){
					if (cursor.getInt(cursor.getColumnIndex("sync_status")) == 1)
						((ImageView) view).setImageResource(R.drawable.information);
					else if (cursor.getInt(cursor.getColumnIndex("sync_status")) == 2)
						((ImageView) view).setImageResource(R.drawable.uploaded);
					else if(cursor.getInt(cursor.getColumnIndex("sync_status")) == 3 || cursor.getInt(cursor.getColumnIndex("sync_status")) == 4)
						((ImageView)view).setImageResource(R.drawable.rs_upload);
					else
						((ImageView) view).setImageResource(R.drawable.not_uploaded);
					// Returning true tells the adapter the view is already bound, so the
					// placeholder 'img' text is never applied.
					return true;
				}
				else if(view.getId() == R.id.txtWabelnum)
				{
					TextView txt = (TextView) view;
					// The waybill cell is made visible on each bind, since the row layout may have
					// it hidden.
					txt.setVisibility(View.VISIBLE);
					txt.setText(cursor.getString(cursor.getColumnIndex("wabel_num")));
					return true;
				}
			}
			
			// False lets SimpleCursorAdapter bind the date, name and amount columns as plain text.
			return false;
		}
	};
	
	private void onUpdateRow() {
		// Restarting discards the old loader, so onCreateLoader runs again with the current
		// SQL_QUERY.
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Collects the arguments for the status check from the tapped row and the database, then hands
	 * them to GetProductOutOutStatus.
	 */
	private void OnStatusChange(Cursor currentCursor) {
		// get status...
		String date = GetDataManager().GetStringValue("select tdate from generaldocs where _id=?", new String[] {currentCursor.getString(currentCursor.getColumnIndex("_id"))});									
		String sum = currentCursor.getString(currentCursor.getColumnIndex("amount"));
		// The customer id is looked up by name because the list query returns only the customer's
		// name, not its id.
		String customerID = GetDataManager().GetStringValue("select _id from customers where name=?", new String[] {currentCursor.getString(currentCursor.getColumnIndex("name"))});							
		String distributor = GetDataManager().GetParamValue("distributorID");
		String user = GetDataManager().GetParamValue("user");
	
		// Argument order is date, customer, sum, distributor, user; the task passes them to
		// SyncProductOutStatus positionally, so this order must match.
		new GetProductOutOutStatus().execute(date,customerID,sum,distributor,user);									
		
	}

	/**
	 * Builds the header map from company_rs and the document, adds one map per product line, then
	 * renders HTML and prints it; any exception stops the print and only logs a stack trace.
	 */
	private void OnDocumentPrint(long generalID) {
		
		try {
			
			// print document...
			Date date = new Date();
					
			HashMap<String, Object> mainmap = new HashMap<String, Object>();
			ArrayList<HashMap<String, Object>> products = new ArrayList<HashMap<String, Object>>();
			Cursor cRS = GetDataManager().GetCursor("select * from company_rs");
			// Only the first company_rs row is used; if the table is empty, the transport and
			// buyer keys are never set.
			if (cRS.moveToFirst()) {

				mainmap.put("transport_type",getResources().getString(R.string.saavtomobilo));
				mainmap.put("transport_number", cRS.getString(cRS.getColumnIndex("auto_num")));
				mainmap.put("driver_code", cRS.getString(cRS.getColumnIndex("con_code")));
				// Transport cost is always printed as the fixed text "0,00".
				mainmap.put("transport_xarji", "0,00");
				mainmap.put("buyer_name", cRS.getString(cRS.getColumnIndex("org_name")));
				mainmap.put("buyer_code", cRS.getString(cRS.getColumnIndex("org_code")));
				mainmap.put("operation_purpose",getResources().getString(R.string.qvezednadebi));
				mainmap.put("transp_start", cRS.getString(cRS.getColumnIndex("transp_start")));
				mainmap.put("print_date", Functions.getDateForPrint(date,getApplicationContext()));
			}
			cRS.close();

			int dopCount = Functions.tryParse(GetDataManager().GetParamValue("round"));

			// The unit price has the document discount taken off: a price of 10 with
			// discount_percent 15 becomes 10 - 10*15/100 = 8.5.
			Cursor cur = GetDataManager().GetCursor("select t0._id,t3.wabel_num,t0.cont_id,t4.name as cont_name,t4.code as cust_code,t4.address,t2.name as prod_name,t2.code as prod_code,t1.product_id,t1.amount,(t1.price - (t1.price * t3.discount_percent/100)) as price,t0.tdate,t3.amount as full_amount,t2.unit_name from generaldocs as t0 inner join productsflow as t1 on t1.general_id=t0._id inner join products as t2 on t2._id=t1.product_id inner join customers as t4 on t4._id=t0.cont_id inner join productsout as t3 on t3.general_id=t0._id where t0._id=" + generalID);
			if (cur.moveToFirst()) {
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");

				DecimalFormat df = new DecimalFormat("#0.0000");
				
				mainmap.put("customer_name", cur.getString(cur.getColumnIndex("cont_name")));
				mainmap.put("customer_code", cur.getString(cur.getColumnIndex("cust_code")));
				mainmap.put("transp_end", cur.getString(cur.getColumnIndex("address")));					
				mainmap.put("number", cur.getString(cur.getColumnIndex("wabel_num")));
				// tdate is stored as "yyyy-MM-dd HH:mm:ss"; the part before the space becomes the
				// printed date, with '-' replaced by '/'.
				mainmap.put("date", cur.getString(cur.getColumnIndex("tdate")).split(" ")[0].replace('-', '/'));
				
				// Keeps hours and minutes from the time part and sets the seconds to ":00".
				mainmap.put("time", cur.getString(cur.getColumnIndex("tdate")).split(" ")[1].substring(0, 5) + ":00");
				
				DecimalFormat decimalFormat = new DecimalFormat(Functions.getDecimaNumberZeros(dopCount));
				
				String fullSumm = decimalFormat.format(cur.getDouble(cur.getColumnIndex("full_amount")));
				// The total is formatted and then parsed back, so the spelled-out lari and tetri
				// words match the rounded figure: with two decimals, 12.3456 prints as "12.35" and
				// is spelled as 12.35.
				String lariTetriRS = NumberString.getNumberGeorgianString(decimalFormat.parse(decimalFormat.format(cur.getDouble(cur.getColumnIndex("full_amount")))).doubleValue(), ".", getResources().getString(R.string.lari), getResources().getString(R.string.tetri));
				
				fullSumm = fullSumm + " - " + lariTetriRS;

				mainmap.put("full_amount", fullSumm);
				mainmap.put("buyer_license", "");
				mainmap.put("customer_license", "");	
				// prod_date and prod_time are the moment of printing, not the document's own date.
				mainmap.put("prod_date", sdf.format(date));
				mainmap.put("prod_time", sdf2.format(date) + ":00");

				HashMap<String, Object> map = new HashMap<String, Object>();
				
				do {
					// A fresh map per line is needed because products keeps a reference to each
					// map it is given.
					map = new HashMap<String, Object>();
					map.put("name", cur.getString(cur.getColumnIndex("prod_name")));

					// The line "price" is the line total: unit price 8.5 times amount 3 prints as
					// 25.5000.
					map.put("price", df.format(cur.getDouble(cur.getColumnIndex("price")) * cur.getDouble(cur.getColumnIndex("amount"))));					
					map.put("amount", df.format(cur.getDouble(cur.getColumnIndex("amount"))));
					map.put("code", cur.getString(cur.getColumnIndex("prod_code")));
					map.put("unit", cur.getString(cur.getColumnIndex("unit_name")));
					map.put("unit_price", df.format(cur.getDouble(cur.getColumnIndex("price"))));
					products.add(map);
				} while (cur.moveToNext());
			}
			
			cur.close();
			// With no product rows, an empty list is printed along with whatever header fields
			// were found.
			mainmap.put("products", products);
			Functions.onPrint(ProductOutsListActivity.this, Functions.createHtml(ProductOutsListActivity.this, mainmap), getString(R.string.zednadebi));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//New
	public void img_view_New_Doc_Click(View v) {
		// "fromlist" marks a new document started from this list; request code 1 makes
		// onActivityResult reload the list when it returns.
		Intent intent = new Intent(this,ProductOutActivity.class);
		intent.putExtra("fromlist", "1");
		startActivityForResult(intent, 1);
	}
	
	//Delete
	private boolean OnDeleteProductOut(String genID){
	
		// All deletes share one transaction; leaving through endTransaction without
		// setTransactionSuccessful rolls back the deletes already made.
		GetDataManager().m_DataBase.beginTransaction();
		
		// The productsout id is read before any delete, because productsout_rest is keyed by it
		// and the row is removed a few steps later.
		String prodOutID = String.valueOf(GetDataManager().GetIntegerValue("select _id from productsout where general_id=?",new String[]{genID}));
		
		// Only LOCAL documents have their productsout_rest rows with operation "1" removed.
		if(GetDataManager().GetSyncStatus(genID) == SyncStatus.LOCAL){
			if(!GetDataManager().ExecuteDeleteSql("productsout_rest", "out_id=? and operation=?",
													new String[]{prodOutID,"1"})){
				
				GetDataManager().m_DataBase.endTransaction();
				return false;
			}
		}
		
		
		// Detail rows go before the generaldocs row they point to, in the order productsout,
		// productsflow, generaldocs.
		if(!GetDataManager().ExecuteDeleteSql("productsout", "general_id=?",new String[]{genID})){
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}	
		
		if(!GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?",new String[]{genID})){
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}	
		
		if(!GetDataManager().ExecuteDeleteSql("generaldocs", "_id=?",new String[]{genID})){
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();
		
		return true;
	}
	
	/**
	 * Opens a date picker on the current Date and, once a date is set, rebuilds the query for that
	 * day and reloads.
	 */
	private void FindOper() {
		
		String main_date = Date;

		int mYear = Integer.valueOf(main_date.substring(0, 4));
		int mMonth = Integer.valueOf(main_date.substring(5, 7));
		// DatePickerDialog counts months from 0, so March ("03") is passed as 2.
		mMonth = mMonth - 1;
		int mDay = Integer.valueOf(main_date.substring(8, 10));
		DatePickerDialog datePickerDialog= new DatePickerDialog(ProductOutsListActivity.this,R.style.FinaAlertDialog, new DatePickerDialog.OnDateSetListener() {
	
			@Override
			public void onDateSet(DatePicker view, int mYear, int mMonth,int mDay) {
	
				// The month index from the picker is turned back into a 1-based month before
				// formatting.
				mMonth = mMonth + 1;
				
				// Pads single digits so the string matches strftime('%Y-%m-%d'): month 3 and day 5
				// give "-03-05".
				String fulldate = mYear + "-" + (mMonth >= 10 ? mMonth : "0" + mMonth) + "-" + (mDay >= 10 ? mDay : "0" + mDay);
				Date = fulldate;							
				SQL_QUERY = "select t0._id,strftime('%Y-%m-%d %H:%M',t0.tdate) AS tdate,t2.name,t1.amount,t0.sync_status,'img' as img,t1.wabel_num from generaldocs as t0 inner join productsout as t1 on t1.general_id=t0._id inner join customers as t2 on t2._id=t0.cont_id where strftime('%Y-%m-%d',t0.tdate)='" + Date+"' order by t0.tdate desc";								
				onUpdateRow();
				
			}
		}, mYear, mMonth, mDay);
		
		datePickerDialog.show();		
	}

	/**
	 * An empty waybill number sets sync_status 1; a non-empty one sets 2 and stores the number in
	 * productsout, for the document in selectedID.
	 */
	private void onUpdateAfterSync(String wabelNum){

		int syncStatus = wabelNum.isEmpty() ? 1 : 2;

		ContentValues cv = new ContentValues();
		cv.put("sync_status",syncStatus);
		// The row is chosen by selectedID at the time this runs, so a task that finishes after
		// another tap updates the newly tapped document.
		GetDataManager().ExecuteUpdateSql("generaldocs", cv, "_id="+selectedID);
		
		if(!wabelNum.isEmpty()){

			cv.clear();
			cv.put("wabel_num",wabelNum);
			GetDataManager().ExecuteUpdateSql("productsout",cv, "general_id="+ selectedID);
		}
		
		onUpdateRow();
	}
	
	/**
	 * Used after re-sending an already uploaded document; it sets sync_status 2 without touching
	 * the waybill number.
	 */
	private void onUpdateAfterSync(){
		ContentValues cv = new ContentValues();
		cv.put("sync_status", 2);
		GetDataManager().ExecuteUpdateSql("generaldocs", cv, "_id="+selectedID);
		
		onUpdateRow();
	}
	
	private void OnEditCustomerOrder(long general_id) {
		Intent intent = null;
		// Nothing opens while selectedID is still -1.
		if (selectedID != -1) {
			
			intent = new Intent(this, ProductOutActivity.class);
			// The id is sent as a long extra under the key "general_id".
			intent.putExtra("general_id", general_id);
		
			startActivityForResult(intent, 1);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Request code 1 covers both new and edited documents. The list reloads, and
		// MoneyInActivity follows a new sale (RESULT_OK) when MonIn is "1".
		if (requestCode == 1) 
		{
			onUpdateRow();
			
			if(resultCode == RESULT_OK && GetDataManager().GetParamValue("MonIn").contentEquals("1")){
				// The result of request code 10 is not handled here, so returning from
				// MoneyInActivity does not reload the list.
				startActivityForResult(new Intent(this,MoneyInActivity.class), 10);	
			}
		}
	}
	
	//Sync
	private boolean OnSyncSingleProductOut(int operationID) {
		
		// When RsActiveDate is "1", the document date is set to the current time before sending;
		// the document then moves to today and can vanish from a list showing another day.
		if (GetDataManager().GetParamValue("RsActiveDate").contentEquals("1")) {
			
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			ContentValues cv = new ContentValues();
			cv.put("tdate", dateFormat.format(new Date()));
			GetDataManager().ExecuteUpdateSql("generaldocs", cv, "_id="+selectedID);
		}
		
		// The task reads selectedID and isSynced itself; the "ProductOutSingle" argument is not
		// read by doInBackground.
		new SendProductOut().execute(new String[] {"ProductOutSingle"});
		
		return true;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// CursorDataLoader receives a copy of the query string at creation time, so a later change
		// to SQL_QUERY applies only after restartLoader.
		return new CursorDataLoader(this, GetDataManager(), SQL_QUERY);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		// The total is recomputed from each new cursor, so it always matches the rows shown.
		setSum();
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}

	/**
	 * Sends the selected document: the full single-document sync for LOCAL documents, the
	 * re-upload call for every other status.
	 */
	private class SendProductOut extends AsyncTask<String, Void, Object[]> {

		private ProgressDialog Dialog = new ProgressDialog(ProductOutsListActivity.this,R.style.FinaDialog);
		/**
		 * Set to false only after SyncRSUploadedProductOut returns, so if that call throws, the
		 * empty array goes through the local branch and is shown as a failure.
		 */
		private boolean isLocal = true;

		@Override
		protected Object[] doInBackground(String... params) {

			// An empty array is what remains if the sync throws, and the isLocal branch reports it as
			// a failed upload.
			Object[] result = new Object[0];

			try {
				
				SyncModule syncObj = new SyncModule(GetDataManager(),ProductOutsListActivity.this);

				// A LOCAL document returns the full result array, with result[0] as the Boolean
				// success flag and result[1] as the waybill number string. Any other status
				// returns one Boolean, and isLocal switches onPostExecute to that shape.
				if(isSynced == SyncStatus.LOCAL){
					result = syncObj.SyncSingleProductOut((int) selectedID);
				}else{

					result = new Object[] {syncObj.SyncRSUploadedProductOut((int)selectedID)};

					isLocal = false;
				}


			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		protected void onPreExecute() {
			Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			Dialog.show();
		}

		protected void onPostExecute(Object[] result) {

			Dialog.dismiss();

			if(isLocal){

				if (result.length != 0) {
					if ((Boolean) result[0]) {

						String rsError = "";

						// The RS message is added only when the first comma-separated field of
						// RSupload is "1"; an empty waybill number then counts as an RS upload
						// failure.
						if(GetDataManager().GetParamValue("RSupload").split(",")[0].contentEquals("1")){
							rsError = ((String)result[1]).isEmpty() ? getString(R.string.rs_atvirtva_ver_shesrulda) : getString(R.string.RS_atvirtva_shesrulda);
						}

						Toast.makeText(ProductOutsListActivity.this, getString(R.string.atvirtva_shesrulda) + "\n" + rsError,Toast.LENGTH_LONG).show();
						// Saves the status and any waybill number, then reloads the list.
						onUpdateAfterSync((String)result[1]);
					}
					else {

						Toast.makeText(ProductOutsListActivity.this, getString(R.string.atvirtva_ver_shesrulda),Toast.LENGTH_LONG).show();
					}
				}
				else {

					Toast.makeText(ProductOutsListActivity.this, getString(R.string.atvirtva_ver_shesrulda),Toast.LENGTH_LONG).show();
				}

			}else{

				// On this branch result holds exactly one element, the Boolean returned by
				// SyncRSUploadedProductOut.
				if ((Boolean) result[0]) {

					onUpdateAfterSync();

					Toast.makeText(ProductOutsListActivity.this, getString(R.string.atvirtva_shesrulda),Toast.LENGTH_LONG).show();
				}
				else {

					Toast.makeText(ProductOutsListActivity.this, getString(R.string.atvirtva_ver_shesrulda),Toast.LENGTH_LONG).show();
				}

			}

		}
	}

	/**
	 * Re-uploads every product-out document whose tdate sorts after Date, with a horizontal
	 * progress dialog.
	 */
	private class SendOuts extends AsyncTask<Void, Integer, Boolean> {
		private ProgressDialog _dialog = new ProgressDialog(ProductOutsListActivity.this,R.style.FinaDialog);

		@Override
		protected Boolean doInBackground(Void... params) {

			SyncModule syncObj = new SyncModule(GetDataManager(),ProductOutsListActivity.this);

			// tdate is compared as text: "yyyy-MM-dd HH:mm:ss" sorts after "yyyy-MM-dd" for the
			// same day, so the day in Date and every later day are included.
			Cursor cur = GetDataManager().GetCursor("SELECT t0._id FROM generaldocs as t0 inner join productsout as t1 on t0._id=t1.general_id WHERE t0.tdate > '" +Date+"' ");

			int itemscount = cur.getCount();
			int count = 0;
			int summ = 0;
			// With no matching rows, the loop body never runs, so the progress division by
			// itemscount is never reached.
			while(cur.moveToNext()){

				syncObj.SyncRSUploadedProductOut(cur.getInt(0));

				count++;
				summ += count;

				publishProgress(summ*100/itemscount);
			}
			return true;
		}

		protected void onPreExecute() {

			_dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_dialog.setCancelable(false);
			_dialog.show();
		}

		protected void onPostExecute(Object[] result) {
			_dialog.dismiss();
			Toast.makeText(ProductOutsListActivity.this, R.string.atvirtva_shesrulda, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the server for the status of one document and stores the returned text as its waybill
	 * number.
	 */
	private class GetProductOutOutStatus extends AsyncTask<String, Void, String> {

		private ProgressDialog Dialog = new ProgressDialog(ProductOutsListActivity.this,R.style.FinaAlertDialog);

		@Override
		protected String doInBackground(String... params) {
			String result = null;

			try {

				SyncModule syncObj = new SyncModule(GetDataManager(),ProductOutsListActivity.this);
				// Arguments are taken in the order OnStatusChange passes them: date, customer id,
				// sum, distributor, user.
				result = syncObj.SyncProductOutStatus(params[0], params[1], params[2], params[3], params[4]);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		protected void onPreExecute() {
			Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			Dialog.show();
		}

		protected void onPostExecute(String result) {

			Dialog.dismiss();

			// A null result, from an exception or a null reply, and the reply "no" both count as
			// failure and leave the database unchanged.
			if(result == null || result.contentEquals("no") )
			{
				Toast.makeText(ProductOutsListActivity.this, getString(R.string.statusis_ganaxleba_ver_moxerxda),Toast.LENGTH_LONG).show();

			}else{
				Toast.makeText(ProductOutsListActivity.this, getString(R.string.statusi_ganaxlebulia),Toast.LENGTH_LONG).show();
				// Backslashes and surrounding whitespace are removed before the text is stored; an
				// empty result drops the status back to 1.
				onUpdateAfterSync(result.replace("\\", "").trim());
			}
		}
	}

	/**
	 * Closes a FULL-status waybill through SyncModule and shows whatever text the server returns.
	 */
	private class SendCloseWaybill extends AsyncTask<String, Void, String> {

		private ProgressDialog Dialog = new ProgressDialog(ProductOutsListActivity.this,R.style.FinaAlertDialog);

		@Override
		protected String doInBackground(String... params) {

			String result = null;

			try {

				SyncModule module = new SyncModule(GetDataManager(),ProductOutsListActivity.this);
				// The "OUT" argument is passed to SyncCloseWaybil together with the waybill
				// number.
				result = module.SyncCloseWaybil(params[0],"OUT");

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		protected void onPreExecute() {
			Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			Dialog.show();
		}

		protected void onPostExecute(String result) {

			Dialog.dismiss();

			if (result == null) {

				// A null result covers both an exception and a missing reply.
				Toast.makeText(ProductOutsListActivity.this, getString(R.string.rs_daxurva_ver_shesrulda), Toast.LENGTH_LONG).show();
			} else {

				Toast.makeText(ProductOutsListActivity.this, result, Toast.LENGTH_LONG).show();

			}
		}
	}
	
	/**
	 * Closes an RS-status waybill through RSService; the local status is not changed and the list
	 * is not reloaded.
	 */
	private class CloseRSWaybill extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog Dialog = new ProgressDialog(ProductOutsListActivity.this,R.style.FinaAlertDialog);

		@Override
		protected Boolean doInBackground(String... params) {

			Boolean result = false;
			
			RSService closeWaybill = new RSService(GetDataManager());
			// The service is set up for the selected document, and updateServiceData runs before
			// the close call, in that order.
			closeWaybill.Initialize(String.valueOf(selectedID));
			closeWaybill.updateServiceData();
			
			result = closeWaybill.CloseWaybill(params[0]);

			return result;
		}

		protected void onPreExecute() {
			Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			Dialog.show();
		}

		protected void onPostExecute(Boolean result) {

			Dialog.dismiss();

			if (result) {

				Toast.makeText(ProductOutsListActivity.this, getString(R.string.rs_daxurva_shesrulda), Toast.LENGTH_LONG).show();
			} else {

				Toast.makeText(ProductOutsListActivity.this, getString(R.string.rs_daxurva_ver_shesrulda), Toast.LENGTH_LONG).show();

			}
		}
	}

	/**
	 * Creates the waybill through RSService for the selected document when the service is enabled;
	 * when it is disabled, the null result means no message is shown.
	 */
	private class RSUpload extends AsyncTask<String, Void, String[]> {

		private ProgressDialog Dialog = new ProgressDialog(ProductOutsListActivity.this,R.style.FinaAlertDialog);

		@Override
		protected String[] doInBackground(String... params) {

			String[] result = null;
			
			RSService service = new RSService(GetDataManager());
			service.Initialize(String.valueOf(selectedID));
			service.updateServiceData();
			
			if(service.isEnabled()) {
				result = service.CreateWaybill(params[0]);
			}
			
			return result;
		}

		protected void onPreExecute() {
			Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			Dialog.show();
		}

		protected void onPostExecute(String[] result) {

			Dialog.dismiss();

			if (result != null) {
				
				// result[0] equal to "1" means the upload succeeded; any other value is shown to
				// the user as the error text.
				if(result[0].contentEquals("1")) {
			
					// The second comma-separated field of RSupload decides whether the activation
					// outcome in result[1] is reported; when it is "1", any result[1] other than
					// "1" is shown after the failure text.
					boolean ActivateWB = GetDataManager().GetParamValue("RSupload").split(",")[1].contentEquals("1");
					String ActivateWBMsg = "";
					if(ActivateWB)
						ActivateWBMsg = result[1].contentEquals("1") ? getString(R.string.rs_daxurva_shesrulda) : getString(R.string.rs_daxurva_ver_shesrulda) + "\n" + result[1];
					
					Toast.makeText(ProductOutsListActivity.this, getString(R.string.RS_atvirtva_shesrulda) + "\n" + ActivateWBMsg, Toast.LENGTH_LONG).show();
					
					// Reloads so the row picks up the status the upload stored.
					onUpdateRow();
				}
				else
					Toast.makeText(ProductOutsListActivity.this, getString(R.string.rs_atvirtva_ver_shesrulda) + "\n" + result[0], Toast.LENGTH_LONG).show();

			}
			

		}
	}

}
