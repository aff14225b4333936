/*
 * Edits one customer return, held as a list of product rows that the adapter, the totals, the row
 * dialogs and the save code share. Several values travel in view tags instead of fields. The
 * discount percent is on discountTxt, the price list under R.id.first on priceType, the document
 * id on the save button, and the customer id on the customer image. A text watcher on the discount
 * view recomputes the totals, so code that changes the discount sets the tag before the text.
 * Saving may first ask the service whether the store accepts every product. It then writes the
 * document in one transaction and can send it in the background.
 */
package fina.app.main;

import adapters.ProductProcessAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import dbgenerator.DataManager;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

/**
 * Return editor: a customer, the products taken back with their prices, a discount and an
 * address. It writes generaldocs, customerreturn and productsflow; once sent (sync_status above 0)
 * it only shows the document.
 */
public class CustomerReturnActivity extends CustomTitle {

    /**
     * Rows holding name, price, amount and prod_id. The product picker replaces the list object,
     * so RefreshData rebuilds the adapter afterwards.
     */
    ArrayList<HashMap<String, String>> array = null;
    private ProductProcessAdapter adapter;
    /**
     * Holds the row being loaded while SetExistingData walks its cursor.
     */
    HashMap<String, String> map;
    public ListView gView;
    /**
     * The calculator opened last, which CalcNumberClick types into.
     */
    public View calc_layout;
    TextView percFullView;
    /**
     * The discount part of the total, shown only when the discount is not 0.
     */
    TextView percentableView;
    TextView summView;
    /**
     * payType, payDate and priceType are handed to the shared dialog in getUtils_Click.
     * priceType's tag under R.id.first holds the price list id.
     */
    TextView payType;
    TextView payDate;
    TextView priceType;
    TextView discountTxt;
    /**
     * Holds the keys id, customer_id and address. Its id is what the document stores in its
     * address column.
     */
    private HashMap<String, Object> mCustAddress;

    DecimalFormat df;
    // The list prints the time part of tdate with ":00" added, so it is kept to the minute.
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Rounding digits read from the round parameter and given to the adapter for its row format.
     */
    private int mSummRound = 0;
    /**
     * Id of the document that OnCustomerReturnSave inserted last. SendCustomerReturn and
     * onUpdateAfterSync act on it.
     */
    private int cur_saved_id;

