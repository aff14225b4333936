/*
 * Runs a stock-take screen over one in-memory list of product rows, which the adapter, the shown
 * total, the row dialogs and the save code all share. A new count starts empty. An existing
 * document loads its rows and, unless it was already sent, tags the save button with its id so
 * that saving updates it. Picking a customer starts a background request for the debt, which mDebt
 * holds until saving. Saving writes the header, summary and lines in one database transaction;
 * choosing to send then runs a sync task whose result updates the status and closes the screen.
 */
package fina.app.main;

import adapters.ProductProcessAdapter;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import sync.SyncModule;

import utils.AsyncTaskManager;
import utils.Functions;
import utils.OnTaskCompleteListener;
import utils.Task;

/**
 * Stock-take at a customer: the products counted there with their prices. It writes generaldocs,
 * customerinventory (the total, the customer's debt as the service gives it, the date of the
 * count and the customer's address) and productsflow; once sent it only shows the document.
 */
public class CustomerInventoryActivity extends CustomTitle implements OnTaskCompleteListener {

    /**
     * The rows shared by the adapter, the total and the save code. The product picker replaces the
     * whole list object, so RefreshData must build a new adapter afterwards.
     */
    ArrayList<HashMap<String, String>> array = null;
    private ProductProcessAdapter adapter;
    public ListView gView;
    /**
     * The calculator opened last, which CalcNumberClick types into.
     */
    public View calc_layout;
    TextView summView;
    DecimalFormat df;
    /**
     * Minute precision. On save one formatted value serves as both tdate and in_date.
     */
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Rounding digits read from the round parameter and passed on to the adapter's row format.
     */
    private int mSummRound = 0;
    /**
     * Id of the document whose generaldocs row onSave inserted last; the sync task and
     * onTaskComplete act on it.
     */
    private int cur_saved_id;
    /**
     * Debt stored with the document. It comes from the service after a customer is picked, or from
     * the saved row when an existing document is opened.
     */
    private double mDebt = 0;
    private AsyncTaskManager mAsyncTaskManager;

