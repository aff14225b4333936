/*
 * Screen for creating or editing a customer order. Order lines are kept as string maps in array,
 * shown through ProductProcessAdapter, and the total, discount and discounted total are recomputed
 * whenever lines, prices or the customer change. onCreate either loads an existing document
 * through SetExistingData or starts a new one from saved parameters and the current customer;
 * products come back from ProductsListActivity and customers from CustomersActivity through
 * onActivityResult. The values to be saved live in the tags of the summary TextViews, which the
 * save code reads back. Saving writes generaldocs, customerorders and productsflow rows in one
 * transaction, can first run a remote stock check, and can then hand the document to an upload
 * Task whose outcome arrives in onTaskComplete.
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
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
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

import utils.AsyncTaskManager;
import utils.DialogsForAll;
import utils.Functions;
import utils.OnTaskCompleteListener;
import utils.Task;

/**
 * The unchecked warnings come from casting the returned "data" extra in onActivityResult and from
 * the generic varargs of ChekOrderRest.
 */
@SuppressWarnings("unchecked")
public class CustomerOrderActivity extends CustomTitle implements OnTaskCompleteListener {
	
	/**
	 * Set by GetCalculator and read by CalcNumberClick, so the digit buttons only work while a
	 * calculator dialog built by GetCalculator is showing.
	 */
	public View calc_layout;
	public ListView gView;
	private EditText messageEdit;
	/**
	 * Stock of the product being edited in the calculator, read from products.amount; the OK
	 * button compares the entered amount against it.
	 */
	int anount;
    /**
     * Order lines, each a map with the keys name, price, amount and prod_id as strings. The
     * adapter and getFullSumm read this same list, and onActivityResult replaces the whole
     * reference, so RefreshData must follow any such replacement.
     */
    ArrayList<HashMap<String, String>> array = null;
    private ProductProcessAdapter adapter;
    /**
     * Timestamp format for generaldocs.tdate and for customer visit updates.
     */
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Scratch row reference shared by SetExistingData, ProductPriceChange and the calculator OK
     * button; it holds no state between calls.
     */
    HashMap<String, String> map;    
    /**
     * Id of the generaldocs row written by the last OnCustomerOrderSave; the upload Task and
     * onUpdateAfterSync both use it.
     */
    private int cur_saved_id;
    /**
     * Besides showing text, these views carry the saved values in their tags: summView and
     * percFullView hold the formatted sums, payType the pay type index, payDate the pay days,
     * priceType the price list id under R.id.first, and discountTxt the discount percent.
     */
    TextView summView,percentableView,percFullView,payType,payDate,priceType,discountTxt;
    
    /**
     * Delivery address with the keys id (0 for the customer's main address), customer_id and
     * address text; the save and update code store its id in customerorders.address.
     */
    private HashMap<String, Object> mCustAddress;
    private boolean isAutoSale, isOrderMinus, isOrderRestCheck,isCustomerVisit;
    /**
     * Customer debt fetched by CheckCustomerLimit; OnCustomerOrderSave adds it to the order total
     * for the credit limit check.
     */
    private Double mDebt=0.0;
    /**
     * mSaleDialog counts product-list returns and sale prompt answers, so the automatic discount
     * prompt fires only when it equals 1. mSummRound holds the "round" parameter.
     */
    private int mSaleDialog=0,mSummRound=0;
    /**
     * True once the user accepts the automatic discount; from then on getFullSumm reapplies the
     * discount band on every recalculation.
     */
    private boolean mSaleState=false;
    private String mComment="";
    private boolean mIsMinPrice=false, isBarcodeFind=false,isMultiStore=false;
    
    private Spinner spinnerStores;
    /**
     * Store rows with the keys id and name, filled by GetStores; the spinner positions map
     * one-to-one onto this list.
     */
    private ArrayList<HashMap<String, String>> mStoresArray;
    private AsyncTaskManager mAsyncTaskManager;
    
    /**
     * Request codes that tell the two onActivityResult sources apart.
     */
    private final int REQUEST_CODE_CUSTOMER = 1;
    private final int REQUEST_CODE_PRODUCT = 2;
    
