/*
 * Lets the user browse product groups and pick products with quantities from stock for an order,
 * handing the chosen lines back to the caller. onCreate reads settings and opens a start group;
 * FillGroups lists the group rows and calls FillProducts for the products in that group, and
 * clicking a group row repeats this. Clicking a product opens a calculator dialog whose OK button
 * checks the value and passes it to returnData. returnData updates the shared `array` basket and
 * sets it as the activity result. The `array` list is also read by the row binder to highlight
 * picked rows. Typing in the filter box runs a text search through onProductFind.
 */
package fina.app.main;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import utils.Functions;

public class StoreOrderProductsActivity extends CustomTitle {

    /**
     * The product list. Its rows are what selected_View points at and what the calculator reads
     * its values from.
     */
    public  ListView lvMain;
    public  ListView lvGroups;
    EditText txtProductFilter;

    private Cursor cursor;

    /**
     * Adapter for the group list. FillGroups replaces it every time the user moves to another
     * group.
     */
    public SimpleCursorAdapter gr_adapter;
    private SimpleCursorAdapter adapter;

    /**
     * SQL condition on t0.group_id used by the text search. Only ProductsFilter_Click assigns it,
     * so once it is set, later group changes do not rebuild it.
     */
    private String m_FilterWhereClause="";
    private boolean isShowGroups;

    /**
     * Currently open group id. onCreate overwrites this starting value from the "groupID" setting,
     * and clicks on the group list update it.
     */
    int cur_group=11;

    /**
     * Either "Amount" or another mode name. The OK button and returnData use it to decide whether
     * the calculator result is a quantity or a price.
     */
    String calcSign;
    String group_oper;


    public boolean isOrderMinus = false;

    /**
     * Basket of picked lines. Each map holds "prod_id", "name", "price" and "amount" as strings.
     * It is taken from the "cur_array" extra only while still null, and it is returned in the
     * result under "data".
     */
    ArrayList<HashMap<String, String>> array= null;

