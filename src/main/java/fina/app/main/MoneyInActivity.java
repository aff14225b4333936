/*
 * Records a customer's incoming payment as a local "moneyin" document, either new or, when the
 * "general_id" extra is present, loaded for editing. A customer can come from the remembered
 * current customer, from the "dataInventory" extra or from CustomersActivity. Each customer choice
 * starts GetPayDocuments, which fetches that customer's pay documents and debt through SyncModule
 * off the UI thread, then fills the list and the debt panel. Saving writes generaldocs, moneyin
 * and one paydocuments row per ticked document in a single transaction, and can then upload at
 * once through AsyncTaskManager, whose result arrives in onTaskComplete. The amount is read from
 * moneyinTxt's tag and the customer id from the customer image button's tag, not from the visible
 * text.
 */
package fina.app.main;

import adapters.PayDocumentsAdapter;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import sync.SyncModule;

import utils.AsyncTaskManager;
import utils.DialogsForAll;
import utils.Functions;
import utils.OnTaskCompleteListener;
import utils.Task;

/**
 * Implements OnTaskCompleteListener so the upload task started after a save reports back through
 * onTaskComplete.
 */
public class MoneyInActivity extends CustomTitle implements OnTaskCompleteListener {
    /**
     * Matched in onActivityResult so that only a customer pick with an OK result changes the form.
     */
    private final int REQUEST_CODE_CUSTOMER = 1;
    /**
     * One formatter serves both the document date and the customer visit time, so both get the
     * same year-month-day hour:minute string within a save.
     */
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    ListView lvPayDoc;
    TextView moneyinTxt;
    /**
     * Rows behind the pay document list: filled from the database in edit mode or replaced by
     * SyncModule results in GetPayDocuments, and set to null when that fetch throws.
     */
    ArrayList<HashMap<String, Object>> array;
    /**
     * Debt text written on the background thread and read by showCustomerDebt after onPostExecute;
     * while null, the debt panel stays hidden.
     */
    String custDebt;
    PayDocumentsAdapter pay_adapter;
    public View calc_layout;
    /**
     * True only when the "docPay" parameter equals "1"; GetPayDocuments replaces the pay document
     * list only in that case.
     */
    private boolean isPayDoc = false;
    private AsyncTaskManager mAsyncTaskManager;