    /**
     * Formatter for every displayed and saved sum.
     */
    DecimalFormat df ;
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_order);
        
        // Starts with an empty line list so getFullSumm and the adapter never see null on a new
        // order.
        if (array == null)
			array = new ArrayList<HashMap<String, String>>();
		
		// The English locale gives "." as the decimal separator whatever the device locale, which
		// the Double.valueOf parses of the formatted sums rely on.
		NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
		mSummRound = Functions.tryParse(GetDataManager().GetParamValue("round"));
		df = new DecimalFormat(Functions.getDecimaNumberZeros(mSummRound));
		df = (DecimalFormat) numberFormat;
		// Without grouping a sum such as 1234.5 is formatted as "1234.5" rather than "1,234.5", so
		// it can be parsed back when the limit is checked and stored as the order amount.
		df.setGroupingUsed(false);
        
		mIsMinPrice = GetDataManager().GetParamValue("minPrice").contentEquals("1");
		isBarcodeFind = GetDataManager().GetParamValue("BarcodeFind").contentEquals("1");	
		// A comma-separated storeID such as "3,7" yields two entries and turns on the store
		// spinner; a single id keeps it hidden.
		isMultiStore = GetDataManager().GetParamValue("storeID").split(",").length>1;
		
		findViewById(R.id.order_store_layout).setVisibility(isMultiStore?View.VISIBLE:View.GONE);
		
		spinnerStores = (Spinner) findViewById(R.id.spinnerStores);
		spinnerStores.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// Choosing a store refreshes the local stock of products for that store id.
				HashMap<String, String> map=mStoresArray.get(position);
				new GetProductFinalRest().execute(map.get("id"));
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		// The store list is only fetched from the server when several stores are configured;
		// otherwise the single storeID parameter is used at save time.
		if (isMultiStore)
			new GetStores().execute();
		
		mAsyncTaskManager = new AsyncTaskManager(this, this);
        // Reattaches an upload task kept across a configuration change, so its completion still
        // reaches onTaskComplete.
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
        
        gView = (ListView) findViewById(R.id.listViewProductProcess);
    	// The header row becomes adapter position 0, which is why click positions are shifted by
    	// one and the save check treats a count below 2 as an empty order.
    	if (gView.getChildCount() == 0) {
			ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.product_process_list_header, gView, false);
			header.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			gView.addHeaderView(header, null, false);
		}
		
		percFullView = (TextView) findViewById(R.id.txt_summ);
		percentableView = (TextView) findViewById(R.id.txt_percentableSum);
		summView = (TextView) findViewById(R.id.txt_FullSum);
		payType = (TextView) findViewById(R.id.txtPayTypeText);
        payDate = (TextView) findViewById(R.id.txtPayDateText);
        priceType=(TextView) findViewById(R.id.txtPriceTypeText);
        discountTxt=(TextView) findViewById(R.id.txtDiscountText);
        // Discount starts at zero, and getPercentableSumm reads the tag "0" as no discount.
        discountTxt.setText("0 %");
        discountTxt.setTag(0);
        mCustAddress=new HashMap<String, Object>();
        isAutoSale=GetDataManager().GetParamValue("sales").contentEquals("1");
        isOrderMinus=GetDataManager().GetParamValue("OrderMinus").contentEquals("1");
        isOrderRestCheck=GetDataManager().GetParamValue("orderRestCheck").contentEquals("1");
        isCustomerVisit=GetDataManager().GetParamValue("custVisit").contentEquals("1");
        
        priceType.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {  }              
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
            @Override
            public void afterTextChanged(Editable s) {
            	// Runs only while the R.id.second tag is set; setCustomer clears that tag before
            	// changing the text, so its own changes do not come through here. When the stored
            	// R.id.first id differs from R.id.second, the user is asked whether to reprice
            	// existing lines with the R.id.first list.
            	if(priceType.getTag(R.id.second)!=null)
            	{
            		int curid=Integer.valueOf(priceType.getTag(R.id.second).toString());
	            	if(Integer.valueOf(priceType.getTag(R.id.first).toString())!=curid)
	            		ShowPriceChangeDialog(priceType.getTag(R.id.first).toString());
	                getFullSumm();
            	}
                
            }
        });
        
      findViewById(R.id.operation_new).setOnLongClickListener(new OnLongClickListener() {			
 	 		public boolean onLongClick(View v) {
 	 			// The customer id is kept in the tag of the customer image button; with no
 	 			// customer chosen the long press does nothing.
 	 			ImageView custEdit = (ImageView) findViewById(R.id.imageButtonCustomer);
 	 			Object custTag=custEdit.getTag();
 	 			if (custTag!=null)
 	 				new DialogsForAll(CustomerOrderActivity.this, GetDataManager()).ShowCustomerContextMenu(Integer.valueOf(custTag.toString()));
 	 			return false;
 	 		}
 	 	});
    	
    	gView.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, final int pos, long id)						
			{							
				// Subtracts the header row, so a click on list position 1 edits array index 0.
				final int rowPos=pos -1; 
				final HashMap<String, String> row = adapter.getItem(rowPos);
				final String prod_id = row.get("prod_id");
				final String amount = row.get("amount");
				
				// The price editing entry is offered only when the "summ" parameter is "1";
				// otherwise the menu has three entries.
				final CharSequence[] items = !GetDataManager().GetParamValue("summ").contentEquals("1") ? new CharSequence[]
						{ getResources().getString(R.string.raodenobis_shecvla),getResources().getString(R.string.cashla),getResources().getString(R.string.daxurva)} : new CharSequence[]
					{ getResources().getString(R.string.raodenobis_shecvla),getResources().getString(R.string.fasis_shecvla),getResources().getString(R.string.cashla),getResources().getString(R.string.daxurva)};
						
				AlertDialog.Builder builder = new AlertDialog.Builder(CustomerOrderActivity.this,R.style.FinaAlertDialog);
						
				builder.setCancelable(true);
						
				builder.setItems(items, new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which)
							{
								AlertDialog alert = (AlertDialog) dialog;
								ListView list = alert.getListView();
								String selectedItem = (String) list.getItemAtPosition(which);
															
								
								// The dialog's second list row is borrowed as a carrier for the
								// price calculator: whatever text is written into it is handed to
								// ProductPriceChange as the new price for this line. Its tag is
								// seeded with the current price.
								final TextView selectedView= (TextView)list.getChildAt(1); 
								selectedView.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {  }              
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
                                    @Override
                                    public void afterTextChanged(Editable s) {
                                			ProductPriceChange(s.toString(),rowPos);                             			                                		
                                     }
                                });
								selectedView.setTag(row.get("price"));
   								
								// The choice is matched by its text rather than by position,
								// because the item list differs depending on the "summ" parameter.
								if (selectedItem.contentEquals(getResources().getString(R.string.raodenobis_shecvla)))  
									GetCalculator(amount,prod_id,rowPos);
								else if (selectedItem.contentEquals(getResources().getString(R.string.cashla)))
									CustomerOrderProductsDel(rowPos);				
								else if (selectedItem.contentEquals(getResources().getString(R.string.fasis_shecvla)))
								{
									 new DialogsForAll(CustomerOrderActivity.this,GetDataManager()).GetCalculator(selectedView,"PRICE");										
								}			
								else
									dialog.cancel();								
							}							
				}).create().show();
					}			
				});	
        
		// Get the Intent used to start this Activity
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("general_id")) {
			// Editing mode is chosen by the general_id extra, which carries the generaldocs id to
			// load.
			setHeaderTitle(getResources().getString(R.string.shekvetebi) + ":" + getResources().getString(R.string.redaqtireba));
			SetExistingData(gView);
		} else {
			setHeaderTitle(getResources().getString(R.string.shekvetebi) + ":" + getResources().getString(R.string.axali));
			
			// New orders start on the configured default price list; the customer's own list may
			// replace it below.
			String fprice=GetDataManager().GetParamValue("priceId");
			priceType.setTag(R.id.first, Integer.valueOf(fprice));
            priceType.setText(GetDataManager().GetStringValue("select name from prices where _id=? limit 1", new String[] {fprice}));
            
            HashMap<String, String> map=getCurCustomer();
			if(map!=null){
				((TextView)findViewById(R.id.txtCustomerName)).setText(map.get("name"));
				((ImageView)findViewById(R.id.imageButtonCustomer)).setTag(map.get("id"));
				
				// Prefills discount and price list from the current customer's record, if one is
				// stored.
				Cursor dbCursor=GetDataManager().GetCustomerByID(Integer.valueOf(map.get("id")));
				   
        		if(dbCursor.moveToFirst())
        		{        			
        			discountTxt.setText(dbCursor.getString(dbCursor.getColumnIndex("discount"))+" %");
            		discountTxt.setTag(dbCursor.getString(dbCursor.getColumnIndex("discount")));
            		
            		int curpriceid=dbCursor.getInt(dbCursor.getColumnIndex("price_id"));
                		// A price_id of 0 means the customer has no own price list, so the default
                		// stays.
                		if(curpriceid!=0)
                		{
                			priceType.setTag(R.id.first, dbCursor.getString(dbCursor.getColumnIndex("price_id")));
                    		priceType.setText(GetDataManager().getPriceNameByID(dbCursor.getString(dbCursor.getColumnIndex("price_id"))));
                		}                	
        		}
        		dbCursor.close(); 
			}			
				
			// The pay type parameter is an index into the array from Functions.getPayTypes, and
			// the tag keeps that index for saving.
			int payType=Integer.valueOf(GetDataManager().GetParamValue("payType"));
			this.payType.setText(Functions.getPayTypes(this)[payType]);
			this.payType.setTag(payType);
			
			int paydays=GetDataManager().GetIntegerValue("select value from consigmentterms limit 1",null);
			// Without a positive consignment term the order defaults to 30 days.
			if(paydays>0)
			{
				this.payDate.setText(paydays+" "+getResources().getString(R.string.dge));
				payDate.setTag(paydays);
			}else
			{
				this.payDate.setText("30 "+getResources().getString(R.string.dge));
				payDate.setTag(30);
			}
						
	        // Address id 0 means the customer's main address, whose text is read from
	        // customers.address.
	        mCustAddress.put("id",0);
				if (map != null) {
					mCustAddress.put("customer_id",Integer.parseInt(map.get("id")));
	    			mCustAddress.put("address",GetDataManager().GetStringValue("select address from customers where _id=?",new String[] { map.get("id")}));
				} else {
					mCustAddress.put("customer_id",0);
					mCustAddress.put("address","");
				}
	        
	        // Builds the adapter over the still empty line list and shows zero sums.
	        RefreshData();
		}        
    }
    
    private void SetExistingData(final ListView grid)
    {    	
    	Bundle extras = getIntent().getExtras();   	
    	// The id is parsed from the extra's string form, so a number or numeric string both work.
    	final int id = Functions.tryParse(extras.get("general_id").toString());
    	array = new ArrayList<HashMap<String, String>>();
    	
		// The inner joins return one row per product line; a document with no productsflow rows
		// yields an empty cursor and the screen stays unfilled.
		Cursor cursor= GetDataManager().GetCursor("select t0._id,t0.cont_id,t2.name,t1.product_id,t1.amount,t1.price,t1.unit_id,t0.sync_status,t3.pay_type,t3.pay_date,t3.discount_percent,t3.price_type,t3.pay_days,t3.comment, t3.address from generaldocs as t0 inner join "
    			+ "productsflow as t1 on t1.general_id=t0._id inner join "
    			+ "products as t2 on t2._id=t1.product_id inner join "       						
    			+ "customerorders as t3 on t3.general_id=t0._id "
    			+ "where t0._id="+id);
    	
    	if(cursor.moveToFirst())
		    {
    			// Header values come from the first row only, since every row of the join repeats
    			// them.
    			String custID=String.valueOf(cursor.getInt(1));
    			String custName=GetDataManager().GetStringValue("select name from customers where _id=?", new String[]{custID});
    			int docStatus=cursor.getInt(7);
    			int paytype=cursor.getInt(cursor.getColumnIndex("pay_type"));
    			String paydate=cursor.getString(cursor.getColumnIndex("pay_days"));
    			// Trailing zeros are stripped so a stored 5.0 is shown and tagged as "5".
    			String discount_percent=BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("discount_percent"))).stripTrailingZeros().toPlainString();
    			int price_type=cursor.getInt(cursor.getColumnIndex("price_type"));
    			mComment=cursor.getString(cursor.getColumnIndex("comment"));
    			// customerorders.address stores an address id, while the text shown comes from the
    			// customer's main address.
    			final int custAddress=cursor.getInt(cursor.getColumnIndex("address"));
    			final String existCustAddress=GetDataManager().GetStringValue("select address from customers where _id=?", new String[]{custID});
    			
    			// Rebuilds each line with the same keys that the adapter and save code expect.
    			do {    				
    				map = new HashMap<String, String>();
    				
    				map.put("name", cursor.getString(2));
    				map.put("price", cursor.getString(5));
    				map.put("amount", cursor.getString(4));
    				map.put("prod_id", cursor.getString(3));
    				array.add(map);
    				
    			} while (cursor.moveToNext());
    			
    			cursor.close();
    			
    			((TextView)findViewById(R.id.txtCustomerName)).setText(custName);
				((ImageView)findViewById(R.id.imageButtonCustomer)).setTag(custID);
				
				Button savedocBtn=(Button) findViewById(R.id.btnCustomerOrderSaveUpdate);
				// A sync_status of 1 marks an uploaded document, which cannot be changed here, so
				// the save button is hidden. Otherwise the button's tag gets the document id,
				// which makes the save click update instead of insert.
				if(docStatus!=1)
				{				
					savedocBtn.setTag(id);
					savedocBtn.setText(getResources().getString(R.string.ganaxleba));
				}
				else
				{					
					savedocBtn.setVisibility(View.INVISIBLE);
				}
				
				adapter = new ProductProcessAdapter(this, array,R.layout.product_process_list_template, null, null, mSummRound);
				grid.setAdapter(adapter);
				
				// Stored pay type 5 is shown as index 4; saving maps index 4 back to 5.
				paytype=paytype == 5?4:paytype;
				payType.setText(Functions.getPayTypes(this)[paytype]);
				payType.setTag(paytype);
				payDate.setText(paydate+" "+getResources().getString(R.string.dge));
				// The pay-days tag must stay numeric, because saving adds it to today's date.
				payDate.setTag(Integer.valueOf(paydate));	
					
				priceType.setText(GetDataManager().getPriceNameByID(String.valueOf(price_type)));
				priceType.setTag(R.id.first, price_type);
				
				discountTxt.setText(discount_percent+" %");
				discountTxt.setTag(discount_percent);
								
		        mCustAddress.put("customer_id",Integer.parseInt(custID));
				mCustAddress.put("id",custAddress);
				mCustAddress.put("address",existCustAddress);
    			
				// for order sums
				getFullSumm();
		      
	            // Called after getFullSumm, which calls setIsClosing(false) whenever the sum is
	            // not zero, so a loaded document ends with setIsClosing(true).
	            setIsClosing(true);
		    }
    }
    
    private void RefreshData()
	{
    	// A new adapter is needed because array may have been replaced by a different list object.
    	adapter = new ProductProcessAdapter(this, array,R.layout.product_process_list_template, null, null, mSummRound);
		gView.setAdapter(adapter);
		getFullSumm();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.out, menu);       
        // The barcode search entry is only kept when the BarcodeFind parameter is "1".
        if(!isBarcodeFind)
        	menu.removeItem(R.id.out_barcode_find);
        return true;
    }

    @Override
 	public boolean onOptionsItemSelected(MenuItem item) {
 		switch (item.getItemId()) {
 		case R.id.out_comment:
 			onShowCommentDoalog();
 			break;
 		case R.id.out_barcode_find:
 			onShowBarcodeDialog();
 			break;
 		default:
 			return super.onOptionsItemSelected(item);
 		}
 		return true;
 	}
    
	private EditText barcodeEdit=null;
	
	private void onShowBarcodeDialog() {
		// The field is kept so the key listener can read and clear it after each scan.
		barcodeEdit=new EditText(this);
		barcodeEdit.setEms(10);
		barcodeEdit.requestFocus();
		barcodeEdit.setOnKeyListener(new OnKeyListener() {
			// This listens for the user to press the enter button
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down half of Enter starts a search, so one key press gives one
				// lookup.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
																		
					// Single quotes are doubled because the barcode is placed inside a quoted SQL
					// literal.
					String barcode=barcodeEdit.getText().toString().replace("'", "''");
					Object custTag=((ImageView)findViewById(R.id.imageButtonCustomer)).getTag();
					// "0" stands for no customer chosen, which the query below tests for.
					String custID=(custTag!=null)?custTag.toString():"0";
					
					// Price selection: with no customer, the product's manual value in the current
					// price list is used; with a customer, the customer-specific price is used
					// unless it is 0.0, in which case the price list value applies. A missing
					// price list row gives 0.0.
					String barcodeSQL="select t0._id, t0.name, "
							+" (case '"+custID+"' when '0' then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id="+priceType.getTag(R.id.first).toString()+" and t1.product_id=t0._id),0.0) "
							+" else (case ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="+custID+" and t3.prod_id=t0._id),0.0) "
							+" when 0.0 then ifnull((select ifnull(t1.manual_val,0.0) from productprices as t1 where t1.price_id="+priceType.getTag(R.id.first).toString()+" and t1.product_id=t0._id),0.0) "
							+" else ifnull((select ifnull(t3.price,0.0) from customerproductsprice as t3 where t3.contr_id="+custID+" and t3.prod_id=t0._id),0.0) end) end) as price "
							+" from products as t0 where t0.barcodes like '%"+barcode+"%' limit 1";
					
					Cursor dbCursor=GetDataManager().GetCursor(barcodeSQL);
					
					if(dbCursor.moveToFirst())
	        		{
	        			HashMap<String, String> map = new HashMap<String, String>();
        				map.put("name", dbCursor.getString(1));
        				map.put("price", dbCursor.getString(2));
        				map.put("prod_id", dbCursor.getString(0));
        				// A scanned product starts with amount 1, and the calculator then opens on
        				// that new last row so the amount can be adjusted.
        				map.put("amount", "1");
        				array.add(map);
        				adapter.notifyDataSetChanged();
        				GetCalculator("1",dbCursor.getString(0),array.size()-1);					
	        		}else
	        		{
	        			   Toast.makeText(getApplicationContext(),R.string.saqoneli_ver_moidzebna,Toast.LENGTH_SHORT).show();
	        		}										
					// Clears and refocuses the field so the next scan can go straight in.
					barcodeEdit.setText("");
					barcodeEdit.requestFocus();
					return true;
				}
				return false;
			}
		});		
		
		new AlertDialog.Builder(this,R.style.FinaAlertDialog)
		.setTitle(getResources().getString(R.string.shtrixkodit_dzebna)).setView(barcodeEdit)
		.setNegativeButton(getResources().getString(R.string.daxurva), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton)
					{
						dialog.dismiss();
						// Dropping the reference ends this search session; a new dialog creates a
						// fresh field.
						barcodeEdit=null;
					}
				}).create().show();

	}
	
	private void onShowCommentDoalog() {
		
		      messageEdit = new EditText(this);
		      messageEdit.setLines(3);
		      // Shows the current comment so it can be edited; only the save button writes it
		      // back.
		      messageEdit.setText(mComment);
		      messageEdit.setGravity(Gravity.TOP| Gravity.LEFT);
		      ShowHideKeyboard(true, messageEdit);
		      new AlertDialog.Builder(this,R.style.FinaAlertDialog)
                      .setTitle(getResources().getString(R.string.agwera))
		              .setView(messageEdit)
		              .setNegativeButton(getResources().getString(R.string.daxurva), new DialogInterface.OnClickListener() {
		    		          public void onClick(DialogInterface dialog,int whichButton){
		    			          dialog.dismiss(); }
		    		          })
		              .setPositiveButton(getResources().getString(R.string.shenaxva), new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {

			                    	// The comment is stored with the order by both the save and
			                    	// the update paths.
			                    	mComment=messageEdit.getText().toString();
			                    	ShowHideKeyboard(false, messageEdit);
			                    }
			                })
		              .create().show();
		
	}
    
	public void getFullSumm() {
		// Sum of amount times price over all lines. For example, lines (2 × 3.5) and (1 × 10) give
		// 17.0, shown as "17". The default number format keeps at most three decimals, so 3.14159
		// shows as "3.142".
		Double sum = 0.0;
		
		for (HashMap<String, String> row : array) {
			sum = sum + Double.valueOf(row.get("amount"))
					* Double.valueOf(row.get("price"));
		}
		  // The formatted text is also put into the tag, and that tag is what the order is saved
		  // with when no discount applies.
		  summView.setText(df.format(sum));
		  summView.setTag(df.format(sum));
		  // The automatic discount prompt only appears while the counter is exactly 1, which is
		  // after the first return from the product list; answering raises the counter so the
		  // prompt is not shown again.
		  if(mSaleDialog==1 && isAutoSale)
			  AutomaticSales(sum);
		  // After acceptance every recalculation looks up the matching discount band again.
		  if(mSaleState)  
			  setAutomaticSales(sum);
		getPercentableSumm(sum);
		// A non-zero sum marks the screen as holding an unsaved order through setIsClosing(false).
		if (sum != 0)
			setIsClosing(false);
	}
	
	private void AutomaticSales(final Double res)
	{
		new AlertDialog.Builder(this,R.style.FinaAlertDialog).setTitle(getResources().getString(R.string.gnebavt_fasdakleba))
		 .setPositiveButton(R.string.diax, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,int which) {
					// Accepting applies the band for this sum right away, then keeps doing so on
					// later recalculations.
					mSaleState=true;
					setAutomaticSales(res);
					getPercentableSumm(res);
					mSaleDialog++;										
				}

			})
			.setNegativeButton(R.string.ara, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface popDialog,int which) {
					   mSaleState=false;
					   mSaleDialog++;
					   popDialog.dismiss();
				}
			}).create().show();
	}
	
	public void getPercentableSumm(double res) {
		double perres = 0;
		// A tag whose text is "0" hides both discount lines. Otherwise, with a 10 % discount on
		// 200, the discount is 20 and the discounted total is 180.
		if (!discountTxt.getTag().toString().contentEquals("0")) {
			perres = Double.valueOf(Double.valueOf(discountTxt.getTag().toString()) / 100)* res;
			String perTxt = df.format(perres);
			percentableView.setVisibility(View.VISIBLE);
			percentableView.setText(getResources().getString(R.string.fasdakleba_short)+ ":" + perTxt);
			// The tags keep the formatted values; percFullView's tag is the amount saved when a
			// discount applies.
			percentableView.setTag(perTxt);

			percFullView.setVisibility(View.VISIBLE);
			percFullView.setText(getResources().getString(R.string.grid_full_sum_title)+ df.format(res - perres));
			percFullView.setTag(df.format(res - perres));
		} else {
			percentableView.setVisibility(View.GONE);
			percFullView.setVisibility(View.GONE);
		}
	}
	
    public void btnCustomerOrderSaveUpdate_Click(View v)
	{
		// The count includes the header row, so fewer than 2 means there are no product lines.
		if (gView.getAdapter().getCount() < 2) {
			Toast.makeText(this, getResources().getString(R.string.sasaqonlo_sia_carielia), Toast.LENGTH_LONG).show();
			return;
		}
		
		// When the minPrice parameter is on, any line priced below its minimum from the named
		// price list blocks saving; the query rows carry the product id under "id" and the minimum
		// under "name", as the casts show.
		if (mIsMinPrice) {
			ArrayList<HashMap<String, Object>> arrayData = GetDataManager().getKeyValueData("select pp.product_id,pp.manual_val from productprices as pp "
																	+ " inner join prices as p on p._id=pp.price_id "
																	+ " where p.name = 'მინ ფასი'");
			for (HashMap<String, Object> co : arrayData) {
				// Here the ProductProcessAdapter itself is iterated, so index 0 is the first line
				// and there is no header offset.
				for (int i = 0; i < adapter.getCount(); i++) {
					HashMap<String, String> item = adapter.getItem(i);
					double price = Double.valueOf(item.get("price"));
					int p_id=Integer.parseInt(item.get("prod_id"));
					if (((Integer)co.get("id"))==p_id && ((Double) co.get("name")) > price) {
						Toast.makeText(this,item.get("name") + " -ის" + getResources().getString(R.string.fasi_agemateba_minimalur_fass),Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
		}
				
		// An untagged button means a new document. The dialog asks whether to upload right away:
		// yes saves and starts the upload task (or first runs the stock check), and no saves
		// locally and closes.
		if (v.getTag()== null) {
			new AlertDialog.Builder(this,R.style.FinaAlertDialog).setMessage(getResources().getString(R.string.tan_avtvirto)).setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.diax),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int id) {
						      // With the stock check on, ChekOrderRest does both the save and the
						      // upload once the remote stock allows it.
						      if(isOrderRestCheck)
						    	  onCheckOrderRest();
						      else
						      	if (OnCustomerOrderSave()) {
									SyncModule sync=new SyncModule(GetDataManager(),CustomerOrderActivity.this);
									mAsyncTaskManager.setupTask(new Task(getResources(),sync,cur_saved_id,"CustomerOrderSingle"));
						      	}
						}
					}).setNegativeButton(getResources().getString(R.string.ara),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int id) {
							if (OnCustomerOrderSave()) {
								// Callers that opened this screen from the order list get
								// RESULT_OK so they can refresh.
								if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromlist")){
									Intent result=new Intent();
						    		setResult(RESULT_OK,result);
								}								
						    	finish();
							}
						}
					}).create().show();
		} else {
			// A tagged button carries the document id loaded in SetExistingData.
			if (OnCustomerOrderUpdate(v)) {
					setResult(RESULT_OK,new Intent());
					finish();
			}					
		}
	}
    
    private void onCheckOrderRest()
    {
    	// Builds the list in the shape SyncOrderRestCheck takes, with the product id under p_id.
    	ArrayList<HashMap<String, String>> listProducts=new ArrayList<HashMap<String,String>>();
    	
    	if(adapter!=null)
    		for (int count = 0; count < adapter.getCount(); count++){
	    	    	HashMap<String, String> item=new HashMap<String, String>();
	    			item.put("p_id",adapter.getItem(count).get("prod_id"));
	    			item.put("amount",adapter.getItem(count).get("amount"));
	    			item.put("name",adapter.getItem(count).get("name"));
	    			listProducts.add(item);
	    	    }
    	// With no lines nothing is checked or saved.
    	if(listProducts.size()>0)
   			new ChekOrderRest().execute(listProducts);
    }
    
    private boolean OnCustomerOrderSave()
    {
    	ContentValues values = new ContentValues();
    	
    	Object  custTag=((ImageView)findViewById(R.id.imageButtonCustomer)).getTag();
    	if(custTag==null || custTag=="0")
    	{
			 Toast.makeText(this,getResources().getString(R.string.myidveli_ar_aris_archeuli), Toast.LENGTH_LONG).show();
			 return false;
    	}          	
		
    	// From here custID is the customer id string used both in SQL and in the stored row.
    	String custID=custTag.toString();
		// With several stores, mStoresArray must already be loaded by GetStores and a spinner
		// entry selected; a failed store fetch leaves no store to save the order with.
		if(isMultiStore && mStoresArray==null)
		{
			Toast.makeText(this,getResources().getString(R.string.borti_an_mtavari_sawyobi_ar_aris_monishnuli), Toast.LENGTH_LONG).show();
			return false;
		}
		// The store id goes into generaldocs.user_id: the single storeID parameter, or the id of
		// the store chosen in the spinner.
		String mainStore= !isMultiStore?GetDataManager().GetParamValue("storeID"):mStoresArray.get(spinnerStores.getSelectedItemPosition()).get("id");
		
		Date curdt=new Date();
		
		// With the check_limit parameter on, the debt plus this order's payable sum must not pass
		// the customer's limit. For example, a limit of 1000, a debt of 900 and an order of 150
		// give 1050, so saving is refused; a limit of 0 or less disables the check.
		if(GetDataManager().GetParamValue("check_limit").contentEquals("1"))
		{
			String fullsumm=(discountTxt.getTag().toString().contentEquals("0"))?summView.getTag().toString():percFullView.getTag().toString();
			
			Double climit=GetDataManager().getDoubleValue("SELECT climit FROM customers WHERE _id="+custID+" limit 1",null);
    		if(climit>0 && mDebt+Double.valueOf(fullsumm)>climit)
    		{
    			Toast.makeText(this,getResources().getString(R.string.myidvelis_vali_gascda_limits)+" ,"+getResources().getString(R.string.davalianeba_mokle)+" "+mDebt, Toast.LENGTH_LONG).show();
    			return false;
    		}
		}
		
	   // Every failure below ends the transaction without marking it successful, so SQLite rolls
	   // back all rows written so far.
	   GetDataManager().m_DataBase.beginTransaction();
	   
		// generaldocs ids come from GetUniqueTableID rather than from autoincrement, and the same
		// id links the customerorders and productsflow rows.
		int cur_id=GetDataManager().GetUniqueTableID("generaldocs");
    	values.put("_id", cur_id);
    	values.put("tdate", formatter.format(curdt));
    	values.put("user_id", mainStore);
    	values.put("cont_id", custID);
    	values.put("sync_status", "0");
    	
    	if(!GetDataManager().ExecuteInsertSql("generaldocs", values)){
    		GetDataManager().m_DataBase.endTransaction();
    		return false;
    	}
    	
    	// Recorded before the remaining inserts, because the upload Task and onUpdateAfterSync use
    	// this id.
    	cur_saved_id=cur_id;
        Calendar c = Calendar.getInstance();
        // Due date is today plus the pay days, so 30 days from the 1st lands on the 31st.
        c.add(Calendar.DATE, Integer.valueOf(payDate.getTag().toString()));
        String dueDate = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        String paytype=payType.getTag().toString();
		// Pay type index 4 is stored as 5, the inverse of the mapping in SetExistingData.
		paytype = paytype.contentEquals("4") ?"5":paytype;	
        
        int orderNewID=GetDataManager().GetUniqueTableID("customerorders");
        
    	values.clear();
    	values.put("_id", orderNewID);
    	values.put("general_id", cur_id);
    	// The saved amount is the discounted total when a discount applies, otherwise the plain
    	// total.
    	values.put("amount", (discountTxt.getTag().toString().contentEquals("0"))?summView.getTag().toString():percFullView.getTag().toString());
    	values.put("pay_type", paytype);
    	values.put("pay_date", dueDate);
    	values.put("pay_days", payDate.getTag().toString());
    	values.put("discount_percent", discountTxt.getTag().toString());
    	values.put("price_type", priceType.getTag(R.id.first).toString());
    	values.put("comment",mComment);
    	values.put("address",(Integer)mCustAddress.get("id"));

    	if(!GetDataManager().ExecuteInsertSql("customerorders", values)){
    		GetDataManager().m_DataBase.endTransaction();
    		return false;
    	}
    	
    	// One productsflow row per order line, all pointing at the new generaldocs id.
    	if(adapter!=null)
    	    for (int count = 0; count < adapter.getCount(); count++){
    	    	values.clear();
    			HashMap<String, String> map = adapter.getItem(count);
    			values.put("product_id", map.get("prod_id"));
    			values.put("amount", map.get("amount"));
    			values.put("price", map.get("price"));
    			values.put("general_id", cur_id);
    			
    			if(!GetDataManager().ExecuteInsertSql("productsflow", values)){
    	    		GetDataManager().m_DataBase.endTransaction();
    	    		return false;
    	    	}
    	    }
    	
    	 // With custVisit on, the customer's visit time is updated inside the same transaction,
    	 // and a failure undoes the whole order.
    	 if(isCustomerVisit && !GetDataManager().UpdateCustomerVisits(custID, formatter.format(curdt)))
    	 {
    		 GetDataManager().m_DataBase.endTransaction();
    		 return false;
    	 }
    	
        // Only this call commits; every earlier return rolls the transaction back.
        GetDataManager().m_DataBase.setTransactionSuccessful();  
        GetDataManager().m_DataBase.endTransaction();
    	 
    	return true;
    }
            
    private boolean OnCustomerOrderUpdate(View v)
    {
    	ContentValues values = new ContentValues();
    	
    	Object custTag=((ImageView)findViewById(R.id.imageButtonCustomer)).getTag();
    	if(custTag==null || custTag=="0")
    	{
    		Toast.makeText(this,getResources().getString(R.string.myidveli_ar_aris_archeuli), Toast.LENGTH_LONG).show();
			return false;     
    	}
    	
		String custID=custTag.toString(); 
		// The document id comes from the save button's tag set in SetExistingData.
		int cur_id=Integer.valueOf(v.getTag().toString());

    	GetDataManager().m_DataBase.beginTransaction();

    	values.put("cont_id", custID);
    	// Only the customer is changed in generaldocs; date, store and sync status keep their
    	// original values.
    	if(!GetDataManager().ExecuteUpdateSql("generaldocs", values, "_id="+cur_id)){
    		GetDataManager().m_DataBase.endTransaction();
    		return false;
    	}  	    
    	
    	Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, Integer.valueOf(payDate.getTag().toString()));
        String dueDate = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        String paytype=payType.getTag().toString();
		paytype = paytype.contentEquals("4") ?"5":paytype;		       
        
        values.clear();
    	values.put("amount", (discountTxt.getTag().toString().contentEquals("0"))?summView.getTag().toString():percFullView.getTag().toString());
    	values.put("pay_type", paytype);
    	values.put("pay_date", dueDate);
    	values.put("pay_days", payDate.getTag().toString());
    	values.put("discount_percent", discountTxt.getTag().toString());
    	values.put("price_type", priceType.getTag(R.id.first).toString());
    	values.put("comment",mComment);
    	values.put("address", (Integer) mCustAddress.get("id"));
    	
    	if(!GetDataManager().ExecuteUpdateSql("customerorders", values, "general_id="+cur_id)){
    		GetDataManager().m_DataBase.endTransaction();
    		return false;
    	}
    	
    	// Existing lines are deleted and reinserted from the current list, so the stored lines
    	// always match the screen after a successful update.
    	if(!GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[] { String.valueOf(cur_id) })){
    		GetDataManager().m_DataBase.endTransaction();
    		return false;
    	}
		
    	if(adapter!=null)
    	for (int count = 0; count < adapter.getCount(); count++){
    		 values.clear();
    		 
     		 HashMap<String, String> map = adapter.getItem(count);
     		 values.put("product_id", map.get("prod_id"));
      		 values.put("amount", map.get("amount"));
      		 values.put("price", map.get("price"));
      		 values.put("general_id", cur_id);
      		
      		 if(!GetDataManager().ExecuteInsertSql("productsflow", values)){
      			GetDataManager().m_DataBase.endTransaction();
    			return false;
      		 } 			
      	}
    		 
        GetDataManager().m_DataBase.setTransactionSuccessful();
        GetDataManager().m_DataBase.endTransaction();
    	return true;
    }
	
    
    public void img_btn_CustOrderAdd_Click(View v)
	{
		onAdd_Products();
		
	}
    
    private void onAdd_Products()
    {
    	Intent intent = new Intent(this, ProductsListActivity.class);
    	// Tells the product list which mode to use depending on whether negative stock is allowed,
    	// and which price list to show.
    	intent.putExtra("ORDER", isOrderMinus?"5":"2");
    	intent.putExtra("PRICE", Integer.valueOf(priceType.getTag(R.id.first).toString()));
    	
    	Object custTag=((ImageView)findViewById(R.id.imageButtonCustomer)).getTag();
    	String cont_id=(custTag!=null)?custTag.toString():"0";
    	intent.putExtra("CONTR_ID", cont_id);
		// The current lines are passed along, and the list returned under "data" replaces array in
		// onActivityResult.
		intent.putExtra("cur_array", array );
        startActivityForResult(intent, REQUEST_CODE_PRODUCT);
    }
	
	private void ProductPriceChange(String reprice, final int rowpos)
	{
		 // rowpos is an index into array, already adjusted for the list header.
		 map =array.get(rowpos);
		 if(map!=null)
		 { 
			 map.put("price", reprice);
 			 adapter.notifyDataSetChanged();
		 }				 
		 
		 getFullSumm();
	}

	private void CustomerOrderProductsDel(final int rowpos)
	{
		new AlertDialog.Builder(this,R.style.FinaAlertDialog)
		.setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
		.setCancelable(true)
		.setPositiveButton(getResources().getString(R.string.diax),new DialogInterface.OnClickListener() {						

				public void onClick(DialogInterface dialog,int id) {
					// Removes the line at the header-adjusted position chosen in the click menu.
					array.remove(rowpos);
					adapter.notifyDataSetChanged();
					// The adapter's own running total is reset before the totals are recomputed
					// from array.
					adapter.fullSumm=0.0;
					getFullSumm();
				}
			})
			.setNegativeButton(getResources().getString(R.string.ara),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).create().show();
	
	}
		
	public void getCustomer_Click(View v) {
		getCustomer();		
	}
	
	public void getCustomer() {
		Intent intent = new Intent(this, CustomersActivity.class);
		// Tells the customer list that it was opened from an order, and its result is handled by
		// setCustomer.
		intent.putExtra("isCorder", "1");
		startActivityForResult(intent, REQUEST_CODE_CUSTOMER);
	}
	
	public void getUtils_Click(View v) {
		// Hands the summary views and the address map to the shared dialog; whatever it leaves in
		// their tags is what gets saved.
		new DialogsForAll(this,GetDataManager()).ShowProductOutDialod(payType,payDate,priceType,discountTxt,mCustAddress);
	}
	
	private void ShowPriceChangeDialog(final String price_id)
	{
		// With no lines there is nothing to reprice, so no question is asked.
		if(array.size()>0)
		{
			AlertDialog.Builder builder  = new AlertDialog.Builder(this,R.style.FinaAlertDialog);
			builder.setCancelable(false)
			.setTitle(getResources().getString(R.string.sheicvalos_arsebuli_faebi_shesabamisi_tipis_fasebit));					
			builder.setPositiveButton(R.string.diax,new DialogInterface.OnClickListener() {
						
				public void onClick(DialogInterface dialog,int which) {					
						
					for (HashMap<String, String> row : array)
					{									
							// Each line's price is replaced by its manual value in the chosen
							// price list, then the totals are recomputed.
							row.put("price",String.valueOf(GetDataManager().getDoubleValue("select manual_val from productprices where product_id=? and price_id=?",new String[]{row.get("prod_id"),price_id})));
					}		              			
					adapter.notifyDataSetChanged();
					getFullSumm();
						
					dialog.dismiss();						
				}
			}).setNegativeButton(R.string.ara,new DialogInterface.OnClickListener() {						
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
			}).create().show();	  				
		 }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_CUSTOMER:
				if (intent != null)
					setCustomer(intent);
				break;
			case REQUEST_CODE_PRODUCT:
				if (intent != null) {
					// Each return from the product list raises the counter, so the first return
					// brings it to 1 and lets getFullSumm offer the automatic discount.
					mSaleDialog++;
					// The returned list replaces the current one outright, so lines kept by the
					// product list are the new order content.
					array = (ArrayList<HashMap<String, String>>) intent.getExtras().get("data");
					RefreshData();
				}
				break;
			}
		}
	}
	
	private void setCustomer(Intent intent)
	{
		String custName=intent.getStringExtra("name");
		String custID=intent.getStringExtra("c_id");
		
		((TextView)findViewById(R.id.txtCustomerName)).setText(custName);
		((ImageView)findViewById(R.id.imageButtonCustomer)).setTag(custID);
		// Stores the chosen customer through setCurCustomer.
		setCurCustomer(custID);
			
		if(GetDataManager().GetParamValue("check_limit").contentEquals("1"))
			new CheckCustomerLimit().execute(custID);
		
		// Clearing this tag keeps the priceType watcher idle while the text is changed below.
		priceType.setTag(R.id.second,null);
		
		Cursor dbCursor=GetDataManager().GetCustomerByID(Integer.valueOf(custID));
		   
		if(dbCursor.moveToFirst())
		{
			discountTxt.setText(dbCursor.getString(dbCursor.getColumnIndex("discount"))+" %");
    		discountTxt.setTag(dbCursor.getString(dbCursor.getColumnIndex("discount")));
    		
    		// The customer's consignment period becomes the pay days.
    		payDate.setText(dbCursor.getInt(dbCursor.getColumnIndex("cons_period"))+" "+getResources().getString(R.string.dge));
    		payDate.setTag(dbCursor.getInt(dbCursor.getColumnIndex("cons_period")));
    		
    		// The customer's own price list wins; if it differs from the current one, the user is
    		// asked whether to reprice existing lines.
    		if(dbCursor.getInt(dbCursor.getColumnIndex("price_id"))!=0)
        	{
    			int ref_price=dbCursor.getInt(dbCursor.getColumnIndex("price_id"));
				int curprice=Integer.valueOf(priceType.getTag(R.id.first).toString());
			
				if(curprice!=ref_price)
					ShowPriceChangeDialog(String.valueOf(ref_price));
	    		
	    		priceType.setTag(R.id.first, dbCursor.getString(dbCursor.getColumnIndex("price_id")));
	    		priceType.setText(GetDataManager().getPriceNameByID(dbCursor.getString(dbCursor.getColumnIndex("price_id"))));	    		
        	}
    		else
    		{
    			// A customer without their own list falls back to the default price list, again
    			// offering to reprice if it changes.
    			int ref_price=Integer.valueOf(GetDataManager().GetParamValue("priceId"));
				int curprice=Integer.valueOf(priceType.getTag(R.id.first).toString());
    			
				if(curprice!=ref_price)
					ShowPriceChangeDialog(String.valueOf(ref_price));
				priceType.setTag(R.id.first, ref_price);
				priceType.setText(GetDataManager().getPriceNameByID(String.valueOf(ref_price)));
    		}
    		
    		mCustAddress.put("customer_id", Integer.parseInt(custID));
    		// The previous customer's extra address is no address of this one: back to the main one.
    		mCustAddress.put("id", 0);
			mCustAddress.put("address", GetDataManager().GetStringValue("select address from customers where _id=?",new String[] { custID }));
    		
			// Recalculates with the new customer's discount.
			getFullSumm();
		}
		
		dbCursor.close();
	}
	
	private void setAutomaticSales(Double res)
	{
		// Discount bands are read in table order.
		Cursor dbCursor=GetDataManager().GetCursor("select amount_from,amount_to,percent from sales");
		if(dbCursor.moveToFirst())
   		{
			do{
				double from=dbCursor.getDouble(dbCursor.getColumnIndex("amount_from"));
				// An upper bound of 0 is treated as 1000.
				double to=dbCursor.getDouble(dbCursor.getColumnIndex("amount_to"))==0?1000:dbCursor.getDouble(dbCursor.getColumnIndex("amount_to"));
				double perc=dbCursor.getDouble(dbCursor.getColumnIndex("percent"));
				
				
				// A band matches when from < sum ≤ to. With bands 0–500 at 5 % and 500–0 at 10 %,
				// a sum of 700 picks 10 %; a sum of 1500 matches no band and leaves the discount
				// as it was.
				if(res>from && res<=to)
				{
					discountTxt.setText(perc+" %");
		    		discountTxt.setTag(perc);
		    		// Only the first matching band is applied.
		    		break;
				}
				
			}while (dbCursor.moveToNext());
		}
		
		dbCursor.close();
	}
	
	private void GetCalculator(String initvalue,final String prod_id,final int rowpos)
	{
			// The inflated layout is stored in calc_layout so CalcNumberClick can find its result
			// field.
			calc_layout = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.calculator, (ViewGroup)findViewById(R.id.calc_layout), true);
		    AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.FinaAlertDialog);
		    builder.setView(calc_layout);
		    final AlertDialog alert=builder.create();
		    alert.show();
		    final EditText etext=(EditText) calc_layout.findViewById(R.id.txt_calc_res);
		    etext.setText(initvalue);
		    
		    // An empty product id hides the stock line.
		    if(prod_id.isEmpty())
		    	calc_layout.findViewById(R.id.calcAmountTitlelayout).setVisibility(View.GONE);
		    else
		    {		    
		    	TextView cur_amount=(TextView) calc_layout.findViewById(R.id.txt_calc_amountCount);
		    	// Current stock of the product is shown and kept in anount for the OK check.
		    	anount=GetDataManager().GetIntegerValue("select amount from products where _id=? limit 1",new String[]{prod_id});
		    	cur_amount.setText(String.valueOf(anount));
		    }		    	
		    
		    ((Button) calc_layout.findViewById(R.id.calc_btn_close)).setOnClickListener(new android.view.View.OnClickListener() {
					
					public void onClick(View v) {
						alert.dismiss();
					}							
			});
		    
		    ((Button) calc_layout.findViewById(R.id.calc_btn_clear)).setOnClickListener(new android.view.View.OnClickListener() {		
				public void onClick(View v) {
					// Backspace removes the last character, and removing the only one leaves "0";
					// for example "5" becomes "0".
					String str=etext.getText().toString();
					if(!str.isEmpty())
					{
						String out=str.substring(0, str.length()-1);
						out=(out.isEmpty())?"0":out;
						
						etext.setText(out);	
					}
				}							
			});
		    
		    ((Button) calc_layout.findViewById(R.id.calc_btn_c)).setOnClickListener(new android.view.View.OnClickListener() {
		    		
				public void onClick(View v) {
					etext.setText("0");
				}							
			});
		    
		    ((Button) calc_layout.findViewById(R.id.calc_btn_ok)).setOnClickListener(new android.view.View.OnClickListener() {
	    		
				public void onClick(View v) {
					// The text may hold a point, e.g. "." from the point key on the initial zero,
					// which reads as zero.
					double inptval=Functions.tryDoubleParse(((EditText) calc_layout.findViewById(R.id.txt_calc_res)).getText().toString());
					// Amount checks and the row update only run for a product; otherwise OK just
					// closes the dialog.
					if(!prod_id.isEmpty())
					{
						// A zero amount is refused. Unless negative stock is allowed, an amount
						// above stock is refused too; for example, 12 with stock 10 is rejected.
						if(inptval==0)
						{
							Toast.makeText(CustomerOrderActivity.this, getResources().getString(R.string.ricxvi_arascoria), Toast.LENGTH_SHORT).show();
							return;
						}else if(!isOrderMinus && inptval>anount)
						{
							Toast.makeText(CustomerOrderActivity.this, getResources().getString(R.string.mititebuli_nashti_agemateba_arsebul_nashts), Toast.LENGTH_SHORT).show();
							return;
						}
						
						map = array.get(rowpos);
						if(map!=null)
						{ 
							// The amount is stored as a double string, so 3 becomes "3.0".
							map.put("amount", String.valueOf(inptval));
				 			adapter.notifyDataSetChanged();
						}
						getFullSumm();
					}
												
					alert.dismiss();
				}							
			});
		    
	}
	
	public void CalcNumberClick(View v)
	{
		EditText etext=(EditText) calc_layout.findViewById(R.id.txt_calc_res);
		String out="";
		// A "0" display is replaced by the pressed key, so "0" then "7" shows "7".
		if(etext.getText().toString().contentEquals("0"))
			out=((Button)v).getText().toString();
		else
		{
			// After the first key the point is ignored, so a point can only start the number: "0",
			// ".", "5" gives ".5".
			if(((Button)v).getText().toString().contentEquals("."))
				return;
			
			out=etext.getText().toString()+((Button)v).getText().toString();
		}
		
		etext.setText(out);
	} 
	
	private void onUpdateAfterSync() {
		
		ContentValues values = new ContentValues();
		
		// A status of 1 marks the document as uploaded, which SetExistingData later reads to make
		// it read-only.
		values.put("sync_status", 1);
		
	    GetDataManager().ExecuteUpdateSql("generaldocs",values,"_id="+cur_saved_id);
	}
	
	@Override
	public void onTaskComplete(Task task) {
		
		// A cancelled upload leaves the order saved locally with its status unchanged.
		if(task.isCancelled()){
			Toast.makeText(this, R.string.sinqronizacia_ver_shesrulda,Toast.LENGTH_LONG).show();
		}else{
				Boolean result=null;
				try {
					// If getting the result throws, result stays null and the screen stays open
					// with no message.
					result = task.get();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(result!=null){
					if(result==true){
						Toast.makeText(this, getString(R.string.atvirtva_shesrulda), Toast.LENGTH_SHORT).show();
						// Marks the saved document as uploaded before closing.
						onUpdateAfterSync();
						finish();
					}else{
						Toast.makeText(this, getString(R.string.atvirtva_ver_shesrulda), Toast.LENGTH_SHORT).show();
						
						// The order was still saved locally, so the calling list is told to
						// refresh.
						if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromlist")){
							Intent result1=new Intent();
				    		setResult(RESULT_OK,result1);
						}
						
						finish();
					}
				}
		}    			
	}
	
	private class GetProductFinalRest extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {
		private ProgressDialog Dialog = new ProgressDialog(CustomerOrderActivity.this,R.style.FinaDialog);
	
		@Override
		protected ArrayList<HashMap<String,Object>> doInBackground(String... param) {
			// Fetches stock amounts for the given store id from SyncModule.
			return new SyncModule(GetDataManager(),getApplicationContext()).getOrderStoreRest(param[0]);
		}
		
		@Override
		protected void onPreExecute() {
			Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			Dialog.show();

		}
		
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, Object>> response) {
			Dialog.dismiss();
			if(response!=null){
				// All stock updates share one transaction; the first failure returns without
				// marking success, which rolls back the updates already made.
				GetDataManager().m_DataBase.beginTransaction();
				for(HashMap<String, Object> map:response){
					if(!GetDataManager().UpdateProductStoreAmounts(map.get("id").toString(),(Double)map.get("amount"))){
						GetDataManager().m_DataBase.endTransaction();
						return;
					}
				}
				GetDataManager().m_DataBase.setTransactionSuccessful();  
		        GetDataManager().m_DataBase.endTransaction();
			}			
		}
	}
	
	private class GetStores extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		private ProgressDialog Dialog = new ProgressDialog(CustomerOrderActivity.this,R.style.FinaDialog);
	
		@Override
		protected ArrayList<HashMap<String,String>> doInBackground(Void... param) {
			try {
				// On failure null is returned, which leaves mStoresArray null, and
				// OnCustomerOrderSave then refuses to save.
				return new SyncModule(GetDataManager(),getApplicationContext()).GetStores(true);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}		
		}
		
		@Override
		protected void onPreExecute() {
			Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			Dialog.show();

		}
		
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			Dialog.dismiss();
			mStoresArray=result;
				if(mStoresArray!=null){
					// Spinner entries are store names, in the same order as mStoresArray, so a
					// spinner position doubles as a list index.
					String[] stores=new String[result.size()];
					
					for(int i=0;i<mStoresArray.size();i++)
						stores[i]=mStoresArray.get(i).get("name");
					
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(CustomerOrderActivity.this, android.R.layout.simple_spinner_item,stores);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
					spinnerStores.setAdapter(adapter);
					// Selecting the first store lets the listener from onCreate load that store's
					// stock.
					spinnerStores.setSelection(0);	
				}							
		}
	}
	
	private class ChekOrderRest extends AsyncTask<ArrayList<HashMap<String, String>>, Void, ArrayList<HashMap<String, String>>> {
		private ProgressDialog Dialog = new ProgressDialog(CustomerOrderActivity.this,R.style.FinaDialog);
		/**
		 * Kept so the upload Task started after a successful save reuses the same SyncModule.
		 */
		private SyncModule sync;
		private boolean isCanSave=true;
		private ArrayList<HashMap<String, String>> listProducts;
		
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(ArrayList<HashMap<String, String>>... param) {
			
			// Kept for onPostExecute, which compares the order amounts against the server's.
			listProducts=param[0];
			
			try {
				sync=new SyncModule(GetDataManager(),getApplicationContext());
				return sync.SyncOrderRestCheck(listProducts);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
		}
		
		@Override
		protected void onPreExecute() {
			Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			Dialog.show();

		}
		
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			Dialog.dismiss();
			isCanSave=true;
			
			if(result!=null)
			{
		        String out="";
		        
		        for(HashMap<String, String> coResult:result)
                {
	                for(HashMap<String, String> curProduct:listProducts)
	                {
			                // Matching is by product id, and the inner loop stops at the first
			                // match.
			                if(curProduct.get("p_id").contentEquals(coResult.get("prod_id")))
			                {
			                	// When the order asks for more than the server stock, saving is
			                	// blocked, the name is added to the message, and the local stock
			                	// is set to the server value.
			                	if(Double.parseDouble(curProduct.get("amount"))>Double.parseDouble(coResult.get("amount")))
			                	{
			                		isCanSave=false;
			                		out+="/n/r "+curProduct.get("name")+" -ის ნაშთი აღემატება რეალურ ნაშთს";
			                		//update rest table
			                		GetDataManager().UpdateOrderAmount(coResult.get("prod_id"),Double.parseDouble(coResult.get("amount")));
			                	}	                	
		                		break;
			                }
		                }
                }
		        
		        // Only when every line fits the stock is the order saved and uploaded, the same as
		        // the unchecked path in the save click.
		        if(isCanSave)
		        {
		        	if(OnCustomerOrderSave())
					{
						mAsyncTaskManager.setupTask(new Task(getResources(),sync,cur_saved_id,"CustomerOrderSingle"));
					}
		        }
		        else
		        	Toast.makeText(getApplicationContext(),out.substring(5), Toast.LENGTH_LONG).show();
			
			}
			else
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.nashtebi_ver_shemocmda), Toast.LENGTH_LONG).show();
			
		}
	}
	
	
	private class CheckCustomerLimit extends AsyncTask<String, Void, Double>{		
		String id;
		private ProgressDialog Dialog = new ProgressDialog(CustomerOrderActivity.this,R.style.FinaDialog);
		
		protected Double doInBackground(String... param) {
			try {
				id=param[0];
				// The debt arrives as text; any failure, including an unparsable value, counts as
				// a debt of 0.0.
				String result= new SyncModule(GetDataManager(),CustomerOrderActivity.this).getCustomerDebt(Integer.valueOf(param[0]));
				return Double.parseDouble(result);	
			} catch (Exception e) {
				return 0.0;
			}
		}
		
		@Override
		protected void onPreExecute() {
			Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			Dialog.show();
		}
		
		protected void onPostExecute(Double result) {
			Dialog.dismiss();

			// Every answer replaces mDebt, one of zero or less as no debt, so a customer without
			// debt drops the previous customer's.
			mDebt=result>0?result:0.0;
			// This is only a warning shown when the customer is chosen; OnCustomerOrderSave
			// enforces the limit again against the final sum.
			if (result > 0) 
			{
				
				String fullsumm=(discountTxt.getTag().toString().contentEquals("0"))?summView.getTag().toString():percFullView.getTag().toString();			
				Double climit=GetDataManager().getDoubleValue("SELECT climit FROM customers WHERE _id="+id+" limit 1",null);
				
	    		// For example, a debt of 800 plus a payable sum of 300 against a limit of 1000
	    		// gives 1100 and shows the warning; a limit of 0 or less never warns.
	    		if(climit>0 && result+Double.valueOf(fullsumm)>climit)
	    		{
	    			new AlertDialog.Builder(CustomerOrderActivity.this,R.style.FinaAlertDialog)
	    			.setMessage(R.string.myidvelis_vali_gascda_limits)
	    			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();
	    				}
	    			}).create().show();
	    		}
	    		
			}
		}
	}	
}