    public String CodeAndName = "0";//"0" shows the name only, otherwise code and name

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activty_storeordersproducts);
        setHeaderTitle(getResources().getString(R.string.sasaqonlo_sia));

        lvMain = findViewById(R.id.listViewProducts);
        lvGroups=findViewById(R.id.listViewProductGroups);
        txtProductFilter = findViewById(R.id.txtProductFilter);
        txtProductFilter.addTextChangedListener(product_find);

        // A setting of "1" shows the direct subgroups of a group and only that group's products.
        // Any other value shows a single back row and the products of the whole subtree.
        isShowGroups=GetDataManager().GetParamValue("showGroups").contentEquals("1");

        CodeAndName = GetDataManager().GetParamValue("CodeAndName");

        isOrderMinus = GetDataManager().GetParamValue("OrderMinus").contentEquals("1");

        cur_group = Integer.valueOf(GetDataManager().GetParamValue("groupID"));

        group_oper = GetDataManager().GetParamValue("GroupsOper");

        // The start group is allowed when GroupsOper is empty or its comma list contains the
        // group. For example, with GroupsOper "12,15" and groupID 11, the start group falls back
        // to 10.
        Boolean isGroupOper= (!group_oper.isEmpty() && !Functions.arrayContains(group_oper.split(","),String.valueOf(cur_group)))?false:true;

        cur_group = (isGroupOper)?cur_group:10;

        FillGroups(cur_group, GetDataManager().GetStringValue("select path from productgroups where _id="+cur_group,null));
    }

    /**
     * The group list and the product list share the single `cursor` field. This stops the activity
     * managing the previous cursor before the new query result takes its place.
     */
    private void refreshCursor (String expr){
        if (cursor != null) {
            this.stopManagingCursor(cursor);
        }
        cursor=GetDataManager().GetCursor(expr);
        this.startManagingCursor(cursor);
    }

    /**
     * Group 10 is handled as the top level. There the listing shows either the children of 10 or
     * exactly the ids in GroupsOper. In the collapsed mode (showGroups not "1"), `_id_str`
     * collects every group whose path starts with group_path, giving ids with a leading comma such
     * as ",11,14,20".
     */
    private void FillGroups(long group_id,String group_path){
        String[] from = new String[] {"img","name"};
        int[] to = new int[] {R.id.imgViewGroupList,R.id.txt_group_listName};

        String _id_str="";

        if (group_id > 0) {

            if(!isShowGroups){

                if(group_id != 10){
                    // This gives a single back row whose _id is the parent id. Clicking it
                    // therefore opens the parent group, using the same click handler as any other
                    // row.
                    refreshCursor("select parent_id as _id,('... ' || name) as name,'img' as img from productgroups where _id="+group_id+"  order by _id asc");

                    Cursor pat = GetDataManager().GetCursor("select _id from productgroups where path like '" + group_path + "%'");

                    if (pat.moveToFirst()) {
                        do {
                            _id_str=_id_str+","+String.valueOf(pat.getInt(0));

                        } while (pat.moveToNext());
                    }
                    pat.close();

                }else {
                    refreshCursor("select _id,name,'img' as img from productgroups where "+((group_oper.isEmpty())?"parent_id="+group_id : " _id in ("+group_oper+")")+"  order by _id asc");
                }
            }else {
                if(group_id != 10) {
                    // The union adds a "..." row carrying the parent id. vBinder shows it with the
                    // open-folder icon.
                    refreshCursor("select _id,name,'img' as img from productgroups where parent_id=" + group_id+ " union select parent_id as _id,'...' as name,'img' as img  from productgroups where _id="+group_id+"  order by _id asc");
                }else {
                    refreshCursor("select _id,name,'img' as img from productgroups where "+((group_oper.isEmpty())?"parent_id="+group_id : " _id in ("+group_oper+")")+" order by _id asc");
                }

            }
        } else{
            // For ids of zero or below, only child groups are listed, with no img column.
            // `_id_str` stays empty, so in collapsed mode no products are shown.
            refreshCursor("select _id,name from productgroups where parent_id="+ group_id);
        }

        gr_adapter = new SimpleCursorAdapter(this, R.layout.groups_list, cursor, from, to);
        gr_adapter.setViewBinder(vBinder);
        lvGroups.setAdapter(gr_adapter);

        FillProducts(group_id,_id_str);

        lvGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long group_id) {

                cur_group = (int) group_id;

                String prod_path = GetDataManager().GetStringValue("select path from productgroups where _id="+group_id,null);

                FillGroups(group_id,prod_path);
            }
        });
    }

    /**
     * In collapsed mode an empty id list means there is nothing to filter on, for example at the
     * top level 10. The list then gets an adapter with no cursor, which clears it.
     */
    private void FillProducts(long group_id, String group_paths) {

        String[] viewsFrom = new String[]{"_id","name","amount","bort_amount"};
        int[] viewsTo = new int[]{R.id.txt_prod_listHidden,R.id.txt_prod_listName,R.id.txt_prod_listPrice,R.id.txt_prod_listAmount};

        if (!isShowGroups && group_paths.isEmpty()) {
            adapter = new SimpleCursorAdapter(this,R.layout.products_list, null, viewsFrom, viewsTo);
            lvMain.setAdapter(adapter);
            return;
        }

        // substring(1) removes the leading comma that FillGroups adds before each id.
        String _sql_cond_digit=(isShowGroups)?"t0.group_id="+group_id:"t0.group_id IN ("+group_paths.substring(1)+")";


        int prc_id = 2;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("PRICE")) {
                prc_id = extras.getInt("PRICE");
            }

            // The basket is taken from the extras only once. Later calls keep the copy that the
            // user has been editing.
            if(array==null) {
                array = (ArrayList<HashMap<String, String>>) extras.get("cur_array");
            }

            String contr_id = extras.getString("CONTR_ID");

             // The "amount" column goes to the price text view. The available stock (bort_amount
             // minus reserved cur_amount in productsout_rest) goes to the amount text view. That
             // amount text is what ProductCalcValidate compares against. Products are only listed
             // when intent extras exist.
             refreshCursor("select t0._id,(case '"+CodeAndName+"' when '0' then t0.name else t0.code || ' - ' || t0.name end) as name,  (t0.bort_amount - ifnull((select sum(t2.cur_amount) from productsout_rest as t2 where t2.product_id=t0._id),0)) as bort_amount,t0.amount  from products as t0 where "+_sql_cond_digit
                        +" and t0.amount > 0 order by t0.name");

            adapter = new SimpleCursorAdapter(this,R.layout.products_list, cursor, viewsFrom, viewsTo);
            adapter.setViewBinder(vProdBinder);

            lvMain.setAdapter(adapter);

            lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int position, long prod_id) {
                    // The clicked row and its id are stored in fields, because the calculator
                    // dialog's buttons act on them after this handler returns.
                    selected_id = prod_id;
                    selected_View = v;

                    GetCalculator("Amount");
                }
            });
        }
    }

    public  long selected_id;
    public  View selected_View;

    /**
     * In "Summ" mode, the entered value becomes the price of every basket line with this product
     * id, and the method returns without refreshing the list or setting a result. In any other
     * mode, the first line with this id gets the new amount. If no line exists, a new one is
     * added, priced from price list 3 and named from the row's visible text.
     */
    private void returnData(View localView,long product_id) {
        Intent resultIntent = new Intent();

        String product_count =((EditText) calc_layout.findViewById(R.id.txt_calc_res)).getText().toString();

        Boolean isEdit=false;

        if(calcSign.contentEquals("Summ")) {
            for (HashMap<String, String> elem : array) {
                if (Integer.valueOf(elem.get("prod_id")) == (int) product_id) {
                    elem.put("price", product_count);
                }
            }
            return;
        }else {
            for (HashMap<String, String> elem : array) {
                if (elem.get("prod_id").contentEquals(String.valueOf(product_id))) {
                    elem.put("amount", product_count);
                    isEdit=true;
                    break;
                }
            }

            if(!isEdit) {
                HashMap<String, String> tmp = new HashMap<String, String>();

                double prod_p = GetDataManager().getDoubleValue("select manual_val from productprices where product_id="+product_id+" AND price_id=3 limit 1", null);

                TextView et = localView.findViewById(R.id.txt_prod_listName);
                tmp.put("name", et.getText().toString());
                tmp.put("price", String.valueOf(prod_p));
                tmp.put("prod_id", String.valueOf(product_id));
                tmp.put("amount", product_count);
                array.add(tmp);
            }
        }

        // Redrawing the list reruns vProdBinder, so a newly added product's row gets its
        // highlight.
        adapter.notifyDataSetChanged();

        // The whole basket is set as the result each time, so the caller receives the latest state
        // whenever the activity ends.
        resultIntent.putExtra("data", array);
        setResult(RESULT_OK, resultIntent);
    }

    SimpleCursorAdapter.ViewBinder vProdBinder = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor data, int columnIndex) {
            // Only the hidden id view is handled here. Returning true stops the adapter from
            // writing the id into it. The other views return false and get the adapter's normal
            // text binding.
            if (view != null && view.getId() == R.id.txt_prod_listHidden) {

                // A product is marked picked when any basket entry's "prod_id" equals this row's
                // _id. The binder therefore needs `array` to be non-null.
                String tp_id = data.getString(data.getColumnIndex("_id"));

                Boolean isInArray = false;

                for (HashMap<String, String> element : array) {
                    if (element.get("prod_id").contentEquals(tp_id)) {
                        isInArray = true;
                        break;
                    }
                }

                View parentRow = (View) view.getParent();
                // Transparent clears the highlight. This matters because list rows are reused for
                // other products.
                parentRow.setBackgroundColor(isInArray ? Color.parseColor("#524E50") : Color.TRANSPARENT);
                return true;
            }
            return false;
        }
    };

    SimpleCursorAdapter.ViewBinder vBinder = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor data, int columnIndex) {
            // Only a group name exactly equal to "..." gets the ic_folder icon. Every other row
            // gets ic_folder_close.
            if (view != null && view.getId() == R.id.imgViewGroupList) {
                String gr_name= data.getString(data.getColumnIndex("name"));

                if(gr_name.contentEquals("...")){
                    ((ImageView)view).setImageResource(R.drawable.ic_folder);
                }else {
                    ((ImageView)view).setImageResource(R.drawable.ic_folder_close);
                }
                return true;
            }
            return false;
        }
    };

    /**
     * With no extras, nothing is queried. ORDER "1" and "5" filter on remaining stock taken from
     * bort_amount and amount respectively, minus reserved quantities. Any other ORDER value
     * requires a row in the chosen price list. Missing ORDER lists all products with a blank
     * amount. For prices, a nonzero customer price for CONTR_ID wins; otherwise the price-list
     * value is used, and contr_id '0' always uses the price list.
     */
    private void onProductFind(String txt) {
        // quotes are doubled so the typed text stays inside the LIKE literal
        if (txt != null) {
            txt = txt.replace("'", "''");
        }
        // The price list defaults to 3 when the extras carry no PRICE.
        int prc_id= 3;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("PRICE")) {
                prc_id= extras.getInt("PRICE");
            }

            if (extras.containsKey("ORDER")) {
                String contr_id = extras.getString("CONTR_ID");
                if (contr_id != null) {
                    contr_id = contr_id.replace("'", "''");
                }

                if (extras.get("ORDER").equals("1")) {
                    // When code and name are both shown, the search matches against name followed
                    // by code. This means typing part of a product code also finds the product.
                    refreshCursor("select t0._id,(case '"+CodeAndName+"' when '0' then t0.name else t0.code || ' - ' || t0.name end) as name,(case '"+contr_id+"' when '0' then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id="+prc_id+" and t1.product_id=t0._id),0.0)  else (case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id='"+contr_id+"' and t3.prod_id=t0._id),0.0) when 0.0 then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id="+prc_id+" and t1.product_id=t0._id),0.0)  else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id='"+contr_id+"' and t3.prod_id=t0._id),0.0) end) end) as price,  (t0.bort_amount - ifnull((select sum(t2.cur_amount) from productsout_rest as t2 where t2.product_id=t0._id),0)) as amount,t0.unit_id  from products as t0 where "+m_FilterWhereClause
                            +" and (t0.bort_amount - ifnull((select sum(t2.cur_amount) from productsout_rest as t2 where t2.product_id=t0._id),0)) > 0 and (case '"+CodeAndName+"' when '0' then t0.name else t0.name || t0.code end) like '%" +txt+ "%' order by t0.name");
                }else if(extras.get("ORDER").equals("5")){
                    refreshCursor("select t0._id,(case '"+CodeAndName+"' when '0' then t0.name else t0.code || ' - ' || t0.name end) as name,(case '"+contr_id+"' when '0' then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id="+prc_id+" and t1.product_id=t0._id),0.0)  else (case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id='"+contr_id+"' and t3.prod_id=t0._id),0.0) when 0.0 then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id="+prc_id+" and t1.product_id=t0._id),0.0)  else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id='"+contr_id+"' and t3.prod_id=t0._id),0.0) end) end) as price,  (t0.amount - ifnull((select sum(t2.cur_amount) from productsout_rest as t2 where t2.product_id=t0._id),0)) as amount,t0.unit_id  from products as t0 where "+m_FilterWhereClause
                            +" and (t0.amount - ifnull((select sum(t2.cur_amount) from productsout_rest as t2 where t2.product_id=t0._id),0)) > 0 and (case '"+CodeAndName+"' when '0' then t0.name else t0.name || t0.code end) like '%" +txt+ "%' order by t0.name");
                }else {
                    refreshCursor("select t0._id,(case '"+CodeAndName+"' when '0' then t0.name else t0.code || ' - ' || t0.name end) as name,(case '"+CodeAndName+"' when '0' then t0.name else t0.code || ' - ' || t0.name end) as name,(case '" + contr_id + "' when '0' then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + prc_id + " and t1.product_id=t0._id),0.0)  else (case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id='" + contr_id + "' and t3.prod_id=t0._id),0.0) when 0.0 then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + prc_id + " and t1.product_id=t0._id),0.0)  else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id='" + contr_id + "' and t3.prod_id=t0._id),0.0) end) end) as price,t0.amount as amount," +
                            "t0.unit_id from products as t0 left join productprices as t1 on t1.product_id=t0._id where "+m_FilterWhereClause+" and t1.price_id=" + prc_id + " and t0.amount > 0 and (case '"+CodeAndName+"' when '0' then t0.name else t0.name || t0.code end) like '%"+txt+"%' order by t0.name");
                }

            } else {
                refreshCursor("select t0._id,(case '"+CodeAndName+"' when '0' then t0.name else t0.code || ' - ' || t0.name end) as name,ifnull(t1.manual_val,0.0) as price,'' as amount,t0.unit_id from products as t0 left join productprices as t1 on t1.product_id=t0._id where "+m_FilterWhereClause+" and t1.price_id=" + prc_id + " and (case '"+CodeAndName+"' when '0' then t0.name else t0.name || t0.code end) like '%"+txt+"%' order by t0.name");
            }

             // The search results map the price column to the price view and the amount to the
             // amount view. This differs from FillProducts, which puts the stock amount into the
             // price view.
             String[] viewsFrom = new String[]{"_id", "name", "price", "amount"};
             int[] viewsTo = new int[]{R.id.txt_prod_listHidden, R.id.txt_prod_listName, R.id.txt_prod_listPrice, R.id.txt_prod_listAmount};

             adapter = new SimpleCursorAdapter(this,R.layout.products_list, cursor, viewsFrom, viewsTo);
             adapter.setViewBinder(vProdBinder);

             lvMain.setAdapter(adapter);
        }
    }

    TextWatcher product_find = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable editable) {

            // Typing before the filter button is pressed builds the clause the button builds; with
            // no rows the button builds none, and there is nothing to search in.
            if (m_FilterWhereClause.isEmpty()) ProductsFilter_Click(txtProductFilter);
            if (!m_FilterWhereClause.isEmpty())
                onProductFind(Functions.getLetters(editable.toString(),getApplicationContext()));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * This does nothing while the product list is empty. Otherwise it builds the same group
     * condition that FillProducts uses for cur_group, either the single group or its whole path
     * subtree. It then focuses the filter box and opens the keyboard.
     */
    public void ProductsFilter_Click(View view) {

        if (lvMain.getAdapter().getCount() > 0) {

            String _sql_cond_digit="";

            Cursor pat = GetDataManager().GetCursor("select _id from productgroups where path like '" + GetDataManager().GetStringValue("select path from productgroups where _id="+cur_group,null) + "%'");

            if (pat.moveToFirst()) {
                do {
                    _sql_cond_digit=_sql_cond_digit+","+String.valueOf(pat.getInt(0));

                } while (pat.moveToNext());
            }
            pat.close();

            // In collapsed mode, substring(1) drops the leading comma from the collected id list.
            _sql_cond_digit=(isShowGroups)?"t0.group_id="+cur_group:"t0.group_id IN ("+_sql_cond_digit.substring(1)+")";

            m_FilterWhereClause=_sql_cond_digit;
            txtProductFilter.requestFocus();

            ShowHideKeyboard(true, txtProductFilter);
        }
    }

    /**
     * Adds up price times amount over the basket. For example, 2.5 × 3 plus 1.2 × 2 gives 9.90,
     * which is formatted as "9.90".
     */
    private  String  getCurSumm(){
        double sm=0;

        for (HashMap<String, String> item : array) {
            double prc = Double.valueOf(item.get("price"))*Double.valueOf(item.get("amount"));
            sm=sm+prc;
        }

        return new DecimalFormat("#0.00").format(sm);
    }

    public View calc_layout;

    /**
     * Builds the calculator dialog for the selected row. It fills in the product name, the current
     * total, and either the row's amount as a caption or, in price mode, the row's price as both
     * caption and starting value. The OK button checks the value before it is saved.
     */
    private void GetCalculator(String calc_sign){
        calcSign=calc_sign;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The buttons and CalcNumberClick look up their views through `calc_layout`, so it must be
        // assigned before the dialog is shown.
        calc_layout = inflater.inflate(R.layout.calculator, (ViewGroup) findViewById(R.id.calc_layout), true);

        final EditText etext = (EditText) calc_layout.findViewById(R.id.txt_calc_res);

        TextView cur_prc_title = (TextView) calc_layout.findViewById(R.id.txt_calc_amountCount);
        if (cur_prc_title != null) {

            if(calc_sign=="Amount") {
                TextView o = (TextView) selected_View.findViewById(R.id.txt_prod_listAmount);
                cur_prc_title.setText(o.getText());
            }else{
                TextView o = (TextView) selected_View.findViewById(R.id.txt_prod_listPrice);
                cur_prc_title.setText(o.getText());

                TextView prc_title = (TextView) calc_layout.findViewById(R.id.txt_calc_Title);
                prc_title.setText(getResources().getString(R.string.grid_cust_order_hPrice) + ": ");

                etext.setText(o.getText());
            }

            TextView txt = (TextView) calc_layout.findViewById(R.id.txt_calc_prodName);
            TextView p = (TextView) selected_View.findViewById(R.id.txt_prod_listName);
            txt.setText(p.getText());
        }

        LinearLayout panel = (LinearLayout) calc_layout.findViewById(R.id.calcAmountProductsSummTitle);
        panel.setVisibility(View.VISIBLE);

        TextView txt1 = (TextView) calc_layout.findViewById(R.id.txt_curProdsSumm_count);
        txt1.setText(getResources().getString(R.string.grid_full_sum_title)+getCurSumm());

        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.FinaAlertDialog);
        builder.setView(calc_layout);

        final  AlertDialog alert = builder.create();

        alert.show();

        Button btnClose = (Button) calc_layout.findViewById(R.id.calc_btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                alert.dismiss();
            }
        });

        Button btnClear = (Button) calc_layout.findViewById(R.id.calc_btn_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                String str = etext.getText().toString();

                if(!str.isEmpty()) {

                    // Removes the last character. When nothing remains, the value becomes "0", so
                    // "12" turns into "1" and then into "0".
                    String s = str.substring(0, str.length() - 1);
                    s=(s.isEmpty()) ? "0":s;

                    etext.setText(s);
                }
            }
        });

        Button btnCleAll = (Button) calc_layout.findViewById(R.id.calc_btn_c);
        btnCleAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                etext.setText("0");
            }
        });

        Button btnOk = (Button) calc_layout.findViewById(R.id.calc_btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The dialog is only closed and the value saved after it passes validation. When
                // validation fails, a toast is shown and the dialog stays open.
                if(calcSign=="Amount") {
                    if(!ProductCalcValidate()){
                        return;
                    }
                }else if(!PriceCalcValidate()){
                    return;
                }
                alert.dismiss();
                returnData(selected_View,selected_id);
            }
        });
    }

    /**
     * Appends the pressed button's label to the calculator value. A leading "0" is replaced by the
     * digit ("0" then "5" gives "5"). A second "." is ignored, and "0" followed by "." gives "0.".
     */
    public void CalcNumberClick(View v) {

        EditText etext = (EditText) calc_layout.findViewById(R.id.txt_calc_res);
        String txt = etext.getText().toString();

        Button item = (Button)v;
        String digit = item.getText().toString();

        if(digit.contentEquals(".")){
            if(txt.contains(".")){
                return;
            }
            txt=txt+digit;

        }else {
            txt=(txt.contentEquals("0"))
                    ?digit
                    :txt+digit;
        }

        etext.setText(txt);

    }

    /**
     * A quantity of zero is always rejected. For ORDER values other than "5", a quantity above the
     * row's shown stock is also rejected, unless OrderMinus is "1" and ORDER is "2". For example,
     * with stock 4 an entry of 5 fails. Without an ORDER extra there is no stock check.
     */
    private boolean ProductCalcValidate(){

        double res=Double.valueOf(((EditText) calc_layout.findViewById(R.id.txt_calc_res)).getText().toString());
        double existed = Functions.tryDoubleParse(((TextView) selected_View.findViewById(R.id.txt_prod_listAmount)).getText().toString());

        if(res==0){
            Toast.makeText(StoreOrderProductsActivity.this,R.string.ricxvi_arascoria,Toast.LENGTH_SHORT).show();
            return false;
        }

        Bundle extras = getIntent().getExtras();

          if (extras != null && extras.containsKey("ORDER") && !extras.get("ORDER").equals("5")) {
                if(!isOrderMinus || !extras.get("ORDER").equals("2")) {
                    if (res > existed) {
                        Toast.makeText(StoreOrderProductsActivity.this, R.string.mititebuli_nashti_agemateba_arsebul_nashts, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
          }

          return true;
    }

    /**
     * Price mode only rejects zero. There is no upper bound.
     */
    private Boolean PriceCalcValidate(){

        double res=Double.valueOf(((EditText) calc_layout.findViewById(R.id.txt_calc_res)).getText().toString());

        if(res==0){
            Toast.makeText(StoreOrderProductsActivity.this,R.string.ricxvi_arascoria,Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}
