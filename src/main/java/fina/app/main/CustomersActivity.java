/*
 * Shows the customer list from the local database through a loader, optionally beside a navigable
 * customer-group tree, with live search, a region filter dialog, today's visit marking, an
 * add-customer dialog and sending GPS coordinates for a customer. Every list change (first fill,
 * group click, search text, region filter) writes SQL into the shared field query and then starts
 * or restarts loader 0, whose onCreateLoader reads that field, so query must be set before the
 * loader call. The isCorder intent extra sets the mode: non-empty picks a customer and returns it
 * as the result, empty opens a per-customer menu and listens for GPS, and null leaves item clicks
 * inert. Network work runs in AsyncTasks that call SyncModule or RSService and report back on the
 * UI thread.
 */
package fina.app.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import sync.RSService;
import sync.SyncModule;

import utils.CursorDataLoader;
import utils.DialogsForAll;
import utils.Functions;

/**
 * Acts as its own loader callback for the customer cursor and as the search box's text listener.
 */
public class CustomersActivity extends CustomTitle implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SearchView.OnQueryTextListener {
    /**
     * SQL for the customer list, read by onCreateLoader; each filling path overwrites it before
     * starting or restarting the loader.
     */
    String query = "";
    /**
     * Timestamp format written into customer visits when a visit is recorded from the long-press
     * menu.
     */
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    ListView lvMain;
    /**
     * Customer list adapter, created once on the first load; the loader only swaps cursors into it
     * afterwards.
     */
    SimpleCursorAdapter ad;

    /**
     * Group list adapter, replaced with a fresh one and a fresh cursor on every group navigation.
     */
    SimpleCursorAdapter gr_adapter;
    /**
     * Set from the showCustomerGroups parameter; when true, the group list is shown and
     * getFilterQuery restricts customers to cur_group.
     */
    private boolean isShowGroups;
    private boolean isCustomerVisit = false;
    /**
     * Stays true until the first FillGroups completes, so CustomersFill builds the adapter and
     * calls initLoader only once and uses restartLoader afterwards.
     */
    private boolean mFirstCustomerLoad = true;

    private SearchView mSearchView;
    /**
     * Today's date as yyyy-MM-dd, compared with the date part of visit_date so only today's visits
     * mark a row.
     */
    String cur_date;
    /**
     * mSign holds the isCorder extra that decides the click behaviour of the list.
     */
    String mIsMarshrut, mSign;
    /**
     * Region labels and their initial checked flags for the region dialog, kept as parallel lists
     * where index 0 is the "all" entry.
     */
    ArrayList<String> items;
    ArrayList<Boolean> chekedItems;
    private ListView lvGroups;
    /**
     * Group whose children are listed and whose id filters customers; it starts at 5 and changes
     * with each group click.
     */
    private int cur_group = 5;
    private EditText editTxtCode, editTxtName;
    private TextWatcher mTextWatcher;

    /**
     * Latest GPS fix, written only by locationListener.
     */
    private Location mLoc;

