/*
 * Lists the customer orders dated on one chosen day and shows their summed amount under the list.
 * Rows come from a cursor loader built from SQL_QUERY. Each date change rebuilds that query and
 * restarts the loader, and each finished cursor is swapped into the adapter before the total is
 * recomputed. Tapping a row opens an action dialog whose items depend on the row's sync_status and
 * on the operDelete parameter. Its actions lead to the order editor, a transactional delete, a
 * background realization task or an upload run through AsyncTaskManager. A finished realization or
 * upload writes a new sync_status to generaldocs and reloads the list.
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
import java.util.Calendar;
import java.util.Locale;

import sync.SyncModule;

import utils.AsyncTaskManager;
import utils.CursorDataLoader;
import utils.Functions;
import utils.OnTaskCompleteListener;
import utils.Task;

/**
 * Receives upload results through OnTaskCompleteListener and the list cursor through
 * LoaderCallbacks, both on the UI thread.
 */
public class CustomerOrdersListActivity extends CustomTitle implements OnTaskCompleteListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    private ListView lvMain;
    private SimpleCursorAdapter adapter;

    /**
     * A value of -1 means no row has been tapped yet; the edit and delete paths check for it
     * before acting.
     */
    private long selectedID = -1;
    // The order whose upload runs; the row tapped meanwhile may be another.
    private long syncID = -1;
    private TextView summTxt;
    /**
     * Built in onCreate from the round parameter and used by setSumm, so onCreate must set it
     * before any loader result arrives.
     */
    private DecimalFormat df;
    /**
     * Always in yyyy-MM-dd form. FindOper cuts it apart at fixed character positions, and the
     * query compares it with strftime('%Y-%m-%d') of tdate, so any other format would break both.
     */
    String Date;

    private AsyncTaskManager mAsyncTaskManager;
    /**
     * Read only when a loader is created in onCreateLoader, so it must be assigned before
     * initLoader or restartLoader runs.
     */
    private String SQL_QUERY = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customerorders);

        lvMain = (ListView) findViewById(R.id.lvCustomerOrders);
        summTxt = (TextView) findViewById(R.id.txt_OperFullSum);

        // Custom Title
        setHeaderTitle(getResources().getString(R.string.shekvetebi));
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        // getLastNonConfigurationInstance returns null when nothing was retained from an earlier
        // instance of this activity.
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

        // Taking the symbols from an English-locale format forces a period as the decimal
        // separator whatever the device locale is, and turning grouping off keeps large totals
        // free of thousands separators.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
        String rs = GetDataManager().GetParamValue("round");
        int round = Functions.tryParse(rs).intValue();
        String pStr = Functions.getDecimaNumberZeros(round);
        df = new DecimalFormat(pStr);
        df.setDecimalFormatSymbols(((DecimalFormat) nf).getDecimalFormatSymbols());
        df.setGroupingUsed(false);

        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The list opens on today's orders.
        Date = sdf.format(c.getTime());

        // Runs after Date is set, because it builds the first query from Date.
        CustomerOrdersFill();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.operations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_operation_date:
                FindOper();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        // Items not handled here are reported as unconsumed.
        return false;
    }

    /**
     * Sums the amount column over every row of the adapter's current cursor; a null or empty
     * cursor gives a total of 0, formatted through df.
     */
    private void setSumm() {
        double summ = 0;
        Cursor cr = adapter.getCursor();
        if (cr != null) {
            if (cr.moveToFirst()) {
                do {
                    double am = cr.getDouble(cr.getColumnIndex("amount"));
                    summ += am;
                } while (cr.moveToNext());
            }
        }

        // SET SUMMARY
        String s1 = getResources().getString(R.string.grid_full_sum_title_2) + df.format(summ);
        summTxt.setText(s1);
    }

    private void CustomerOrdersFill() {

        // The img entry maps a constant text column onto the ImageView, and vBinder replaces it
        // with an icon, so the mapping exists only to get that view bound.
        String[] from = new String[]{"img", "tdate", "name", "amount"};
        int[] to = new int[]{
                R.id.cust_order_list_img,
                R.id.cust_order_list_txtDate,
                R.id.cust_order_list_txtCustomer, R.id.cust_order_list_txtAmount};

        // Starts with no cursor; the loader supplies one in onLoadFinished.
        adapter = new SimpleCursorAdapter(this,
                R.layout.customer_orders_list, null, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        adapter.setViewBinder(vBinder);
        lvMain.setAdapter(adapter);
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // Kept in a field because the menu and its nested confirm dialog read it later. The
                // next row click overwrites it.
                selectedID = id;
                Boolean canDelete = false;
                // Deletion is offered only when the operDelete parameter is exactly the text 1.
                if (GetDataManager().GetParamValue("operDelete").contentEquals("1")) {
                    canDelete = true;
                }

                // Reads the status from the database rather than from the list cursor, so a change
                // just written by a finished task is seen even before the reload completes.
                int sync_status = GetDataManager().GetIntegerValue(
                        "select sync_status from generaldocs where _id=? limit 1",
                        new String[]{String.valueOf(id)});

                CharSequence[] menuItems;

                // Status 1 offers R.string.realizacia but no edit or send; status 2 offers
                // neither; any other status offers R.string.redaqtireba and R.string.gagzavna.
                // Each variant ends with R.string.daxurva, and R.string.cashla appears only when
                // canDelete is set.
                if (sync_status == 1) {
                    if (canDelete) {
                        menuItems = new CharSequence[]{getResources().getString(R.string.datvaliereba),
                                getResources().getString(R.string.realizacia),
                                getResources().getString(R.string.cashla),
                                getResources().getString(R.string.daxurva)};
                    } else {
                        menuItems = new CharSequence[]{getResources().getString(R.string.datvaliereba),
                                getResources().getString(R.string.realizacia),
                                getResources().getString(R.string.daxurva)};
                    }
                } else if (sync_status == 2) {
                    if (canDelete) {
                        menuItems = new CharSequence[]{getResources().getString(R.string.datvaliereba),
                                getResources().getString(R.string.cashla),
                                getResources().getString(R.string.daxurva)};
                    } else {
                        menuItems = new CharSequence[]{getResources().getString(R.string.datvaliereba),
                                getResources().getString(R.string.daxurva)};
                    }
                } else {
                    if (canDelete) {
                        menuItems = new CharSequence[]{getResources().getString(R.string.redaqtireba),
                                getResources().getString(R.string.cashla),
                                getResources().getString(R.string.gagzavna),
                                getResources().getString(R.string.daxurva)};
                    } else {
                        menuItems = new CharSequence[]{getResources().getString(R.string.redaqtireba),
                                getResources().getString(R.string.gagzavna),
                                getResources().getString(R.string.daxurva)};
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(CustomerOrdersListActivity.this, R.style.FinaAlertDialog);
                builder.setCancelable(true);
                builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final AlertDialog d = (AlertDialog) dialog;
                        ListView currentListView = d.getListView();
                        // The tapped item is identified by its text, not its position, because the
                        // same action sits at different positions in the menu variants.
                        String currentListViewString = (String) currentListView.getItemAtPosition(which);

                        if (currentListViewString.contentEquals(getResources().getString(R.string.datvaliereba))
                                || currentListViewString.contentEquals(getResources().getString(R.string.redaqtireba))) {
                            // Both R.string.datvaliereba and R.string.redaqtireba open the same
                            // editor; the status only changes the label.
                            OnEditCustomerOrder(selectedID);
                        } else if (currentListViewString.contentEquals(getResources().getString(R.string.cashla))) {
                            if (selectedID != -1) {
                                new AlertDialog.Builder(
                                        CustomerOrdersListActivity.this, R.style.FinaAlertDialog)
                                        .setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
                                        .setCancelable(true)
                                        .setPositiveButton(getResources().getString(R.string.diax),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The list is reloaded only when all three deletes
                                                        // succeeded. A failure leaves the rows in place,
                                                        // because OnDeleteCustomerOrder rolls the
                                                        // transaction back.
                                                        if (OnDeleteCustomerOrder(String.valueOf(selectedID))) {
                                                            onUpdateRow();
                                                        }
                                                    }

                                                }
                                        )
                                        .setNegativeButton(getResources().getString(R.string.ara),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }

                                                }
                                        )
                                        .create()
                                        .show();
                            }
                        } else if (currentListViewString.contentEquals(getResources().getString(R.string.gagzavna))) {
                            OnSyncSingleCustomerOrder((int) selectedID);
                        } else if (currentListViewString.contentEquals(getResources().getString(R.string.realizacia))) {
                            OnRealize((int) selectedID);
                        } else {
                            // Reached by R.string.daxurva and by any item text matching none of
                            // the branches above.
                            dialog.cancel();
                        }
                    }
                })
                        .create()
                        .show();
            }

        });

        // CursorAdapter takes each row's click id from the _id column, so t0._id must stay in the
        // select list. The constant 'img' column feeds the image mapping set up above.
        SQL_QUERY = "select t0._id,t0.tdate,t2.name,t1.amount,t0.sync_status,'img' as img from generaldocs as t0 " +
                "inner join customerorders as t1 on t1.general_id=t0._id " +
                "inner join customers as t2 on t2._id=t0.cont_id " +
                "where strftime('%Y-%m-%d',t0.tdate)='" + Date + "' " +
                "order by t0.tdate desc";
        // Loader id 0 is the one onUpdateRow restarts.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    private void onUpdateRow() {
        // restartLoader drops the old loader and calls onCreateLoader again, which picks up the
        // current SQL_QUERY. Assigning SQL_QUERY after this call would not affect the load it
        // starts.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    private void FindOper() {
        // Month is reduced by one because DatePickerDialog counts months from 0, and year, month
        // and day sit at characters 0-3, 5-6 and 8-9 of Date.
        int y = Integer.valueOf(Date.substring(0, 4));
        int m = Integer.valueOf(Date.substring(5, 7)) - 1;
        int d = Integer.valueOf(Date.substring(8, 10));

        DatePickerDialog dlg = new DatePickerDialog(this, R.style.FinaAlertDialog,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Month and day are zero-padded to two digits: monthOfYear 2 becomes 03
                        // and dayOfMonth 7 becomes 07, keeping Date in the yyyy-MM-dd form the
                        // query and the parser above expect.
                        Date = year + "-"
                                + (monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1)) + "-"
                                + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth);
                        // The query is rebuilt before onUpdateRow, because the restarted loader
                        // reads SQL_QUERY only once, when it is created.
                        SQL_QUERY = "select t0._id,t0.tdate,t2.name,t1.amount,t0.sync_status,'img' as img from generaldocs as t0 " +
                                "inner join customerorders as t1 on t1.general_id=t0._id " +
                                "inner join customers as t2 on t2._id=t0.cont_id " +
                                "where strftime('%Y-%m-%d',t0.tdate)='" + Date + "' " +
                                "order by t0.tdate desc";
                        onUpdateRow();
                    }
                }, y, m, d);

        dlg.show();
    }

    private void onUpdateAfterSync() {
        ContentValues cv = new ContentValues();
        cv.put("sync_status", 1);
        // Marks the order held in syncID as status 1, which switches its icon and menu to the
        // uploaded variant.
        GetDataManager().ExecuteUpdateSql("generaldocs", cv, "_id=" + syncID);
        onUpdateRow();
    }

    private boolean OnDeleteCustomerOrder(String id) {
        // The three deletes share one transaction, so either all rows of the order go or none do.
        // Returning early without setTransactionSuccessful makes endTransaction roll back whatever
        // was already deleted.
        GetDataManager().m_DataBase.beginTransaction();
        if (!GetDataManager().ExecuteDeleteSql("customerorders", "general_id=?", new String[]{id})) {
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
        // Reached only when all three deletes reported success.
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }

    /**
     * Expects two parameters: params[0] is the chosen realization date in yyyy-MM-dd form and
     * params[1] is the generaldocs id as text. The database work runs off the UI thread, while the
     * progress dialog and status update run on it.
     */
    private class OnRealizeTask extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog Dialog = new ProgressDialog(CustomerOrdersListActivity.this, R.style.FinaDialog);
        private String id;

        @Override
        protected Boolean doInBackground(String... params) {
            // Stored so that onPostExecute, which has only the result, knows which row to update.
            id = params[1];
            String Sql = "select gd.tdate, co.amount,gd.cont_id from generaldocs as gd inner join customerorders as co on co.general_id=gd._id " +
                    "where gd._id=" + params[1];
            Cursor cr = GetDataManager().GetCursor(Sql);
            if (cr != null) {
                if (cr.moveToFirst()) {
                    SyncModule module = new SyncModule(GetDataManager(), getApplicationContext());
                    // The order's date, amount and customer id from the first matching row are
                    // passed to SyncModule.onRealizeOrder together with the chosen date. The
                    // cursor is closed before returning on both branches.
                    boolean realized = module.onRealizeOrder(params[0], cr.getString(0), cr.getDouble(1), cr.getInt(2));
                    cr.close();
                    return realized;
                }
                cr.close();
            }

            // A missing cursor or no matching row counts as a failed realization, which shows the
            // failure toast.
            return false;
        }

        @Override
        protected void onPreExecute() {
            Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            Dialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Dialog.dismiss();
            // A successful realization moves the realized row to sync_status 2, which hides edit
            // and send in the menu.
            if (result) {
                ContentValues cv = new ContentValues();
                cv.put("sync_status", 2);
                GetDataManager().ExecuteUpdateSql("generaldocs", cv, "_id=" + id);
                onUpdateRow();
            } else {
                Toast.makeText(getApplicationContext(), R.string.realizacia_ver_moxerxda,
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * The picker opens on today's date, not on the date shown in the list, and the task starts
     * only once a date is confirmed.
     */
    private void OnRealize(int id) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dlg = new DatePickerDialog(this, R.style.FinaAlertDialog,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        String date = year + "-"
                                + (monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1)) + "-"
                                + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth);
                        // The date and id are passed as text in the order OnRealizeTask reads
                        // them: date first, then id.
                        new OnRealizeTask().execute(date, String.valueOf(id));
                    }
                }, year, monthOfYear, dayOfMonth);

        dlg.show();
    }

    private void OnNewCustomerOrder() {
        Intent iAct = new Intent(this, CustomerOrderActivity.class);
        iAct.putExtra("fromlist", "1");
        // New orders and edits both use request code 1, so onActivityResult reloads the list after
        // either.
        startActivityForResult(iAct, 1);
    }

    private void OnEditCustomerOrder(long id) {
        if (selectedID != -1) {
            Intent iAct = new Intent(this, CustomerOrderActivity.class);
            // The generaldocs id is passed as a long extra under general_id.
            iAct.putExtra("general_id", id);
            startActivityForResult(iAct, 1);
        }
    }

    public void img_view_New_Doc_Click(View v) {
        OnNewCustomerOrder();
    }

    private boolean OnSyncSingleCustomerOrder(int id) {
        SyncModule m = new SyncModule(GetDataManager(), this);
        // The Task is given the SyncModule, the order id and the key CustomerOrderSingle; its
        // outcome is delivered to onTaskComplete.
        syncID = selectedID;
        mAsyncTaskManager.setupTask(new Task(
                getResources(), m,
                syncID, "CustomerOrderSingle"));
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Reloads whatever the result code is, so a cancelled editor also causes a reload.
        if (requestCode == 1) {
            onUpdateRow();
        }
    }

    /**
     * Returning true for the image view tells the adapter the view is already bound; returning
     * false lets the adapter bind the text columns itself.
     */
    SimpleCursorAdapter.ViewBinder vBinder = new SimpleCursorAdapter.ViewBinder() {
        public boolean setViewValue(View view, Cursor cursor, int column) {
            if (view != null) {
                switch (view.getId()) {
                    case R.id.cust_order_list_img:
                        // Status 1 shows the uploaded icon, status 2 the rs_upload icon, and
                        // anything else the not_uploaded icon.
                        if (cursor.getInt(cursor.getColumnIndex("sync_status")) == 1) {
                            ((ImageView) view).setImageResource(R.drawable.uploaded);
                        } else if (cursor.getInt(cursor.getColumnIndex("sync_status")) == 2) {
                            ((ImageView) view).setImageResource(R.drawable.rs_upload);
                        } else {
                            ((ImageView) view).setImageResource(R.drawable.not_uploaded);
                        }
                        return true;
                }
            }
            return false;
        }


    };

    @Override
    public void onTaskComplete(Task task) {
        // Stays null if task.get throws, in which case neither toast is shown and no status is
        // written.
        Boolean result = null;

        try {
            result = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != null)
            if (result) {
                Toast.makeText(this, R.string.atvirtva_shesrulda, Toast.LENGTH_LONG).show();
                // Only a true result marks the order as uploaded and reloads the list.
                onUpdateAfterSync();
            } else {
                Toast.makeText(this, R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
            }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // The query text is captured here, which is why every change to SQL_QUERY is followed by
        // restartLoader.
        return new CursorDataLoader(this, GetDataManager(), SQL_QUERY);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cr) {
        // The total is recomputed from each new cursor, so it always matches the rows on screen
        // for the current Date.
        adapter.swapCursor(cr);
        setSumm();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Clears the adapter's reference when the loader's cursor is about to become invalid.
        adapter.swapCursor(null);
    }
}
