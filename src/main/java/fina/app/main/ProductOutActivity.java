/*
 * Builds a product sale document and either saves it as a new record or updates one opened for
 * editing. The rows live in `array`, each a map with string keys name, price, amount and prod_id,
 * and ProductProcessAdapter shows them. They arrive from the product picker result, from a barcode
 * search, or from the stored document named by the "general_id" extra, and calculator dialogs edit
 * them in place. Several view tags act as shared state: the customer id on the customer image, the
 * price type id at R.id.first, the discount percent on discountTxt, the pay type index, the pay
 * days, and the formatted totals on summView and percFullView. Any change to the rows must be
 * followed by getFullSumm, because saving reads the totals from those tags. A save writes
 * generaldocs, productsout, productsflow and productsout_rest in one SQLite transaction, and a new
 * document can then be uploaded through SyncModule on an AsyncTask.
 */
package fina.app.main;

import adapters.ProductProcessAdapter;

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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

public class ProductOutActivity extends CustomTitle {

    /**
     * Backing list for the adapter. SetExistingData and the product picker result replace it with
     * a new list, so the adapter has to be built again (RefreshData or a new
     * ProductProcessAdapter) for the screen to show the replacement.
     */
    ArrayList<HashMap<String, String>>  array = null;
    private ProductProcessAdapter adapter;
    /**
     * Scratch reference that SetExistingData, ProductPriceChange and the calculator OK handler
     * point at the row they are writing.
     */
    HashMap<String, String> map;//when grid view item clicked
    public ListView gView;
    /**
     * Stock figure (products.bort_amount) loaded when the calculator opens for a product; the OK
     * handler rejects any amount above it.
     */
    int anount; //when calculator appear. aratibuli chanacari
    /**
     * Kept as a field because CalcNumberClick, called from the calculator layout's buttons, finds
     * the result field through it.
     */
    public View calc_layout; //calculator layout view
    TextView percFullView;
    TextView percentableView;
    TextView summView;
    TextView payType;
    TextView payDate;
    TextView priceType;
    TextView discountTxt;
    /**
     * Holds "id", "customer_id" and "address". On save, "id" is cast to Integer and written to
     * productsout.address, so it must always hold an Integer. The map is also handed to the utils
     * dialog, which may change it.
     */
    private HashMap<String,Object> mCustAddress;

    /**
     * Debt loaded by CheckCustomerLimit. OnProductsOutSave adds it to the document total before
     * comparing against the customer's climit.
     */
    private Double mDebt=0.0;

