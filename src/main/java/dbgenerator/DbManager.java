/*
 * Creates and migrates the app's local SQLite database through Android's SQLiteOpenHelper. The
 * file name and schema version come from shared preferences. The helper calls onCreate for a file
 * with no schema yet, and onUpgrade when the file's stored version is lower than the requested
 * one. onCreate builds every table, the default rows of the key-value params table and the indexes
 * in one pass. onUpgrade walks version steps 2 to 47 in ascending order, each adding the tables,
 * columns and params rows of that version. Callers use CreateDatabase, which opens the database
 * writable, triggers any create or upgrade and keeps the handle in m_DataBase.
 */
package dbgenerator;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns both the schema definition and the migration steps. The CREATE_TABLE constants are shared
 * by onCreate and onUpgrade, so a table that an upgrade step creates gets the same columns that a
 * fresh database gets.
 */
public class DbManager extends SQLiteOpenHelper {

	private static String DB_NAME = "fina.db"; // Database Name
	/**
	 * Used only when no currentVersion preference is stored. It is also written as text into the
	 * params row dbVersion by onCreate and by upgrade steps 2, 3, 5 and 8; the shown code never
	 * reassigns it, so that text is 1.
	 */
	private static int DB_VERSION = 1; // Database Version

	Context m_Context;
	/**
	 * Stays null until CreateDatabase runs, so code that reads this field directly must call
	 * CreateDatabase first.
	 */
	public SQLiteDatabase m_DataBase = null;

	/**
	 * Each constant holds a table's full current column list, not the column list of the version
	 * that introduced the table.
	 */
	private static final String CREATE_TABLE_CUSTOMERS = "create table customers (_id integer primary key,group_id integer, name text,tel text,short_name text,code text,address text,type integer,vat_type integer,region text,climit real,price_id integer,discount integer,cons_period integer,visit_day integer);";
	/**
	 * The params table has no key or unique constraint, so inserting a name that is already
	 * present adds a second row instead of failing, and an update by name changes every matching
	 * row.
	 */
	private static final String CREATE_TABLE_PARAMS = "create table params (name text,value text);";
	private static final String CREATE_TABLE_PRODUCTS = "create table products (_id integer primary key,group_id integer,name text,amount real,unit_id integer,main_whill_id integer,bort_amount real,code text,unit_name text, barcodes TEXT, order_by integer not null);";
	private static final String CREATE_TABLE_GENERAL_DOCS = "create table generaldocs (_id integer primary key,tdate datetime, user_id integer, cont_id integer,sync_status integer);";
	private static final String CREATE_TABLE_CUSTOMERORDER = "create table customerorders (_id integer primary key,general_id integer,amount real,pay_type integer,pay_date text,discount_percent real,price_type integer,pay_days integer,comment text, address integer);";
	/**
	 * With autoincrement, SQLite never reuses an id from a deleted row; tables declared with plain
	 * integer primary key may reuse the highest freed id.
	 */
	private static final String CREATE_TABLE_PRODUCTSFLOW = "create table productsflow (_id integer primary key autoincrement,product_id integer,general_id integer,amount real,price real,unit_id integer);";
	private static final String CREATE_TABLE_GROUPPRODUCTS = "create table productgroups (_id integer primary key,path text,name text,parent_id integer);";
	private static final String CREATE_TABLE_GROUPCUSTOMERS = "create table customergroups (_id integer primary key,path text,name text,parent_id integer);";
	private static final String CREATE_TABLE_PRODUCTSOUT = "create table productsout (_id integer primary key,general_id integer,amount integer,pay_type integer,pay_date text,discount_percent real,price_type integer,pay_days integer,wabel_num text,wabel_id integer,comment text, address integer);";
	private static final String CREATE_TABLE_MONEYIN = "create table moneyin (_id integer primary key,general_id integer,amount integer);";
	private static final String CREATE_TABLE_CUSTOMERRETURN = "create table customerreturn (_id integer primary key,general_id integer,amount real,wabel_num text,wabel_id integer,discount_percent real, address integer);";
	private static final String CREATE_TABLE_PAYDOCUMENTS = "create table paydocuments (_id integer primary key,tdate text,amount real,pay_type integer,pay_date text,general_id integer,doc_general_id integer);";
	private static final String CREATE_TABLE_PRICES = "create table prices (_id integer primary key,name text,val real);";
    private static final String CREATE_TABLE_PRODUCTPRICES = "create table productprices (_id integer primary key autoincrement,product_id integer,price_id integer,manual_val real);";
	private static final String CREATE_TABLE_PRODUCTSOUT_REST = "create table productsout_rest (_id integer primary key autoincrement,out_id integer,product_id integer,cur_amount real,operation integer);";
	private static final String CREATE_TABLE_SALES = "create table sales (_id integer primary key,amount_from double,amount_to double,percent double);";
	private static final String CREATE_TABLE_CUSTOMERPRODUCTSPRICE = "create table customerproductsprice (_id integer primary key,contr_id integer,prod_id integer,price real);";
	private static final String CREATE_TABLE_RSCOMPANY = "create table company_rs (org_code text,org_name text,rg_address text,transp_start text,transp_end text,auto_num text,auto_mark text,con_name text,con_code text,rs_s_uname text,rs_s_pass text,rs_userid integer);";
	private static final String CREATE_TABLE_PRODUCTSMOVE = "create table productsmove (_id integer primary key,general_id integer,amount real,wabel_num text);";
	private static final String CREATE_TABLE_DISTRZEDNADEBI = "create table product_shipping (_id integer primary key autoincrement,wabel_num text,amount real,tdate datetime,waybil_id text);";
    private static final String CREATE_TABLE_CUSTOMERINVENTORY = "create table customerinventory (_id integer primary key,general_id integer,amount real,debt_amount real,in_date datetime, address text);";
	private static final String CREATE_TABLE_CUSTOMERVISITS = "create table customervisits (_id integer primary key autoincrement,customer_id integer,visit_date datetime);";
	private static final String CREATE_TABLE_CONSIGMENTTERMS = "create table consigmentterms (_id integer primary key,value text not null);";
	private static final String CREATE_TABLE_CUSTOMERADRESSES = "create table customeradresses (_id integer primary key autoincrement,customer_id integer,address text)";
	private static final String CREATE_TABLE_STOREORDER = "create table storeorders (_id integer primary key autoincrement,general_id integer,amount real, store_name text);";
    private static final String CREATE_TABLE_PRODUCTSCHEDULES = "create table productschedules (_id integer primary key autoincrement, product_id integer not null, amount real, done_amount real);";
	private static final String CREATE_TABLE_PRODUCTIMAGES = "create table productimages (_id integer primary key autoincrement, product_id integer not null, img blob)";