    /**
     * Request codes that let onActivityResult tell the customer picker's result from the product
     * picker's.
     */
    private final int REQUEST_CODE_CUSTOMER = 1;
    private final int REQUEST_CODE_PRODUCT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_inventory);
        array = new ArrayList<HashMap<String, String>>();
        // The manager gets this screen both as its context and as the listener whose
        // onTaskComplete receives the finished task.
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        // Hands the task manager whatever the previous instance of this screen retained across a
        // configuration change.
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

        mSummRound = Functions.tryParse(GetDataManager().GetParamValue("round"));
        // An English number format without grouping gives text such as 1234.5, never 1,234.5. The
        // tag can therefore be stored as a number.
        df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
        df.setGroupingUsed(false);

        summView = (TextView) findViewById(R.id.txt_FullSum);
        gView = (ListView) findViewById(R.id.listViewProductProcess);
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.product_process_list_header, gView, false);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // The header is not selectable and takes list position 0, so each row sits one position
        // below its index in array.
        gView.addHeaderView(header, null, false);

        // A general_id extra opens an existing document; without it the screen starts a new, empty
        // count.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("general_id")) {
            setHeaderTitle(getResources().getString(R.string.myidvelis_agcera) + ":" + getResources().getString(R.string.redaqtireba));
            setExistingData();
        } else {
            setHeaderTitle(getResources().getString(R.string.myidvelis_agcera) + ":" + getResources().getString(R.string.axali));
            HashMap<String, String> cur_cust = getCurCustomer();
            // Starts with the current customer if one is set, which also starts the debt request
            // for that customer.
            if (cur_cust != null) setCustomer(cur_cust.get("id"), cur_cust.get("name"));
            RefreshData();
        }

        gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Position 0 is the header.
                final int rowPos = position - 1;
                // The branches below depend on this order: 0 changes the amount, 1 deletes the
                // row, and anything else closes the dialog.
                CharSequence[] items = new CharSequence[]{getResources().getString(R.string.raodenobis_shecvla), getResources().getString(R.string.cashla), getResources().getString(R.string.daxurva)};
                new AlertDialog.Builder(CustomerInventoryActivity.this, R.style.FinaAlertDialog)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                if (item == 0) {
                                    GetCalculator(array.get(rowPos).get("amount"), rowPos);
                                } else if (item == 1) {
                                    // Later rows move up one index. notifyDataSetChanged
                                    // recomputes the adapter's own total, and getFullSumm
                                    // refreshes the shown one.
                                    array.remove(rowPos);
                                    adapter.notifyDataSetChanged();
                                    getFullSumm();
                                } else {
                                    dialog.cancel();
                                }
                            }
                        }).create().show();
            }
        });
    }

    /**
     * Builds a new adapter each time, because array may point to a different list object after the
     * product picker returns.
     */
    private void RefreshData() {
        adapter = new ProductProcessAdapter(this, array, R.layout.product_process_list_template, null, null, mSummRound);
        gView.setAdapter(adapter);
        getFullSumm();
    }

    /**
     * Recomputes the total from array and writes the same text to both the view and its tag;
     * onSave and onUpdate store the tag. Amounts 3 and 2 at prices 1.5 and 4 give 4.5 + 8 = 12.5.
     */
    public void getFullSumm() {
        double fullSumm = 0.0;
        for (HashMap<String, String> row : array) {
            fullSumm += Double.valueOf(row.get("amount")) * Double.valueOf(row.get("price"));
        }
        summView.setText(df.format(fullSumm));
        summView.setTag(df.format(fullSumm));
    }

    private void setExistingData() {
        int general_id = Functions.tryParse(getIntent().getExtras().get("general_id").toString());
        // The inner joins return rows only when the document has at least one productsflow line
        // and a customerinventory row. Otherwise nothing is loaded and the list stays empty.
        Cursor c = GetDataManager().m_DataBase.rawQuery("select t0.cont_id,t0.sync_status,t2.name,t1.product_id,t1.amount,t1.price from generaldocs as t0 inner join productsflow as t1 on t1.general_id=t0._id inner join products as t2 on t2._id=t1.product_id inner join customerinventory as t3 on t3.general_id=t0._id where t0._id=?",
                new String[]{String.valueOf(general_id)});
        if (c.moveToFirst()) {
            // Every row of the result belongs to the same document, so the header fields are read
            // once, from the first row.
            String cont_id = c.getString(c.getColumnIndex("cont_id"));
            int sync_status = c.getInt(c.getColumnIndex("sync_status"));
            do {
                array.add(CustomerReturnActivity.productRow(c));
            } while (c.moveToNext());

            ((TextView) findViewById(R.id.txtCustomerName)).setText(GetDataManager().getCustomerFullNameByID(cont_id));
            ((ImageView) findViewById(R.id.imageButtonCustomer)).setTag(cont_id);
            // The stored debt is reused here. No debt request runs for an opened document unless
            // its customer is changed.
            mDebt = GetDataManager().getDoubleValue("select debt_amount from customerinventory where general_id=?", new String[]{String.valueOf(general_id)});

            Button btnSave = (Button) findViewById(R.id.btnCustomerInventorySaveUpdate);
            // sync_status 1 marks a sent stock-take, which is shown read-only.
            if (sync_status != 1) {
                // The id in the tag is what makes the save button update this document instead of
                // inserting a new one.
                btnSave.setTag(general_id);
                btnSave.setText(getResources().getString(R.string.ganaxleba));
            } else {
                // A sent stock-take can be viewed only, so every control that could change the
                // rows or the customer is switched off.
                btnSave.setVisibility(View.INVISIBLE);
                findViewById(R.id.btnCustomerInventoryProducts).setEnabled(false);
                findViewById(R.id.imageButtonCustomer).setEnabled(false);
                gView.setEnabled(false);
            }
        }
        // The cursor is closed on both paths. RefreshData then binds the loaded rows, or an empty
        // list when the query found none.
        c.close();
        RefreshData();
    }

    private void setCustomer(String c_id, String name) {
        ((TextView) findViewById(R.id.txtCustomerName)).setText(name);
        ((ImageView) findViewById(R.id.imageButtonCustomer)).setTag(c_id);
        // Runs in the background. Until it finishes, mDebt keeps its earlier value, and a save
        // made in the meantime stores that value.
        new CustomerDebt().execute(c_id);
    }

    public void btnCustomerInventorySaveUpdate_Click(View v) {
        // Stops with a toast when there are no rows or no customer. This also keeps the customer
        // tag that onSave and onUpdate read from being null.
        if (!CustomerReturnActivity.readyToSave(this, array)) return;
        // A null tag means a new document. Both buttons save it, and only the positive one then
        // sends it.
        if (v.getTag() == null) {
            new AlertDialog.Builder(this, R.style.FinaAlertDialog)
                    .setMessage(getResources().getString(R.string.tan_avtvirto))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.diax), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (onSave()) {
                                // The send runs as a task that reports to onTaskComplete, using
                                // the id onSave has just stored.
                                mAsyncTaskManager.setupTask(new Task(getResources(), new SyncModule(GetDataManager(), CustomerInventoryActivity.this), cur_saved_id, "CustomerInventorySingle"));
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (onSave()) {
                                setResult(RESULT_OK, new Intent());
                                finish();
                            }
                        }
                    })
                    .create().show();
        } else if (onUpdate(Integer.valueOf(v.getTag().toString()))) {
            // Only a successful update closes the screen with RESULT_OK; when it fails, the screen
            // stays open.
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * Writes generaldocs, customerinventory and productsflow inside one transaction. A failed step
     * ends the transaction without setTransactionSuccessful, so the database rolls back what was
     * written and the method returns false.
     */
    private boolean onSave() {
        // readyToSave has already checked that a customer is tagged.
        String cont_id = ((ImageView) findViewById(R.id.imageButtonCustomer)).getTag().toString();
        String now = formatter.format(new Date());
        ContentValues cv = new ContentValues();
        GetDataManager().m_DataBase.beginTransaction();
        int general_id = GetDataManager().GetUniqueTableID("generaldocs");
        cv.put("_id", general_id);
        cv.put("tdate", now);
        cv.put("user_id", GetDataManager().GetParamValue("user"));
        cv.put("cont_id", cont_id);
        // 0 until onTaskComplete sets 1 after a successful send.
        cv.put("sync_status", 0);
        if (!GetDataManager().ExecuteInsertSql("generaldocs", cv)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        // Stored right after the header insert, for the sync task started once this returns true.
        cur_saved_id = general_id;
        cv.clear();
        cv.put("_id", GetDataManager().GetUniqueTableID("customerinventory"));
        cv.put("general_id", general_id);
        // The total text that getFullSumm produced, for example 12.5.
        cv.put("amount", summView.getTag().toString());
        cv.put("debt_amount", mDebt);
        cv.put("in_date", now);
        // The customer's address is copied into the document at save time.
        cv.put("address", GetDataManager().GetStringValue("select address from customers where _id=?", new String[]{cont_id}));
        if (!GetDataManager().ExecuteInsertSql("customerinventory", cv) || !CustomerReturnActivity.insertProductsFlow(GetDataManager(), array, general_id)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }

    /**
     * Updates everything in one transaction. It changes the header's customer, then the summary
     * row, then the lines; the lines are deleted and written again from array, so removed rows
     * disappear. tdate and in_date keep the values from the first save.
     */
    private boolean onUpdate(int general_id) {
        String cont_id = ((ImageView) findViewById(R.id.imageButtonCustomer)).getTag().toString();
        ContentValues cv = new ContentValues();
        GetDataManager().m_DataBase.beginTransaction();
        cv.put("cont_id", cont_id);
        if (GetDataManager().ExecuteUpdateSql("generaldocs", cv, "_id=?", new String[]{String.valueOf(general_id)})) {
            cv.clear();
            cv.put("amount", summView.getTag().toString());
            cv.put("debt_amount", mDebt);
            cv.put("address", GetDataManager().GetStringValue("select address from customers where _id=?", new String[]{cont_id}));
            if (GetDataManager().ExecuteUpdateSql("customerinventory", cv, "general_id=?", new String[]{String.valueOf(general_id)})
                    && GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[]{String.valueOf(general_id)})
                    && CustomerReturnActivity.insertProductsFlow(GetDataManager(), array, general_id)) {
                GetDataManager().m_DataBase.setTransactionSuccessful();
                GetDataManager().m_DataBase.endTransaction();
                return true;
            }
        }
        // Reached on any failed step; ending without success rolls the transaction back.
        GetDataManager().m_DataBase.endTransaction();
        return false;
    }

    public void btnProductsAdd_Click(View v) {
        Intent intent = new Intent(this, ProductsListActivity.class);
        // "5": every product with its price and no stock limit; the count is the customer's.
        intent.putExtra("ORDER", "5");
        // The price list is the priceId parameter, so the picker shows those prices.
        intent.putExtra("PRICE", Integer.valueOf(GetDataManager().GetParamValue("priceId")));
        Object cust_id = ((ImageView) findViewById(R.id.imageButtonCustomer)).getTag();
        // "0" is sent when no customer has been picked yet.
        intent.putExtra("CONTR_ID", (cust_id != null) ? cust_id.toString() : "0");
        // The current rows go with the request. The picker sends the full list back under data,
        // and that list replaces array.
        intent.putExtra("cur_array", array);
        startActivityForResult(intent, REQUEST_CODE_PRODUCT);
    }

    public void getCustomer_Click(View v) {
        Intent intent = new Intent(this, CustomersActivity.class);
        intent.putExtra("isCorder", "1");
        startActivityForResult(intent, REQUEST_CODE_CUSTOMER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no intent, leaves the screen as it was.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_CODE_CUSTOMER) {
                setCurCustomer(data.getStringExtra("c_id"));
                setCustomer(data.getStringExtra("c_id"), data.getStringExtra("name"));
            } else if (requestCode == REQUEST_CODE_PRODUCT) {
                // An unchecked cast of the list the picker sends back; RefreshData then binds the
                // new list.
                array = (ArrayList<HashMap<String, String>>) data.getExtras().get("data");
                RefreshData();
            }
        }
    }

    private void GetCalculator(String text, final int rowpos) {
        // The shared calculator writes the new amount into the row. This callback then refreshes
        // the adapter's total and the shown total.
        calc_layout = CustomerReturnActivity.showAmountCalculator(this, text, array, rowpos, new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
                getFullSumm();
            }
        });
    }

    /**
     * Calculator keys arrive here and type into the calculator that GetCalculator opened last.
     */
    public void CalcNumberClick(View v) {
        CustomerReturnActivity.typeCalcKey(calc_layout, v);
    }

    @Override
    public void onTaskComplete(Task task) {
        // Stays null when get throws, and a null counts as a failed send.
        Boolean result = null;
        try {
            result = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != null && result) {
            Toast.makeText(this, R.string.atvirtva_shesrulda, Toast.LENGTH_SHORT).show();
            ContentValues cv = new ContentValues();
            // 1 marks the stock-take as sent, which makes setExistingData open it as view-only.
            cv.put("sync_status", 1);
            GetDataManager().ExecuteUpdateSql("generaldocs", cv, "_id=?", new String[]{String.valueOf(cur_saved_id)});
        } else {
            Toast.makeText(this, R.string.atvirtva_ver_shesrulda, Toast.LENGTH_SHORT).show();
        }
        // Saved either way; the list shows whether it went.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /** The customer's debt as the service has it; it stays 0 when the service cannot say. */
    private class CustomerDebt extends AsyncTask<String, Void, Double> {
        @Override
        protected Double doInBackground(String... params) {
            try {
                // A non-numeric customer id or a non-numeric reply also lands in the catch and
                // yields 0.0.
                return Double.parseDouble(new SyncModule(GetDataManager(), CustomerInventoryActivity.this).getCustomerDebt(Integer.valueOf(params[0])));
            } catch (Exception e) {
                return 0.0;
            }
        }

        @Override
        protected void onPostExecute(Double debt) {
            // onPostExecute runs on the main thread, so mDebt is set there.
            mDebt = debt;
        }
    }
}
