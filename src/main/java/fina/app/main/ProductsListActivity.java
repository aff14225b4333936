/*
 * Shows a product catalogue that the user browses by product group and can search, and in order
 * mode collects per-product amounts or prices through a calculator dialog and returns the chosen
 * list as the activity result. onCreate reads settings and calls FillGroups, which fills the group
 * list and then calls FillProducts. FillProducts builds mProductsQuery and either starts loader 0
 * on the first load or restarts it afterwards. The loader callbacks wrap mProductsQuery in a
 * CursorDataLoader and swap the result into the product adapter, so the query must be assigned
 * before the loader starts or restarts. Tapping a product opens GetCalculator; its OK button
 * validates the entry and calls returnData, which edits the shared list `array` that the row
 * binder reads to highlight chosen products.
 */
package fina.app.main;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import utils.CursorDataLoader;
import utils.Functions;

public class ProductsListActivity extends CustomTitle implements
		LoaderManager.LoaderCallbacks<Cursor>,SearchView.OnQueryTextListener {

	/**
	 * Product-row adapter, created once on the first load with a null cursor; the loader callbacks
	 * supply and replace its cursor.
	 */
	private SimpleCursorAdapter adapter;
	/**
	 * Rebuilt on every FillGroups call around the newly queried group cursor.
	 */
	public SimpleCursorAdapter gr_adapter;

	/**
	 * Cursor behind the group list; FillGroups closes the previous one before it opens the next.
	 */
	private Cursor cursor;
	public ListView lvMain;
	public ListView lvGroups;

	/**
	 * Calculator view of the open dialog; returnData, CalcNumberClick and both validators read
	 * txt_calc_res from it, so GetCalculator must have run first.
	 */
	public View calc_layout;
	/**
	 * True: the group list drills down one level at a time and products match only the current
	 * group. False: products of the current group and all its descendants are listed together.
	 */
	private boolean isShowGroups;
	/**
	 * Row last tapped in the product list; ProductCalcValidate reads the available amount from its
	 * amount text.
	 */
	public View selected_View;

    /**
     * Group whose products are shown; onCreate overwrites it from settings, and 10 is treated as
     * the root everywhere in this class.
     */
    int cur_group = 11;
    /**
     * "0" shows product names only; any other value shows "code - name" and makes search match
     * name followed by code.
     */
    public String CodeAndName = "0";
    /**
     * When set and ORDER is "2", ProductCalcValidate lets the entered amount exceed the available
     * amount.
     */
    public boolean isOrderMinus = false;
 
    private SearchView mSearchView;
    String group_oper;

	/**
	 * SQL text read by onCreateLoader; FillProducts and onProductFind rebuild it before each
	 * loader start or restart.
	 */
	private String mProductsQuery = "";
	/**
	 * Stays true until the first FillGroups finishes; FillProducts uses it to create the adapter
	 * once and to choose initLoader over restartLoader.
	 */
	private boolean mFirstProductLoad = true;
    /**
     * Chosen products, each a map with keys name, price, prod_id and amount; in order mode it
     * comes from the cur_array extra, otherwise it starts empty.
     */
    ArrayList<HashMap<String, String>> array = null;
    /**
     * Mode passed to GetCalculator; returnData writes the price when it is "Summ" and the amount
     * otherwise.
     */
    String calcSign;
    private boolean isProductSchedule = false;


    // Highlights rows of products that are already in the current list
    SimpleCursorAdapter.ViewBinder vProdBinder = new SimpleCursorAdapter.ViewBinder() {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Only the hidden id view is handled here: the row's _id is compared as text with
			// every prod_id in array, and the parent row is tinted on a match. It is set to
			// transparent otherwise because list rows are recycled. Returning true tells the
			// adapter the view is already bound, so the id text is never written into it. array is
			// assigned in FillProducts before the loader delivers rows.
			if (view != null && view.getId() == R.id.txt_prod_listHidden) {
				String code = cursor.getString(cursor.getColumnIndex("_id"));
				boolean isInList = false;
				for (HashMap<String, String> prod : array) {
					if (prod.get("prod_id").contentEquals(code)){
						isInList = true;
						break;
					}

				}
				((View)view.getParent()).setBackgroundColor((isInList)? Color.parseColor("#BCAAA4"):Color.TRANSPARENT);

				return true;
			}
			return false;
		}
	};

	SimpleCursorAdapter.ViewBinder vBinder  = new SimpleCursorAdapter.ViewBinder() {
		@Override
		public boolean setViewValue(View view, Cursor cursor,
									int columnIndex) {
			// The "..." row, which links back to the parent group, gets the open-folder icon and
			// every other group row gets the closed one. Other views return false, so the adapter
			// binds their text normally.
			if (view != null && view.getId() == R.id.imgViewGroupList) {
				if (cursor.getString(cursor.getColumnIndex("name"))
						.contentEquals("...")) {
                    ((ImageView) view)
							.setImageResource(R.drawable.ic_folder);
				} else {
                    ((ImageView) view)
							.setImageResource(R.drawable.ic_folder_close);

				}
				return true;
			}
			return false;
		}
	};


	/**
	 * Reads display and filtering settings from the data manager, then builds the group and
	 * product lists for the starting group.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.products);

		setHeaderTitle(getResources().getString(R.string.sasaqonlo_sia));
		lvMain = (ListView) findViewById(R.id.listViewProducts);
		lvGroups = (ListView) findViewById(R.id.listViewProductGroups);
		isShowGroups = GetDataManager().GetParamValue("showGroups").contentEquals("1") ? true
				: false;
        CodeAndName = GetDataManager().GetParamValue("CodeAndName");
        isOrderMinus = GetDataManager().GetParamValue("OrderMinus").contentEquals("1");
        isProductSchedule = GetDataManager().GetParamValue("schedule").contentEquals("1");
		// Integer.valueOf throws NumberFormatException if the groupID setting is not an integer,
		// so onCreate would fail.
		cur_group = Integer.valueOf(GetDataManager().GetParamValue("groupID"));
        group_oper = GetDataManager().GetParamValue("GroupsOper");
		// fall back to the root group when the configured group is not allowed
		if(!(group_oper.isEmpty()?true:Functions.arrayContains(group_oper.split(","),String.valueOf(cur_group)))){
            cur_group = 10;
        }
        // The group's path is passed so the flat mode can collect descendant groups by path
        // prefix.
        FillGroups(cur_group, GetDataManager().GetStringValue("select path from productgroups where _id="+cur_group,null));
	}

	/**
	 * Fills the group list for nodeId and then reloads products for it; path is only used in flat
	 * mode.
	 */
	private void FillGroups(long nodeId, String path) {
		String[] from = new String[] { "img", "name" };
		int[] to = new int[] { R.id.imgViewGroupList, R.id.txt_group_listName };
		String query;
		String filter = "";
		if (isShowGroups) {
			if (nodeId != 10) {
				// Children of nodeId plus one "..." row whose _id is nodeId's parent, so tapping
				// that row moves up one level.
				query = "select _id,name,'img' as img from productgroups where parent_id="
						+ nodeId
						+ " union select parent_id as _id,'...' as name,'img' as img  from productgroups where _id="
						+ nodeId + "  order by _id asc";
			} else {
                // At the root, the top level is either the children of 10 or exactly the groups
                // listed in GroupsOper.
                query = "select _id,name,'img' as img from productgroups where "+(group_oper.isEmpty()?"parent_id="+nodeId:"_id in ("+group_oper+")")+" order by _id asc";
            }
		} else {

			if (nodeId != 10) {
				// Flat mode shows only a "... name" row that leads to the parent. filter collects
				// the id of every group whose path starts with this group's path, including the
				// group itself, as a comma-prefixed list such as ",5,7".
				query = "select parent_id as _id,('... ' || name) as name,'img' as img from productgroups where _id="
						+ nodeId + "  order by _id asc";
				Cursor cursorG = GetDataManager()
						.GetCursor("select _id from productgroups where path like '"
								+ path + "%'");
				if (cursorG.moveToFirst()) {
					do {
						filter += "," + String.valueOf(cursorG.getInt(0));

					} while (cursorG.moveToNext());

				}
				cursorG.close();

			} else {
                query = "select _id,name,'img' as img from productgroups where "+(group_oper.isEmpty()?"parent_id="+nodeId:" _id in ("+group_oper+")")+"  order by _id asc";
            }
		}

		// The previous group cursor is closed here because the new adapter no longer references
		// it.
		if (cursor != null) cursor.close();
		cursor = GetDataManager().GetCursor(query);
		gr_adapter = new SimpleCursorAdapter(this, R.layout.groups_list,
				cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		gr_adapter.setViewBinder(vBinder);
		lvGroups.setAdapter(gr_adapter);

		// This runs before mFirstProductLoad is cleared, so the first call creates the product
		// adapter and initialises the loader.
		FillProducts(nodeId, filter);

		// The id passed to the listener is the row's _id, so the "..." row navigates to the parent
		// and other rows open that group. The listener is replaced on every call.
		lvGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				cur_group = (int) id;
                FillGroups(id, GetDataManager().GetStringValue("select path from productgroups where _id="+id,null));
			}
		});
		mFirstProductLoad = false;

	}

	/**
	 * Builds mProductsQuery for the group and mode, installs row listeners and loads the rows. The
	 * intent must carry extras, because bndl is used without a null check.
	 */
	private void FillProducts(long nodeId, String filter) {
        final Bundle bndl = getIntent().getExtras();
		String agentCondition;
		// Price list 3 is used unless the PRICE extra names another one.
		int PriceId = 3;
        // The adapter starts with no cursor; the loader supplies it later.
        if (mFirstProductLoad) {
			String[] from = new String[] { "_id", "name", "price", "amount","schedule" };
			int[] to = new int[] { R.id.txt_prod_listHidden,
					R.id.txt_prod_listName, R.id.txt_prod_listPrice,
					R.id.txt_prod_listAmount,R.id.txt_prod_listSchedule };
			adapter = new SimpleCursorAdapter(this, R.layout.products_list,
					null, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			adapter.setViewBinder(vProdBinder);
			lvMain.setAdapter(adapter);
		}

		if (!isShowGroups) {
			if (filter.isEmpty()) {
				agentCondition = "t0.group_id=" + nodeId;
			} else {
				// substring(1) drops the leading comma, so ",5,7" becomes "IN (5,7)".
				agentCondition = "t0.group_id IN (" + filter.substring(1) + ")";
			}
		} else {

			agentCondition = "t0.group_id=" + nodeId;
		}

		if (bndl.containsKey("PRICE")) {
			PriceId = bndl.getInt("PRICE");
		}

		if (bndl.containsKey("ORDER")) {

            // cur_array is read only while array is still null, so edits made here survive later
            // group changes.
            if(array==null)
                array = (ArrayList<HashMap<String, String>>) bndl.get("cur_array");
            // CONTR_ID is normalised to a plain integer string, or null when it is missing or not
            // numeric.
            String contrId = contrIdValue(bndl.getString("CONTR_ID"));

            if (bndl.get("ORDER").equals("1")) {
                // ORDER "1": amount is bort_amount minus the summed cur_amount in
                // productsout_rest, and only rows with a positive remainder are kept. With contrId
                // '0' the price is manual_val from the chosen price list. Otherwise the customer
                // price from customerproductsprice is used, with the list price as fallback when
                // the customer price is 0 or absent. schedule shows done_amount and its percentage
                // of the planned amount, for example 3 of 12 gives "3 (25%)".
                mProductsQuery = "select t0._id,(case '" + CodeAndName
                        + "' when '0' then t0.name else t0.code || ' - ' || t0.name end) as name," +
                        "(case '" + contrId + "' when '0' then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + PriceId + " and t1.product_id=t0._id),0.0)  else (case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="+contrId+" and t3.prod_id=t0._id),0.0) when 0.0 then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + PriceId + " and t1.product_id=t0._id),0.0)  else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="+contrId+" and t3.prod_id=t0._id),0.0) end) end) as price, " +
                        " (t0.bort_amount - ifnull((select sum(t2.cur_amount) from productsout_rest as t2 where t2.product_id=t0._id),0)) as amount,t0.unit_id, ifnull(t2.done_amount, 0) || ' (' || cast(ifnull(t2.done_amount, 0)*100/t2.amount as integer) || '%)' as schedule " +
                        " from products as t0 left join productschedules as t2 on t2.product_id=t0._id where "
                        +agentCondition
                        + " and (t0.bort_amount - ifnull((select sum(t2.cur_amount) from productsout_rest as t2 where t2.product_id=t0._id),0)) > 0 order by t0.order_by";
			} else if (bndl.get("ORDER").equals("5")){
                // ORDER "5": same price rule, but no amount, no stock filter, and rows sorted by
                // name.
                mProductsQuery="select t0._id,(case '" + CodeAndName
                        + "' when '0' then t0.name else t0.code || ' - ' || t0.name end) as name," +
                        "(case '" + contrId + "' when '0' then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + PriceId + " and t1.product_id=t0._id),0.0)  else (case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="+contrId+" and t3.prod_id=t0._id),0.0) when 0.0 then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + PriceId + " and t1.product_id=t0._id),0.0)  else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="+contrId+" and t3.prod_id=t0._id),0.0) end) end) as price, " +
                        " '' as amount,t0.unit_id, ifnull(t2.done_amount, 0) || ' (' || cast(ifnull(t2.done_amount, 0)*100/t2.amount as integer) || '%)' as schedule " +
                        " from products as t0 left join productschedules as t2 on t2.product_id=t0._id where "
                        +agentCondition+" order by t0.name";
            }else {
                // Any other ORDER value: amount is t0.amount and only products with a positive
                // amount are listed.
                mProductsQuery = "select t0._id,(case '" + CodeAndName
                        + "' when '0' then t0.name else t0.code || ' - ' || t0.name end) as name," +
                        "(case '" + contrId + "' when '0' then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + PriceId + " and t1.product_id=t0._id),0.0)  else (case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="+contrId+" and t3.prod_id=t0._id),0.0) when 0.0 then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + PriceId + " and t1.product_id=t0._id),0.0)  else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="+contrId+" and t3.prod_id=t0._id),0.0) end) end) as price,t0.amount as amount,t0.unit_id, ifnull(t2.done_amount, 0) || ' (' || cast(ifnull(t2.done_amount, 0)*100/t2.amount as integer) || '%)' as schedule " +
                        " from products as t0 left join productprices as t1 on t1.product_id=t0._id and t1.price_id=" + PriceId +
                        " left join productschedules as t2 on t2.product_id=t0._id where " + agentCondition + " and t0.amount > 0 order by t0.order_by";
            }
		} else {
            // Outside order mode the chosen list is reset to empty, so no rows are highlighted and
            // only the list price is shown.
            array = new ArrayList<>();
			mProductsQuery = "select t0._id,(case '" + CodeAndName
					+ "' when '0' then t0.name else t0.code || ' - ' || t0.name end) as name,"
					+ "ifnull(t1.manual_val,0.0) as price,'' as amount,t0.unit_id, 0 as schedule from products as t0 left join productprices as t1 on t1.product_id=t0._id and t1.price_id="
					+ PriceId + " where " + agentCondition + " order by t0.order_by";

		}

		// A tap remembers the row for ProductCalcValidate; the calculator opens only in order
		// mode.
		lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemClicked,
									int position, long id) {
                selected_View = itemClicked;
                if (bndl.containsKey("ORDER")) {
                    GetCalculator("Amount",position);
                }
			}
		});

		lvMain.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press shows the product's first stored image, if it has one, in a dialog
				// without a title. The cursor is closed whether or not an image is found.
				Cursor c = GetDataManager().GetCursor(
						"SELECT img FROM productimages WHERE product_id=" + id
								+ " LIMIT 1");
				if (c.moveToFirst()) {

					byte[] b = c.getBlob(0);
					ImageView iv = new ImageView(getApplicationContext());
					iv.setImageBitmap(BitmapFactory.decodeByteArray(b, 0,
							b.length));
					iv.setScaleType(ImageView.ScaleType.CENTER);
					Dialog imageDialog = new Dialog(ProductsListActivity.this);
					// requestFeature must come before setContentView, or the window throws.
					imageDialog.getWindow().requestFeature(
							Window.FEATURE_NO_TITLE);

					imageDialog.setContentView(iv);
					imageDialog.show();
				}
				c.close();
				return false;
			}
		});
		// Later calls restart the loader so that onCreateLoader picks up the new mProductsQuery.
		if (mFirstProductLoad) {
			getSupportLoaderManager().initLoader(0, null, this);
		} else {
			onUpdateRow();
		}

	}

    /**
     * Installs the search action view and routes its text changes to this activity.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.product_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(item);
        if (mSearchView != null) {
            mSearchView.setIconifiedByDefault(true);
            mSearchView.setOnQueryTextListener( this);
            mSearchView.setQueryHint((getResources().getString(R.string.dzebna)));

        }
        return true;
    }
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submission to the SearchView's default handling.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Clearing the text does nothing, so the list keeps its last filtered rows. Otherwise the
		// group condition is recomputed and the converted text is applied as a filter.
		if (newText.isEmpty()) {


		} else {
			getFilterClause();
			onProductFind(Functions.getLetters(newText,this));
		}

		return false;
	}

    /**
     * Applies the calculator result to the product at index in the cursor captured by
     * GetCalculator.
     */
    private void returnData(Cursor cursor,int index) {
        Intent intent = new Intent();
        cursor.moveToPosition(index);
        long prod_id = cursor.getLong(cursor.getColumnIndex("_id"));


        EditText amount = (EditText)calc_layout.findViewById(R.id.txt_calc_res);
        String new_amount =  amount.getText().toString();

        // Price mode updates every entry with this product id and returns early, without
        // refreshing the list or setting a result.
        if(calcSign.equals("Summ"))    {
            for (HashMap<String, String> prod : array) {
                if(Integer.valueOf(prod.get("prod_id"))==(int)prod_id) {
                    prod.put("price",new_amount);
                }
            } 
            return;
        }
        else {
            // Amount mode overwrites the first matching entry, or appends a new entry built from
            // the row's name and price.
            boolean find = false;
            for (HashMap<String, String> prod : array) {
                if(prod.get("prod_id").contentEquals(String.valueOf(prod_id))) {
                    prod.put("amount",new_amount);
                    find = true;
                    break;
                }

            }
            if(!find) {
                HashMap<String, String> map = new HashMap<>();
                map.put("name", cursor.getString(cursor.getColumnIndex("name")));
                map.put("price", String.valueOf(cursor.getDouble(cursor.getColumnIndex("price"))));
                map.put("prod_id",String.valueOf(prod_id));
                map.put("amount", new_amount);
                array.add(map);
            }

        }
        // The refresh re-runs the row binder so that new entries are tinted. The whole list is set
        // as the "data" extra, and each OK replaces the previous result.
        adapter.notifyDataSetChanged();
        intent.putExtra("data", array);
        setResult(RESULT_OK, intent);
    }

    /**
     * Rebuilds the same queries as FillProducts, with an extra LIKE match on the search text, and
     * does nothing when the intent has no extras.
     */
    private void onProductFind(String newText) {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			
			// escape quotes so the search text stays inside the LIKE literal
			if (newText != null)
				newText = newText.replace("'", "''");
			// The group condition comes from getFilterClause, which must run first.
			String agentCondition = m_FilterWhereClause;
            int PriceId = 3;
			if (bundle.containsKey("PRICE")) {
				PriceId = bundle.getInt("PRICE");
			}

			if (bundle.containsKey("ORDER")) {
                String contrId = contrIdValue(bundle.getString("CONTR_ID"));
                if (bundle.get("ORDER").equals("1")) {
                    // ORDER "1" query plus the match. With CodeAndName other than "0" the match
                    // runs on name followed by code, so for name "Milk" and code "A12" the text
                    // "A12" matches.
                    mProductsQuery = "select t0._id,(case '" + CodeAndName
                            + "' when '0' then t0.name else t0.code || ' - ' || t0.name end) as name," +
                            "(case '" + contrId + "' when '0' then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + PriceId + " and t1.product_id=t0._id),0.0)  else (case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="+contrId+" and t3.prod_id=t0._id),0.0) when 0.0 then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + PriceId + " and t1.product_id=t0._id),0.0)  else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="+contrId+" and t3.prod_id=t0._id),0.0) end) end) as price, " +
                            " (t0.bort_amount - ifnull((select sum(t2.cur_amount) from productsout_rest as t2 where t2.product_id=t0._id),0)) as amount,t0.unit_id, ifnull(t2.done_amount, 0) || ' (' || cast(ifnull(t2.done_amount, 0)*100/t2.amount as integer) || '%)' as schedule " +
                            " from products as t0 left join productschedules as t2 on t2.product_id=t0._id where "
                            + agentCondition
                            + " and (t0.bort_amount - ifnull((select sum(t2.cur_amount) from productsout_rest as t2 where t2.product_id=t0._id),0)) > 0 "
                            + "and (case '" + CodeAndName
                            + "' when '0' then t0.name else t0.name || t0.code end) like '%" + newText + "%' order by t0.order_by";
                } else if (bundle.get("ORDER").equals("5")){
                    // This ORDER "5" search shows t0.amount minus the productsout_rest total as
                    // amount, unlike the unfiltered ORDER "5" list.
                    mProductsQuery="select t0._id,(case '" + CodeAndName
                            + "' when '0' then t0.name else t0.code || ' - ' || t0.name end) as name," +
                            "(case '" + contrId + "' when '0' then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + PriceId + " and t1.product_id=t0._id),0.0)  else (case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="+contrId+" and t3.prod_id=t0._id),0.0) when 0.0 then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + PriceId + " and t1.product_id=t0._id),0.0)  else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="+contrId+" and t3.prod_id=t0._id),0.0) end) end) as price, " +
                            " (t0.amount - ifnull((select sum(t2.cur_amount) from productsout_rest as t2 where t2.product_id=t0._id),0)) as amount,t0.unit_id, ifnull(t2.done_amount, 0) || ' (' || cast(ifnull(t2.done_amount, 0)*100/t2.amount as integer) || '%)' as schedule " +
                            " from products as t0 left join productschedules as t2 on t2.product_id=t0._id where "
                            +agentCondition+ " and "
                            + "(case '" + CodeAndName
                            + "' when '0' then t0.name else t0.name || t0.code end) like '%" + newText + "%' order by t0.name";
                }else {
                    mProductsQuery = "select t0._id,(case '" + CodeAndName
                            + "' when '0' then t0.name else t0.code || ' - ' || t0.name end) as name," +
                            "(case '" + contrId + "' when '0' then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + PriceId + " and t1.product_id=t0._id),0.0)  else (case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="+contrId+" and t3.prod_id=t0._id),0.0) when 0.0 then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id=" + PriceId + " and t1.product_id=t0._id),0.0)  else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="+contrId+" and t3.prod_id=t0._id),0.0) end) end) as price,t0.amount as amount,t0.unit_id, ifnull(t2.done_amount, 0) || ' (' || cast(ifnull(t2.done_amount, 0)*100/t2.amount as integer) || '%)' as schedule " +
                            " from products as t0 left join productprices as t1 on t1.product_id=t0._id and t1.price_id="
                            + PriceId + " left join productschedules as t2 on t2.product_id=t0._id where " + agentCondition
                            + " and t0.amount > 0 and (case '" + CodeAndName
                            + "' when '0' then t0.name else t0.name || t0.code end) like '%" + newText + "%' order by t0.order_by";
                }

			} else {

				// Outside order mode array is not reset here, so existing highlights stay.
				mProductsQuery = "select t0._id,(case '" + CodeAndName
						+ "' when '0' then t0.name else t0.code || ' - ' || t0.name end) as name,"
						+ "ifnull(t1.manual_val,0.0) as price,'' as amount,t0.unit_id, 0 as schedule from products as t0 left join productprices as t1 on t1.product_id=t0._id and t1.price_id="
						+ PriceId + " where " + agentCondition + " and "
						+ "(case '" + CodeAndName
						+ "' when '0' then t0.name else t0.name || t0.code end) like '%" + newText + "%' order by t0.order_by";

			}

			onUpdateRow();

		}

	}

	/**
	 * Group condition for search queries, filled by getFilterClause.
	 */
	private String m_FilterWhereClause = "";

	/**
	 * restartLoader discards the current loader and calls onCreateLoader again, which reads the
	 * current mProductsQuery.
	 */
	private void onUpdateRow() {
		getSupportLoaderManager().restartLoader(0, null, this);

	}

	/**
	 * Trims and parses the value as a long and returns its decimal text, for example " 0042 "
	 * gives "42". null or non-numeric input gives null.
	 */
	private static String contrIdValue(String value) {
		if (value != null) {
			try {
				return String.valueOf(Long.parseLong(value.trim()));
			} catch (NumberFormatException ignored) {
			}
		}
		return null;
	}

	/**
	 * Builds m_FilterWhereClause for cur_group: an exact group match when groups are shown,
	 * otherwise every group under its path.
	 */
	public void getFilterClause() {
		String filter = "";
		if (!isShowGroups) {
			String path = GetDataManager().GetStringValue(
					"select path from productgroups where _id=" + cur_group,
					null);
			Cursor cursorG = GetDataManager().GetCursor(
					"select _id from productgroups where path like '" + path
							+ "%'");
			if (cursorG.moveToFirst()) {
				do {
					filter += "," + String.valueOf(cursorG.getInt(0));
				} while (cursorG.moveToNext());

			}
			cursorG.close();
		}
        // In flat mode substring(1) needs at least one matching id; the current group's own row
        // matches its own path prefix.
        m_FilterWhereClause =  (isShowGroups ? "t0.group_id=" + cur_group: "t0.group_id IN (" + filter.substring(1) + ")");

	}


    /**
     * Totals price times amount over array and formats it with two decimals, for example 2 × 1.5 +
     * 3 × 0.25 gives "3.75".
     */
    private String getCurSumm() {
        double summ = 0;

        for (HashMap<String, String> prod : array) {
            summ += Double.valueOf(prod.get("price"))*Double.valueOf(prod.get("amount"));

        }
        DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(summ);
    }

	/**
	 * Opens the calculator for the product at index, in amount or price mode according to type.
	 */
	private void GetCalculator(String type,final int index) {
		calcSign = type;
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		calc_layout = inflater.inflate(R.layout.calculator,
				(ViewGroup) findViewById(R.id.calc_layout), true);
        // The cursor is positioned on the tapped row, and the OK handler later passes this same
        // cursor and index to returnData.
        final Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(index);
		final EditText result = (EditText) calc_layout
				.findViewById(R.id.txt_calc_res);
		TextView curAmount = (TextView) calc_layout
				.findViewById(R.id.txt_calc_amountCount);
		if (curAmount != null) {

			// Amount mode shows the available amount. Price mode shows the current price, retitles
			// the dialog and pre-fills the result with that price.
			if (type.contentEquals("Amount")) {
   				curAmount.setText(String.valueOf(cursor.getDouble(cursor.getColumnIndex("amount"))));
			} else {
				curAmount.setText(String.valueOf(cursor.getDouble(cursor.getColumnIndex("price"))));
				((TextView) calc_layout.findViewById(R.id.txt_calc_Title))
						.setText(getResources()
								.getString(R.string.grid_cust_order_hPrice)
								+ ": ");
				result.setText(String.valueOf(cursor.getDouble(cursor.getColumnIndex("price"))));
			}

			((TextView) calc_layout.findViewById(R.id.txt_calc_prodName))
					.setText(cursor.getString(cursor.getColumnIndex("name")));
		}
        View calcTitle = calc_layout.findViewById(R.id.calcAmountProductsSummTitle);
        calcTitle.setVisibility(View.VISIBLE);
        TextView curAmountSumm = (TextView) calc_layout.findViewById(R.id.txt_curProdsSumm_count);
        // Shows the total of everything chosen so far, computed before this entry.
        String calc_group_title_txt = getResources().getString(R.string.grid_full_sum_title) + getCurSumm();
        curAmountSumm.setText(calc_group_title_txt);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,R.style.FinaAlertDialog);
        alertDialogBuilder.setView(calc_layout);
        final AlertDialog alert = alertDialogBuilder.create();
        alert.show();
        final Button close = (Button) calc_layout.findViewById(R.id.calc_btn_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
        final Button clear = (Button) calc_layout.findViewById(R.id.calc_btn_clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts as backspace: it removes the last character and shows "0" once nothing is
                // left.
                String res = result.getText().toString();
                if (!res.isEmpty()) {
                    res = res.substring(0, res.length() - 1);
                    if (res.isEmpty())
                        res = "0";
                    result.setText(res);
                }
            }
        });
        final Button btn_c = (Button) calc_layout.findViewById(R.id.calc_btn_c);
        btn_c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                result.setText("0");
            }
        });
        final Button btn_ok = (Button) calc_layout.findViewById(R.id.calc_btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes and the data is applied only when the validator for the
                // current mode accepts the value.
                if (calcSign.contentEquals("Amount")) {
                    if (!ProductCalcValidate())
                        return;
                } else if (!PriceCalcValidate()) {
                    return;
                }
                alert.dismiss();
                returnData(cursor,index);
            }
        });
	}

	/**
	 * Appends the clicked button's label to the result. A second "." is ignored, and a lone "0" is
	 * replaced by a digit, so "0" followed by "7" gives "7" while "0" followed by "." gives "0.".
	 */
	public void CalcNumberClick(View v) {
		EditText result = (EditText) calc_layout.findViewById(R.id.txt_calc_res);
		String res_value = result.getText().toString();
		String action = ((Button) v).getText().toString();
		if (action.contentEquals(".")) {
			if (res_value.contains("."))
				return;
			else {
				result.setText(res_value + action);
				return;
			}
		}

		if (!res_value.contentEquals("0"))
			res_value += action;
		else
			res_value = action;

		result.setText(res_value);

	}

	/**
	 * Rejects zero, then in order mode checks the entry against the amount shown on the tapped
	 * row.
	 */
	private boolean ProductCalcValidate() {
		double res = Double.valueOf((((EditText) calc_layout
				.findViewById(R.id.txt_calc_res)).getText().toString()));
		double available = Functions
				.tryDoubleParse((((TextView) selected_View
                        .findViewById(R.id.txt_prod_listAmount))).getText()
						.toString());
		if (res == 0) {
			Toast toast = Toast.makeText(this, getResources()
                    .getString(R.string.ricxvi_arascoria),
                    Toast.LENGTH_SHORT);
			toast.show();

			return false;
		}

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			// No ORDER extra, or ORDER "5", means no stock limit applies.
			if (!bundle.containsKey("ORDER"))
				return true;
			if (bundle.containsKey("ORDER") && bundle.get("ORDER").equals("5"))
				return true;
			// Unless OrderMinus is on with ORDER "2", an amount above the available amount is
			// refused; for example, 12 against 10 available shows a message and keeps the dialog
			// open.
			if(!(isOrderMinus && bundle.get("ORDER").equals("2")))
                if (res > available) {
				Toast.makeText(this,
						getResources()
                                .getString(
                                        R.string.mititebuli_nashti_agemateba_arsebul_nashts),
								Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		return true;

	}

	/**
	 * Price entries are refused only when they are zero.
	 */
	private Boolean PriceCalcValidate() {
		double res = Double.valueOf((((EditText) calc_layout
				.findViewById(R.id.txt_calc_res)).getText().toString()));
		if (res == 0) {
			Toast toast = Toast.makeText(this, getResources()
                    .getString(R.string.ricxvi_arascoria),
                    Toast.LENGTH_SHORT);
			toast.show();

			return false;
		}
		return true;
	}

	/**
	 * Copies the app's database file in 2048-byte chunks to data.db in a FINA folder on external
	 * storage. Any error is printed and otherwise ignored, and the folder must already exist.
	 */
	public void get_Database(View view) {
		try {
			File currentDB = new File("/data/data/fina.app.main/databases/fina.db");
			FileInputStream in = new FileInputStream(currentDB);

			File backupDB = new File(Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/FINA", "data.db");
			OutputStream out = new FileOutputStream(backupDB);
			int bytesRead;
			byte[] buffer = new byte[2048];
			while ((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}

			out.close();
			in.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * The id and args are ignored; every loader runs whatever query mProductsQuery holds at that
	 * moment.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorDataLoader(this, GetDataManager(), mProductsQuery);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor; the loader owns and releases it.
		adapter.swapCursor(data);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the cursor so that the adapter holds nothing the loader is about to release.
		adapter.swapCursor(null);
	}
}