    /**
     * generaldocs id of the document saved last, assigned once its generaldocs insert succeeds;
     * the upload Task and onUpdateAfterSync both use it.
     */
    private int cur_saved_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.money_in);

        // Pay document rows in edit mode are appended to this list, so it must exist before
        // SetExistingElementData runs.
        if (array == null)
            array = new ArrayList<HashMap<String, Object>>();
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        // Re-attaches an upload task kept across a configuration change, so its result still
        // reaches onTaskComplete in the new instance.
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
        moneyinTxt = findViewById(R.id.txtMoneyIn);
        //Listener for pull only changes written into FIelds

        moneyinTxt.addTextChangedListener(noney_txt_change);
        lvPayDoc = findViewById(R.id.lvPayDocs);
        // The header is non-selectable and takes position 0 of the ListView, ahead of the
        // adapter's rows.
        if (lvPayDoc.getChildCount() == 0) {
            ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.paydocument_list_header, lvPayDoc, false);
            lvPayDoc.addHeaderView(header, null, false);
        }
        isPayDoc = GetDataManager().GetParamValue("docPay").contentEquals("1");

        // The long press opens the customer context menu only once a customer id has been tagged;
        // returning false leaves the event unconsumed.
        findViewById(R.id.operation_new).setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                Object custTag = ((ImageView) (findViewById(R.id.imageButtonCustomer))).getTag();
                if (custTag != null) {
                    DialogsForAll dfa = new DialogsForAll(MoneyInActivity.this, GetDataManager());
                    dfa.ShowCustomerContextMenu(Integer.valueOf(custTag.toString()));
                }
                return false;
            }
        });

        // A "general_id" extra selects edit mode; without it a new document is prepared.
        if ((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("general_id"))) {
            setHeaderTitle(getResources().getString(R.string.tanxis_migeba) + ":" + getResources().getString(R.string.redaqtireba));
            SetExistingElementData();
        } else {
            setHeaderTitle(getResources().getString(R.string.tanxis_migeba) + ":" + getResources().getString(R.string.axali));
            HashMap<String, String> hashCustomer = getCurCustomer();
            if (hashCustomer != null) {
                ((TextView) (findViewById(R.id.txtCustomerName))).setText(hashCustomer.get("name"));
                ((ImageView) (findViewById(R.id.imageButtonCustomer))).setTag(hashCustomer.get("id"));
                // The remembered customer is selected straight away, so its pay documents and debt
                // load without a manual pick.
                new GetPayDocuments().execute(hashCustomer.get("id"));
            }
            // Tag 0 makes a save with no amount reach the "no amount" toast in
            // MoneyInSaveUpdate_Click instead of failing on a null tag.
            moneyinTxt.setTag(0);
            Bundle extras = getIntent().getExtras();
            if (extras != null
                    && extras.containsKey("dataInventory")) {
                setControlsFromCustomerInventory(extras);
            }
        }
    }

    private void SetExistingElementData() {
        int id = Functions.tryParse(getIntent().getExtras().get("general_id").toString());
        // One joined row gives customer id and name, amount and sync status; when no row matches,
        // nothing below runs and the form stays empty under the edit title.
        Cursor c = GetDataManager().GetCursor("select t2._id,t2.name,t1.amount,t0.sync_status from generaldocs as t0 inner join moneyin as t1 on t0._id=t1.general_id inner join customers as t2 on t0.cont_id=t2._id where t0._id=" + id);
        if (c.moveToFirst()) {
            String customer_id = c.getString(0);
            String customer_name = c.getString(1);
            double amount = c.getDouble(2);
            int sync_status = c.getInt(3);

            // Closed before the next query, once its four values are copied out.
            c.close();
            // get payment documents
            Cursor cursor = GetDataManager().GetCursor("select _id,tdate,amount,pay_date,pay_type,doc_general_id from paydocuments where general_id=" + id);
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, Object> ar = new HashMap<String, Object>();
                    ar.put("date", cursor.getString(1));
                    ar.put("amount", cursor.getDouble(2));
                    // The stored pay_type is an index into Functions.getPayTypes for the shown
                    // name; the raw id is kept next to it.
                    ar.put("pay_type", Functions.getPayTypes(this)[cursor.getInt(4)]);
                    ar.put("pay_type_id", cursor.getInt(4));
                    ar.put("pay_date", cursor.getString(3));
                    ar.put("doc_gen_id", cursor.getString(5));
                    // These rows carry no "id" or "rest" keys; they are only displayed, since the
                    // update path leaves paydocuments untouched.
                    ar.put("is_edit", 1);
                    array.add(ar);
                } while (cursor.moveToNext());
            }
            fillPayDocuments();

            ((TextView) findViewById(R.id.txtCustomerName)).setText(customer_name);
            ((ImageView) findViewById(R.id.imageButtonCustomer)).setTag(customer_id);
            moneyinTxt.setText(String.valueOf(amount) + " " + getResources().getString(R.string.lari));
            // The tag holds a Double here, so its toString gives text such as "150.0" for the
            // update.
            moneyinTxt.setTag(amount);

            Button btnSaveUpdate = (Button) findViewById(R.id.btnMoneyInSaveUpdate);
            // A tagged button switches MoneyInSaveUpdate_Click to the update path; a document
            // already synced (status 1) hides the button and cannot be changed here.
            if (sync_status != 1) {
                btnSaveUpdate.setTag(id);
                btnSaveUpdate.setText(getResources().getString(R.string.ganaxleba));
            } else {
                btnSaveUpdate.setVisibility(View.INVISIBLE);
            }
            // Runs last so that the amount text change and a non-empty fillPayDocuments, both of
            // which call setIsClosing(false), don't leave the freshly loaded document flagged.
            setIsClosing(true);
        }

    }

    public void getCustomer_Click(View v) {
        getCustomer();
    }

    // get customer data from list of customers and set controls visibility
    private void setControlsFromCustomerInventory(Bundle extras) {
        // The list holds the customer name at index 0 and the amount at index 1.
        ArrayList<String> ar = (ArrayList<String>) extras.get("dataInventory");

        moneyinTxt.setText(ar.get(1) + " " + getResources().getString(R.string.lari));
        moneyinTxt.setTag(ar.get(1));
        // Matches by exact name with single quotes doubled for the SQL literal; only the first
        // match is used.
        Cursor dt = GetDataManager().GetCursor("select _id,name  from customers where name='" + String.valueOf(ar.get(0)).replace("'", "''") + "' limit 1");
        if (dt != null && dt.moveToNext()) {
            ((TextView) (findViewById(R.id.txtCustomerName))).setText(dt.getString(1));
            ((ImageView) (findViewById(R.id.imageButtonCustomer))).setTag(dt.getInt(0));
            new GetPayDocuments().execute(dt.getString(0));
        }
    }

    private void getCustomer() {
        Intent intent = new Intent(MoneyInActivity.this, CustomersActivity.class);
        intent.putExtra("isCorder", "1");
        MoneyInActivity.this.startActivityForResult(intent, REQUEST_CODE_CUSTOMER);
    }

    // get calculator for control
    public void GetMoenyInCalc_Click(View v) {
        DialogsForAll dfa = new DialogsForAll(this, GetDataManager());
        // The calculator is given moneyinTxt itself, along with the "MONEYIN" key.
        dfa.GetCalculator(moneyinTxt, "MONEYIN");
    }

    //Save or Update MoneyIn
    public void MoneyInSaveUpdate_Click(View v) {
        final Object contr_tag = ((ImageView) (findViewById(R.id.imageButtonCustomer))).getTag();
        final String amount = moneyinTxt.getTag().toString();
        // checks
        if (contr_tag == null || contr_tag == "0") {
            Toast.makeText(this, getResources().getString(R.string.myidveli_ar_aris_archeuli), Toast.LENGTH_LONG).show();
            return;
        }
        if (Functions.tryDoubleParse(amount) == 0) {
            Toast.makeText(this, getResources().getString(R.string.airchiet_tanxa), Toast.LENGTH_LONG).show();
            return;
        }

        // A null tag means a new document; SetExistingElementData puts the document id on this
        // button for edits.
        if (v.getTag() == null) {
            // save

            AlertDialog.Builder builder = new AlertDialog.Builder(MoneyInActivity.this,R.style.FinaAlertDialog);
            // Both answers save; the positive one then uploads, the negative one closes without
            // uploading, and cancelling the dialog saves nothing.
            builder.setMessage(getResources().getString(R.string.tan_avtvirto))
                    .setCancelable(true)
                    .setPositiveButton(
                            getResources().getString(R.string.diax),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (onMoneyIn_Save(contr_tag, amount)) {
                                        SyncModule sm = new SyncModule(GetDataManager(), MoneyInActivity.this);
                                        // The activity stays open here; onTaskComplete finishes it
                                        // when the upload task reports.
                                        mAsyncTaskManager.setupTask(new Task(getResources(), sm, cur_saved_id,
                                                "MoneyInSingle"));
                                    }
                                }
                            })
                    .setNegativeButton(getResources()
                                    .getString(R.string.ara),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (onMoneyIn_Save(contr_tag, amount)) {
                                        Intent data = new Intent();
                                        setResult(RESULT_OK, data);
                                        finish();
                                    }
                                }
                            });
            // Create the alert box
            AlertDialog alertBox = builder.create();
            // show alert box.
            alertBox.show();
        } else {
            // update
            if (onMoneyIn_Update(contr_tag, amount, v)) {
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            }
        }

    }

    /**
     * Every early return ends the transaction without marking it successful, so SQLite rolls back
     * every insert made so far and the caller neither uploads nor closes.
     */
    private boolean onMoneyIn_Save(Object contr_tag, String amount) {
        ContentValues values = new ContentValues();
        String custid = contr_tag.toString();
        String userid = GetDataManager().GetParamValue("cashID");
        Date currentDate = new Date();
        GetDataManager().m_DataBase.beginTransaction();
        int gen_id = GetDataManager().GetUniqueTableID("generaldocs");
        values.put("_id", gen_id);
        values.put("tdate", formatter.format(currentDate));
        values.put("user_id", userid);
        values.put("cont_id", custid);
        // New documents start unsynced; onUpdateAfterSync sets 1 after a successful upload.
        values.put("sync_status", "0");

        if (!GetDataManager().ExecuteInsertSql("generaldocs", values)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        cur_saved_id = gen_id;
        int id = GetDataManager().GetUniqueTableID("moneyin");
        values.clear();
        values.put("_id", id);
        values.put("general_id", gen_id);
        values.put("amount", amount);

        if (!GetDataManager().ExecuteInsertSql("moneyin", values)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }

        // check for pay items
        if (pay_adapter != null) {
            double total_amount = Double.valueOf(amount);
            int cnt = pay_adapter.getCount();
            // Positions run over the adapter's rows; only rows whose "id" is in checkeditems get a
            // paydocuments row, in list order.
            for (int i = 0; i < cnt; i++) {
                HashMap<String, Object> item = pay_adapter.getItem(i);
                int docId = Integer.parseInt(item.get("id").toString());

                if (pay_adapter.checkeditems.contains(docId)) {
                    values.clear();
                    double rest_amnt = Double.valueOf(item.get("rest").toString());
                    // The amount fills each ticked document up to its rest; e.g. 100 against rests
                    // 60 then 70 writes 60, then 40, and any further ticked document gets 0.
                    if (total_amount > rest_amnt) {
                        values.put("amount", rest_amnt);
                        total_amount -= rest_amnt;
                    } else if (total_amount <= rest_amnt) {
                        values.put("amount", total_amount);
                        total_amount = 0;
                    } else
                        values.put("amount", 0.0);

                    // Date and type fields are left empty for rows created here.
                    values.put("tdate", "");
                    values.put("pay_type", "");
                    values.put("pay_date", "");
                    values.put("doc_general_id", item.get("id").toString());
                    values.put("general_id", gen_id);
                    if (!GetDataManager().ExecuteInsertSql("paydocuments", values)) {
                        GetDataManager().m_DataBase.endTransaction();
                        return false;
                    }
                }
            }
        }
        // With "custVisit" set to "1", the visit is stamped with the same time as the document and
        // inside the same transaction, so a failure undoes the whole save.
        if (GetDataManager().GetParamValue("custVisit")
                .contentEquals("1")) {
            if (!GetDataManager().UpdateCustomerVisits(custid,
                    formatter.format(currentDate))) {
                GetDataManager().m_DataBase.endTransaction();
                return false;
            }
        }
        // Commits everything only after every insert and the visit update succeeded.
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }

    /**
     * Changes only the customer and the amount; the document date, sync status and pay document
     * rows keep their stored values.
     */
    private boolean onMoneyIn_Update(Object contr_tag, String amount, View v) {
        ContentValues values = new ContentValues();
        String custid = contr_tag.toString();
        // The document id comes from the tag that SetExistingElementData put on the button.
        int id = Integer.valueOf(v.getTag().toString());
        GetDataManager().m_DataBase.beginTransaction();
        values.put("cont_id", custid);
        if (!GetDataManager().ExecuteUpdateSql("generaldocs", values, "_id=" + id)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        values.clear();
        values.put("amount", amount);
        if (!GetDataManager().ExecuteUpdateSql("moneyin", values, "general_id=" + id)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }

    // on result from activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CUSTOMER) {
            if (data != null) {
                setCustomer(data);
            }
        }
    }

    //set customer
    private void setCustomer(Intent data) {
        String customer_name = data.getStringExtra("name");
        String customer_id = data.getStringExtra("c_id");
        // An "amount" extra is optional; when present it replaces both the text and the tag, here
        // without the currency suffix added elsewhere.
        String amount = data.getStringExtra("amount");
        ((TextView) findViewById(R.id.txtCustomerName)).setText(customer_name);
        ((ImageView) findViewById(R.id.imageButtonCustomer)).setTag(customer_id);
        if (amount != null) {
            moneyinTxt.setText(amount);
            moneyinTxt.setTag(amount);
        }
        new GetPayDocuments().execute(customer_id);
        // Remembered so that the next new document opens with this customer via getCurCustomer.
        setCurCustomer(customer_id);
    }

    /**
     * A positive debt shows under the cust_debt title and anything else under zedmetoba; either
     * way the absolute value is shown, e.g. "-25" appears as 25.0.
     */
    private void showCustomerDebt(String id) {
        if (custDebt != null) {
            double debt = Functions.tryDoubleParse(custDebt);
            ((LinearLayout) (findViewById(R.id.LayoutMoneyInCustomerDebt))).setVisibility(View.VISIBLE);
            TextView txtDebt = (TextView) findViewById(R.id.txtMoneyInCustDebt);
            txtDebt.setText(Math.abs(debt) + " "
                    + getResources().getString(R.string.lari));
            if (debt > 0)
                ((TextView) findViewById(R.id.txtMoneyInCustDebt_Tilte))
                        .setText(getResources().getString(R.string.cust_debt));
            else
                ((TextView) findViewById(R.id.txtMoneyInCustDebt_Tilte))
                        .setText(getResources().getString(R.string.zedmetoba));

            TextView lim_tv = (TextView) findViewById(R.id.txtMoneyInCustLimitTitle);
            TextView txtCustLimit = (TextView) findViewById(R.id.txtMoneyInCustLimit);
            double climit = GetDataManager().getDoubleValue(
                    "select climit from customers where _id=? limit 1",
                    new String[]{id});
            // With a positive limit the limit is shown and the debt turns red once it exceeds it;
            // otherwise the limit is hidden and the debt takes the limit title's colours.
            if (climit > 0) {
                if (debt > climit)
                    txtDebt.setTextColor(Color.RED);
                lim_tv.setVisibility(View.VISIBLE);
                txtCustLimit.setText(String.valueOf(climit));
            } else {
                lim_tv.setVisibility(View.GONE);
                txtCustLimit.setText("");
                txtDebt.setTextColor(lim_tv.getTextColors());
            }
        }
    }

    // marks the form as changed when the amount is edited
    TextWatcher noney_txt_change = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            setIsClosing(false);
        }
    };

    // fill the pay documents list with a new adapter; an empty list clears the previous one
    private void fillPayDocuments() {
        // A new adapter is built on every call; a null list leaves the list view as it is.
        if (array != null) {
            pay_adapter = new PayDocumentsAdapter(this, array,
                    R.layout.paydocuments_list, null, null);
            lvPayDoc.setAdapter(pay_adapter);
            // A non-empty list calls setIsClosing(false), as an edited amount does.
            if (array.size() > 0)
                setIsClosing(false);
        }

    }

    /**
     * Each customer choice runs a new instance, since an AsyncTask executes only once.
     */
    private class GetPayDocuments extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {
        private ProgressDialog Dialog = new ProgressDialog(MoneyInActivity.this, R.style.FinaDialog);
        /**
         * Kept so onPostExecute can pass the customer id to showCustomerDebt; it stays null if the
         * fetch throws before this assignment.
         */
        String id;

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... id_e) {
            try {
                SyncModule sm = new SyncModule(GetDataManager(), MoneyInActivity.this);
                // The pay document list is replaced only when docPay is on; otherwise the previous
                // list stays. Any exception clears it, and onPostExecute then drops the shown list
                // and reports the failure.
                if (isPayDoc)
                    array = sm.GetPayDocuments(Integer.valueOf(id_e[0]));
                // The debt is fetched whether or not pay documents are enabled.
                custDebt = sm.getCustomerDebt(Integer.valueOf(id_e[0]));
                id = id_e[0];

            } catch (Exception e) {
                array = null;
            }
            // With docPay off this returns the previous list, which onCreate made non-null, so no
            // failure toast appears.
            return array;
        }

        @Override
        protected void onPreExecute() {
            Dialog.setMessage(getResources().getString(
                    R.string.gtxovt_daelodot));
            Dialog.show();
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
            // Dismissed first so the dialog closes even when the list or debt update follows.
            Dialog.dismiss();
            if (result == null) {
                pay_adapter = null;
                lvPayDoc.setAdapter(null);
                Toast.makeText(MoneyInActivity.this, R.string.chamotirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
            }
            // After a failure the list is null and fillPayDocuments leaves the just-cleared list
            // empty.
            fillPayDocuments();
            showCustomerDebt(id);
        }
    }

    /**
     * Sets sync_status to 1 for the document saved last; the update's result is not checked.
     */
    private void onUpdateAfterSync() {

        ContentValues values = new ContentValues();
        values.put("sync_status", 1);
        GetDataManager().ExecuteUpdateSql("generaldocs", values, "_id="
                + cur_saved_id);
    }

    @Override
    public void onTaskComplete(Task task) {
        // A cancelled upload only shows a toast; the document stays saved and unsynced, and the
        // form stays open.
        if (task.isCancelled()) {
            Toast.makeText(this,
                    R.string.sinqronizacia_ver_shesrulda,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // If get throws, result stays null and nothing further happens, so the activity stays
        // open.
        Boolean result = null;
        try {
            result = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result != null) {
            Intent data = new Intent();
            if (result) {
                Toast.makeText(this, R.string.atvirtva_shesrulda, Toast.LENGTH_SHORT).show();
                onUpdateAfterSync();
                // "pay_val" carries the amount tag only after a successful upload.
                data.putExtra("pay_val", moneyinTxt.getTag().toString());
            } else {
                Toast.makeText(this,R.string.atvirtva_ver_shesrulda,Toast.LENGTH_SHORT).show();
            }
            // Both outcomes close with RESULT_OK, since the document was already saved before the
            // upload.
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