	// Database name and version are taken from the "DataBase" preferences when set
	public DbManager(Context context) {
		// Nothing is opened here; the file is opened lazily by getWritableDatabase. Name and
		// version are fixed at construction, so switching the currentBase preference needs a new
		// helper. SQLiteOpenHelper throws IllegalArgumentException if the version is below 1.
		super(context, context.getSharedPreferences("DataBase", Context.MODE_PRIVATE).getString(
				"currentBase", DB_NAME), null, context.getSharedPreferences(
				"DataBase", Context.MODE_PRIVATE).getInt("currentVersion", DB_VERSION));

	}

	/**
	 * The helper calls this only for a file with no schema version yet, inside a transaction, and
	 * then records the requested version without calling onUpgrade. That is why this method must
	 * reach the same end state the upgrade steps reach, including values that later steps change,
	 * such as round and custAdd.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create tables for db
		db.execSQL(CREATE_TABLE_CUSTOMERS);
		// The params table must exist before the inserts below fill it.
		db.execSQL(CREATE_TABLE_PARAMS);
		db.execSQL(CREATE_TABLE_PRODUCTS);
		db.execSQL(CREATE_TABLE_GENERAL_DOCS);
		db.execSQL(CREATE_TABLE_CUSTOMERORDER);
		db.execSQL(CREATE_TABLE_PRODUCTSFLOW);
		db.execSQL(CREATE_TABLE_GROUPPRODUCTS);
		db.execSQL(CREATE_TABLE_PRODUCTSOUT);
		db.execSQL(CREATE_TABLE_MONEYIN);
		db.execSQL(CREATE_TABLE_CUSTOMERRETURN);
		db.execSQL(CREATE_TABLE_PAYDOCUMENTS);
		db.execSQL(CREATE_TABLE_PRICES);
        db.execSQL(CREATE_TABLE_PRODUCTPRICES);
		db.execSQL(CREATE_TABLE_PRODUCTSOUT_REST);
		db.execSQL(CREATE_TABLE_CUSTOMERPRODUCTSPRICE);
		db.execSQL(CREATE_TABLE_RSCOMPANY);
		db.execSQL(CREATE_TABLE_PRODUCTSMOVE);
		db.execSQL(CREATE_TABLE_DISTRZEDNADEBI);

		//Insert some values for params
		db.execSQL("insert into params values('user','');");
		db.execSQL("insert into params values('distributorID','');");
		db.execSQL("insert into params values('serviceAddr','');");
		db.execSQL("insert into params values('printerAddr','');");
		db.execSQL("insert into params values('summ','0');");
		db.execSQL("insert into params values('storeID','');");
		db.execSQL("insert into params values('oper','1,1,1,1,0,0');");
		db.execSQL("insert into params values('docPay','0');");
		db.execSQL("insert into params values('sPass','fina');");
		db.execSQL("insert into params values('curCust','');");
		db.execSQL("insert into params values('filterQuery','');");
		db.execSQL("insert into params values('priceType','0');");
		db.execSQL("insert into params values('disc','0');");
		db.execSQL("insert into params values('custAll','1');");
		db.execSQL("insert into params values('cashID','');");
		db.execSQL("insert into params values('orderStID','');");
		db.execSQL("insert into params values('isDynamicIP','0');");
		db.execSQL("insert into params values('dynamicIP','');");
		db.execSQL("insert into params values('servUniqueCode','');");
		db.execSQL("insert into params values('priceId','3');");
		db.execSQL("insert into params values('groupID','11');");
		db.execSQL("insert into params values('RSupload','0,0');");
		db.execSQL("insert into params values('MonIn','0');");
		db.execSQL("insert into params values('DistrName','');");
		db.execSQL("insert into params values('DocFactura','0');");
		db.execSQL("insert into params values('pWaybill','');");
		// Stores the text of DB_VERSION, not the version read from preferences, so on a fresh file
		// this row reads 1 whatever currentVersion says.
		db.execSQL("insert into params values('dbVersion','" + DB_VERSION + "');");
		db.execSQL("insert into params values('outsSync','0');");
		
		// No constant declares foreign keys, so tables can be created in any order relative to
		// each other and to the params inserts.
		db.execSQL(CREATE_TABLE_SALES);
		db.execSQL("insert into params values('sales','0');");
		db.execSQL("insert into params values('custDebtState','1');");
		db.execSQL("insert into params values('WiFiPrinter','0');");
		db.execSQL("insert into params values('CodeAndName','0');");
		db.execSQL("insert into params values('OrderMinus','0');");
		db.execSQL("insert into params values('returnStore','');");		
		db.execSQL("insert into params values('operDelete','0');");
		db.execSQL("insert into params values('payType','2');");
		db.execSQL("insert into params values('showGroups','1');");
		db.execSQL("insert into params values('custInv','0');");
        db.execSQL(CREATE_TABLE_CUSTOMERINVENTORY);
		db.execSQL("insert into params values('orderRestCheck','0');");
		db.execSQL(CREATE_TABLE_CUSTOMERVISITS);
		db.execSQL("insert into params values('custVisit','0');");
		db.execSQL("insert into params values('custAdd','0');");
		// Writing 2 directly gives the same end value as upgrade step 20 (insert 0) followed by
		// step 25 (set 2).
		db.execSQL("insert into params values('round','2');");
		db.execSQL("insert into params values('marshrut','0');");
		db.execSQL(CREATE_TABLE_CONSIGMENTTERMS);
		db.execSQL("insert into params values('check_limit','0');");
		db.execSQL("insert into params values('check_return','0');");
		db.execSQL("insert into params values('lang','0');");
		// Insert 0, then update to 1, leaves one custAdd row with value 1, the same result as
		// upgrade steps 19 and 28.
		db.execSQL("update params set value='1' where name='custAdd';");
		db.execSQL("insert into params values('minPrice','0');");
		db.execSQL("insert into params values('orderReserve','0');");
		db.execSQL("insert into params values('RsActiveDate','0');");
		db.execSQL("insert into params values('GroupsOper','');");
		db.execSQL("insert into params values('tara', '0');");
		db.execSQL("insert into params values('GroupTara', '11');");
		db.execSQL(CREATE_TABLE_CUSTOMERADRESSES);
		db.execSQL(CREATE_TABLE_STOREORDER);
		db.execSQL("insert into params values('SettingsSync', '0');");
		db.execSQL(CREATE_TABLE_GROUPCUSTOMERS);
		db.execSQL("insert into params values('showCustomerGroups', '0');");
		db.execSQL("insert into params values('schedule', '0');");
		db.execSQL("insert into params values('supervisorReports', '0');");
        db.execSQL(CREATE_TABLE_PRODUCTSCHEDULES);
		db.execSQL("insert into params values('BarcodeFind', '0');");
		db.execSQL("insert into params values('MoveRsUpload', '0');");
		db.execSQL("insert into params values('license_key', '');");
		db.execSQL("insert into params values('product_images', '0');");
		db.execSQL(CREATE_TABLE_PRODUCTIMAGES);
		db.execSQL("insert into params values('sales_limit', '0');");
		db.execSQL("insert into params values('prices_by_period', '0');");

		//indexes
		db.execSQL("create index products_idx_group_id01 on products (group_id);");
		db.execSQL("create index customerorders_idx_general_id01 on customerorders (general_id);");
		db.execSQL("create index productsout_idx_general_id01 on productsout (general_id);");
		db.execSQL("create index moneyin_idx_general_id01 on moneyin (general_id);");
		db.execSQL("create index customerreturn_idx_general_id01 on customerreturn (general_id);");
        db.execSQL("create index productprices_idx_product_id01 on productprices (product_id);");
		db.execSQL("create index productsout_rest_idx_product_id01 on productsout_rest (product_id);");
		db.execSQL("create index customervisits_idx_customer_id01 on customervisits (customer_id);");
		db.execSQL("create index storeorders_idx_general_id01 on storeorders (general_id);");
    }

	/**
	 * SQLiteOpenHelper passes the file's stored version as oldVersion and the constructor's
	 * version as newVersion. This method runs inside the helper's transaction, and only the steps
	 * strictly after oldVersion apply. Version 1 is the baseline, so no step handles 1.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any exception from a step ends the loop and is passed on. The helper then rolls the whole
		// upgrade back and keeps the old version, so every step runs again on the next open.
		try {
			// Steps run in ascending order because later ones depend on earlier ones. For example,
			// going from 45 to 47 runs i=46 (product_images row and productimages table), then
			// i=47 (sales_limit row, customerinventory address column since 45 >= 14, and
			// prices_by_period row). Values of i above 47 match no step and change nothing.
			for (int i = oldVersion+1; i <= newVersion; i++) {
				// Brings a version 1 file to version 2. The tables it creates here already hold
				// their newest columns, which is why steps 42 and 43 check oldVersion before
				// altering product_shipping and productsmove.
				if (i == 2) {
					db.execSQL("ALTER TABLE customerreturn ADD wabel_num text;");
					db.execSQL("insert into params values('DistrName','');");
					db.execSQL("insert into params values('DocFactura','0');");
					db.execSQL("insert into params values('pWaybill','');");
					// The CREATE constants describe the newest column set. An upgrade step that
					// creates a table gets all of those columns at once, so a later step adds such
					// a column only to a table that was there before this upgrade.
					db.execSQL(CREATE_TABLE_RSCOMPANY);
					db.execSQL("ALTER TABLE products ADD code text;");
					db.execSQL("insert into params values('dbVersion','" + DB_VERSION + "');");
					db.execSQL(CREATE_TABLE_PRODUCTSMOVE);
					db.execSQL(CREATE_TABLE_DISTRZEDNADEBI);
					// Sets oper to the same default onCreate inserts, replacing whatever value a
					// version 1 file held.
					db.execSQL("update params set value='1,1,1,1,0,0' where name='oper';");
					db.execSQL("ALTER TABLE productsout_rest ADD operation integer;");
					db.execSQL("update params set value='0,0' where name='RSupload';");
				}
				if (i == 3) {
					// If no dbVersion row exists, the update matches nothing and raises no error.
					// Step 2 inserts the row, so an upgrade starting at 1 has one to update.
					db.execSQL("update params set value='" + DB_VERSION + "' where name='dbVersion';");
					db.execSQL("insert into params values('outsSync','0');");
				}
				if (i == 4) {
					db.execSQL("ALTER TABLE productsout ADD wabel_id integer;");
					db.execSQL("ALTER TABLE customerreturn ADD wabel_id integer;");
					db.execSQL(CREATE_TABLE_SALES);
					db.execSQL("insert into params values('sales','0');");
					db.execSQL("ALTER TABLE products ADD unit_name text;");
				}
				if (i == 5) {
					db.execSQL("insert into params values('custDebtState','1');");
					db.execSQL("update params set value='" + DB_VERSION + "' where name='dbVersion';");
				}
				if (i == 6) {
					db.execSQL("insert into params values('WiFiPrinter','0');");
				}
				if (i == 7) {
					db.execSQL("insert into params values('CodeAndName','0');");
					db.execSQL("insert into params values('OrderMinus','0');");
				}
				if (i == 8) {
					// Deleting both names first and reinserting them leaves exactly one row each
					// with value 0, even if step 7 or an earlier write left duplicates or other
					// values.
					db.execSQL("update params set value='" + DB_VERSION + "' where name='dbVersion';");
					db.execSQL("delete from params where name='CodeAndName';");
					db.execSQL("delete from params where name='OrderMinus';");
					db.execSQL("insert into params values('CodeAndName','0');");
					db.execSQL("insert into params values('OrderMinus','0');");
				}
				if (i == 9) {
					db.execSQL("insert into params values('returnStore','');");
				}
				if (i == 10) {
					db.execSQL("insert into params values('operDelete','0');");
				}
				if (i == 11) {
					db.execSQL("insert into params values('payType','2');");
				}
				if (i == 12) {
					db.execSQL("insert into params values('showGroups','1');");
				}
				if (i == 13) {
					db.execSQL("ALTER TABLE customerreturn ADD discount_percent real;");
				}
				if (i == 14) {
					db.execSQL("insert into params values('custInv','0');");
                    db.execSQL(CREATE_TABLE_CUSTOMERINVENTORY);
				}
				if (i == 15) {
					// Adds the column only if customerinventory existed before this upgrade. From
					// 13 to 15, step 14 creates the table with debt_amount already present and
					// oldVersion 13 skips the ALTER, which would otherwise fail on a duplicate
					// column. From 14 to 16, the older table gets the column.
					if (oldVersion >= 14)
						db.execSQL("ALTER TABLE customerinventory ADD debt_amount real;");
				}
				if (i == 16) {
					db.execSQL("insert into params values('orderRestCheck','0');");
				}
				if (i == 17) {
					db.execSQL(CREATE_TABLE_CUSTOMERVISITS);
					// The index must follow the table creation in the same step; its name matches
					// the one onCreate uses.
					db.execSQL("create index customervisits_idx_customer_id01 on customervisits (customer_id);");
					db.execSQL("insert into params values('custVisit','0');");
				}
				if (i == 18) {
					if (oldVersion >= 14)
						db.execSQL("ALTER TABLE customerinventory ADD in_date datetime;");
				}
				if (i == 19) {
					db.execSQL("insert into params values('custAdd','0');");
				}
				if (i == 20) {
					// Step 25 later changes this to 2, so an upgrade that passes both steps ends
					// with round set to 2.
					db.execSQL("insert into params values('round','0');");
				}
				if (i == 21) {
					db.execSQL("ALTER TABLE productsout ADD comment text;");
				}
				if (i == 22) {
					db.execSQL("ALTER TABLE customers ADD cons_period integer;");
					db.execSQL("ALTER TABLE customers ADD visit_day integer;");
					db.execSQL("insert into params values('marshrut','0');");
				}
				if (i == 23) {
					db.execSQL(CREATE_TABLE_CONSIGMENTTERMS);
				}
				if (i == 24) {
					db.execSQL("insert into params values('check_limit','0');");
				}
				if (i == 25) {
					// An upgrade starting at 20 to 24 has a round row from step 20, so the update
					// finds it; with no row it would silently change nothing.
					db.execSQL("update params set value='2' where name='round';");
				}
				if (i == 26) {
					db.execSQL("insert into params values('check_return','0');");
				}
				if (i == 27) {
					db.execSQL("insert into params values('lang','0');");
				}
				if (i == 28) {
					// An update, not an insert, so it relies on the custAdd row from step 19 or
					// from onCreate.
					db.execSQL("update params set value='1' where name='custAdd';");
				}
				if (i == 29) {
					db.execSQL("ALTER TABLE customerorders ADD comment text;");
					db.execSQL("insert into params values('minPrice','0');");
				}
				if (i == 30) {
					db.execSQL("insert into params values('orderReserve','0');");
				}
				if(i == 31) {
					db.execSQL("insert into params values('RsActiveDate','0');");
				}
				if(i == 32) {
					db.execSQL("insert into params values('GroupsOper','');");
				}
				if (i == 33) {
					db.execSQL("insert into params values('tara', '0');");
					db.execSQL("insert into params values('GroupTara', '11');");
				}
				if(i == 34){
					db.execSQL(CREATE_TABLE_CUSTOMERADRESSES);
				}
				if(i == 35){
					db.execSQL("ALTER TABLE productsout ADD address integer;");
					db.execSQL("ALTER TABLE customerorders ADD address integer;");
				}
				if (i == 36) {
					db.execSQL(CREATE_TABLE_STOREORDER);
					db.execSQL("create index storeorders_idx_general_id01 on storeorders (general_id);");
				}
				if(i == 37) {
					db.execSQL("insert into params values('SettingsSync', '0');");
				}
				if(i == 38){
					db.execSQL("ALTER TABLE customerreturn ADD address integer;");
				}
				if(i == 39){
					db.execSQL(CREATE_TABLE_GROUPCUSTOMERS);
					db.execSQL("insert into params values('showCustomerGroups', '0');");
					// Customer groups arrive together: the customergroups table, the customers
					// group_id column and the showCustomerGroups flag.
					db.execSQL("ALTER TABLE customers ADD group_id integer;");
					db.execSQL("insert into params values('schedule', '0');");
				}
				if (i == 40) {
					db.execSQL("insert into params values('supervisorReports', '0');");
				}
				if (i == 41) {
                    db.execSQL(CREATE_TABLE_PRODUCTSCHEDULES);
				}
				if (i == 42) {
					// product_shipping is created in step 2 with waybil_id already present, so
					// only a file at version 2 or later needs the column added.
					if (oldVersion >= 2)
						db.execSQL("ALTER TABLE product_shipping ADD waybil_id text;");
					db.execSQL("ALTER TABLE products ADD barcodes text;");
					db.execSQL("insert into params values('BarcodeFind', '0');");
				}
				if (i == 43) {
					db.execSQL("insert into params values('MoveRsUpload', '0');");
					// Same rule as step 42: productsmove from step 2 already has wabel_num, so
					// only older existing tables are altered.
					if (oldVersion >= 2)
						db.execSQL("ALTER TABLE productsmove ADD wabel_num text;");
				}
				if (i == 44) {
					db.execSQL("insert into params values('license_key', '');");
				}
				if (i == 45) {
					// SQLite rejects adding a NOT NULL column to existing rows without a non-null
					// default, so the default 0 is what lets this ALTER succeed on a populated
					// products table.
					db.execSQL("ALTER TABLE products ADD order_by integer not null default 0;");
				}
				if (i == 46) {
					db.execSQL("insert into params values('product_images', '0');");
					db.execSQL(CREATE_TABLE_PRODUCTIMAGES);
				}
				if (i == 47) {
					db.execSQL("insert into params values('sales_limit', '0');");
					// customerinventory first appears in step 14, and a table created there
					// already has address, so the ALTER runs only when the table came from before
					// this upgrade.
					if (oldVersion >= 14)
						db.execSQL("ALTER TABLE customerinventory ADD address text;");
					db.execSQL("insert into params values('prices_by_period', '0');");
				}
			}

		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * getWritableDatabase opens the file, running onCreate or onUpgrade first when needed, and
	 * throws if it cannot. So reaching the return means the handle is set, and the result is
	 * always true.
	 */
	public boolean CreateDatabase() {
		m_DataBase = this.getWritableDatabase();

		return true;
	}
	
}