    DecimalFormat df;
    /**
     * Timestamp format used for generaldocs.tdate and for the customer visit update.
     */
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private int mSummRound =0; //number of decimal places taken from the "round" parameter
    /**
     * Counts auto-discount prompts. getFullSumm shows the prompt only while this equals exactly 1.
     * The first product-picker return raises it to 1, and either answer raises it past 1, so after
     * an answer the prompt does not come back.
     */
    private int mSaleDialog=0; //to see if Warning Dialog showed than we dont show it again
    private boolean isAutoSale; //IF SALES IS ACTIVATE
    private String mComment="";
    private boolean isBarcodeFind;
    /**
     * Set true when the user accepts the automatic discount. From then on every getFullSumm
     * re-reads the sales bands for the new total.
     */
    private boolean mSaleState;  //automatic sales on or off
    private boolean mIsMinPrice    = false; //check prices against the minimum price
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.products_out);
        if(array==null)array=new ArrayList<HashMap<String, String>>();


        // set options
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        // Decimal places for amounts, taken from the "round" parameter and passed to the adapter.
        mSummRound = Functions.tryParse(GetDataManager().GetParamValue("round"));
        df = new DecimalFormat(Functions.getDecimaNumberZeros(mSummRound));
        df = (DecimalFormat)numberFormat;
        // Grouping is turned off so a total like 1234.5 formats without separators. The formatted
        // strings are stored in tags, parsed back with Double.valueOf in the limit checks, and
        // saved as the productsout amount.
        df.setGroupingUsed(false);
        // When the "minPrice" parameter is "1", saving compares each row price with the product's
        // minimum price.
        mIsMinPrice = (GetDataManager().GetParamValue("minPrice").contentEquals("1") );
        isBarcodeFind = (GetDataManager().GetParamValue("BarcodeFind").contentEquals("1") );

        gView =(ListView) findViewById(R.id.listViewProductProcess);


        //add list header once
        if(gView.getChildCount() == 0){

            ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.product_process_list_header, gView, false);
            header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            // The header is added as not selectable, so taps on it do not reach the item click
            // listener.
            gView.addHeaderView(header, null, false);

        }

        //Find Total Summ
        percFullView = (TextView)findViewById(R.id.txt_summ);
        percentableView = (TextView)findViewById(R.id.txt_percentableSum);
        summView = (TextView)findViewById(R.id.txt_FullSum);
        payType = (TextView)findViewById(R.id.txtPayTypeText);
        payDate = (TextView)findViewById(R.id.txtPayDateText);
        priceType = (TextView)findViewById(R.id.txtPriceTypeText);
        discountTxt = (TextView)findViewById(R.id.txtDiscountText);
        // A discount tag of "0" (compared through toString) means no discount. The
        // discounted-total views stay hidden and the full total is saved.
        discountTxt.setText("0 %");
       discountTxt.setTag(0);

        mCustAddress=new HashMap<String,Object>();


        //auto sale is activate if this function point their case 1
        isAutoSale = GetDataManager().GetParamValue("sales").contentEquals("1") ? true:false;

        //when price changed check current prices based on new price type (change grid view data)
        priceType.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {

                //only when the previous price type is recorded
                if(priceType.getTag(R.id.second) != null){
                    int tmp_price_id = Integer.valueOf(priceType.getTag(R.id.second).toString());//this changed this textedit
                    if(Integer.valueOf(priceType.getTag(R.id.first).toString()) != tmp_price_id){
                        ShowPriceChangeDialog(priceType.getTag(R.id.first).toString());
                    }
                    getFullSumm();
                }
            }

                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                public void onTextChanged(CharSequence s, int start, int before, int count){ }

        });
	    // A long press shows the customer context menu only once a customer id is on the customer
	    // image. Returning false leaves the event unconsumed.
	    findViewById(R.id.operation_new).setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View view) {

                Object cust_id = ( (ImageView)ProductOutActivity.this.findViewById(R.id.imageButtonCustomer)).getTag();
                if(cust_id != null){
                    DialogsForAll dialogs = new DialogsForAll(ProductOutActivity.this,GetDataManager());
                    dialogs.ShowCustomerContextMenu(Integer.valueOf(cust_id.toString()));
                }
				return false;
			}
		});


        //if activity only for update them only fill data, else fill other data
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("general_id")){
        	
        	setHeaderTitle(getResources().getString(R.string.gayidvebi)+":"+getResources().getString(R.string.redaqtireba));
        	SetExistingData();
        	
        }else{
            setHeaderTitle(getResources().getString(R.string.gayidvebi)  + ":" +getResources().getString(R.string.axali));

            /*************** DEFAULT TEXT******************/
            String priceID = GetDataManager().GetParamValue("priceId");
            priceType.setTag(R.id.first, Integer.valueOf(priceID));
            priceType.setText(GetDataManager().getPriceNameByID(priceID));
            //when reopen this activity then set selected Customer name
            HashMap<String, String> cur_cust = getCurCustomer();
            // For a remembered customer, their discount and any non-zero price_id override the
            // defaults. A price_id of 0 keeps the parameter price type.
            if(cur_cust != null){
                TextView custName = (TextView)findViewById(R.id.txtCustomerName);
                    custName.setText(cur_cust.get("name"));
                    ImageView custImage =(ImageView)findViewById(R.id.imageButtonCustomer);
                    custImage.setTag(cur_cust.get("id"));
                    //set discounts
                    Cursor c = GetDataManager().GetCustomerByID(Integer.valueOf(cur_cust.get("id")));
                    if(c.moveToFirst()){
                        discountTxt.setText(c.getString(c.getColumnIndex("discount"))+" %");
                        discountTxt.setTag(c.getString(c.getColumnIndex("discount")));
                        if(c.getInt(c.getColumnIndex("price_id")) != 0){
                            priceType.setTag(R.id.first,c.getString(c.getColumnIndex("price_id")));
                            priceType.setText(GetDataManager().getPriceNameByID(c.getString(c.getColumnIndex("price_id"))));
                        }
                    }
                    c.close();
                // checkCustomer if enable limit
                if(GetDataManager().GetParamValue("check_limit").contentEquals("1"))
                    new CheckCustomerLimit().execute(cur_cust.get("id"));
            }

            //Auto paytype
            int payTypeIndex= Integer.valueOf(GetDataManager().GetParamValue("payType"));
            payType.setText(Functions.getPayTypes(this)[payTypeIndex]);
            payType.setTag(payTypeIndex);

            //Default Date
            int sDate = GetDataManager().GetIntegerValue("select value from consigmentterms limit 1",null);
            // The first consignment term gives the default pay days. A result of zero or below
            // falls back to 30 days.
            if(sDate > 0){
                payDate.setText(sDate+" "+getResources().getString(R.string.dge));
                payDate.setTag(sDate);
            }else{
                payDate.setText("30 "+getResources().getString(R.string.dge));
                payDate.setTag(30);
            }
            // Builds the adapter over the still-empty list and shows a total of 0.
            RefreshData();
            //set default address
            mCustAddress.put("id",0);
            if(cur_cust != null){
                mCustAddress.put("customer_id",Integer.parseInt(cur_cust.get("id")));
                mCustAddress.put("address",GetDataManager().GetStringValue("select address from customers where _id=?", new String[]{cur_cust.get("id")}));
            }else{
                mCustAddress.put("customer_id", 0);
                mCustAddress.put("address","");
            }
        }

        //Items Click Menu


        gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
	        	// Subtracts 1 because the header occupies list position 0, so the adapter row
	        	// index is one less than the click position.
	        	final int rowPos = position-1;
				HashMap<String,String> tableRow = adapter.getItem(rowPos);
				final String prod_id = tableRow.get("prod_id");
				final String prod_amount = tableRow.get("amount");
				CharSequence[] items = null;
				// The price-change option appears only when the "summ" parameter is "1". The
				// handler below matches options by their label text, so the labels must stay equal
				// to these resources.
				if(!GetDataManager().GetParamValue("summ").contentEquals("1")){
					items = new CharSequence[]{getResources().getString(R.string.raodenobis_shecvla),getResources().getString(R.string.cashla),getResources().getString(R.string.daxurva)};

				}else{
					items = new CharSequence[]{getResources().getString(R.string.raodenobis_shecvla),getResources().getString(R.string.fasis_shecvla),getResources().getString(R.string.cashla),getResources().getString(R.string.daxurva)};

				}

				AlertDialog dialog = new AlertDialog.Builder(ProductOutActivity.this,R.style.FinaAlertDialog)
			    		.setItems(items, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int item) {
	                    ListView listview = ((AlertDialog)dialog).getListView();
						final String selectedItem = (String)listview.getItemAtPosition(item);
						//Product Price Change
						TextView txtView =  (TextView)listview.getChildAt(1);
						txtView.addTextChangedListener(new TextWatcher(){
					            public void afterTextChanged(Editable s) {
						        	ProductPriceChange(s.toString(),rowPos);
             					}
             					public void beforeTextChanged(CharSequence s, int start, int count, int after){}
             					public void onTextChanged(CharSequence s, int start, int before, int count){ }

						});
						txtView.setTag(tableRow.get("price"));

						if(selectedItem.contentEquals((getResources().getString(R.string.raodenobis_shecvla)))){
		   			         GetCalculator(prod_amount,prod_id,rowPos);
		   			        
						}else if(selectedItem.contentEquals(getResources().getString(R.string.cashla))){
							ProductOutProductsDel(rowPos);
							
						}
						else if(selectedItem.contentEquals(getResources().getString(R.string.fasis_shecvla))){
		   					DialogsForAll dialogs = new DialogsForAll(ProductOutActivity.this,GetDataManager());
		   					
		   					dialogs.GetCalculator(txtView, "PRICE");
							
						}
						else{
							// Any other label, the close option, just cancels the menu.
							dialog.cancel();
						}

					}
		    	}).create();
				
				dialog.show();
			}
		});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.out, menu);
        //check barcode find enable can not show
        if(!isBarcodeFind){
            // The barcode search item is shown only when the "BarcodeFind" parameter is "1".
            menu.removeItem(R.id.out_barcode_find);
        }


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

switch (item.getItemId()){

    case R.id.out_barcode_find:
        onShowBarcodeDialog();
        return true;

    case R.id.out_comment:
       onShowCommentDoalog();
        return true;

    default:
        return super.onOptionsItemSelected(item);
}
    }

