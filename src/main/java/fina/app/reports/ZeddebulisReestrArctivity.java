/*
 * Shows a register of rows, each with number, customer and amount, for a date range, and prints
 * them as a report built from XML. onCreate fills both date fields with today's date and runs one
 * GetZeddebulisReestri task. After that, a text change in either field starts a new task with both
 * dates joined by ";". The task loads rows through SyncModule off the main thread, and
 * onPostExecute keeps them in array and rebinds the list. The print menu item turns the rows of
 * the last completed load into an XML document with an items block and a static summary block, and
 * hands it to Functions for building and printing.
 */
package fina.app.reports;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import fina.app.main.CustomTitle;
import fina.app.main.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

public class ZeddebulisReestrArctivity extends CustomTitle {

    private ListView lvZeddebulisReestr;
    private SimpleAdapter adapter;

    private TextView DateFrom;
    private TextView DateTo;

    private ArrayList<HashMap<String, Object>> array;


    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.zeddebulis_reestr);
        setHeaderTitle(getResources().getString(R.string.zeddebulis_reestri));

        lvZeddebulisReestr = (ListView) findViewById(R.id.lvZeddebulisReestr);

        Calendar currDate = Calendar.getInstance();

        DateFrom = (TextView) findViewById(R.id.edit_txt_StartDate);
        DateTo = (TextView) findViewById(R.id.edit_txt_EndDate);


        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        DateTo.setText(df.format(currDate.getTime()));

        DateTo.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields are read at the moment of the change, so a new end date reloads with
                // the current start date. Joining them into one string keeps the task to a single
                // parameter, which doInBackground splits back into start and end.
                new GetZeddebulisReestri().execute(new String[]{DateFrom.getText().toString() + ";" + DateTo.getText().toString()});

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // DateTo was filled before its watcher existed, and DateFrom is filled here before its own
        // watcher is added. Neither setText starts a task, so only the execute at the end of
        // onCreate does the first load.
        DateFrom.setText(df.format(currDate.getTime()));
        DateFrom.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Same reload as the DateTo watcher, triggered when the start date changes.
                new GetZeddebulisReestri().execute(new String[]{DateFrom.getText().toString() + ";" + DateTo.getText().toString()});

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        new GetZeddebulisReestri().execute(new String[]{DateFrom.getText().toString() + ";" + DateTo.getText().toString()});

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.print_menu, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the print item is handled here; any other item goes to the superclass.
        if (id == R.id.print_report) {
            onPrintReport();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the report's XML in memory. The data root holds items, with one item per row in list
     * order, and static, with the total, distributor name and date label. Any exception, for
     * example a row missing num, customer or amount, is printed and ends the method without
     * printing.
     */
    private void onPrintReport() {

        try {
            DocumentBuilder builder = DocumentBuilderFactory
                    .newInstance().newDocumentBuilder();
            org.w3c.dom.Document doc = builder.newDocument();
            /*Main data block*/
            org.w3c.dom.Element mainRootElement = doc.createElement("data");
            doc.appendChild(mainRootElement);
            org.w3c.dom.Element zedItems = doc.createElement("items");
            mainRootElement.appendChild(zedItems);
            double sum = 0;
            for (int i = 0; i < array.size(); i++) {
                org.w3c.dom.Element zedItem = doc.createElement("item");
                zedItems.appendChild(zedItem);

                org.w3c.dom.Element iteration = doc.createElement("iter");
                // iter is a 1-based position, so the third row gets 3.
                iteration.appendChild(doc.createTextNode(String.valueOf(i + 1)));
                zedItem.appendChild(iteration);

                org.w3c.dom.Element num = doc.createElement("num");
                // The row values are written as their toString text, so the report shows them as
                // stored in the row map.
                num.appendChild(doc.createTextNode(array.get(i).get("num").toString()));
                zedItem.appendChild(num);

                org.w3c.dom.Element customer = doc.createElement("customer");
                customer.appendChild(doc.createTextNode(array.get(i).get("customer").toString()));
                zedItem.appendChild(customer);

                org.w3c.dom.Element amount = doc.createElement("amount");
                amount.appendChild(doc.createTextNode(array.get(i).get("amount").toString()));
                zedItem.appendChild(amount);

                // amount must parse as a double; amounts 10 and 2.5 add up to 12.5, written into
                // summ as "12.50".
                sum = sum + Double.valueOf(array.get(i).get("amount").toString());

            }
            org.w3c.dom.Element statics = doc.createElement("static");
            mainRootElement.appendChild(statics);
            org.w3c.dom.Element summ = doc.createElement("summ");
            summ.appendChild(doc.createTextNode(new DecimalFormat("#0.00").format(sum)));
            statics.appendChild(summ);
            org.w3c.dom.Element distributor = doc.createElement("distributor");
            // Double quotes in the stored distributor name are turned into spaces before it goes
            // into the XML.
            distributor.appendChild(doc.createTextNode(GetDataManager().GetParamValue("DistrName").replace('"', ' ')));
            statics.appendChild(distributor);

            org.w3c.dom.Element curDate = doc.createElement("cur_date");

            String dateText;

            // Different dates give a "from - to" label and equal dates a single date. In both
            // cases dashes become slashes, so the yyyy-MM-dd text set in onCreate prints in slash
            // form.
            if (!DateTo.getText().toString().contentEquals(DateFrom.getText().toString()))
                dateText = DateFrom.getText().toString().replace('-', '/') + " - " + DateTo.getText().toString().replace('-', '/');
            else
                dateText = DateTo.getText().toString().replace('-', '/');
            curDate.appendChild(doc.createTextNode(dateText));
            statics.appendChild(curDate);

            // The built report and the register title are passed on together for printing.
            Functions.onPrint(this, Functions.creatSpecReport(this, doc, "zeddebulis_reestr"), getString(R.string.zeddebulis_reestri));
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Both click handlers share one dialog helper and differ only in the field passed, which
     * decides which watcher reacts.
     */
    public void edit_txt_StartDate_Click(View v) {
        showPayDate(DateFrom);
    }

    public void edit_txt_EndDate_Click(View v) {
        showPayDate(DateTo);
    }

    private void showPayDate(TextView date) {
        DialogsForAll dlg = new DialogsForAll(this, GetDataManager());
        dlg.ShowDateTimeDialog(getResources().getString(R.string.tarigi), date);
    }

    private void refreshData() {

        String[] from = new String[]{"num", "customer", "amount"};
        int[] to = new int[]{R.id.summ_in_list_txtDate, R.id.summ_in_list_txtCustomer, R.id.summ_in_list_txtAmount};
        // Maps num, customer and amount of each row to three views of summ_in_list, so num fills
        // the view whose id ends in txtDate.
        adapter = new SimpleAdapter(this, array, R.layout.summ_in_list, from, to);
        lvZeddebulisReestr.setAdapter(adapter);
    }

    private ArrayList<HashMap<String, Object>> getData(String stardDate, String endDate) {
        // Both dates are passed on as the text shown in the fields, without parsing here.
        return new SyncModule(GetDataManager(), this).getZeddebulisReestri(stardDate, endDate);
    }

    private class GetZeddebulisReestri extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {

        /**
         * Created with the task, so each execution has its own progress dialog.
         */
        private ProgressDialog Dialog = new ProgressDialog(ZeddebulisReestrArctivity.this, R.style.FinaDialog);

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... params) {
            try {
                // A parameter without a second part after ";" leaves dates with one element.
                // Reading dates[1] then throws, and the catch turns that into null and a toast.
                String[] dates = params[0].split(";");
                // Each task hands its own rows to onPostExecute, which keeps them in the array
                // field that refreshData shows.
                return getData(dates[0], dates[1]);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            Dialog.show();
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
            Dialog.dismiss();
            if (result != null) {
                array = result;
                refreshData();
            } else {
                // On failure the previous array and list stay as they were.
                Toast.makeText(ZeddebulisReestrArctivity.this, getResources().getString(R.string.chamotirtva_ver_shesrulda), Toast.LENGTH_LONG).show();
            }

        }
    }
}
