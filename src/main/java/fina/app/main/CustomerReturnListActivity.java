/*
 * Lists the customer return documents for one chosen day, shows their summed amount, and offers
 * per-row actions that depend on each document's sync_status. onCreate builds a number format from
 * the "round" parameter and sets Date to today; CustomerReturnsFill then wires a
 * SimpleCursorAdapter to loader 0, which runs whatever SQL_QUERY holds. onLoadFinished swaps in
 * the new cursor and setSumm totals it. A row tap stores the row's _id in selectedID and opens an
 * action menu whose choice leads to editing, deleting, sending, RS work or printing. FindOper, the
 * edit screen's result and the background tasks all refresh through restartLoader, so SQL_QUERY
 * must be current before each reload.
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

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import sync.RSService;
import sync.SyncModule;

import utils.CursorDataLoader;
import utils.Functions;
import utils.NumberString;

/**
 * Implements the loader callbacks for a single loader, id 0, whose query is read from SQL_QUERY
 * each time the loader is created or restarted.
 */
public class CustomerReturnListActivity extends CustomTitle implements LoaderManager.LoaderCallbacks<Cursor> {
    private ListView lvMain;
    TextView summTxt;

    /**
     * _id of the generaldocs row last tapped. It stays -1 until a row is tapped, and the edit and
     * delete paths do nothing while it is -1.
     */
    private long selectedID = -1;
    private SimpleCursorAdapter adapter;
    /**
     * Empty until CustomerReturnsFill sets it. onCreateLoader reads it only at creation time, so
     * it must be assigned before initLoader or restartLoader runs.
     */
    private String SQL_QUERY = "";
    /**
     * Formats only the list total; the number of decimal places comes from the "round" parameter.
     */
    private DecimalFormat df;
    /**
     * The shown day as yyyy-MM-dd. FindOper slices it at fixed offsets, and the query compares it
     * with the date part of tdate, so the zero-padded layout must be kept.
     */
    String Date;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customerreturns);

        //Get View Components
        lvMain = (ListView) findViewById(R.id.lvCustomerReturns);
        summTxt = (TextView) findViewById(R.id.txt_OperFullSum);

        setHeaderTitle(getResources().getString(R.string.dabrunebebis_sia));

        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.ENGLISH);
        String text = GetDataManager().GetParamValue("round");
        // The pattern is built from the integer value of the "round" parameter; the English
        // symbols copied in on the next line keep the decimal separator a dot whatever the device
        // locale.
        df = new DecimalFormat(Functions.getDecimaNumberZeros(Functions.tryParse(text)));
        df.setDecimalFormatSymbols(((DecimalFormat) formatter).getDecimalFormatSymbols());
        // Grouping is off, so the total prints as 1234.50 (round 2) rather than 1,234.50.
        df.setGroupingUsed(false);

        //Variables
        Calendar c = Calendar.getInstance();
        // Produces zero-padded month and day, which FindOper depends on when it reads characters
        // 0-4, 5-7 and 8-10.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date = sdf.format(c.getTime());

        //Filing Content

        CustomerReturnsFill();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.operations, menu);
        // Returning true is what makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // Lets the user pick another day; the list then reloads for that day.
            case R.id.action_operation_date:
                FindOper();
                return true;
            default:
                break;
        }
        // Unhandled items end here with false, without calling super.
        return false;
    }

    //PRIVATE METHODS
    private void setSumm(){
        // Sums the amount column over every row of the adapter's current cursor. With no cursor or
        // no rows the total is 0, which is still formatted and shown. Example: amounts 10.5 and
        // 4.25 with round 2 give 14.75 after the label.
        Cursor cur=adapter.getCursor();
        double summ=0;
        if(cur!=null && cur.moveToFirst()){
            do{
                summ+=cur.getDouble(cur.getColumnIndex("amount"));
            }
            while(cur.moveToNext());
        }
        summTxt.setText(getResources().getString(R.string.grid_full_sum_title_2)+df.format(summ));
    }

    private void CustomerReturnsFill() {

        // from and to pair by position. "img" goes to the image view, where the binder replaces it
        // with an icon, and wabel_num goes to txtWabelnum.
        String[] from = new String[]{"img","tdate", "name", "amount","wabel_num"};
        int[] to = new int[]{R.id.cust_order_list_img,R.id.cust_order_list_txtDate, R.id.cust_order_list_txtCustomer, R.id.cust_order_list_txtAmount,R.id.txtWabelnum};
        TextView WabelHeader=(TextView) findViewById(R.id.txtWabelheader);
        // The column header for wabel_num is hidden in the layout by default here and is switched
        // on for this list.
        WabelHeader.setVisibility(View.VISIBLE);

        // Starts with no cursor until the loader delivers one.
        adapter = new SimpleCursorAdapter(this, R.layout.customer_orders_list, null, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        // The binder takes over the image and wabel_num views; every other column keeps the
        // adapter's default text binding.
        adapter.setViewBinder(vBinder);
        lvMain.setAdapter(adapter);

        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                // The id is the cursor's _id column, which is generaldocs._id in the query.
                selectedID = id;
                // The cashla item is offered only when the operDelete parameter is exactly "1".
                boolean isDeleteEnabled = GetDataManager().GetParamValue("operDelete").contentEquals("1");
                // The document's sync_status picks the menu. A value of 0 or below gives the
                // editable set, 2 gives the fullest set, and any other positive value gives a
                // view-only set.
                int sync_status = GetDataManager().GetIntegerValue("select sync_status from generaldocs where _id=? limit 1",new String[]{String.valueOf(id)});

                CharSequence[] items;

                // Trace with delete enabled: status 2 gives rs_gauqmeba, bechdva, gagzavna,
                // datvaliereba, cashla and daxurva. Status 1 or 3 gives datvaliereba, cashla and
                // daxurva. Status 0 gives redaqtireba, cashla, gagzavna, RS_atvirtva and daxurva.
                if(sync_status>0){
                    if(sync_status==2){
                        if(isDeleteEnabled){
                            items = new CharSequence[]{getResources().getString(R.string.rs_gauqmeba),getResources().getString(R.string.bechdva), getResources().getString(R.string.gagzavna),getResources().getString(R.string.datvaliereba),getResources().getString(R.string.cashla), getResources().getString(R.string.daxurva)};
                        }
                        else {
                            items = new CharSequence[]{getResources().getString(R.string.rs_gauqmeba),getResources().getString(R.string.bechdva), getResources().getString(R.string.gagzavna),getResources().getString(R.string.datvaliereba), getResources().getString(R.string.daxurva)};
                        }
                    }
                    else {
                        if(isDeleteEnabled){
                            items = new CharSequence[]{getResources().getString(R.string.datvaliereba), getResources().getString(R.string.cashla), getResources().getString(R.string.daxurva)};
                        }
                        else{
                            items = new CharSequence[]{getResources().getString(R.string.datvaliereba), getResources().getString(R.string.daxurva)};
                        }
                    }
                }
                else {
                    if(isDeleteEnabled){
                        items = new CharSequence[]{getResources().getString(R.string.redaqtireba),getResources().getString(R.string.cashla), getResources().getString(R.string.gagzavna), getResources().getString(R.string.RS_atvirtva), getResources().getString(R.string.daxurva)};
                    }
                    else{
                        items = new CharSequence[]{getResources().getString(R.string.redaqtireba), getResources().getString(R.string.gagzavna), getResources().getString(R.string.RS_atvirtva), getResources().getString(R.string.daxurva)};
                    }
                }

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(CustomerReturnListActivity.this, R.style.FinaAlertDialog);
                builder.setCancelable(true);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The choice is matched by its label text, not its index, because the item
                        // arrays differ by state. The labels must therefore stay distinct from one
                        // another.
                        ListView lw = ((AlertDialog)dialog).getListView();
                        Object checkedItem = lw.getItemAtPosition(item);
                        String action = checkedItem.toString();
                        // Viewing and editing both open the same return screen for the selected
                        // document.
                        if(action.contentEquals(getResources().getString(R.string.datvaliereba)) || action.contentEquals(getResources().getString(R.string.redaqtireba))){
                            OnEditCustomerReturn(selectedID);
                        }
                        else if (action.contentEquals(getResources().getString(R.string.cashla))){
                            // Asks for confirmation before deleting. Nothing is removed until the
                            // positive button is pressed.
                            if(selectedID!=-1){
                                AlertDialog.Builder alert = new AlertDialog.Builder(CustomerReturnListActivity.this, R.style.FinaAlertDialog);
                                alert.setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
                                        .setCancelable(true)
                                        .setPositiveButton(getResources().getString(R.string.diax),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // The list reloads only when all three deletes
                                                        // succeed.
                                                        if(OnDeleteCustomerReturn(String.valueOf(selectedID))){
                                                            onUpdateRow();
                                                        }
                                                    }
                                                })
                                        .setNegativeButton(getResources().getString(R.string.ara),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, final int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                AlertDialog alertDialog = alert.create();
                                alertDialog.show();
                            }
                        }
                        else if(action.contentEquals(getResources().getString(R.string.gagzavna))){
                            // The task takes selectedID itself when it is made, so the argument
                            // here does not choose the row.
                            OnSyncSingleCustomerReturn((int) selectedID);
                        }
                        else if(action.contentEquals(getResources().getString(R.string.rs_gauqmeba))){
                            String WabelNum="";
                            // Reads the wabel_num stored on the selected document's return row and
                            // passes it to the close task.
                            WabelNum=GetDataManager().GetStringValue("select t1.wabel_num from generaldocs as t0 inner join customerreturn as t1 on t1.general_id=t0._id where t0._id=? limit 1",
                                    new String[]{String.valueOf(selectedID)});
                            new SendCloseWaybill().execute(WabelNum);
                        }
                        else if(action.contentEquals(getResources().getString(R.string.RS_atvirtva))){
                            // RSUpload reads selectedID itself when it runs, so only the operation
                            // type is passed.
                            new RSUpload().execute("RETURN");
                        }
                        else if(action.contentEquals(getResources().getString(R.string.bechdva))){
                            // Builds and prints the selected document from its stored lines.
                            OnDocumentPrint(selectedID);
                        }
                        else
                        {
                            // Any label that matches none of the branches, such as daxurva, just
                            // closes the menu.
                            dialog.cancel();
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            }
        });

        // The inner joins keep only documents that have both a customerreturn row and a customer.
        // Rows are filtered on the date part of tdate and ordered newest first. The constant img
        // column gives the adapter a value to map onto the image view.
        SQL_QUERY = "select t0._id,t0.tdate,t2.name,t1.amount,t0.sync_status,'img' as img,t1.wabel_num from generaldocs as t0 inner join customerreturn as t1 on t1.general_id=t0._id inner join customers as t2 on t2._id=t0.cont_id where strftime('%Y-%m-%d',t0.tdate)='" + Date + "' order by t0.tdate desc";

        // Creates loader 0 from SQL_QUERY, or reuses a loader already registered under id 0.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    private void onUpdateRow() {
        // Discards loader 0 and calls onCreateLoader again, so the current SQL_QUERY is used.
        // Every refresh in this activity goes through here.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    private void onUpdateAfterSync(String WabelNum, long id){
        ContentValues cv=new ContentValues();
        // An empty waybill number marks the document as sent (1). A non-empty one marks it 2 and
        // also stores the number on the return row. Both updates target id, the document the
        // task sent.
        cv.put("sync_status",WabelNum.isEmpty()?1:2);
        GetDataManager().ExecuteUpdateSql("generaldocs",cv,"_id="+id);
        if(!WabelNum.isEmpty()){
            cv.clear();
            cv.put("wabel_num",WabelNum);
            GetDataManager().ExecuteUpdateSql("customerreturn",cv,"general_id="+id);
        }
        // Reloads so the new icon and wabel_num show in the list.
        onUpdateRow();
    }

    public void FindOper() {
        String date = Date;
        // DatePickerDialog months are 0-based, so a month field of 03 in Date opens the picker on
        // month index 2.
        int year = Integer.valueOf(date.substring(0, 4));
        int month = Integer.valueOf(date.substring(5, 7)) - 1;
        int day = Integer.valueOf(date.substring(8, 10));
        new DatePickerDialog(this, R.style.FinaAlertDialog, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                // Adds 1 back to the month and zero-pads both fields. For example, monthOfYear 2
                // and dayOfMonth 7 give the suffix -03-07.
                Date = year + "-" + (monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1)) + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth);
                // Same query as in CustomerReturnsFill, rebuilt for the new day before the reload
                // reads it.
                SQL_QUERY = "select t0._id,t0.tdate,t2.name,t1.amount,t0.sync_status,'img' as img,t1.wabel_num from generaldocs as t0 inner join customerreturn as t1 on t1.general_id=t0._id inner join customers as t2 on t2._id=t0.cont_id where strftime('%Y-%m-%d',t0.tdate)='" + Date + "' order by t0.tdate desc";
                onUpdateRow();
            }
        }, year, month, day).show();
    }

    private boolean OnDeleteCustomerReturn(String id) {
        // Deletes the return row, then its productsflow lines, then the generaldocs row, all in
        // one transaction. If any step returns false, endTransaction runs without
        // setTransactionSuccessful, so the earlier deletes are rolled back.
        GetDataManager().m_DataBase.beginTransaction();
        if (!GetDataManager().ExecuteDeleteSql("customerreturn", "general_id=?", new String[]{id})) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        if (!GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[]{id})) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        if (!GetDataManager().ExecuteDeleteSql("generaldocs", "_id=?", new String[]{id})) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        // Marks the transaction successful only after all three deletes, so endTransaction commits
        // them together.
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }

    private void OnEditCustomerReturn(long id) {
        // The guard checks selectedID while the intent carries id; on the row-tap path both hold
        // the same value.
        if (selectedID != -1) {
            Intent myIntent = new Intent(this, CustomerReturnActivity.class);
            myIntent.putExtra("general_id", id);
            // Request code 1 is the case onActivityResult reloads the list for.
            startActivityForResult(myIntent, 1);
        }
    }

    /**
     * Opens the return screen for a new document, with fromlist set to "1" and no general_id. A
     * RESULT_OK return reloads the list just as an edit does.
     */
    public void img_view_New_Doc_Click(View v) {
        Intent myIntent = new Intent(this, CustomerReturnActivity.class);
        myIntent.putExtra("fromlist", "1");
        startActivityForResult(myIntent, 1);
    }

    private boolean OnSyncSingleCustomerReturn(int id){
        // When RsActiveDate is "1", the document's tdate is reset to now before it is sent. That
        // can move it off the shown day, in which case it leaves the list after the reload.
        if(GetDataManager().GetParamValue("RsActiveDate").contentEquals("1")){
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ContentValues cv=new ContentValues();
            String strDate = simpleDate.format(new Date());
            cv.put("tdate",strDate);
            GetDataManager().ExecuteUpdateSql("generaldocs",cv,"_id="+selectedID);
        }
        // The task captures selectedID when it is constructed. This method reports true whatever
        // the send outcome.
        new SendCustomerReturn().execute("CustomerReturnSingle");
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Only request 1 with RESULT_OK refreshes; a cancelled edit leaves the list as it
                // is.
                if (resultCode == RESULT_OK) {
                    onUpdateRow();
                    break;
            }
        }
    }

    private void OnDocumentPrint(long generalID) {
        try {
            Date date=new Date();

            //Print Parametres
            HashMap<String, Object> contextMap = new HashMap<>();
            //Table Row
            List<Map<String, String>> contextProducts = new ArrayList<>();

            // Carrier and buyer fields come from the first company_rs row. If that table is empty,
            // these keys are never put into the map.
            Cursor companyCursor = GetDataManager().GetCursor("select * from company_rs");
            if (companyCursor.moveToFirst()) {
                contextMap.put("transport_type", getResources().getString(R.string.saavtomobilo));
                contextMap.put("transport_number", companyCursor.getString(companyCursor.getColumnIndex("auto_num")));
                contextMap.put("driver_code", companyCursor.getString(companyCursor.getColumnIndex("con_code")));
                contextMap.put("transport_xarji", "0,00");
                contextMap.put("buyer_name", companyCursor.getString(companyCursor.getColumnIndex("org_name")));
                contextMap.put("buyer_code", companyCursor.getString(companyCursor.getColumnIndex("org_code")));
                contextMap.put("operation_purpose", getResources().getString(R.string.ukan_dabruneba));
                contextMap.put("transp_start", companyCursor.getString(companyCursor.getColumnIndex("transp_start")));
                contextMap.put("print_date", Functions.getDateForPrint(date,getApplicationContext()));
            }
            companyCursor.close();
            // Yields one row per productsflow line of the document. Header fields are read from
            // the first row only, and the loop then adds every line.
            String query=
        "select t0._id,t3.wabel_num,t0.cont_id,t4.name as cont_name,t4.code as cust_code,t4.address,t2.name as prod_name,t2.code as prod_code,t1.product_id,t1.amount,t1.price,t0.tdate,t3.amount as full_amount,t2.unit_name "+
        "from generaldocs as t0 "+
        "inner join productsflow as t1 on t1.general_id=t0._id "+
        "inner join products as t2 on t2._id=t1.product_id "+
        "inner join customers as t4 on t4._id=t0.cont_id "+
        "inner join customerreturn as t3 on t3.general_id=t0._id "+
        "where t0._id="+String.valueOf(generalID);
            int round=Functions.tryParse(GetDataManager().GetParamValue("round"));
            Cursor cur = GetDataManager().GetCursor(query);
            if(cur.moveToFirst()){
                SimpleDateFormat dateForm=new SimpleDateFormat("yyyy/MM/dd");
                SimpleDateFormat timeForm=new SimpleDateFormat("HH:mm");
                DecimalFormat dec=new DecimalFormat("#0.0000");
                contextMap.put("customer_name", cur.getString(cur.getColumnIndex("cont_name")));
                contextMap.put("customer_code", cur.getString(cur.getColumnIndex("cust_code")));
                contextMap.put("transp_end", cur.getString(cur.getColumnIndex("address")));
                contextMap.put("number", cur.getString(cur.getColumnIndex("wabel_num")));
                // tdate is split at its space. A value in the form yyyy-MM-dd HH:mm:ss gives the
                // date with slashes and the time as HH:mm:00, so the seconds are dropped. A tdate
                // without a space throws here and is caught below, and nothing is printed.
                contextMap.put("date", cur.getString(cur.getColumnIndex("tdate")).split(" ")[0].replace('-','/'));
                contextMap.put("time", cur.getString(cur.getColumnIndex("tdate")).split(" ")[1].substring(0,5)+":00");
                // The total is formatted to round decimal places and that text is parsed back, so
                // the words version uses the same rounded figure as the digits. Example: 7.129
                // with round 2 gives 7.13 in both.
                contextMap.put("full_amount", new DecimalFormat(Functions.getDecimaNumberZeros(round)).format(cur.getDouble(cur.getColumnIndex("full_amount")))+" - "+NumberString.getNumberGeorgianString(new DecimalFormat(Functions.getDecimaNumberZeros(round)).parse(new DecimalFormat(Functions.getDecimaNumberZeros(round)).format(cur.getDouble(cur.getColumnIndex("full_amount")))).doubleValue(), ".", getResources().getString(R.string.lari), getResources().getString(R.string.tetri)));
                contextMap.put("buyer_license", "");
                contextMap.put("customer_license", "");
                // The production date and time are the moment of printing, with seconds fixed to
                // 00.
                contextMap.put("prod_date", dateForm.format(date));
                contextMap.put("prod_time", timeForm.format(date)+":00");

                Map<String,String>prodRow=new HashMap<>();
                do{
                    // A fresh map for each line keeps every entry in contextProducts separate.
                    prodRow=new HashMap<>();
                    prodRow.put("name", cur.getString(cur.getColumnIndex("prod_name")));
                    // The price field is the line total, price times amount, at four decimals. For
                    // example, price 2.5 and amount 3 give 7.5000 here and 2.5000 as unit_price.
                    prodRow.put("price", dec.format(cur.getDouble(cur.getColumnIndex("price"))*cur.getDouble(cur.getColumnIndex("amount"))));
                    prodRow.put("amount", dec.format(cur.getDouble(cur.getColumnIndex("amount"))));
                    prodRow.put("code",cur.getString(cur.getColumnIndex("prod_code")));
                    prodRow.put("unit", cur.getString(cur.getColumnIndex("unit_name")));
                    prodRow.put("unit_price", dec.format(cur.getDouble(cur.getColumnIndex("price"))));
                    contextProducts.add(prodRow);
                }
                while(cur.moveToNext());
            }
            cur.close();

            contextMap.put("products", contextProducts);
            String Html = Functions.createHtml(CustomerReturnListActivity.this,contextMap);
            Functions.onPrint(CustomerReturnListActivity.this,Html,getString(R.string.zednadebi));
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    //SimpleCursorAdapter ViewBinder
    SimpleCursorAdapter.ViewBinder vBinder=new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (view != null){
                if (view.getId() == R.id.cust_order_list_img)
                {
                    if(cursor.getInt(cursor.getColumnIndex("sync_status"))==1)
                    {
                        ((ImageView)view).setImageResource(R.drawable.information);
                    }
                    else if(cursor.getInt(cursor.getColumnIndex("sync_status"))==2)
                    {
                        ((ImageView)view).setImageResource(R.drawable.uploaded);
                    }
                    else if(cursor.getInt(cursor.getColumnIndex("sync_status"))==3){
                        ((ImageView)view).setImageResource(R.drawable.rs_upload);
                    }
                    else
                    {
                        ((ImageView)view).setImageResource(R.drawable.not_uploaded);
                    }
                    return true;
                }
                else if (view.getId() == R.id.txtWabelnum)
                {
                    ((TextView)view).setVisibility(View.VISIBLE);
                    ((TextView)view).setText(cursor.getString(cursor.getColumnIndex("wabel_num")));
                    return true;
                }
            }
            return false;
        }
    };

    //ASYNC QUERIES

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Built with the query as it stands at this moment; later edits to SQL_QUERY need a
        // restart to take effect.
        return new CursorDataLoader(this, GetDataManager(),SQL_QUERY);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // The total is recomputed after every load, so it always matches the rows shown.
        setSumm();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor when the loader is reset.
        adapter.swapCursor(null);
    }

    //Async Classes
    private class SendCustomerReturn extends AsyncTask<String, Void, Object[]> {
        private ProgressDialog Dialog = new ProgressDialog(CustomerReturnListActivity.this, R.style.FinaAlertDialog);
        // The document to send, as chosen when the task is made; selectedID may change meanwhile.
        private final long id = selectedID;
        @Override
        protected Object[] doInBackground(String... params) {
            // An empty array stands for failure, including when the sync call throws.
            Object[] result = new Object[] {};
            try {
                SyncModule sM=new SyncModule(GetDataManager(), CustomerReturnListActivity.this);
                result = sM.SyncSingleCustomerReturn((int) id);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            Dialog.show();
        }

        @Override
        protected void onPostExecute(Object[] result) {
            Dialog.dismiss();
            // result[0] is the success flag and result[1] the response text. The flag is read only
            // when the array is not empty.
            if(result.length!=0){
                if((boolean)result[0]){
                    String LocalString="";
                    String RsMessage="";
                    String response="";
                    // The first comma-separated field of RSupload decides whether the RS outcome
                    // is appended to the message.
                    String RSString[] = GetDataManager().GetParamValue("RSupload").split(",");

                    boolean isRSenabled=RSString[0].contentEquals("1");

                    if(isRSenabled){
                        response = (String)result[1];
                        // An empty response reports the RS part as not done; any other text
                        // reports it as done.
                        RsMessage=response.isEmpty()?getString(R.string.rs_atvirtva_ver_shesrulda):getString(R.string.RS_atvirtva_shesrulda);
                    }
                    LocalString=getString(R.string.atvirtva_shesrulda);
                    Toast.makeText(CustomerReturnListActivity.this, LocalString+"\n"+RsMessage, Toast.LENGTH_LONG).show();
                    // Passes the response on to set the status. For example, an empty response
                    // gives status 1, while a non-empty one gives status 2 and is stored as
                    // wabel_num.
                    onUpdateAfterSync((String)result[1], id);
                }
                else{
                    Toast.makeText(CustomerReturnListActivity.this, getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(CustomerReturnListActivity.this, getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the close request with the wabel_num and "RETURN". A null result, which also covers a
     * thrown exception, shows the failure text; otherwise the returned string is shown as-is. The
     * list is not reloaded afterwards.
     */
    private class SendCloseWaybill extends AsyncTask<String, Void, String> {
        private ProgressDialog Dialog = new ProgressDialog(CustomerReturnListActivity.this, R.style.FinaDialog);
        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                SyncModule sM=new SyncModule(GetDataManager(), CustomerReturnListActivity.this);
                result = sM.SyncCloseWaybil(params[0],"RETURN");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            Dialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            Dialog.dismiss();
            if(result==null){
                Toast.makeText(CustomerReturnListActivity.this, getString(R.string.rs_daxurva_ver_shesrulda), Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(CustomerReturnListActivity.this, result, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Initializes RSService with selectedID as read on the background thread when the task runs.
     * The result stays null if the service is not enabled.
     */
    private class RSUpload extends AsyncTask<String, Void, String[]> {
        private ProgressDialog Dialog = new ProgressDialog(CustomerReturnListActivity.this, R.style.FinaDialog);
        @Override
        protected String[] doInBackground(String... params) {
            String result[] = null;
            RSService rsService = new RSService(GetDataManager());
            rsService.Initialize(String.valueOf(selectedID));
            rsService.updateServiceData();
            if (rsService.isEnabled()) {
                result = rsService.CreateWaybill(params[0]);
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            Dialog.show();
        }

        @Override
        protected void onPostExecute(String result[]) {
            Dialog.dismiss();
            // Success requires result[0] to be "1". On failure, result[0] is appended to the
            // message when a result exists.
            if(result==null || !result[0].contentEquals("1")){
                Toast.makeText(CustomerReturnListActivity.this, getString(R.string.rs_atvirtva_ver_shesrulda)+(result==null ? "" : "\n"+result[0]), Toast.LENGTH_LONG).show();
            }
            else
            {
                String RsMessage="";
                String RSString[] = GetDataManager().GetParamValue("RSupload").split(",");
                // The second RSupload field decides whether result[1] is reported. A value of "1"
                // there counts as done, and any other value is shown after the failure text.
                boolean isPayment=RSString[1].contentEquals("1");
                if(isPayment){
                    RsMessage=result[1].contentEquals("1")?getString(R.string.rs_daxurva_shesrulda):getString(R.string.rs_daxurva_ver_shesrulda)+"\n"+result[1];
                }
                Toast.makeText(CustomerReturnListActivity.this, getString(R.string.RS_atvirtva_shesrulda)+"\n"+RsMessage, Toast.LENGTH_LONG).show();
                // Reloads so the row's icon and wabel_num reflect the upload.
                onUpdateRow();
            }
        }
    }
}