/*****************************Some Dialogs initialize***************************/


    /*
    * BARCODE SEARCH
     */
    private EditText barcodeEdit=null;

    /**
     * The field is kept in barcodeEdit while the dialog is open. The calculator uses it to refocus
     * the search box, and to drop a rejected barcode row. Closing the dialog sets it back to null.
     */
    private void onShowBarcodeDialog(){
        //Initialize Edittext
        barcodeEdit = new EditText(this);
        barcodeEdit.setEms(10);
        barcodeEdit.requestFocus();
        barcodeEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A search runs on the Enter key-down; all other keys pass through unhandled.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    //processing
                    String barcode = barcodeEdit.getText().toString().replace("'", "''");
                    Object customer = ( (ImageView)ProductOutActivity.this.findViewById(R.id.imageButtonCustomer)).getTag();
                    String customerId = customer != null ? customer.toString() : "0";
                    // Price choice: with no customer ("0"), the price-list manual_val for the
                    // current price type is used. With a customer, their customerproductsprice
                    // price is used, falling back to the price-list value when it is 0 or missing.
                    // A product with neither comes back at 0.0.
                    String barcodeSQL = "select t0._id, t0.name, (case '"+customerId+"' when '0' then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id="+priceType.getTag(R.id.first).toString()+" and t1.product_id=t0._id),0.0)  else (case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="+customerId+" and t3.prod_id=t0._id),0.0) when 0.0 then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id="+priceType.getTag(R.id.first).toString()+" and t1.product_id=t0._id),0.0)  else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="+customerId+" and t3.prod_id=t0._id),0.0) end) end) as price  " +
                            "from products as t0 where t0.barcodes like '%"+barcode+"%' and (t0.bort_amount - ifnull((select sum(t2.cur_amount) from productsout_rest as t2 where t2.product_id=t0._id),0)) > 0 limit 1";
                    // Only products whose barcodes contain the typed text and whose bort_amount
                    // exceeds the summed productsout_rest cur_amount are found, and the first
                    // match wins. For example, stock 10 with 10 already recorded there is skipped.
                    Cursor cursor = GetDataManager().GetCursor(barcodeSQL);
                    if(cursor.moveToFirst()){
                        HashMap<String, String> row = new HashMap<String, String>();
                        row.put("name",cursor.getString(1));
                        row.put("price",cursor.getString(2));
                        row.put("prod_id",cursor.getString(0));
                        row.put("amount","1");

                        // The match is appended with amount 1, and the calculator opens on that
                        // last index so the user can set the real quantity.
                        array.add(row);
                        adapter.notifyDataSetChanged();

                        //start calculator
                        GetCalculator("1", cursor.getString(0),array.size()-1);

                    }else{
                        Toast.makeText(getApplicationContext(), R.string.saqoneli_ver_moidzebna, Toast.LENGTH_SHORT).show();
                    }
                    // The box is cleared and refocused so the next scan can follow at once.
                    barcodeEdit.setText("");
                    barcodeEdit.requestFocus();
                    return true;
                }
                return false;
            }
        });
        new AlertDialog.Builder(this,R.style.FinaAlertDialog)
                .setTitle(getResources().getString(R.string.shtrixkodit_dzebna))
                .setView(barcodeEdit)
                .setNegativeButton(getResources().getString(R.string.daxurva),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the field ends barcode mode for the calculator: it
                                // stops refocusing the box and stops dropping rejected rows.
                                dialog.dismiss();
                                //set null
                                barcodeEdit=null;
                            }
                        })
                .create().show();
    }


	/**
	 * Edits the document comment. mComment changes only on the positive button, and it is saved
	 * into productsout.comment.
	 */
	private void onShowCommentDoalog(){
        /*textedit*/
        messageEdit =  new EditText(this);
        messageEdit.setLines(3);
        messageEdit.setText(mComment);
        messageEdit.setGravity(Gravity.TOP | Gravity.START);

        ShowHideKeyboard(true,messageEdit);
        new AlertDialog.Builder(ProductOutActivity.this,R.style.FinaAlertDialog)
                .setTitle(getResources().getString(R.string.agwera))
                .setView(messageEdit)

                .setNegativeButton(getResources().getString(R.string.daxurva),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.shenaxva),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id){
                                //save customer comments
                                mComment = messageEdit.getText().toString();
                                ShowHideKeyboard(false,messageEdit);
                            }
                        })
                .create().show();
    }

	/**
	 * არეფრეშებს ლისტ ვიუს მასში არსებული მონაცემებით
	 * 
	 * **/
	private void RefreshData() {

       // The adapter is rebuilt rather than notified because `array` may now be a different list
       // object. The total is then recalculated.
       adapter = new ProductProcessAdapter(ProductOutActivity.this,	array,
				R.layout.product_process_list_template,
                null,
                null,
                mSummRound);

		gView.setAdapter(adapter);
        getFullSumm();

    }


	/**
	 * ჯამურ თანხას ითვლის
	 * 
	 * ***/
	public void getFullSumm(){
		Double fullSumm = 0.0;
		for (HashMap<String, String> row :array){
			Double tmp_sum = Double.valueOf(row.get("amount")) * Double.valueOf((row.get("price")));
			fullSumm = fullSumm + tmp_sum;
		}
		// The tag keeps the formatted string that saving and the limit checks read back.
		summView.setText(df.format(fullSumm));
		summView.setTag(df.format(fullSumm));
		//check sale state if is active customer?
		if(mSaleDialog==1 && isAutoSale)
			AutomaticSales(fullSumm); //showdialog
		if(mSaleState)
			setAutomaticSales(fullSumm);

		getPercentableSumm(fullSumm);
		if(fullSumm != 0)setIsClosing(false);
	}

	/**
	 * "Yes" applies the matching sales band, refreshes the discounted views and turns on
	 * mSaleState so later totals are re-banded. Both answers move mSaleDialog past 1 so the prompt
	 * does not repeat.
	 */
	private void AutomaticSales(final Double res){

		new AlertDialog.Builder(this,R.style.FinaAlertDialog)
			    .setTitle(getResources().getString(R.string.gnebavt_fasdakleba))
			    .setPositiveButton(R.string.diax, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
						setAutomaticSales(res);
						getPercentableSumm(res);
						mSaleState =true;
						mSaleDialog+=1;
			        }
			     })
			    .setNegativeButton(R.string.ara, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        	mSaleState=false;
			        	mSaleDialog+=1;
			        	dialog.dismiss();
			        }
			     })
                .create().show();	        
	}
	
	/**
	 *  გამოაქვს დნაკლებული ჯამური თანხა
	 * 
	 * **/
	public void getPercentableSumm(double summ){
		if(!discountTxt.getTag().toString().contentEquals("0")){
			
			double sub_sum = Double.valueOf(Double.valueOf(discountTxt.getTag().toString())/100) * summ;
			String sumToString = df.format(sub_sum);
			percentableView.setVisibility(View.VISIBLE);
			percentableView.setText(getResources().getString(R.string.fasdakleba_short)+":"+sumToString);
			percentableView.setTag(sumToString);
			
			percFullView.setVisibility(View.VISIBLE);
			percFullView.setText(getResources().getString(R.string.grid_full_sum_title)+df.format((summ - sub_sum)));
			percFullView.setTag((df.format((summ - sub_sum))));
			
		}else{
			percentableView.setVisibility(View.GONE);
			percFullView.setVisibility(View.GONE);
		}
	}
	
	
	private void SetExistingData() {
		
		// The edit-mode id comes from the "general_id" extra, parsed with Functions.tryParse.
		int general_id = Functions.tryParse(getIntent().getExtras().get("general_id").toString());
    	
    	array = new ArrayList<HashMap<String, String>>();
		// One joined row comes back per document line. Header fields (customer, sync status, pay
		// data, discount, price type, comment, address) repeat on each row, so they are read from
		// the first.
		Cursor c = GetDataManager().GetCursor("select t0._id,t0.cont_id,t2.name,t1.product_id,t1.amount,t1.price,t1.unit_id,t0.sync_status,t3.pay_type,t3.pay_date,t3.discount_percent,t3.price_type,t3.pay_days,t3.comment,t3.address from generaldocs as t0 inner join productsflow as t1 on t1.general_id=t0._id inner join products as t2 on t2._id=t1.product_id inner join productsout as t3 on t3.general_id=t0._id where t0._id="+general_id);
		if(c.moveToFirst()){
			String cont_id = String.valueOf(c.getInt(c.getColumnIndex("cont_id")));
			String cstr = GetDataManager().GetStringValue("select name from customers where _id=?", new String[]{cont_id});
			int sync_status = c.getInt(c.getColumnIndex("sync_status"));
			int pay_type = c.getInt(c.getColumnIndex("pay_type"));
			String pay_days = c.getString(c.getColumnIndex("pay_days"));
			// The percent goes through BigDecimal with trailing zeros stripped, so a stored 10.0
			// shows as "10".
			String discount_percent = BigDecimal.valueOf(c.getDouble(c.getColumnIndex("discount_percent"))).stripTrailingZeros().toPlainString();
			int price_type = c.getInt(c.getColumnIndex("price_type"));
			mComment = c.getString(c.getColumnIndex("comment"));
			int addressID = c.getInt(c.getColumnIndex("address"));
            // The address text comes from the customer record, while the address id comes from the
            // document.
            String addressString = GetDataManager().GetStringValue("select address from customers where _id=?", new String[]{cont_id});
			do{
				map = new HashMap<String, String>();
				map.put("name", c.getString(c.getColumnIndex("name")));
				map.put("price", c.getString(c.getColumnIndex("price")));
				map.put("amount", c.getString(c.getColumnIndex("amount")));
				map.put("prod_id", c.getString(c.getColumnIndex("product_id")));
				array.add(map);
			}
			while(c.moveToNext());
			c.close();
			
			((TextView)findViewById(R.id.txtCustomerName)).setText(cstr);
			((ImageView)findViewById(R.id.imageButtonCustomer)).setTag(cont_id);
			
			
			Button btnSave = (Button)findViewById(R.id.btnProductOutSaveUpdate);
			// A document still below sync status 1 gets its id on the save button, which switches
			// the click handler to update mode. An uploaded document hides the button, so it
			// cannot be saved again.
			if(sync_status<1){ //შევამოწმოთ დაგზავნილია თუ არა სერვერზე
				
				btnSave.setTag(general_id);
				btnSave.setText(getResources().getString(R.string.ganaxleba));
			}else{
				btnSave.setVisibility(View.INVISIBLE);
			}
			
			adapter = new ProductProcessAdapter(ProductOutActivity.this,	array,
					R.layout.product_process_list_template,
					null,
					null,
                    mSummRound);

			gView.setAdapter(adapter);
			
			// Saving stores UI pay type 4 as 5 and adds a comment line. This maps it back so the
			// UI index 4 entry is selected.
			if(pay_type ==5){
				pay_type =4;
			}
			payType.setText(Functions.getPayTypes(ProductOutActivity.this)[pay_type]);
			payType.setTag(pay_type);
			
			payDate.setText(pay_days+" "+getResources().getString(R.string.dge));
			// Pay days is parsed as an int, because saving adds the tag value as days to the
			// current date.
			payDate.setTag(Integer.parseInt(pay_days));
			

			priceType.setText(GetDataManager().getPriceNameByID(String.valueOf(price_type)));
			priceType.setTag(R.id.first, price_type);
			
			
			discountTxt.setText(discount_percent+" %");
			discountTxt.setTag(discount_percent);
			
			mCustAddress.put("customer_id", Integer.parseInt(cont_id));
			mCustAddress.put("id",addressID);
			mCustAddress.put("address",addressString);
			
			getFullSumm();
			// Called after getFullSumm, which sets setIsClosing(false) for any non-zero total, so
			// the loaded document ends with setIsClosing(true).
			setIsClosing(true);
		}
		
		
	}

	/**
	 * Stores the new price text on the row at rowPos, refreshes the list and recalculates totals
	 * and discount.
	 */
	private void ProductPriceChange(String new_price,int rowPos){
		map = array.get(rowPos);
		if(map != null){
			map.put("price", new_price);
			adapter.notifyDataSetChanged();
		}
		getFullSumm();
		
	}
	private void ProductOutProductsDel(final int rowpos){
    	
    	new AlertDialog.Builder(this,R.style.FinaAlertDialog)
		.setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
		.setCancelable(true)
		.setPositiveButton(getResources().getString(R.string.diax), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The row is removed only after the user confirms; the adapter's fullSumm is
				// cleared and the totals are rebuilt from the shortened list.
				array.remove(rowpos);
				adapter.notifyDataSetChanged();
				  adapter.fullSumm = 0.0;
				getFullSumm();
				
		}
		})
		.setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				dialog.cancel();
			}
		})
		.create()
		.show();  
		
	}

    /**
     * A null tag on the button means a new document: the user is asked whether to upload, and the
     * document is saved either way. "Yes" saves then uploads. "No" saves, returns RESULT_OK when
     * opened with "fromlist", and finishes. A tag holding a document id runs the update instead
     * and finishes with RESULT_CANCELED.
     */
    public void btnProductsOutSaveUpdate_Click(final View v){
    	
    	//Basic Checks
        if(gView.getAdapter().getCount() < 2){
            Toast.makeText(this, getResources().getString(R.string.sasaqonlo_sia_carielia), Toast.LENGTH_LONG).show();
            return;
        }
        if(mIsMinPrice){
            // Reads product id under "id" and the price from the named price list under "name".
            // Any row priced below its minimum stops the save with a toast naming the product; for
            // example, a minimum of 5.0 against a row price of 4.5 blocks it.
            for(HashMap<String,Object> ids:GetDataManager().getKeyValueData("select pp.product_id,pp.manual_val from productprices as pp inner join prices as p on p._id=pp.price_id where p.name = 'მინ ფასი'")){
                // These indexes address ProductProcessAdapter directly, which has no header, so
                // they start at the first product row.
                for(int i=0;i<adapter.getCount();i++){
                    HashMap<String,String> item = adapter.getItem(i);
                    double price = Double.valueOf(item.get("price"));
                    int product_id = Integer.parseInt(item.get("prod_id"));
                    if(((Integer)ids.get("id")) == product_id){
                        double mprice = (Double)ids.get("name");
                        if(mprice > price){
                            Toast.makeText(this, item.get("name") + " -ის"+getResources().getString(R.string.fasi_agemateba_minimalur_fass), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
            }
        }

        if(v.getTag() == null){
            new AlertDialog.Builder(this,R.style.FinaAlertDialog)
                    .setMessage(getResources().getString(R.string.tan_avtvirto))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.diax), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //call if data stored successfull
                            if(OnProductsOutSave()){

                                // The upload starts only after a successful save, because
                                // SendProductOut syncs the document id that the save records in
                                // cur_saved_id.
                                new SendProductOut().execute(new String[]{"ProductOutSingle"});

                            }

                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	
                             if(OnProductsOutSave()){
                        		// The list screen that opened this one gets RESULT_OK so it can
                        		// react to the new document.
                        		if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromlist")){
                        			Intent intent = new Intent();
                        			setResult(RESULT_OK, intent);
                        		}

                                 finish();

                             }

                        }
                    })
                    .create()
                    .show();
        }else{
        	//Update exists operation
           if(OnProductsOutUpdate(v)){
        	 setResult(RESULT_CANCELED, new Intent());
        	   finish();
           }
        }
    }
    /****
     * chaniskeba cnobili operacia
     * ****/

    private boolean OnProductsOutSave(){
    	
    	ContentValues cv = new ContentValues();
                    Object cust_id = ((ImageView)this.findViewById(R.id.imageButtonCustomer)).getTag();
                    if(cust_id != null) {
                    	if(cust_id != "0"){
                            String value = cust_id.toString();
                    //check customer Credit Limits
                    if(GetDataManager().GetParamValue("check_limit").contentEquals("1")){
                        //if exists debt than CheckCustomer
                        String summ = discountTxt.getTag().toString().contentEquals("0")?summView.getTag().toString():percFullView.getTag().toString(); //if no discount than full summ else
                        Double clim = GetDataManager().getDoubleValue("SELECT climit FROM customers WHERE _id="+value+" limit 1",null);

                        if(clim > 0){
                            // For example, debt 800 plus total 300 against a limit of 1000 gives
                            // 1100, which blocks the save. A climit of 0 or below skips the check.
                            if(mDebt + Double.valueOf(summ)> clim){
                                Toast.makeText(this,getResources().getString(R.string.myidvelis_vali_gascda_limits) +" ,"+getResources().getString(R.string.davalianeba_mokle)+" "+mDebt, Toast.LENGTH_LONG).show();
                                return false;
                            }
                        }

                    }//endcheck_limit

            		String user_id = GetDataManager().GetParamValue("user");
            		Date now = new Date();
            		GetDataManager().m_DataBase.beginTransaction();
            		// The new id is taken inside the transaction, and the productsflow rows below
            		// are linked to it.
            		int current_id = GetDataManager().GetUniqueTableID("generaldocs");
            		cv.put("_id", current_id  );
            		cv.put("tdate",formatter.format(now));
            		cv.put("user_id", user_id);
            		cv.put("cont_id",value);
            		cv.put("sync_status", "0");
            		//insert
            		if(GetDataManager().ExecuteInsertSql("generaldocs", cv)){

                        // Recorded before commit; SendProductOut and onUpdateAfterSync use it
                        // after a successful save.
                        cur_saved_id= current_id;

                        Calendar c = Calendar.getInstance();
                        // Due date = today + pay days; for example, a 30-day tag gives the date 30
                        // days ahead in yyyy-MM-dd.
                        c.add(Calendar.DATE, Integer.valueOf(this.payDate.getTag().toString()));
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String formattedDue = sdf.format(c.getTime());
                        
                        int current_parent_id = GetDataManager().GetUniqueTableID("productsout");
                        //check paytype if == 4 then change 5
                        String payType = this.payType.getTag().toString();
                        // UI pay type 4 is stored as 5, with an extra comment line.
                        // SetExistingData maps 5 back to 4 when the document is opened.
                        if(payType.contentEquals("4")){
                            mComment = mComment + "\r\n" + getResources().getString(R.string.usasxidlo);
                            payType ="5";
                        }
                        cv.clear();
                        cv.put("_id",current_parent_id);
                        cv.put("general_id", current_id);
                        cv.put("amount", (discountTxt.getTag().toString().contentEquals("0") ? summView.getTag().toString():percFullView.getTag().toString()));
                        cv.put("pay_type", payType);
                        cv.put("pay_date", formattedDue);
                        cv.put("pay_days", this.payDate.getTag().toString());
                        cv.put("discount_percent", this.discountTxt.getTag().toString());
                        cv.put("price_type", this.priceType.getTag(R.id.first).toString());
                        cv.put("wabel_id", 0);
                        cv.put("comment", mComment);
                        // The cast requires the "id" entry of mCustAddress to be an Integer.
                        cv.put("address",(Integer)mCustAddress.get("id"));
                        if( GetDataManager().ExecuteInsertSql("productsout", cv)){

                            if(adapter != null){
                                  
                                  for(int i =0;i<adapter.getCount();i++){
                                	  cv.clear();
                                	  HashMap<String, String> item = adapter.getItem(i);
                                      cv.put("product_id", item.get("prod_id"));
                                	  cv.put("amount", item.get("amount"));
                                	  cv.put("price", item.get("price"));
                                      cv.put("general_id", current_id);
                                      if(!GetDataManager().ExecuteInsertSql("productsflow", cv)){
                                          GetDataManager().m_DataBase.endTransaction();
                                          return false; }
                                      
                                      cv.clear();
                                      cv.put("cur_amount",item.get("amount"));
                                      cv.put("out_id",current_parent_id);
                                      cv.put("product_id",item.get("prod_id"));
                                      // Operation 1 marks sale rest rows. Their cur_amount sums
                                      // are subtracted from bort_amount in the barcode stock
                                      // filter.
                                      cv.put("operation",1);
                                      if(!setProductsAmountRest(current_parent_id,cv,true)){
                                          GetDataManager().m_DataBase.endTransaction();
                                          return false;
                                      }

                                  }
                            }
            		        // When "custVisit" is "1", the customer's visit time is updated in the
            		        // same transaction, so a failure there also rolls back the document.
            		        if(GetDataManager().GetParamValue("custVisit").contentEquals("1")) {
                                //  UpdateCustomerVisits
                                if(!GetDataManager().UpdateCustomerVisits(value, formatter.format(now))){
                                    GetDataManager().m_DataBase.endTransaction();
                                    return false;
                                }
                            }
                        }else{
                            GetDataManager().m_DataBase.endTransaction();
                            return false; }

            		}else{
            			GetDataManager().m_DataBase.endTransaction();
            			return false;
            		}
            		
            		// Marking the transaction successful before ending it is what commits all rows
            		// written above.
            		GetDataManager().m_DataBase.setTransactionSuccessful();
					GetDataManager().m_DataBase.endTransaction();
					return true;
            	
            	}else{
                    Toast.makeText(this, getResources().getString(R.string.myidveli_ar_aris_archeuli), Toast.LENGTH_LONG).show(); //Customer Chack
                    return false;}

                }else{
                    Toast.makeText(this, getResources().getString(R.string.myidveli_ar_aris_archeuli), Toast.LENGTH_LONG).show(); //Customer Chack
                    return false;}
	}


    /**
     * Rewrites an existing, not yet uploaded document. It updates the generaldocs customer and the
     * productsout header fields, then replaces its lines, all in one transaction that rolls back
     * on any failure. tdate, user_id and wabel_id are left unchanged.
     */
    private boolean OnProductsOutUpdate(View v){
    	
    	//Customer Chack
    	ContentValues cv = new ContentValues();
  
        Object cust_id = ((ImageView)this.findViewById(R.id.imageButtonCustomer)).getTag();

        if(cust_id != null){
        	if(cust_id != "0"){
                String value = cust_id.toString();
        		
        		// The button tag holds the document's generaldocs id.
        		int general_id = Integer.valueOf(v.getTag().toString());
        		GetDataManager().m_DataBase.beginTransaction();
        		
        		//update Data
        		cv.put("cont_id",value);
        		if(GetDataManager().ExecuteUpdateSql("generaldocs", cv, "_id="+general_id)){
        			
        			//Update other Data
		
        			Calendar c = Calendar.getInstance();
        			c.add(Calendar.DATE, Integer.valueOf(this.payDate.getTag().toString()));
        			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        			String formattedDue = sdf.format(c.getTime());
        			
		        	
		        	// Applies the same pay type 4 to 5 mapping and comment line as a new save.
		        	String payType = this.payType.getTag().toString();
		        	 if(payType.contentEquals("4")){
		                 mComment = mComment+"\r\n"+getResources().getString(R.string.usasxidlo);
		        		 payType = "5";
		        	 }

		        	 cv.clear();
			    	 cv.put("amount", (discountTxt.getTag().toString().contentEquals("0") ? summView.getTag().toString():percFullView.getTag().toString()));
			    	 cv.put("pay_type",payType);
			    	 cv.put("pay_date",formattedDue);
			    	 cv.put("comment",mComment);
			    	 cv.put("pay_days",this.payDate.getTag().toString());
			    	 cv.put("discount_percent",this.discountTxt.getTag().toString());
                     cv.put("price_type",this.priceType.getTag(R.id.first).toString());
                     cv.put("address",(Integer)mCustAddress.get("id"));
			    	if(GetDataManager().ExecuteUpdateSql("productsout", cv, "general_id="+general_id )){

                        // The rest rows are keyed by the productsout id rather than the
                        // generaldocs id, so it is looked up before the delete.
                        int productsout_id = GetDataManager().GetIntegerValue("select _id from productsout where general_id=?",new String[]{String.valueOf(general_id)});

		        		 // All lines of the document are deleted and reinserted from the current
		        		 // list, so removed rows disappear from productsflow and productsout_rest.
		        		 if(GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[]{String.valueOf(general_id)})
		        				 && GetDataManager().ExecuteDeleteSql("productsout_rest", "out_id=? and operation=1", new String[]{String.valueOf(productsout_id)})){
		        			  if(adapter != null){
		        				  
				                  for(int i =0;i<adapter.getCount();i++){
				                	  cv.clear();
				                	  HashMap<String, String> item = adapter.getItem(i);
				                      cv.put("product_id", item.get("prod_id"));
				                	  cv.put("amount", item.get("amount"));
				                	  cv.put("price", item.get("price"));
				                      cv.put("general_id", general_id);
				                      if(GetDataManager().ExecuteInsertSql("productsflow", cv)){
                                          //shevsebuli temp productebis
                                          cv.clear();
                                          cv.put("cur_amount",item.get("amount"));
                                          cv.put("product_id",item.get("prod_id"));
                                          cv.put("out_id",productsout_id);
                                          cv.put("operation",1);
                                          // The rest rows of this productsout_id were deleted
                                          // above with the lines, so each line inserts its own.
                                          if(!setProductsAmountRest(productsout_id,cv,true)){
                                              GetDataManager().m_DataBase.endTransaction();
                                              return false;
                                          }

                                      }else{
		        		         GetDataManager().m_DataBase.endTransaction();
		        		         return false; }
				                  }
		        				  }
		        			  }else{
		        				  GetDataManager().m_DataBase.endTransaction();
		        				  return false;
			        		 }
		        		 
	        		 
	        	 	}else{
	        	 		GetDataManager().m_DataBase.endTransaction();
	        	 		return false;
	        	 	}
        		}else{
        			GetDataManager().m_DataBase.endTransaction();
        			return false;
        		}

        		// Committed only after every line has been inserted; the earlier returns end the
        		// transaction uncommitted.
        		GetDataManager().m_DataBase.setTransactionSuccessful();
        		GetDataManager().m_DataBase.endTransaction();
        		return true;
        	}
        }

        // Reached when no customer tag is set, or when the tag is the same object as the "0"
        // literal.
        Toast.makeText(this, getResources().getString(R.string.myidveli_ar_aris_archeuli), Toast.LENGTH_LONG).show(); //Customer Chack
        return false;
    }

    /**
     * Inserts a productsout_rest row, or updates the operation 1 rows of the given out_id. Both
     * callers pass true and insert. Returns false when the data layer reports failure.
     */
    private boolean setProductsAmountRest(int productsout_id,ContentValues contentObject,boolean insert){
        if(insert){
            if(GetDataManager().ExecuteInsertSql("productsout_rest", contentObject)==false)
                return false;
        }else{
            if(GetDataManager().ExecuteUpdateSql("productsout_rest",
                    contentObject,
                    "out_id="+productsout_id+" and operation=1")==false)
            return false;
        }
        return true;
    }