    /**
     * Binds only the folder icon of group rows and returns false for every other view so the
     * adapter fills the text itself.
     */
    SimpleCursorAdapter.ViewBinder vBinder = new SimpleCursorAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (view != null && view.getId() == R.id.imgViewGroupList) {
                // The "..." row is the go-up entry added by the union in FillGroups, so it gets
                // the open-folder icon and real groups get the closed one.
                if (cursor.getString(cursor.getColumnIndex("name")).contentEquals("...")) {
                    ((ImageView) view).setImageResource(R.drawable.ic_folder);
                } else {
                    ((ImageView) view).setImageResource(R.drawable.ic_folder_close);
                }
                return true;
            }

            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customers);

        setHeaderTitle(getResources().getString(R.string.myidvelebi));

        // cur_date is computed once here, and every later query reuses it.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dd = new SimpleDateFormat("yyyy-MM-dd");
        cur_date = dd.format(c.getTime());

        // The custVisit parameter turns on both the visit join in the queries and the long-press
        // visit menu.
        isCustomerVisit = GetDataManager().GetParamValue("custVisit").contentEquals("1");
        mSign = getIntent().getStringExtra("isCorder");
        isShowGroups = GetDataManager().GetParamValue("showCustomerGroups").contentEquals("1");
        mIsMarshrut = GetDataManager().GetParamValue("marshrut");

        lvMain = (ListView) findViewById(R.id.listViewCustomers);
        lvGroups = (ListView) findViewById(R.id.listViewCustomerGroups);

        // With groups on, FillGroups fills the group list and then calls CustomersFill itself, so
        // CustomersFill is not called twice.
        if (isShowGroups) {
            FillGroups(cur_group);
        } else {
            CustomersFill();
        }

        // Only the browse mode (empty isCorder) has the context menu that sends coordinates.
        if (mSign != null && mSign.isEmpty()) listenLocation();
    }

    // Registers locationListener, which alone sets mLoc for sendCoordinates.
    private void listenLocation() {
        // With permission, GPS updates come with zero minimum time and distance, so every fix
        // reaches locationListener; otherwise permission is requested with code 3 and
        // onRequestPermissionsResult carries on.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant, listenLocation runs again and now passes the permission check, so it
        // registers the listener.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) listenLocation();
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
        super.onDestroy();
    }

    /**
     * Lists the child groups of id_parent; except at parent 2, a union adds a "..." row whose _id
     * is the parent_id of group id_parent, so clicking it moves one level up. For example, with
     * id_parent 5 the rows are the groups whose parent_id is 5, plus "..." carrying the parent_id
     * of group 5.
     */
    private void FillGroups(final long id_parent) {

        String[] from = new String[]{"img", "name"};
        int[] to = {R.id.imgViewGroupList, R.id.txt_group_listName
        };

        String sql;
        if (id_parent != 2) {
            sql = "select _id,name,'img' as img from customergroups where parent_id="
                    + id_parent
                    + " union select parent_id as _id,'...' as name,'img' as img  from customergroups where _id=" + id_parent + "  order by _id asc";
        } else {
            sql = "select _id,name,'img' as img from customergroups where parent_id="
                    + id_parent + " order by _id asc";
        }
        // The cursor goes straight from GetDataManager into the adapter, so the adapter holds it
        // from here on.
        gr_adapter = new SimpleCursorAdapter(this, R.layout.groups_list,
                GetDataManager().GetCursor(sql), from, to,
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        gr_adapter.setViewBinder(vBinder);
        lvGroups.setAdapter(gr_adapter);

        // Reloads customers, which getFilterQuery now restricts to the current cur_group.
        CustomersFill();

        // The listener is set again on every call; a click stores the clicked _id as cur_group and
        // redraws from it, and for the "..." row that _id is the parent group, which gives upward
        // navigation.
        lvGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                cur_group = (int) id;

                FillGroups(id);
            }
        });

        // Cleared only after CustomersFill has used the first-load path, so later group clicks
        // restart the loader instead of initialising it.
        mFirstCustomerLoad = false;
    }


    /**
     * Returns the stored filterQuery text plus, in group mode, a group condition, appended after
     * the FROM or JOIN clause by the callers. With an empty filter and cur_group 7 the result is
     * "where group_id=7"; with filter "where ( region='A')" it is "where ( region='A')and
     * group_id=7".
     */
    private String getFilterQuery() {
        String query = GetDataManager().GetParamValue("filterQuery");
        if (isShowGroups) {
            query += (query.trim().contentEquals("") ? "where" : "and") + " group_id=" + cur_group;
        }
        return query;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customer_menu, menu);

        // Since && binds tighter than ||, the new-customer item is removed in picker mode
        // (non-empty isCorder) or whenever custAdd is not "1".
        if (mSign != null && !mSign.isEmpty() || !GetDataManager().GetParamValue("custAdd").contentEquals("1")) {

            menu.removeItem(R.id.action_customer_new);
        }

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // The action view can be absent, so the search setup below is skipped when it is null.
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        if (mSearchView != null) {
            mSearchView.setIconifiedByDefault(true);

            mSearchView.setOnQueryTextListener(this);
            mSearchView.setQueryHint(getResources().getString(R.string.dzebna));
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty search text matches every row, so clearing the box brings the full list back.
        onCustomersFind(Functions.getLetters(newText, this));
        // Returning false keeps the SearchView's default handling of the text change.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_customer_new) {
            AddCustomer();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Creates the customer adapter on the first load, attaches the click handlers, builds the
     * customer query for the current mode and filter, then starts or restarts the loader that
     * reads it.
     */
    private void CustomersFill() {

        // The adapter starts with no cursor; onLoadFinished supplies one, and the visit column
        // goes to a hidden view that vCustBinder turns into a row colour.
        if (mFirstCustomerLoad) {
            String[] from = new String[]{"visit", "short_name", "code", "address", "region", "name"};
            int[] to = {R.id.cust_list_txtHidden, R.id.cust_list_txtName, R.id.cust_list_txtCode, R.id.cust_list_txtTel, R.id.cust_list_txtRegion, R.id.cust_list_txtFullName};

            ad = new SimpleCursorAdapter(this, R.layout.customers_list, null, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            ad.setViewBinder(vCustBinder);
            lvMain.setAdapter(ad);
        }
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position,
                                    long id) {
                // Non-empty mSign returns the row _id as c_id and the full name to the caller and
                // closes; empty mSign opens the DialogsForAll menu for that customer; null does
                // nothing.
                if (mSign != null) {
                    if (!mSign.isEmpty()) {
                        Intent intent = new Intent();
                        intent.putExtra("c_id", String.valueOf(id));
                        intent.putExtra("name", ((TextView) v.findViewById(R.id.cust_list_txtFullName)).getText());
                        setResult(RESULT_OK, intent);

                        finish();
                    } else {
                        DialogsForAll dall = new DialogsForAll(CustomersActivity.this, GetDataManager());
                        dall.ShowCustomerContextMenu((int) id);
                    }
                }

            }
        });

        // The long-press menu exists only when visits are enabled, because only then does the
        // query carry the visit column that shows the result.
        if (isCustomerVisit) {
            lvMain.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0,
                                               View arg1, int position, long id) {

                    final String customerId = String.valueOf(id);

                    CharSequence[] menuItems = new CharSequence[]{getResources().getString(
                            R.string.vizitis_shesruleba), getResources().getString(R.string.daxurva)};

                    final AlertDialog.Builder builder = new AlertDialog.Builder(CustomersActivity.this, R.style.FinaAlertDialog);
                    builder.setCancelable(true);
                    builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen entry is compared with the resource text to tell the
                            // visit action from the close action.
                            String item = (String) ((AlertDialog) dialog).getListView().getItemAtPosition(which);

                            if (item.contentEquals(getResources().getString(R.string.vizitis_shesruleba))) {
                                // On a successful update the current cursor is requeried so the
                                // visit column, and with it the row colour, reflects the new
                                // visit.
                                if (GetDataManager().UpdateCustomerVisits(customerId, formatter.format(Calendar.getInstance().getTime()))) {
                                    ad.getCursor().requery();
                                }
                            } else {
                                dialog.dismiss();
                            }
                        }
                    }).create().show();
                    // The long press is consumed, so no item click follows it.
                    return true;
                }
            });
        }

        // Both shapes return the same columns used by the adapter; the join gives visit the id of
        // today's visit or 0, and the plain form gives a constant 0 so no row is marked.
        if (isCustomerVisit) {
            query = "select t0._id,t0.short_name,t0.name,t0.region,t0.code,t0.address,ifnull(t1._id,0) AS visit from customers as t0 " +
                    " left join customervisits as t1 on t1.customer_id=t0._id and strftime('%Y-%m-%d',t1.visit_date)='" + cur_date + "'" + getFilterQuery() + " order by name";
        } else {
            query = "select _id,short_name,name,region,code,address,0 as visit from customers " + getFilterQuery() + " order by name";
        }

        // initLoader runs on the first load; later calls use onUpdateRow, which restarts the
        // loader so the new query is read.
        if (mFirstCustomerLoad) {
            getSupportLoaderManager().initLoader(0, null, this);
        } else {
            onUpdateRow();
        }
    }

    public void sendCoordinates(int chanaweri_id) {
        // mLoc is set only by locationListener (registered in onCreate), so without a location
        // update no send happens.
        if (mLoc != null) {
            // The customer id is widened to double so all three values fit the task's Double
            // parameters.
            new SendCoordinates()
                    .execute(mLoc.getLatitude(), mLoc.getLongitude(), (double) chanaweri_id);
        } else {
            Toast.makeText(getApplicationContext(), "კოორდინატები ვერ იპოვა", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Builds and shows the add-customer dialog: a code field with a lookup button, a name field,
     * an address field that converts each typed letter, and a VAT spinner, with save and cancel
     * handled by the layout's own buttons.
     */
    private void AddCustomer() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.customer_add_dialog,
                (ViewGroup) findViewById(R.id.sync_modal_dialog), true);

        final Spinner spinnerCustomerVat = (Spinner) layout.findViewById(R.id.spinnerCustomerVat);
        editTxtCode = (EditText) layout.findViewById(R.id.editTxt_CustomerCode);
        editTxtName = (EditText) layout.findViewById(R.id.editTxt_CustomerName);

        final EditText editTxtAddress = (EditText) layout.findViewById(R.id.editTxt_CustomerAddress);

        ImageView mImgViewSearch = (ImageView) layout.findViewById(R.id.img_view_CustomerCodeFind);
        mImgViewSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String code = editTxtCode.getText().toString().trim();

                // The lookup runs only for trimmed codes of 9 or 11 characters; any other length
                // does nothing.
                if ( code.length() == 11 || code.length() == 9) {
                    new RSGetCustomerCode().execute(code);
                }
            }
        });

        // Kept in a field so the watcher can detach and reattach itself while it rewrites the
        // address.
        this.mTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the last character is passed through Functions.getLetters; for "abc" the
                // text becomes "ab" plus getLetters("c"), and nothing happens for empty text.
                if (s.length() > 0) {

                    String text = s.toString().substring(0, s.length() - 1) +
                            Functions.getLetters(s.toString().substring(s.length() - 1), getApplicationContext());


                    // Detaching before setText stops afterTextChanged from firing again on its own
                    // change and recursing.
                    editTxtAddress.removeTextChangedListener(mTextWatcher);
                    editTxtAddress.setText(text);
                    editTxtAddress.addTextChangedListener(mTextWatcher);
                    // The cursor goes to the old text length, which is the end when the converted
                    // letter keeps the length.
                    editTxtAddress.setSelection(s.length());
                }
            }
        };

        editTxtAddress.addTextChangedListener(mTextWatcher);

        String[] data = getResources().getStringArray(R.array.customervats_array);

        ArrayAdapter<String> adapterOrg;
        adapterOrg = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, data);

        adapterOrg
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerCustomerVat.setAdapter(adapterOrg);
        // Index 1 of customervats_array is preselected, and the chosen position itself is later
        // sent as the VAT value.
        spinnerCustomerVat.setSelection(1);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);

        alertDialogBuilder.setTitle(getResources().getString(R.string.myidvelis_damateba))
                .setView(layout).setIcon(android.R.drawable.ic_input_add);

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

        // The save and cancel buttons live in the inflated layout, not the dialog's own buttons,
        // so the dialog closes only when their handlers call dismiss.
        final Button buttonSave = (Button) layout.findViewById(R.id.buttonSaveCustomer);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty name returns before dismiss, so the dialog stays open for correction.
                if (editTxtName.getText().toString().isEmpty()) {
                    return;
                }

                // Values go in the fixed order code, name, address, VAT position, and
                // SyncNewCustomer receives the list in that order.
                ArrayList<String> customerData = new ArrayList<>();
                customerData.add(editTxtCode.getText().toString());
                customerData.add(editTxtName.getText().toString());
                customerData.add(editTxtAddress.getText().toString());
                customerData.add(String.valueOf(spinnerCustomerVat.getSelectedItemPosition()));

                // The dialog is dismissed at once; success or failure is reported later by a toast
                // from the task.
                new SendNewCustomer().execute(customerData);

                alertDialog.dismiss();
            }
        });

        Button buttonCancel = (Button) layout.findViewById(R.id.buttonCancelSaveCustomer);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    private void onCustomersFind(String letters) {
        // quotes are doubled so the search text stays inside the SQL literal
        if (letters != null) {
            letters = letters.replace("'", "''");
        }
        // The search condition joins the current filter with "and", or starts a new where clause.
        // With no filter and letters "ab" the tail becomes " where name || code || address like
        // '%ab%' order by name".
        String searchQuery = getFilterQuery();
        if (!searchQuery.isEmpty()) {
            searchQuery += " and ";
        } else {
            searchQuery = " where ";
        }
        if (isCustomerVisit) {
            query = "select t0._id,t0.short_name,t0.name,t0.region,t0.code,t0.address,ifnull(t1._id,0) AS visit from customers as t0 " +
                    " left join customervisits as t1 on t1.customer_id=t0._id and strftime('%Y-%m-%d',t1.visit_date)='" + cur_date + "'"
                    + searchQuery + "name || code || address like '%" + letters + "%' order by name";
        } else {
            query = "select _id,short_name,name,region,code,address,0 AS visit from customers " +
                    searchQuery + "name || code || address like '%" + letters + "%' order by name";
        }
        onUpdateRow();
    }

    /**
     * Opens a multi-choice dialog of regions; the positive button saves the chosen regions as
     * filterQuery and reloads the list.
     */
    public void getSortedbyRegions_Click(View v) {

        // The region list is built once and kept in the fields, and chekedItems is not changed
        // afterwards, so each opening starts with every box unchecked.
        if (this.items == null) {
            Cursor rdr = GetDataManager().GetCursor("select region from customers order by region");

            this.items = new ArrayList<>();
            chekedItems = new ArrayList<>();

            this.items.add(getResources().getString(R.string.all));
            chekedItems.add(false);

            if (rdr.moveToFirst()) {
                do {
                    String region = rdr.getString(0);

                    // The cursor is ordered by region and contains skips repeats, so each region
                    // appears once after the "all" entry.
                    if (!items.contains(region)) {
                        chekedItems.add(false);
                        this.items.add(region);
                    }
                } while (rdr.moveToNext());
            }

            rdr.close();
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
        // Selections are collected afresh for each dialog opening.
        final ArrayList<String> checkedRegions = new ArrayList<>();

        builder.setCancelable(true)
                .setMultiChoiceItems(Functions.toCharSequence(this.items),
                        Functions.toPrimitiveArray(chekedItems),
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which, boolean isChecked) {

                                // Index 0 checks or unchecks every row and adds or removes each
                                // entry of items, index 0 included.
                                if (which == 0) {
                                    ListView checkList = ((AlertDialog) dialog)
                                            .getListView();
                                    if (isChecked) {
                                        for (int i = 0; i < items.size(); i++) {
                                            if (!checkedRegions.contains(items
                                                    .get(i))) {
                                                checkedRegions.add(items.get(i));
                                            }
                                            checkList.setItemChecked(i, true);
                                        }
                                    } else {
                                        for (int i = 0; i < items.size(); i++) {
                                            if (checkedRegions.contains(items
                                                    .get(i))) {
                                                checkedRegions.remove(items
                                                        .get(i));
                                            }
                                            checkList.setItemChecked(i, false);
                                        }
                                    }

                                } else if (isChecked) {
                                    if (!checkedRegions.contains(items
                                            .get(which))) {
                                        checkedRegions.add(items.get(which));
                                    }
                                } else if (checkedRegions.contains(items
                                        .get(which))) {
                                    checkedRegions.remove(items.get(which));
                                }
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.archeva),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Each region gets its quotes doubled and is ORed in. For A and B
                                // the loop gives " ( region='A' or region='B' or"; dropping the
                                // trailing " or" and adding "where" and ")" yields "where (
                                // region='A' or region='B')".
                                String condition = " (";
                                for (String s : checkedRegions) {
                                    condition += " region='" + (s != null ? s.replace("'", "''") : null) + "' or";
                                }

                                // With no region chosen, nothing is stored and the list stays as
                                // it was; the dialog closes either way.
                                if (!checkedRegions.isEmpty()) {
                                    condition = "where"
                                            + condition.substring(0,
                                            condition.length() - 3) + ")";
                                    // Stored under filterQuery, so getFilterQuery, and through it
                                    // later searches and group clicks, keep applying the region
                                    // filter.
                                    GetDataManager().SetParamValue("filterQuery",
                                            condition);

                                    query = "select t0._id,t0.short_name,t0.name,t0.region,t0.code,t0.address,ifnull(t1._id,0) AS visit from customers as t0 " +
                                            " left join customervisits as t1 on t1.customer_id=t0._id and strftime('%Y-%m-%d',t1.visit_date)='" + cur_date + "'"
                                            + getFilterQuery() + " order by name";
                                    onUpdateRow();
                                }
                                dialog.cancel();
                            }
                        }).create().show();
    }

    // Restart the loader to reload the list with the current query
    private void onUpdateRow() {
        // restartLoader discards the old loader and calls onCreateLoader again, so the list
        // reflects whatever query holds now.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // The loader is created from the value of query at this moment.
        return new CursorDataLoader(this, GetDataManager(), query);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor, leaving it to the loader that produced it.
        ad.swapCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> arg0) {
        // Drops the adapter's reference before the loader releases its cursor.
        ad.swapCursor(null);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing more, since the list already follows the text as it is typed.
        return false;
    }

    /**
     * Stores each new fix in mLoc; the provider callbacks are left empty.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLoc = location;
        }

        @Override
        public void onProviderDisabled(String arg0) {
        }

        @Override
        public void onProviderEnabled(String arg0) {
        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
        }
    };

    /**
     * Uses the hidden view bound to visit to colour the whole row: dark grey when visit is
     * non-zero, otherwise transparent. Both branches set the colour, so a reused row view gets the
     * right state, and true stops the visit number being written as text.
     */
    SimpleCursorAdapter.ViewBinder vCustBinder = new SimpleCursorAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (view != null && view.getId() == R.id.cust_list_txtHidden) {
                boolean isVisited = cursor.getInt(cursor.getColumnIndex("visit")) != 0;
                ((View) view.getParent()).setBackgroundColor(isVisited ? Color.parseColor("#524E50") : Color.TRANSPARENT);

                return true;
            }
            return false;
        }

    };

    /**
     * Shows a progress dialog while SyncModule sends latitude, longitude and the customer id, then
     * dismisses it; the result is not used.
     */
    private class SendCoordinates extends AsyncTask<Double, Void, Boolean> {

        private ProgressDialog Dialog = new ProgressDialog(CustomersActivity.this, R.style.FinaDialog);

        @Override
        protected Boolean doInBackground(Double... v) {
            try {
                // The parameters arrive in the order sendCoordinates passes them: latitude,
                // longitude, customer id.
                return new SyncModule(GetDataManager(), CustomersActivity.this).SyncGpsCoordinates(
                        v[0], v[1], v[2]);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached only after an exception, so onPostExecute gets null and just dismisses the
            // dialog.
            return null;
        }

        @Override
        protected void onPreExecute() {
            this.Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            this.Dialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            this.Dialog.dismiss();
        }
    }

    /**
     * Sends the new customer's fields through SyncModule behind a progress dialog and reports the
     * outcome as a toast.
     */
    private class SendNewCustomer extends AsyncTask<ArrayList<String>, Void, String> {

        private ProgressDialog Dialog = new ProgressDialog(CustomersActivity.this, R.style.FinaDialog);

        @Override
        protected String doInBackground(ArrayList<String>... params) {
            try {
                return new SyncModule(GetDataManager(), CustomersActivity.this)
                        .SyncNewCustomer(params[0]);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {

            this.Dialog.setMessage(getResources().getString(
                    R.string.gtxovt_daelodot));
            this.Dialog.show();
        }

        @Override
        protected void onPostExecute(String result) {

            this.Dialog.dismiss();

            // A reply of "1" after trimming means success and reloads the list; any other text is
            // shown as-is, and null after an exception shows the failure message.
            if (result != null) {
                if (result.trim().contentEquals("1")) {
                    onUpdateRow();
                    Toast.makeText(CustomersActivity.this, getString(R.string.myidveli_daemata),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(CustomersActivity.this, result,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(CustomersActivity.this,
                        getString(R.string.myidvelis_damateba_ver_moxerxda),
                        Toast.LENGTH_LONG).show();
            }

        }

    }


    /**
     * Looks up a customer name by code through RSService with no progress dialog; it returns null
     * when the service is disabled.
     */
    private class RSGetCustomerCode extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            RSService rs = new RSService(GetDataManager());
            // Initialize and updateServiceData run before isEnabled is checked, in that order.
            rs.Initialize("0");
            rs.updateServiceData();

            if (rs.isEnabled()) {
                return rs.GetCustomer(params[0]);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A found name fills the name field and hides the keyboard; null leaves the dialog as
            // it is.
            if (result != null) {
                editTxtName.setText(result);
                ShowHideKeyboard(false, editTxtCode);

            }
        }
    }

}