    /**
     * Request codes that let onActivityResult tell the customer picker's result from the product
     * picker's.
     */
    private final int REQUEST_CODE_CUSTOMER = 1;
    private final int REQUEST_CODE_PRODUCT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_return);
        // The field starts as null, so this creates the empty list that a new return begins with.
        if (array == null) array = new ArrayList<HashMap<String, String>>();

        mSummRound = Functions.tryParse(GetDataManager().GetParamValue("round"));
        // An English format without grouping keeps totals such as 1234.5 free of separators, never
        // 1,234.5. That matters because the tag texts are stored as amounts.
        df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
        df.setGroupingUsed(false);

        gView = (ListView) findViewById(R.id.listViewProductProcess);
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.product_process_list_header, gView, false);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // Position 0 becomes the non-selectable header, so each list position is one above its row
        // index.
        gView.addHeaderView(header, null, false);

        percFullView = (TextView) findViewById(R.id.txt_summ);
        percentableView = (TextView) findViewById(R.id.txt_percentableSum);
        summView = (TextView) findViewById(R.id.txt_FullSum);
        payType = (TextView) findViewById(R.id.txtPayTypeText);
        payDate = (TextView) findViewById(R.id.txtPayDateText);
        priceType = (TextView) findViewById(R.id.txtPriceTypeText);
        discountTxt = (TextView) findViewById(R.id.txtDiscountText);
        // The default is no discount. getPercentableSumm compares the tag's text with "0", so both
        // an Integer 0 and a String "0" mean no discount.
        discountTxt.setText("0 %");
        discountTxt.setTag(0);
        // A return has no payment: these only give the shared dialog its starting values.
        payType.setTag(0);
        payDate.setTag(0);
        mCustAddress = new HashMap<String, Object>();
        // The totals follow the discount, whether it comes from the customer or the dialog.
        discountTxt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Runs on every change of discountTxt's text, including the setText calls in
                // setCustomer and SetExistingData.
                getFullSumm();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("general_id")) {
            setHeaderTitle(getResources().getString(R.string.dabrunebebis_sia) + ":" + getResources().getString(R.string.redaqtireba));
            SetExistingData();
        } else {
            setHeaderTitle(getResources().getString(R.string.dabrunebebis_sia) + ":" + getResources().getString(R.string.axali));
            String priceID = GetDataManager().GetParamValue("priceId");
            // A new return prices products with the priceId parameter until a customer with its
            // own price list is picked.
            priceType.setTag(R.id.first, Integer.valueOf(priceID));
            priceType.setText(GetDataManager().getPriceNameByID(priceID));
            // No address row has been chosen yet, so the id is 0 and the address text is empty.
            mCustAddress.put("id", 0);
            mCustAddress.put("customer_id", 0);
            mCustAddress.put("address", "");
            HashMap<String, String> cur_cust = getCurCustomer();
            // Picking the current customer also takes that customer's discount, price list and
            // address.
            if (cur_cust != null) {
                setCustomer(cur_cust.get("id"), cur_cust.get("name"));
            }
            RefreshData();
        }

        gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Position 0 is the header, so the row is one behind the position.
                final int rowPos = position - 1;
                // Read at click time, so the calculator starts from the amount the row has now.
                final HashMap<String, String> tableRow = array.get(rowPos);
                CharSequence[] items = new CharSequence[]{getResources().getString(R.string.raodenobis_shecvla), getResources().getString(R.string.cashla), getResources().getString(R.string.daxurva)};
                new AlertDialog.Builder(CustomerReturnActivity.this, R.style.FinaAlertDialog)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                if (item == 0) {
                                    GetCalculator(tableRow.get("amount"), rowPos);
                                } else if (item == 1) {
                                    // Deleting asks for confirmation first.
                                    ProductsDel(rowPos);
                                } else {
                                    dialog.cancel();
                                }
                            }
                        }).create().show();
            }
        });
    }

    private void RefreshData() {
        // Builds a new adapter over whatever list array points to now.
        adapter = new ProductProcessAdapter(CustomerReturnActivity.this, array, R.layout.product_process_list_template, null, null, mSummRound);
        gView.setAdapter(adapter);
        getFullSumm();
    }

    /**
     * Sums amount times price over array, shows the result and stores the same text in the tag,
     * then works out the discounted figures. Rows of 2 at 10.5 and 1 at 4 give 25.0, shown as 25.
     */
    public void getFullSumm() {
        Double fullSumm = 0.0;
        for (HashMap<String, String> row : array) {
            fullSumm = fullSumm + Double.valueOf(row.get("amount")) * Double.valueOf(row.get("price"));
        }
        summView.setText(df.format(fullSumm));
        summView.setTag(df.format(fullSumm));
        getPercentableSumm(fullSumm);
        // setIsClosing(false) is called only for a non-zero total. SetExistingData calls
        // setIsClosing(true) after its own RefreshData, so a freshly loaded document ends with
        // true.
        if (fullSumm != 0) setIsClosing(false);
    }

    /**
     * With a discount of 10 and a total of 200, sub_sum = 10 / 100 * 200 = 20. That is shown as
     * the discount, 180 is shown as the total to pay, and both texts also go into the tags.
     */
    public void getPercentableSumm(double summ) {
        if (!discountTxt.getTag().toString().contentEquals("0")) {
            double sub_sum = Double.valueOf(discountTxt.getTag().toString()) / 100 * summ;
            percentableView.setVisibility(View.VISIBLE);
            percentableView.setText(getResources().getString(R.string.fasdakleba_short) + ":" + df.format(sub_sum));
            percentableView.setTag(df.format(sub_sum));
            percFullView.setVisibility(View.VISIBLE);
            percFullView.setText(getResources().getString(R.string.grid_full_sum_title) + df.format(summ - sub_sum));
            percFullView.setTag(df.format(summ - sub_sum));
        } else {
            percentableView.setVisibility(View.GONE);
            percFullView.setVisibility(View.GONE);
        }
    }

    /** The amount stored for the document: the discounted total when there is a discount. */
    private String getDocumentAmount() {
        // Continuing the example above, this returns "180"; with no discount it returns the plain
        // total, such as "200".
        return discountTxt.getTag().toString().contentEquals("0") ? summView.getTag().toString() : percFullView.getTag().toString();
    }

    private void SetExistingData() {
        int general_id = Functions.tryParse(getIntent().getExtras().get("general_id").toString());
        // Replaces any rows already present.
        array = new ArrayList<HashMap<String, String>>();
        // The inner joins return rows only when the document has at least one productsflow line
        // and a customerreturn row. t3.address holds the address row id, not its text.
        Cursor c = GetDataManager().m_DataBase.rawQuery("select t0.cont_id,t2.name,t1.product_id,t1.amount,t1.price,t0.sync_status,t3.discount_percent,t3.address from generaldocs as t0 inner join productsflow as t1 on t1.general_id=t0._id inner join products as t2 on t2._id=t1.product_id inner join customerreturn as t3 on t3.general_id=t0._id where t0._id=?",
                new String[]{String.valueOf(general_id)});
        if (c.moveToFirst()) {
            // Every row belongs to the same document, so the header fields are read once, from the
            // first row.
            String cont_id = String.valueOf(c.getInt(c.getColumnIndex("cont_id")));
            int sync_status = c.getInt(c.getColumnIndex("sync_status"));
            int discount_percent = c.getInt(c.getColumnIndex("discount_percent"));
            int addressID = c.getInt(c.getColumnIndex("address"));
            do {
                map = productRow(c);
                array.add(map);
            } while (c.moveToNext());
            c.close();

            ((TextView) findViewById(R.id.txtCustomerName)).setText(GetDataManager().getCustomerFullNameByID(cont_id));
            ((ImageView) findViewById(R.id.imageButtonCustomer)).setTag(cont_id);

            Button btnSave = (Button) findViewById(R.id.btnCustomerReturnSaveUpdate);
            // Only a document not yet sent can be changed; a sent one is shown read-only.
            if (sync_status < 1) {
                // The id in the tag makes the save button update this document instead of
                // inserting a new one.
                btnSave.setTag(general_id);
                btnSave.setText(getResources().getString(R.string.ganaxleba));
            } else {
                // Every control that could change the rows, the customer, the discount or the
                // price list is switched off.
                btnSave.setVisibility(View.INVISIBLE);
                findViewById(R.id.btnCustomerReturnProducts).setEnabled(false);
                findViewById(R.id.btnCustomerReturnUtils).setEnabled(false);
                findViewById(R.id.imageButtonCustomer).setEnabled(false);
                gView.setEnabled(false);
            }

            // Products added now are priced as for a new return to this customer.
            int customerPrice = GetDataManager().GetIntegerValue("select price_id from customers where _id=?", new String[]{cont_id});
            // A customer price_id of 0 or less falls back to the priceId parameter.
            String priceID = customerPrice > 0 ? String.valueOf(customerPrice) : GetDataManager().GetParamValue("priceId");
            priceType.setTag(R.id.first, Integer.valueOf(priceID));
            priceType.setText(GetDataManager().getPriceNameByID(priceID));
            // The tag is set before the text because setText fires the watcher, and the watcher
            // reads the tag.
            discountTxt.setTag(discount_percent);
            discountTxt.setText(discount_percent + " %");
            // The address row id comes from the document, while the address text comes from the
            // customer's main address.
            mCustAddress.put("customer_id", Integer.parseInt(cont_id));
            mCustAddress.put("id", addressID);
            mCustAddress.put("address", GetDataManager().GetStringValue("select address from customers where _id=?", new String[]{cont_id}));

            RefreshData();
            // Called after RefreshData, whose getFullSumm may already have called
            // setIsClosing(false).
            setIsClosing(true);
        } else {
            // With no rows found, nothing is loaded and the list is bound empty.
            c.close();
            RefreshData();
        }
    }

    /** The list row of the productsflow line the cursor stands on (name, price, amount, prod_id). */
    static HashMap<String, String> productRow(Cursor c) {
        HashMap<String, String> row = new HashMap<String, String>();
        row.put("name", c.getString(c.getColumnIndex("name")));
        row.put("price", c.getString(c.getColumnIndex("price")));
        row.put("amount", c.getString(c.getColumnIndex("amount")));
        // Stored under prod_id, the key that insertProductsFlow and CheckReturn read.
        row.put("prod_id", c.getString(c.getColumnIndex("product_id")));
        return row;
    }

    /** Shows the customer and takes its discount, price type and main address. */
    private void setCustomer(String c_id, String name) {
        ((TextView) findViewById(R.id.txtCustomerName)).setText(name);
        ((ImageView) findViewById(R.id.imageButtonCustomer)).setTag(c_id);
        Cursor c = GetDataManager().GetCustomerByID(Integer.valueOf(c_id));
        if (c.moveToFirst()) {
            // The tag is set before the text, so the watcher recomputes the totals with the new
            // percent.
            discountTxt.setTag(c.getString(c.getColumnIndex("discount")));
            discountTxt.setText(c.getString(c.getColumnIndex("discount")) + " %");
            // A price_id of 0 falls back to the priceId parameter. The id stays a String here, and
            // readers call toString on the tag, so both kinds of value work.
            String price_id = c.getInt(c.getColumnIndex("price_id")) != 0 ? c.getString(c.getColumnIndex("price_id")) : GetDataManager().GetParamValue("priceId");
            priceType.setTag(R.id.first, price_id);
            priceType.setText(GetDataManager().getPriceNameByID(price_id));
            // No particular address row is chosen: the id is 0 and the text is the customer's main
            // address.
            mCustAddress.put("id", 0);
            mCustAddress.put("customer_id", Integer.parseInt(c_id));
            mCustAddress.put("address", c.getString(c.getColumnIndex("address")));
        }
        // The cursor is closed whether or not the customer was found.
        c.close();
    }

    private void ProductsDel(final int rowpos) {
        new AlertDialog.Builder(this, R.style.FinaAlertDialog)
                .setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.diax), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Later rows move up one index. notifyDataSetChanged recomputes the
                        // adapter's total and getFullSumm refreshes the shown totals.
                        array.remove(rowpos);
                        adapter.notifyDataSetChanged();
                        getFullSumm();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    /** False, with a toast that says why, when the list is empty or no customer is picked. */
    static boolean readyToSave(Activity screen, ArrayList<HashMap<String, String>> rows) {
        // The rows are checked first, so an empty list is reported even when no customer is picked
        // either.
        if (rows.size() == 0) {
            Toast.makeText(screen, screen.getResources().getString(R.string.sasaqonlo_sia_carielia), Toast.LENGTH_LONG).show();
            return false;
        }
        // A customer counts as picked when the customer image carries a tag; setCustomer and
        // SetExistingData set it.
        if (((ImageView) screen.findViewById(R.id.imageButtonCustomer)).getTag() == null) {
            Toast.makeText(screen, screen.getResources().getString(R.string.myidveli_ar_aris_archeuli), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public void btnCustomerReturnSaveUpdate_Click(final View v) {
        if (!readyToSave(this, array)) return;
        // With check_return on, the return store must take every product back first.
        if (GetDataManager().GetParamValue("check_return").contentEquals("1")) {
            // CheckReturn calls onSaveUpdate itself, and only when no product is refused.
            new CheckReturn(v).execute();
        } else {
            onSaveUpdate(v);
        }
    }

    private void onSaveUpdate(View v) {
        // No tag means a new return. Both answers save it, and only the positive one then sends
        // it.
        if (v.getTag() == null) {
            new AlertDialog.Builder(this, R.style.FinaAlertDialog)
                    .setMessage(getResources().getString(R.string.tan_avtvirto))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.diax), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (OnCustomerReturnSave()) {
                                // Sends the document just saved, identified by cur_saved_id; its
                                // onPostExecute closes the screen.
                                new SendCustomerReturn().execute();
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (OnCustomerReturnSave()) {
                                setResult(RESULT_OK, new Intent());
                                finish();
                            }
                        }
                    })
                    .create().show();
        } else if (OnCustomerReturnUpdate(Integer.valueOf(v.getTag().toString()))) {
            // The list reloads only on RESULT_OK.
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * Writes generaldocs, customerreturn and productsflow inside one transaction. A failed step
     * ends the transaction without setTransactionSuccessful, which rolls back what was written,
     * and the method returns false.
     */
    private boolean OnCustomerReturnSave() {
        ContentValues cv = new ContentValues();
        GetDataManager().m_DataBase.beginTransaction();
        int current_id = GetDataManager().GetUniqueTableID("generaldocs");
        cv.put("_id", current_id);
        cv.put("tdate", formatter.format(new Date()));
        cv.put("user_id", GetDataManager().GetParamValue("user"));
        // readyToSave has already checked that this tag is set.
        cv.put("cont_id", ((ImageView) findViewById(R.id.imageButtonCustomer)).getTag().toString());
        // 0 marks a return that is saved but not sent.
        cv.put("sync_status", 0);
        if (!GetDataManager().ExecuteInsertSql("generaldocs", cv)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        // Stored right after the header insert, for SendCustomerReturn and onUpdateAfterSync.
        cur_saved_id = current_id;
        cv.clear();
        cv.put("_id", GetDataManager().GetUniqueTableID("customerreturn"));
        cv.put("general_id", current_id);
        cv.put("amount", getDocumentAmount());
        // No waybill yet; onUpdateAfterSync later stores any number it gets in wabel_num.
        cv.put("wabel_id", 0);
        cv.put("discount_percent", discountTxt.getTag().toString());
        // The address row id, which is 0 when no particular address row was chosen.
        cv.put("address", (Integer) mCustAddress.get("id"));
        // A false from either call ends the transaction without success, so the header row is
        // discarded as well.
        if (!GetDataManager().ExecuteInsertSql("customerreturn", cv) || !insertProductsFlow(GetDataManager(), array, current_id)) {
            GetDataManager().m_DataBase.endTransaction();
            return false;
        }
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
        return true;
    }

    /**
     * Updates the customer, the amount, the discount, the address and the lines in one
     * transaction. tdate, user_id and sync_status keep their earlier values.
     */
    private boolean OnCustomerReturnUpdate(int general_id) {
        ContentValues cv = new ContentValues();
        GetDataManager().m_DataBase.beginTransaction();
        cv.put("cont_id", ((ImageView) findViewById(R.id.imageButtonCustomer)).getTag().toString());
        if (GetDataManager().ExecuteUpdateSql("generaldocs", cv, "_id=?", new String[]{String.valueOf(general_id)})) {
            cv.clear();
            cv.put("amount", getDocumentAmount());
            cv.put("discount_percent", discountTxt.getTag().toString());
            cv.put("address", (Integer) mCustAddress.get("id"));
            // The lines are written again from the list, so removed rows go as well.
            if (GetDataManager().ExecuteUpdateSql("customerreturn", cv, "general_id=?", new String[]{String.valueOf(general_id)})
                    && GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[]{String.valueOf(general_id)})
                    && insertProductsFlow(GetDataManager(), array, general_id)) {
                GetDataManager().m_DataBase.setTransactionSuccessful();
                GetDataManager().m_DataBase.endTransaction();
                return true;
            }
        }
        // Reached on any failed step; ending without success rolls the transaction back.
        GetDataManager().m_DataBase.endTransaction();
        return false;
    }

    /** Writes the list's rows as the document's productsflow lines; false when one is not written. */
    static boolean insertProductsFlow(DataManager dm, ArrayList<HashMap<String, String>> rows, int general_id) {
        ContentValues cv = new ContentValues();
        for (HashMap<String, String> item : rows) {
            // Cleared for each row, so no value from the previous row carries over.
            cv.clear();
            cv.put("product_id", item.get("prod_id"));
            cv.put("amount", item.get("amount"));
            cv.put("price", item.get("price"));
            cv.put("general_id", general_id);
            // Stops at the first failed insert. The caller's transaction then discards the rows
            // written before it.
            if (!dm.ExecuteInsertSql("productsflow", cv)) return false;
        }
        return true;
    }

    /**
     * Records the result of a send. An empty number sets only sync_status 1, while " 123 " sets
     * sync_status 2 and wabel_num "123".
     */
    private void onUpdateAfterSync(String waybillNum) {
        ContentValues cv = new ContentValues();
        // As in the list: 2 when a waybill number came back, which is kept on the return row.
        cv.put("sync_status", waybillNum.isEmpty() ? 1 : 2);
        GetDataManager().ExecuteUpdateSql("generaldocs", cv, "_id=?", new String[]{String.valueOf(cur_saved_id)});
        if (!waybillNum.isEmpty()) {
            cv.clear();
            cv.put("wabel_num", waybillNum.trim());
            GetDataManager().ExecuteUpdateSql("customerreturn", cv, "general_id=?", new String[]{String.valueOf(cur_saved_id)});
        }
    }

    /**************** Buttons ****************/
    public void btnProductsAdd_Click(View v) {
        Intent intent = new Intent(this, ProductsListActivity.class);
        // "5": every product, no stock limit, since the goods come back from the customer.
        intent.putExtra("ORDER", "5");
        // Uses the price list held in priceType's tag, so a customer's own price list applies.
        intent.putExtra("PRICE", Integer.valueOf(priceType.getTag(R.id.first).toString()));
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

    public void getUtils_Click(View v) {
        // The dialog receives the views and the address map themselves, not copies of their
        // values.
        new DialogsForAll(this, GetDataManager()).ShowProductOutDialod(payType, payDate, priceType, discountTxt, mCustAddress);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no intent, leaves the screen as it was.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_CODE_CUSTOMER) {
                String c_id = data.getStringExtra("c_id");
                setCurCustomer(c_id);
                setCustomer(c_id, data.getStringExtra("name"));
                // Recomputes the totals, since the new customer may bring a different discount.
                getFullSumm();
            } else if (requestCode == REQUEST_CODE_PRODUCT) {
                // An unchecked cast of the list the picker sends back; RefreshData then binds it.
                array = (ArrayList<HashMap<String, String>>) data.getExtras().get("data");
                RefreshData();
            }
        }
    }

    private void GetCalculator(String text, final int rowpos) {
        // The shared calculator writes the new amount into the row. This callback then refreshes
        // the adapter's total and the shown totals.
        calc_layout = showAmountCalculator(this, text, array, rowpos, new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
                getFullSumm();
            }
        });
    }

    /**
     * Opens the calculator on a row's amount; OK with a number other than 0 stores it in the row
     * and calls onChanged. Returns the calculator's view, which CalcNumberClick types into.
     */
    static View showAmountCalculator(final Activity screen, String text, final ArrayList<HashMap<String, String>> rows,
                                     final int rowpos, final Runnable onChanged) {
        View calc_layout = ((LayoutInflater) screen.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.calculator, (ViewGroup) screen.findViewById(R.id.calc_layout), true);
        final AlertDialog alert = new AlertDialog.Builder(screen, R.style.FinaAlertDialog).setView(calc_layout).create();
        alert.show();
        final EditText etext = (EditText) calc_layout.findViewById(R.id.txt_calc_res);
        // The calculator starts from the row's current amount text.
        etext.setText(text);
        // The amount title area is hidden on this calculator.
        calc_layout.findViewById(R.id.calcAmountTitlelayout).setVisibility(View.GONE);

        calc_layout.findViewById(R.id.calc_btn_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing discards whatever was typed; the row keeps its old amount.
                alert.dismiss();
            }
        });
        calc_layout.findViewById(R.id.calc_btn_clear).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Works like backspace: "12" becomes "1", "5" becomes "0", and an empty field is
                // left as it is.
                String value = etext.getText().toString();
                if (!value.isEmpty()) {
                    value = value.substring(0, value.length() - 1);
                    etext.setText(value.isEmpty() ? "0" : value);
                }
            }
        });
        calc_layout.findViewById(R.id.calc_btn_c).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // C clears the number back to "0", which the next digit key then replaces.
                etext.setText("0");
            }
        });
        calc_layout.findViewById(R.id.calc_btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A value that parses to 0 is refused with a toast, and the dialog stays open.
                double amount = Functions.tryDoubleParse(etext.getText().toString());
                if (amount == 0) {
                    Toast.makeText(screen, screen.getResources().getString(R.string.ricxvi_arascoria), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Stored as String.valueOf(double), so typing 3 puts "3.0" in the row.
                rows.get(rowpos).put("amount", String.valueOf(amount));
                // The callback runs before the dialog closes, so the list and totals already show
                // the new amount.
                onChanged.run();
                alert.dismiss();
            }
        });
        return calc_layout;
    }

    public void CalcNumberClick(View v) {
        typeCalcKey(calc_layout, v);
    }

    /** Adds the pressed key to the calculator's number; a "0" shown is replaced, a second "." ignored. */
    static void typeCalcKey(View calc_layout, View v) {
        // For example, "0" followed by 5 gives "5", "12" followed by 3 gives "123", "0" followed
        // by "." gives "0.", and a "." after "1.5" is dropped.
        EditText resultEditText = (EditText) calc_layout.findViewById(R.id.txt_calc_res);
        String old_result = resultEditText.getText().toString();
        String new_number = ((Button) v).getText().toString();
        if (new_number.contentEquals(".")) {
            if (old_result.contains(".")) return;
            new_number = old_result + new_number;
        } else if (!old_result.contentEquals("0")) {
            new_number = old_result + new_number;
        }
        resultEditText.setText(new_number);
    }

    /************* CLASSES ****************/
    /** Asks the service whether the return store takes every product; the refused ones are named. */
    private class CheckReturn extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
        private final View mButton;
        /**
         * Shown while the service is being asked, and dismissed first in onPostExecute.
         */
        private ProgressDialog Dialog = new ProgressDialog(CustomerReturnActivity.this, R.style.FinaDialog);

        CheckReturn(View button) {
            mButton = button;
        }

        protected void onPreExecute() {
            Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            Dialog.show();
        }

        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
            // Only product ids are sent, as p_id, with one entry per row, so a product on two rows
            // is sent twice.
            ArrayList<HashMap<String, String>> products = new ArrayList<HashMap<String, String>>();
            for (HashMap<String, String> item : array) {
                HashMap<String, String> p = new HashMap<String, String>();
                p.put("p_id", item.get("prod_id"));
                products.add(p);
            }
            // The same store the return is sent to (see SyncModule.getPackage_CustomerReturns).
            String storeID = GetDataManager().GetParamValue("returnStore");
            // Takes the first store of a comma-separated list, so "3,7" gives "3".
            if (storeID.isEmpty()) storeID = GetDataManager().GetParamValue("storeID").split(",")[0];
            return new SyncModule(GetDataManager(), CustomerReturnActivity.this).SyncReturnCheck(products, storeID);
        }

        /**
         * A null result is read as a failed check. Each entry of the result is read as a refused
         * product that carries a name.
         */
        protected void onPostExecute(ArrayList<HashMap<String, String>> refused) {
            Dialog.dismiss();
            // When the check fails, nothing is saved and the screen stays open.
            if (refused == null) {
                Toast.makeText(CustomerReturnActivity.this, getString(R.string.dabrunebis_shemowmeba_ver_shesrulda), Toast.LENGTH_LONG).show();
            } else if (!refused.isEmpty()) {
                StringBuilder names = new StringBuilder(getString(R.string.dabrunebit_ar_miigheba));
                for (HashMap<String, String> p : refused) names.append("\n").append(p.get("name"));
                new AlertDialog.Builder(CustomerReturnActivity.this, R.style.FinaAlertDialog)
                        .setMessage(names.toString())
                        .setNeutralButton(R.string.ok, null)
                        .create().show();
            } else {
                // Passes the button so that onSaveUpdate can read its tag and choose between
                // insert and update.
                onSaveUpdate(mButton);
            }
        }
    }

    /**
     * Sends the return just saved in the background, records the outcome on the document, and
     * closes the screen either way.
     */
    private class SendCustomerReturn extends AsyncTask<Void, Void, Object[]> {
        private ProgressDialog Dialog = new ProgressDialog(CustomerReturnActivity.this, R.style.FinaDialog);

        protected Object[] doInBackground(Void... params) {
            try {
                return new SyncModule(GetDataManager(), CustomerReturnActivity.this).SyncSingleCustomerReturn(cur_saved_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after any exception; the empty array is read in onPostExecute as a failed
            // send.
            return new Object[]{};
        }

        protected void onPreExecute() {
            Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            Dialog.show();
        }

        protected void onPostExecute(Object[] result) {
            Dialog.dismiss();
            // result[0] is the success flag and result[1] the waybill number, empty when none.
            if (result.length != 0 && (Boolean) result[0]) {
                String additionalText = "";
                // The extra line appears only when the first value of RSupload is "1". A non-empty
                // waybill number counts as that upload done.
                if (GetDataManager().GetParamValue("RSupload").split(",")[0].contentEquals("1")) {
                    additionalText = getString(((String) result[1]).isEmpty() ? R.string.rs_atvirtva_ver_shesrulda : R.string.RS_atvirtva_shesrulda);
                }
                Toast.makeText(CustomerReturnActivity.this, getString(R.string.atvirtva_shesrulda) + "\n" + additionalText, Toast.LENGTH_SHORT).show();
                // Stores sync_status 1 or 2 and any waybill number for cur_saved_id.
                onUpdateAfterSync((String) result[1]);
            } else {
                Toast.makeText(CustomerReturnActivity.this, getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_SHORT).show();
            }
            // The document is saved either way; the list shows its status.
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }
}
