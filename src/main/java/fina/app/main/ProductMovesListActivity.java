/*
 * Lists the product move documents of one day, lets the user open, delete or upload each one, and
 * shows the total of their amounts. onCreate sets Date to today, and fillProductMoves builds
 * SQL_QUERY from it and starts loader 0. CursorDataLoader runs that query, and onLoadFinished puts
 * the cursor into the adapter and recomputes the sum. Picking a new date rewrites Date and
 * SQL_QUERY and restarts the loader. Deletes, successful uploads and returns from
 * ProductMoveActivity restart it too. selectedID is shared by the row click handler, its dialogs,
 * the edit and delete helpers and the background upload task.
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

public class ProductMovesListActivity extends CustomTitle implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView lvMain;
    private TextView summTxt;
    private SimpleCursorAdapter adapter;
    private DecimalFormat df;
    private AsyncTaskManager mAsyncTaskManager;
    /**
     * Holds the _id of the last clicked row (the generaldocs id), with -1 meaning no row chosen
     * yet. It is set on each item click and read later by edit, delete, upload and
     * onUpdateAfterSync.
     */
    private long selectedID=-1;
    /**
     * Always kept as a yyyy-MM-dd string, because FindOper slices it at fixed offsets and the
     * query compares it with strftime('%Y-%m-%d').
     */
    String Date;

    /**
     * Read only when the loader is created, so it must be rewritten before onUpdateRow restarts
     * the loader.
     */
    private String SQL_QUERY = "";

    /**
     * Binds the two columns that need custom views. The "img" column is a constant literal, so the
     * icon comes from sync_status. Returning false for every other view leaves them to the
     * adapter's default text binding.
     */
    SimpleCursorAdapter.ViewBinder vBinder = new SimpleCursorAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (view != null) {
                if (view.getId() == R.id.cust_order_list_img) {
                    // A sync_status of 1 shows the uploaded icon; any other value, including 0,
                    // shows the not-uploaded icon.
                    if (cursor.getInt(cursor.getColumnIndex("sync_status")) == 1) {
                        ((ImageView) view)
                                .setImageResource(R.drawable.uploaded);
                    } else {
                        ((ImageView) view)
                                .setImageResource(R.drawable.not_uploaded);
                    }
                    return true;
                }
                else if(view.getId() == R.id.txtWabelnum)
                {
                    TextView txt = (TextView)view;
                    // Visibility is set on every bind, so each recycled row shows the waybill
                    // field whatever state the layout starts in.
                    txt.setVisibility(TextView.VISIBLE);
                    txt.setText(cursor.getString(cursor.getColumnIndex("wabel_num")));
                    return true;
                }
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.productmoves);
        setHeaderTitle(getResources().getString((R.string.gadatanebi)));

        lvMain = findViewById(R.id.lvProductMoves);
        summTxt = findViewById(R.id.txt_OperFullSum);
        // English symbols force '.' as the decimal separator on any device locale. With grouping
        // off, no thousands separator appears, so a sum of 1234.5 never shows as 1,234.5 or
        // 1234,5.
        NumberFormat nmbr = NumberFormat.getNumberInstance(Locale.ENGLISH);
        df = new DecimalFormat(Functions.getDecimaNumberZeros(Functions
                .tryParse(GetDataManager().GetParamValue("round"))));
        df.setDecimalFormatSymbols(((DecimalFormat) nmbr).getDecimalFormatSymbols());
        df.setGroupingUsed(false);
        Calendar c = Calendar.getInstance();
        // This local SimpleDateFormat shadows the field df, so the number format built above is
        // left untouched.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date = df.format(c.getTime());
        // Must run after df and Date are set, because the query embeds Date and setSumm uses df.
        fillProductMoves();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.operations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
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
     * Walks the whole adapter cursor and adds up "amount". A null or empty cursor leaves the sum
     * at 0. Runs after every load, so the total always matches the rows shown for the chosen day.
     */
    private void setSumm() {
        Cursor c = adapter.getCursor();
        double summ = 0;
        if (c != null && c.moveToFirst()) {
            do {
                summ += c.getDouble(c.getColumnIndex("amount"));
            } while (c.moveToNext());
        }
        summTxt.setText(getResources().getString(R.string.grid_full_sum_title_2)+df.format(summ));
    }

    private void fillProductMoves() {

        // Columns and view ids pair by index. "img" and "wabel_num" are replaced by vBinder, and
        // "name" is an empty literal in the query, so the customer text stays blank.
        String[] from = new String[] { "img", "tdate", "name",
                "amount","wabel_num" };
        int[] to = new int[] { R.id.cust_order_list_img,
                R.id.cust_order_list_txtDate, R.id.cust_order_list_txtCustomer,
                R.id.cust_order_list_txtAmount,R.id.txtWabelnum};

        TextView txtHeader  =  findViewById(R.id.txtWabelheader);
        txtHeader.setVisibility(TextView.VISIBLE);
        // Starts with no cursor; rows appear only when the loader delivers one in onLoadFinished.
        adapter = new SimpleCursorAdapter(this,
                R.layout.customer_orders_list, null, from, to,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        adapter.setViewBinder(vBinder);
        lvMain.setAdapter(adapter);
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                selectedID = id;

                CharSequence[] items;
                // The sync status is read fresh from generaldocs rather than from the cursor.
                // Uploaded documents get view/delete/close; others get edit/delete/send/close.
                int sync_status = GetDataManager().GetIntegerValue("select sync_status from generaldocs where _id=?",new String[]{String.valueOf(id)});
                if(sync_status==1)
                {
                    items = new CharSequence[]{
                            getResources().getString(R.string.datvaliereba),
                            getResources().getString(R.string.cashla),
                            getResources().getString(R.string.daxurva)
                    };
                }
                else {
                    items = new CharSequence[]{
                            getResources().getString(R.string.redaqtireba),
                            getResources().getString(R.string.cashla),
                            getResources().getString(R.string.gagzavna),
                            getResources().getString(R.string.daxurva)
                    };
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        ProductMovesListActivity.this, R.style.FinaAlertDialog);
                builder.setCancelable(true);
                builder.setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The action is chosen by matching the clicked label against the resource
                        // strings, so those labels must stay distinct. View and edit both open the
                        // same editor.
                        String item = (String) ((AlertDialog) dialog).getListView().getItemAtPosition(which);
                        if (item.contentEquals(getResources().getString(R.string.datvaliereba)) || item.contentEquals(getResources().getString(R.string.redaqtireba))) {
                            OnEditProductMove(selectedID);
                        }
                        else if (item.contentEquals(getResources().getString(R.string.cashla))) {
                            if(selectedID != -1) {
                                new AlertDialog.Builder(
                                        ProductMovesListActivity.this,R.style.FinaAlertDialog)
                                        .setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
                                        .setCancelable(true)
                                        .setPositiveButton(
                                                getResources().getString(R.string.diax),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                        // The list is reloaded only if the whole delete
                                                        // transaction succeeded; on failure the rows stay as
                                                        // they were.
                                                        if(OnDeleteProductMove(String.valueOf(selectedID)))
                                                        {
                                                            onUpdateRow();
                                                        }

                                                    }
                                                })
                                        .setNegativeButton(
                                                getResources().getString(R.string.ara),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                }).create().show();
                            }
                        }
                        else if(item.contentEquals(getResources().getString(R.string.gagzavna))){
                            OnSyncSingleProductMove();
                        }
                        else {
                            dialog.cancel();
                        }
                    }
                });
                builder.create().show();
            }
        });
        // Joins each document header to its product move row and keeps only rows whose tdate falls
        // on Date, whatever the time of day. Newest rows come first.
        SQL_QUERY = "select t0._id,t0.tdate,t0.sync_status,t1.amount,'img' as img,'' as name,t1.wabel_num from generaldocs as t0 inner join productsmove as t1 on t1.general_id=t0._id where strftime('%Y-%m-%d',t0.tdate)='"
                + Date
                + "' order by t0.tdate desc";
        // Loader id 0 is the only loader; initLoader reuses an existing one, for example after a
        // configuration change.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    private void onUpdateRow() {
        // restartLoader drops the old loader and calls onCreateLoader again, which is how a
        // changed SQL_QUERY takes effect.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    public void FindOper() {

        // Fixed offsets 0–4, 5–7 and 8–10 depend on the yyyy-MM-dd format. The month is lowered by
        // one because DatePickerDialog months are zero-based, so "03" becomes 2 and day "07"
        // becomes 7.
        int y = Integer.valueOf(Date.substring(0, 4));

        int m = Integer.valueOf(Date.substring(5, 7)) - 1;

        int d = Integer.valueOf(Date.substring(8, 10));

        DatePickerDialog dd = new DatePickerDialog(this, R.style.FinaAlertDialog,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        // Converts back to a 1-based, zero-padded month. Picker month 2 becomes
                        // "03" and day 7 becomes "07", keeping Date in yyyy-MM-dd form.
                        monthOfYear = monthOfYear + 1;
                        Date = year
                                + "-"
                                + (monthOfYear < 10 ? "0" + monthOfYear
                                : monthOfYear)
                                + "-"
                                + (dayOfMonth < 10 ? "0" + dayOfMonth
                                : dayOfMonth);

                        SQL_QUERY = "select t0._id,t0.tdate,t0.sync_status,t1.amount,'img' as img,'' as name,t1.wabel_num from generaldocs as t0 inner join productsmove as t1 on t1.general_id=t0._id where strftime('%Y-%m-%d',t0.tdate)='"
                                + Date
                                + "' order by t0.tdate desc";
                        onUpdateRow();
                    }

                }, y, m, d);
        dd.show();
    }

    /**
     * The guard reads the field, and the intent carries the parameter as general_id. Request code
     * 1 makes onActivityResult reload the list.
     */
    private void OnEditProductMove(long selectedID)
    {
        if(this.selectedID != -1)
        {
        Intent intent = new Intent(this,ProductMoveActivity.class);
        intent.putExtra("general_id", selectedID);
        startActivityForResult(intent, 1);
        }
    }

    /**
     * Deletes one document in a single transaction, dependent rows before the generaldocs header.
     * If any delete reports failure, the transaction ends without being marked successful, so all
     * earlier deletes in it are rolled back and false is returned.
     */
    private boolean OnDeleteProductMove(String id)
    {
        GetDataManager().m_DataBase.beginTransaction();
        // rest entries are keyed by the productsmove row id, not the document id
        String moveId = String.valueOf(GetDataManager().GetIntegerValue("select _id from productsmove where general_id=?",new String[]{id}));
        // Removes only rest rows that belong to this move's productsmove id and have operation
        // "2".
        if (!GetDataManager().ExecuteDeleteSql("productsout_rest",
                "out_id=? and operation=?", new String[] {moveId,"2"})) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        if(!GetDataManager().ExecuteDeleteSql("productsmove","general_id=?",new String[]{id}))
        {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        if (!GetDataManager().ExecuteDeleteSql("productsflow",
                "general_id=?", new String[] { id })) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        if(!GetDataManager().ExecuteDeleteSql("generaldocs","_id=?",new String[]{id}))
        {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        // Marked successful only after all four deletes succeeded, so the commit happens on the
        // following endTransaction.
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the editor and the new-document button use request code 1. The result code is
        // ignored, so the list reloads even when the user backs out.
        if (requestCode == 1) {
            this.onUpdateRow();
        }
    }

    /**
     * Uploads the selected document off the UI thread while a progress dialog blocks the screen.
     * The returned string is either an error message or the waybill number.
     */
    private class SendProductMove extends AsyncTask<Void,Void,String> {

        private ProgressDialog Dialog = new ProgressDialog(ProductMovesListActivity.this,R.style.FinaDialog);

        @Override
        protected void onPreExecute() {
            Dialog.setMessage(getResources().getString(
                    R.string.gtxovt_daelodot));
            Dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                SyncModule sync = new SyncModule(GetDataManager(),ProductMovesListActivity.this);
                // selectedID is read when the task runs, so it uploads whichever row was clicked
                // last.
                return sync.SyncSingleProductMove((int)selectedID);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            // Any exception is logged and turned into null, which onPostExecute reports as a
            // failed upload.
            return null;
        }

        @Override
        protected void onPostExecute(String wabelNum)
        {
            Dialog.dismiss();
            // Null or blank results mean failure. A non-blank result goes through the "." check
            // below.
            if(wabelNum != null && !wabelNum.trim().isEmpty())
            {
                // a result ending with "." is an error message, otherwise it is the waybill number
                if(wabelNum.trim().endsWith("."))
                {
                    Toast.makeText(ProductMovesListActivity.this,wabelNum, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(ProductMovesListActivity.this,getString(R.string.atvirtva_shesrulda),Toast.LENGTH_LONG).show();
                    // Marks the document as synced and stores the number, then reloads the list so
                    // the icon and waybill update.
                    onUpdateAfterSync(wabelNum);
                }
            }
            else
            {
                Toast.makeText(ProductMovesListActivity.this,getString(R.string.atvirtva_ver_shesrulda),Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts the upload and returns true at once; the outcome is handled later in onPostExecute.
     */
    private boolean OnSyncSingleProductMove()
    {
        SendProductMove spm = new SendProductMove();
        spm.execute();
        return true;
    }

    /**
     * Opens the editor for a new document. It passes "fromlist" and no general_id, and uses
     * request code 1 so the list reloads on return.
     */
    public void img_view_New_Doc_Click(View v) {
        Intent intent = new Intent(this,
                ProductMoveActivity.class);
        intent.putExtra("fromlist", "1");
        startActivityForResult(intent, 1);
    }

    /**
     * The caller passes only non-blank strings, so the waybill update normally runs. The clear
     * keeps sync_status from being written into productsmove.
     */
    private void onUpdateAfterSync(String wabel_num)
    {
        ContentValues cv = new ContentValues();
        cv.put("sync_status",1);
        GetDataManager().ExecuteUpdateSql("generaldocs",cv,"_id="+String.valueOf(selectedID));
        if(!wabel_num.isEmpty())
        {
            cv.clear();
            cv.put("wabel_num",wabel_num);
            GetDataManager().ExecuteUpdateSql("productsmove",cv,"general_id="+selectedID);
        }
        // Reloads the list so the new icon and waybill number show.
        onUpdateRow();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader keeps the SQL_QUERY in force at creation time; later changes need a restart.
        return new CursorDataLoader(this, GetDataManager(), SQL_QUERY);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader, not this activity, owns and closes the cursors. The total is recomputed from
        // the new rows right after the swap.
        adapter.swapCursor(cursor);
        setSumm();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the list never
        // reads a closed cursor.
        adapter.swapCursor(null);
    }
}