/****************Buttons Initialize*******************************/
	public void btnProductsAdd_Click(View v) {
		onAdd_Products();
		
	}
	
	private void onAdd_Products(){
		
		// The picker receives the order flag, the current price type id, the customer id ("0" when
		// none) and the current rows. Its "data" result replaces `array` wholesale.
		Intent intent = new Intent(this ,ProductsListActivity.class);
		intent.putExtra("ORDER", "1");
		intent.putExtra("PRICE", Integer.valueOf(priceType.getTag(R.id.first).toString()));
		Object cust_id = ((ImageView)this.findViewById(R.id.imageButtonCustomer)).getTag();
		intent.putExtra("CONTR_ID",(cust_id != null )? cust_id.toString():"0");
		intent.putExtra("cur_array", array);
		startActivityForResult(intent, REQUEST_CODE_PRODUCT);
	}
	
	public void getCustomer_Click(View v){
		getCustomer();
	}
	
	private void getCustomer(){
		// The customer picker is expected to return the chosen "name" and "c_id" extras.
		Intent intent = new Intent(this, CustomersActivity.class);
		intent.putExtra("isCorder", "1");
 		startActivityForResult(intent, REQUEST_CODE_CUSTOMER);
	}

	/*******************************/
	private void ShowPriceChangeDialog(final String price_id){
		// Nothing is offered when the list is empty. The dialog cannot be cancelled, so the user
		// must answer.
		if(array.size()>0){
			AlertDialog.Builder alertPriceChanged = new AlertDialog.Builder(this,R.style.FinaAlertDialog);			
			alertPriceChanged.setCancelable(false)
					.setTitle(getResources().getString(R.string.sheicvalos_arsebuli_faebi_shesabamisi_tipis_fasebit)); 
			alertPriceChanged.setPositiveButton(R.string.diax, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {	  

					// Each row's price is replaced with the productprices manual_val for the given
					// price type, stored as its Double string; for example, 12.5 becomes "12.5".
					for (HashMap<String, String> hashMap : array) {
						hashMap.put("price", String.valueOf(GetDataManager().getDoubleValue("select manual_val from productprices where product_id=? and price_id=?", new String[]{hashMap.get("prod_id"),price_id})));
					}
					
					adapter.notifyDataSetChanged();
					getFullSumm();									
		      
					dialog.dismiss();
		        }
		     });
		    alertPriceChanged.setNegativeButton(R.string.ara, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.dismiss(); 
		        } 
		     }).create().show();	  
		}
	}
	
	/****************
	 * 
	 * ACTIVITYRESULT
	 * ***************/
	private EditText messageEdit;
	private final int REQUEST_CODE_CUSTOMER	= 1;
	private final int REQUEST_CODE_PRODUCT	= 2;

	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if(requestCode == REQUEST_CODE_CUSTOMER){ //Customer
				if(data != null){

                    String cn =data.getStringExtra("name");
                    String c_id =data.getStringExtra("c_id");

                    TextView custName = ((TextView)this.findViewById(R.id.txtCustomerName));
		    		custName.setText(cn);
		    		ImageView custImage =(ImageView)this.findViewById(R.id.imageButtonCustomer);
		    		custImage.setTag(c_id);

                    // The id is passed to setCurCustomer; onCreate reads getCurCustomer when it
                    // starts a new document.
                    setCurCustomer(c_id);

                /*** checkCustomer if enable limit ***/
                if(GetDataManager().GetParamValue("check_limit").contentEquals("1"))
                    new CheckCustomerLimit().execute(c_id);

                // Clearing R.id.second keeps the price-type watcher from acting on the setText
                // calls below, since this method shows its own re-price dialog.
                priceType.setTag(R.id.second,null);
                Cursor c = GetDataManager().GetCustomerByID(Integer.valueOf(c_id));
                if(c.moveToFirst()){
                    discountTxt.setText(c.getString(c.getColumnIndex("discount"))+" %");
                    discountTxt.setTag(c.getString(c.getColumnIndex("discount")));
                    // The customer's cons_period replaces the pay days.
                    payDate.setText(c.getInt(c.getColumnIndex("cons_period")) +" "+getResources().getString(R.string.dge));
                    payDate.setTag(c.getInt(c.getColumnIndex("cons_period")) );
                    if(c.getInt(c.getColumnIndex("price_id"))!=0){
                        int price_type_id = c.getInt(c.getColumnIndex("price_id"));
                        // Re-pricing is offered only when the customer's price list differs from
                        // the current one. The dialog receives the new id directly, so updating
                        // the tag afterwards is fine.
                        if(Integer.valueOf(priceType.getTag(R.id.first).toString()) != price_type_id)
                            ShowPriceChangeDialog(String.valueOf(price_type_id));
                        priceType.setTag(R.id.first, c.getString(c.getColumnIndex("price_id")));

                        priceType.setText(GetDataManager().getPriceNameByID(c.getString(c.getColumnIndex("price_id"))));

                    }else{
                        // A customer without a price list reverts to the "priceId" parameter, with
                        // the same re-price offer.
                        int defPriceID = Integer.valueOf(GetDataManager().GetParamValue("priceId"));
                        if(Integer.valueOf(priceType.getTag(R.id.first).toString()) !=  defPriceID){
                            ShowPriceChangeDialog(String.valueOf(defPriceID));
                        }
                        priceType.setTag(R.id.first, defPriceID);
                        priceType.setText(GetDataManager().getPriceNameByID(String.valueOf(defPriceID)));
                    }

                    mCustAddress.put("customer_id",Integer.parseInt(c_id));
                    mCustAddress.put("address",GetDataManager().GetStringValue("select address from customers where _id=?", new String[]{c_id}));


                    // Totals are refreshed only when the customer row was found.
                    getFullSumm();
                }

                c.close();

		    	}

		    } else if(requestCode == REQUEST_CODE_PRODUCT){
		    	// Product Search
		    	if(data != null){
                        // Incremented before RefreshData so the first product return reaches 1 and
                        // lets getFullSumm show the auto-discount prompt.
                        mSaleDialog++;
		    			// The picker returns the whole list, which replaces `array`. RefreshData
		    			// builds a new adapter over it.
		    			array = (ArrayList<HashMap<String,String>>) data.getExtras().get("data");
                        RefreshData();
		    	}
		    }
			
        }
		
		
		
	}


	
	public void getUtils_Click(View v){
		// The utils dialog receives the option views and the address map, so it can change pay
		// type, pay days, price type, discount and address directly.
		new DialogsForAll(ProductOutActivity.this,GetDataManager()).ShowProductOutDialod(payType,payDate,priceType,discountTxt,mCustAddress);
	}

	@SuppressWarnings("deprecation")
	private void setAutomaticSales(Double item){
		Cursor c = GetDataManager().GetCursor("select amount_from,amount_to,percent from sales");
		if(c.moveToFirst()){
			do{
				if(item > c.getDouble(c.getColumnIndex("amount_from")) && item <= (c.getDouble(c.getColumnIndex("amount_to"))==0 ? 1000 : c.getDouble(c.getColumnIndex("amount_to"))) ){
					discountTxt.setText(c.getDouble(c.getColumnIndex("percent"))+" %");
					discountTxt.setTag(c.getDouble(c.getColumnIndex("percent")));
					break;
					}
				}while(c.moveToNext());
			}
		c.close();
	}
	
	
	/**
	 * Opens the quantity calculator for the row at rowpos, with `text` as the starting value. A
	 * non-empty prod_id loads that product's bort_amount into anount for display and for the OK
	 * check.
	 */
	private void GetCalculator(String text,String prod_id,int rowpos){        
        //instantiate custom view from xml
        calc_layout = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                         .inflate(R.layout.calculator, (ViewGroup)findViewById(R.id.calc_layout), true); 
        
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this,R.style.FinaAlertDialog);
        //populate the view with content
        alertDialog.setView(calc_layout);

        //show the calculator
        final AlertDialog alert = alertDialog.create();
        alert.show();

        
        final EditText etext = (EditText)calc_layout.findViewById(R.id.txt_calc_res);
        etext.setText(text);
        

        // With an empty prod_id the stock line is hidden, and OK skips the zero and stock checks.
        if(prod_id.isEmpty()){
			calc_layout.findViewById(R.id.calcAmountTitlelayout).setVisibility(View.GONE);
		}else{
			TextView tv = (TextView)calc_layout.findViewById(R.id.txt_calc_amountCount);
			anount = GetDataManager().GetIntegerValue("select bort_amount from products where _id=? limit 1", new String[]{prod_id});
			tv.setText(String.valueOf(anount));

		}


        Button btnClose = (Button)calc_layout.findViewById(R.id.calc_btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				alert.dismiss();
                // Refocusing lets the next barcode scan go straight into the search box.
                if(barcodeEdit != null) barcodeEdit.requestFocus();
			}
		});
        
        Button clearN = (Button)calc_layout.findViewById(R.id.calc_btn_clear);
        clearN.setOnClickListener(new View.OnClickListener() {
			
			// Removes the last character, and an emptied field becomes "0"; for example, "12"
			// becomes "1", then "0".
			public void onClick(View v) {
				String value = etext.getText().toString();
				
				if(!value.isEmpty()){
					value = value.substring(0,value.length()-1);
					value = value.isEmpty() ? "0" :value;
					etext.setText(value);
				}
					
			}
		});
        
        Button cleanUp =(Button)calc_layout.findViewById(R.id.calc_btn_c);
        cleanUp.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				etext.setText("0");
				
			}
		});
        
        
        Button btnOk = (Button)calc_layout.findViewById(R.id.calc_btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
        	
			
			public void onClick(View v) {
                // The value is parsed as a double and stored with String.valueOf, so an entry of 3
                // is saved on the row as "3.0".
                double curentamount = Double.valueOf((((EditText)calc_layout.findViewById(R.id.txt_calc_res)).getText().toString()));
				if(!prod_id.isEmpty()){
					// A zero amount keeps the dialog open with a warning.
					if(curentamount == 0){
						Toast.makeText(ProductOutActivity.this, getResources().getString(R.string.ricxvi_arascoria), Toast.LENGTH_SHORT).show(); 
						return;
					}else{
					
                        // For example, with stock 5 an entry of 6 is refused and the dialog stays
                        // open.
                        if(curentamount <= anount){

                            map = array.get(rowpos);//when grid view item clicked
                            if(map != null){
                                map.put("amount", String.valueOf(curentamount));
                                adapter.notifyDataSetChanged();
                            }
                            getFullSumm();
                        }else{
                            Toast.makeText(ProductOutActivity.this, getResources().getString(R.string.mititebuli_nashti_agemateba_arsebul_nashts), Toast.LENGTH_SHORT).show();

                            //a barcode-added row that exceeds the rest is dropped
                            if(barcodeEdit != null)
                                if(curentamount == 1){
                                    try {
                                        map = array.remove(rowpos);
                                        adapter.notifyDataSetChanged();
                                    } catch (Exception ex) {
                                        ex.getMessage();
                                    }
                                }
                            return;
                        }
					}
				}
			
				// The dialog closes only after a valid amount, or when there is no product to
				// check.
				alert.dismiss();
                if(barcodeEdit != null) barcodeEdit.requestFocus();


			}
		});
	
       
		
	}
    /**
     * Id of the generaldocs row written by the last successful new save.
     */
    private int		cur_saved_id;

	/**
	 * Marks the uploaded document with sync status 1, or 2 when a waybill number came back, and
	 * stores the trimmed number in productsout.wabel_num. SetExistingData treats any status of 1
	 * or more as uploaded and read-only.
	 */
	private void onUpdateAfterSync(String waybillNum) {

		ContentValues cv = new ContentValues();
		cv.put("sync_status", waybillNum.isEmpty() ? 1 : 2);
		GetDataManager().ExecuteUpdateSql("generaldocs", cv, "_id="+cur_saved_id);
		if (!waybillNum.isEmpty()) {			
			cv.clear();
			cv.put("wabel_num",waybillNum.trim());
			GetDataManager().ExecuteUpdateSql("productsout", cv, "general_id="+cur_saved_id);
		}
	}

    /**
     * Digits replace a lone "0" and are appended otherwise. A point is appended only once; for
     * example, "0" then "7" gives "7", and "0" then "." gives "0.".
     */
    public void CalcNumberClick(View v) {
        EditText resultEditText	= (EditText)calc_layout.findViewById(R.id.txt_calc_res);
        String old_result = resultEditText.getText().toString();
        String new_number = ((Button)v).getText().toString();
        if (new_number.contentEquals(".")) {
            if (old_result.contains(".")) return;
            new_number = old_result  + new_number;
        } else {
            if (!old_result.contentEquals("0"))
                new_number	= old_result  + new_number;
        }
        resultEditText.setText(new_number);
    }
    /*************CLASSES****************/
    private class SendProductOut extends AsyncTask<String, Void, Object[]> {
        /**
         * Progress dialog shown while the upload runs.
         */
        private ProgressDialog Dialog = new ProgressDialog(ProductOutActivity.this,R.style.FinaDialog);
        /**
         * Uploads the document saved under cur_saved_id. Any exception leaves the empty result,
         * which onPostExecute reports as a failed upload.
         */
        protected Object[] doInBackground(String... sp) {
            Object[] result = {};
            try {
                SyncModule sync = new SyncModule(GetDataManager(),ProductOutActivity.this);

                result =sync.SyncSingleProductOut(cur_saved_id);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onPreExecute() {
            Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            Dialog.show();
        }

        /**
         * result[0] is the success flag and result[1] the waybill number string. When the first
         * comma-separated field of "RSupload" is "1", the toast adds whether that number came
         * back. The activity finishes in every case, returning RESULT_OK when opened with
         * "fromlist".
         */
        protected void onPostExecute(Object[] result) {
            Dialog.dismiss();

            String additionalText = "";

            if(result.length != 0){

                if((Boolean) result[0]){

                    if (GetDataManager().GetParamValue("RSupload").split(",")[0].contentEquals("1")){

                        additionalText = ProductOutActivity.this.getString(((String) result[1]).isEmpty() ? R.string.rs_atvirtva_ver_shesrulda : R.string.RS_atvirtva_shesrulda);
                    }
                    Toast.makeText(ProductOutActivity.this, getString(R.string.atvirtva_shesrulda)	+ "\n"+ additionalText, Toast.LENGTH_SHORT).show();

                    onUpdateAfterSync((String) result[1]);

                }else
                    Toast.makeText(ProductOutActivity.this, getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_SHORT).show();

            }else{
                Toast.makeText(ProductOutActivity.this, getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_SHORT).show();
            }

            if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromlist")){
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    //Loads the customer's debt and warns when the credit limit is exceeded
    private class CheckCustomerLimit extends AsyncTask<String,Void,Double>{
        /**
         * Customer id kept for the climit lookup in onPostExecute.
         */
        String id;
        private ProgressDialog Dialog = new ProgressDialog(ProductOutActivity.this,R.style.FinaDialog);
        @Override
        protected Double doInBackground(String... params) {
            try {
                id = params[0];
               return Double.parseDouble(new SyncModule(GetDataManager(),ProductOutActivity.this).getCustomerDebt(Integer.valueOf(params[0])));
            } catch (Exception e) {
                return 0.0;
            }


        }


        @Override
        protected void onPreExecute() {
            Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            Dialog.show();

        }


        @Override
        protected void onPostExecute(Double debt) {
          Dialog.dismiss();

            // mDebt is reset for the chosen customer and then takes only a positive debt, so a
            // zero result, or a failure read as 0.0, leaves it at 0.
            mDebt = 0.0;
            if(debt > 0){
                mDebt = debt;
                //CheckCustomerLimit after download Summ
                String summ = discountTxt.getTag().toString().contentEquals("0")?summView.getTag().toString():percFullView.getTag().toString(); //if no discount than full summ else
                Double clim = GetDataManager().getDoubleValue("SELECT climit FROM customers WHERE _id="+id+" limit 1",null);

                if(clim > 0){
                    if(debt + Double.valueOf(summ)> clim){
                        //show warning
                        new AlertDialog.Builder(ProductOutActivity.this,R.style.FinaAlertDialog)
                                .setMessage(R.string.myidvelis_vali_gascda_limits)
                                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();

                    }
                }
            }
        }

    }
}
