/*
 * Moves data between the app's local database and a remote web service reached through WCFConnect.
 * Download methods store each service reply in the shared rootNode field. Table syncs then delete
 * and refill one or more local tables inside a single transaction, which is committed only after
 * every insert has succeeded. Report methods instead turn the reply into a list of maps and leave
 * the database alone. Upload methods use a private getPackage_* builder to read a saved document
 * by its generaldocs id into a JSONStringer, then hand that stringer to connect under a service
 * method name. The constructor builds the service URL and company code once from stored
 * parameters; because rootNode is overwritten by every call, getSsettingsArray only works right
 * after the call that filled it.
 */
package sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.telephony.TelephonyManager;

import dbgenerator.DataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.net.util.Base64;
import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SyncModule {
	
	/**
	 * Local store for parameters and tables. Every read and write in this class goes through it
	 * via GetDataManager, including the transactions opened on its m_DataBase.
	 */
	DataManager m_Data = null;
	/**
	 * Reply tree of the most recent service call. Almost every fetching method overwrites it, so
	 * its value belongs only to the method that just assigned it, and getSsettingsArray reads
	 * whatever the caller stored last.
	 */
	JsonNode rootNode;
	JSONObject sub_data;
	/**
	 * Full service base URL, built once in the constructor and handed to connect; changing it
	 * later has no effect on the already created WCFConnect.
	 */
	private String wcf_url = "";
	/**
	 * Company code sent with most uploads and request strings. The constructor replaces a blank
	 * stored value with "none", so it is never empty.
	 */
	String comp_code = "none";
	Context mContext;
	
	/**
	 * Service client, built in the constructor from wcf_url and comp_code. Every network call in
	 * this class goes through it.
	 */
	WCFConnect connect;
	
	public SyncModule(DataManager Data,Context context) {
		m_Data = Data;
		// With a dynamic address the one FinaActivity read over FTP is used.
		wcf_url = GetDataManager().GetParamValue(GetDataManager().GetParamValue("isDynamicIP").contentEquals("1") ? "dynamicIP" : "serviceAddr");
		if( !wcf_url.contains("http") ){
			wcf_url = "http://"+wcf_url+"/";
		}
		wcf_url += "FinaService/DataService.svc/";
		
		mContext = context;
		comp_code = GetDataManager().GetParamValue("servUniqueCode").trim();
		if( comp_code.isEmpty() ){
			comp_code = "none";
		}
		// The client is created last, after both the URL and the company code have their final
		// values, because it receives copies of both.
		connect = new WCFConnect(wcf_url,comp_code);
	}	
	
	private DataManager GetDataManager() {		
		return m_Data;
	}
	
	/**
	 * Fetches the distributor record for the given user and stores it as the DistrName parameter.
	 * It returns false only when the reply is null, and in that case the old parameter is left
	 * untouched.
	 */
	public boolean SyncDistributor(String UserID) {				
		
        rootNode = connect.getDistributor(UserID);

        if( rootNode==null ){
            return false;
        }
		
		// toString yields the JSON form of the node, so a text reply is stored with its
		// surrounding quotes and an object reply is stored as its whole JSON text.
		String DistrName = rootNode.toString();
		
		GetDataManager().SetParamValue("DistrName", DistrName);
		
		return true;
	}
	
	/**
	 * Replaces the customers, consignment terms, customer addresses and customer groups tables
	 * from one service reply. When custAll is "1", distributor id "0" is sent instead of the
	 * stored distributorID.
	 */
	public boolean SyncCustomers() {			
		
		String distributorID = GetDataManager().GetParamValue("distributorID");
		if( GetDataManager().GetParamValue("custAll").contentEquals("1") ){
			distributorID = "0";
		}
		
        rootNode = connect.GetCustomers(distributorID);

        // This check runs before any delete, so a null reply or a null Customer value leaves the
        // existing local tables as they were.
        if( rootNode==null || rootNode.get("Customer").isNull() ){
            return false;
        }
		// The four deletes run inside the same transaction as the inserts. Any early
		// endTransaction without setTransactionSuccessful therefore rolls back the deletes as well
		// and restores the previous rows.
		GetDataManager().m_DataBase.beginTransaction();
		if( !GetDataManager().DeleteTableData("customers") ){
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		if( !GetDataManager().DeleteTableData("consigmentterms") ){
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		if( !GetDataManager().DeleteTableData("customeradresses") ){
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		if( !GetDataManager().DeleteTableData("customergroups") ){
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}

		try {
			for(Iterator<JsonNode> team_iter1 = rootNode.get("Customer").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				// cp and vd are optional per customer. If either is missing, get returns null and
				// the asInt call throws. The catch resets isConsig, and isDenied keeps its initial
				// 0, so both flags end up 0 even when cp alone was present.
				int isConsig = 0,isDenied = 0;

				try {
                   isConsig = th.get("cp").asInt();
                   isDenied = th.get("vd").asInt();
				} catch (Exception e) {
					isConsig = 0;
				}
				
				if( !GetDataManager().InsertContragent(th.get("nm").asText(), th.get("g_id").asInt(), 
						th.get("cd").asText(), th.get("tel").asText(), th.get("adr").asText(), 
						th.get("tp").asInt(), th.get("v_tp").asInt(), th.get("sh_nm").asText(), th.get("id").asInt(),
						th.get("rg").asText(),th.get("lm").asText(),
						th.get("p_id").asInt(),th.get("dsc").asInt(),isConsig,isDenied) ){
					GetDataManager().m_DataBase.endTransaction();
					return false;
				}				
			}  
			// Terms and Addresses may be absent from the reply and are then skipped.
			// GroupCustomers has no such check, so a reply without it throws, lands in the catch
			// below, and rolls back the whole sync.
			JsonNode terms = rootNode.get("Terms");
			if( terms!=null ){
				for(Iterator<JsonNode> team_iter1 = terms.iterator(); team_iter1.hasNext();){
					JsonNode th = team_iter1.next();	
					if( !GetDataManager().InsertConsigmentTerms(th.get("id").asInt(), th.get("vl").asInt()) ){
						GetDataManager().m_DataBase.endTransaction();
						return false;
					}					
				}
			}	
			JsonNode addresses = rootNode.get("Addresses");
			if( addresses!=null ){
				for(Iterator<JsonNode> team_iter1 = addresses.iterator(); team_iter1.hasNext();){
					JsonNode th = team_iter1.next();	
					if( !GetDataManager().InsertCustomerAdresses(th.get("id").asInt(), th.get("addr").asText()) ){
						GetDataManager().m_DataBase.endTransaction();
						return false;
					}					
				}
			}	
			for(Iterator<JsonNode> team_iter1 = rootNode.get("GroupCustomers").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();   
				if( !GetDataManager().InsertGroupCustomer(th.get("id").asInt(), th.get("pr_id").asInt() , th.get("pth").asText(), th.get("nm").asText()) ){
					GetDataManager().m_DataBase.endTransaction();
					return false;
				}					
			}     
		} catch (Exception e) {
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}

		// Reached only after every insert in all four loops has returned true. This is the only
		// place where the deletes and inserts become permanent.
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();
		
		return true;
	}
	
	/**
	 * Asks the service for one customer's debt, using the stored distributor and debt-state
	 * parameters. It returns the JSON text of the reply, or null when no reply came.
	 */
	public String getCustomerDebt(int customerID) {
		String distributorID = GetDataManager().GetParamValue("distributorID");
		String custDebtState = GetDataManager().GetParamValue("custDebtState");

        JsonNode debt = connect.GetSingleCustomerDebt(customerID,distributorID,custDebtState);
		if( debt==null ){
			return null;
		}
		return debt.toString();
	}
	
	/**
	 * Downloads today's outgoing documents for the stored user and adds them locally as
	 * generaldocs, productsout and productsflow rows. Nothing is deleted first.
	 */
	public boolean SyncProductOuts() {
		Calendar c = Calendar.getInstance();		
		// The date is sent as month-day-year with two, two and four digits, in the device's
		// current time zone.
		SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy");
		String tdate = df.format(c.getTime());
		String user_id = GetDataManager().GetParamValue("user");
        
        rootNode = connect.getProductsOut(user_id, tdate);
		if( rootNode==null ){
			return false;
		}

		ContentValues values = new ContentValues();
		GetDataManager().m_DataBase.beginTransaction();
        try{
			// A reply without returnouts makes the iterator call throw. The exception is caught
			// below and the transaction is rolled back.
			JsonNode returnouts = rootNode.get("returnouts");
			for(Iterator<JsonNode> team_iter1 = returnouts.iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
		        
				// A returned document is skipped when any generaldocs row already has the same
				// tdate text. Running the sync again the same day therefore does not insert the
				// same documents twice, as long as the server sends identical date strings.
				String query = "select count(*) from generaldocs where tdate=?";
				int num = GetDataManager().GetIntegerValue(query, new String[]{th.get("date").asText()});				
				if( num > 0 ){
					continue;
				}
				// The single ContentValues object is reused for three tables. Clearing it before
				// each table keeps columns of the previous insert from leaking into the next one.
				values.clear();
				// The id is taken before the insert and reused as general_id for the productsout
				// row and every productsflow line. This is what links all three tables to one
				// document.
				int _id = GetDataManager().GetUniqueTableID("generaldocs");
				values.put("_id", _id);
				values.put("tdate", th.get("date").asText());								
				values.put("user_id",user_id);
				values.put("cont_id", th.get("contr_id").asInt());
				// Documents inserted here get sync_status "2". getPackage_ProductsOut later sends
				// this column back to the service unchanged.
				values.put("sync_status", "2");
				if( !GetDataManager().ExecuteInsertSql("generaldocs", values) ){
					GetDataManager().m_DataBase.endTransaction();
					return false;
				}
				
				values.clear();
				values.put("_id", GetDataManager().GetUniqueTableID("productsout"));
				values.put("general_id", _id);
				values.put("amount", th.get("amount").asDouble());
				values.put("pay_type", th.get("p_type").asText());
				values.put("pay_date", th.get("p_date").asText());
				values.put("pay_days", th.get("p_days").asInt());
				values.put("discount_percent", th.get("d_percent").asDouble());
				values.put("price_type", th.get("pr_type").asInt());
				values.put("wabel_num", th.get("w_num").asText());
				if( !GetDataManager().ExecuteInsertSql("productsout", values) ){
					GetDataManager().m_DataBase.endTransaction();
					return false;
				}				
				// Item lines are inserted without an explicit _id, unlike the generaldocs and
				// productsout rows above.
				JsonNode items = th.get("items");
 				for(Iterator<JsonNode> team_iter2 = items.iterator(); team_iter2.hasNext();){
 					JsonNode item = team_iter2.next();
 					
 					values.clear();
 					values.put("product_id", item.get("product_id").asInt());
 					values.put("amount", item.get("quantity").asDouble());
 					values.put("price", item.get("price").asDouble());
 					values.put("general_id", _id);
 					
 					if( !GetDataManager().ExecuteInsertSql("productsflow", values) ){
 						GetDataManager().m_DataBase.endTransaction();
 						return false;
 					}					
 				}
			}        	
        }catch(Exception e){
        	e.printStackTrace();
        	GetDataManager().m_DataBase.endTransaction();
			return false;
        }			
        
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();		
		return true;
	}
	
	/**
	 * Writes each key/value pair from the reply's settings array through SetParamValue, inside a
	 * transaction opened on m_DataBase. A single blank value ends the transaction without marking
	 * it successful and returns false.
	 */
	public boolean SyncSettings() {		
		
		String distributorID = GetDataManager().GetParamValue("distributorID");
        rootNode = connect.getSettings(distributorID);

		if( rootNode==null )
			return false;
		
		// rootNode is replaced by its settings child. If that child is missing, the loop below
		// throws on null and the catch returns false.
		rootNode = rootNode.get("settings");
		
		GetDataManager().m_DataBase.beginTransaction();
		try {
			for(Iterator<JsonNode> team_iter1 = rootNode.iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();			
				// The value is trimmed only for this emptiness test. The stored value keeps its
				// original whitespace.
				if( th.get("value").asText().trim().isEmpty() ){
					GetDataManager().m_DataBase.endTransaction();
					return false;
				}
				GetDataManager().SetParamValue(th.get("key").asText(), th.get("value").asText());
			}        	
		} catch (Exception e) {
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}			
        
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();
		
		return true;
	}
	
	/**
	 * Loads the company record for the stored user into company_rs through InsertCompanyRs. The
	 * org_code of the first existing row is read first and passed along with the new fields, so
	 * that locally held value is carried into the new record.
	 */
	public boolean SyncCompanyForRS() {
		
		String userID = GetDataManager().GetParamValue("user");
       
        rootNode = connect.getCompanyRs(userID);
		if( rootNode==null ){
			return false;
		}

		GetDataManager().m_DataBase.beginTransaction();
        try{
        	
        	String code = GetDataManager().GetStringValue("select org_code from company_rs limit 1", null).trim();
        	// The boolean result of InsertCompanyRs is not checked. Only an exception, such as a
        	// missing field in the reply, leads to rollback and false.
        	GetDataManager().InsertCompanyRs(rootNode.get("adr").asText(), rootNode.get("auto_mr").asText(), 
        			rootNode.get("auto_nm").asText(), rootNode.get("cd").asText(), rootNode.get("nm").asText(), 
        			rootNode.get("per_name").asText(), rootNode.get("per_code").asText(), 
        			rootNode.get("st_loc").asText(), rootNode.get("rs_serv_pass").asText(), 
        			rootNode.get("rs_serv_usernm").asText(), rootNode.get("rs_user_id").asText(), code);
        	        	
        }catch(Exception e){
        	GetDataManager().m_DataBase.endTransaction();
			return false;
        }			
        
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();
		
		return true;
	}    
	
	/**
	 * Returns one map per final_rest element with id, name, code and amount. It returns null when
	 * there is no reply or on any parse error, and an empty list when the array is empty.
	 */
	public ArrayList<HashMap<String, Object>> getProductFinalRest(String user) {			
		
        rootNode = connect.getProductFinalRest(user);
		if( rootNode==null )
			return null;
		
		ArrayList<HashMap<String, Object>> results = new ArrayList<>();
		try {
			HashMap<String, Object> map;
			for(Iterator<JsonNode> team_iter1 = rootNode.get("final_rest").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				map = new HashMap<>();
				
				map.put("id", th.get("id").asText());
				map.put("name", th.get("nm").asText());
				map.put("code", th.get("cd").asText());
				map.put("amount", th.get("am").asDouble());
				results.add(map);
			}
		} catch (Exception e) {
			return null;
		}
		return results;
	}
	/**
	 * Requests product amounts for a store, passing "0" in the user position. Each element becomes
	 * a map with id as text and amount as a double.
	 */
	public ArrayList<HashMap<String, Object>> getOrderStoreRest(String storeID) {			
  
        rootNode = connect.GetProductsAmounts("0",storeID);
		if( rootNode==null )
			return null;
		
		ArrayList<HashMap<String, Object>> results = new ArrayList<>();
		try {
			HashMap<String, Object> map;
			for(Iterator<JsonNode> team_iter1 = rootNode.get("productamounts").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				map = new HashMap<>();
				
				map.put("id", th.get("id").asText());				
				
				map.put("amount", th.get("am").asDouble());
				results.add(map);
			}
		} catch (Exception e) {
			return null;
		}
		return results;
	}
	/**
	 * Builds one map per salessumm line with name and amount, then appends a final map that holds
	 * only summ. Two lines thus give three maps, and callers must treat the last element as the
	 * total.
	 */
	public ArrayList<HashMap<String, Object>> getSalesSummary(String startDate,String endDate) {
		String distributorID = GetDataManager().GetParamValue("distributorID");
		String user_id = GetDataManager().GetParamValue("user");
		String custDebtState = GetDataManager().GetParamValue("custDebtState");

        rootNode = connect.getSalesSummary(distributorID, user_id, startDate, endDate, custDebtState);
		if( rootNode==null )
			return null;
		
		ArrayList<HashMap<String, Object>> results = new ArrayList<>();
		try {
			HashMap<String, Object> map;
			for(Iterator<JsonNode> team_iter1 = rootNode.get("salessumm").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				map = new HashMap<>();
				
				map.put("name", th.get("nm").asText());	
				map.put("amount", th.get("am").asDouble());
				results.add(map);
			}
			HashMap<String, Object> map1 = new HashMap<>();
			map1.put("summ", rootNode.get("summ").asDouble());	
			results.add(map1);
		} catch (Exception e) {
			return null;
		}
		return results;
	}
	/**
	 * Lists incoming sums for the period, filtered by the stored distributor, debt-state and
	 * custAll parameters. Each row becomes a map with date, customer and amount.
	 */
	public ArrayList<HashMap<String, Object>> getSummIn(String startDate,String endDate) {			
		
		String distributorID = GetDataManager().GetParamValue("distributorID");
		String custDebtState = GetDataManager().GetParamValue("custDebtState");
		String custAll = GetDataManager().GetParamValue("custAll");

        rootNode = connect.getSummIn(distributorID, startDate, endDate, custDebtState, custAll);
		if( rootNode==null )
			return null;
		
		ArrayList<HashMap<String, Object>> results = new ArrayList<>();
		try {
			HashMap<String, Object> map;
			for(Iterator<JsonNode> team_iter1 = rootNode.get("summin").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				map = new HashMap<>();
				
				map.put("date", th.get("dt").asText());
				map.put("customer", th.get("cst").asText());
				map.put("amount", th.get("am").asDouble());
				results.add(map);
			}
		} catch (Exception e) {
			return null;
		}
		return results;
	}

	
	/**
	 * Sends an order-realization record to SetOrderRealize and returns the client's boolean
	 * result. A JSON building error returns false before anything is sent.
	 */
	public boolean onRealizeOrder(String activate_date,String order_date,
			Double order_amount,int order_customer) {
		
		JSONStringer my_json = new JSONStringer();
		try {
			
			String staff_id =  GetDataManager().GetParamValue("distributorID");
			// An empty distributorID is sent as 0; any other value must be a whole number,
			// otherwise Integer.valueOf throws.
			int staff_id_val = staff_id.isEmpty() ? 0 : Integer.valueOf(staff_id);
			// RSupload holds comma-separated flags, and only the first one matters here. "1,0"
			// gives is_rs true, while "0" or "" gives false.
			boolean is_rs = GetDataManager().GetParamValue("RSupload").split(",")[0].contentEquals("1");
			
			my_json = my_json.object()
					 .key("realize").object()
						    
						    .key("code").value(comp_code)
						    .key("activate_date").value(activate_date)
						    .key("is_rs").value(is_rs)						    
						    .key("order_date").value(order_date)						    
						    .key("order_amount").value(order_amount)
						    .key("order_staff").value(staff_id_val)
						    .key("order_customer").value(order_customer)						    
							
						    .endObject()
						 .endObject();

		  } catch (JSONException e) {
			e.printStackTrace();
			return false;
		}  	
		
		return connect.SendData(my_json, "SetOrderRealize");			
	}
	/**
	 * Customer debts as of a date for the given distributor. The debt-state and custAll parameters
	 * are taken from storage, not from the caller.
	 */
	public ArrayList<HashMap<String, Object>> getCustomersDebt(String date,String distributor) {
		String custDebtState = GetDataManager().GetParamValue("custDebtState");
		String custAll = GetDataManager().GetParamValue("custAll");

        rootNode = connect.GetCustomersDebt(date, distributor, custDebtState, custAll);
		if( rootNode==null )
			return null;
		
		ArrayList<HashMap<String, Object>> results = new ArrayList<>();
		try {
			HashMap<String, Object> map;
			for(Iterator<JsonNode> team_iter1 = rootNode.get("customerdebt").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				map = new HashMap<>();
				
				map.put("name", th.get("nm").asText());
				map.put("amount", th.get("am").asDouble());
				map.put("region", th.get("rg").asText());
				results.add(map);
			}
		} catch (Exception e) {
			return null;
		}
		return results;
	}
	/**
	 * The reply itself is the array, with no wrapping key. Each element yields name, amount, done
	 * amount, difference and the prob value under "probable".
	 */
	public ArrayList<HashMap<String, Object>> getAmountScheduleFlow(String scheduleId,String distributor) {			
        
        rootNode = connect.GetAmountScheduleFlow(scheduleId, distributor);
		if( rootNode==null )
			return null;
		
		ArrayList<HashMap<String, Object>> results = new ArrayList<>();
		try {
			HashMap<String, Object> map;
			for(Iterator<JsonNode> team_iter1 = rootNode.iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				map = new HashMap<>();
				
				map.put("name", th.get("nm").asText());
				map.put("amount", th.get("am").asDouble());
				map.put("done_amount", th.get("d_am").asDouble());
				map.put("diff", th.get("diff").asDouble());
				map.put("probable", th.get("prob").asDouble());
				results.add(map);
			}
		} catch (Exception e) {
			return null;
		}
		return results;
	}
	/**
	 * Lists amount schedules with an integer id and a name. The reply is read directly as an
	 * array.
	 */
	public ArrayList<HashMap<String, Object>> getAmountSchedules() {				
        
        rootNode = connect.GetAmountSchedules();
		if( rootNode==null )
			return null;
		
		ArrayList<HashMap<String, Object>> results = new ArrayList<>();
		try {
			HashMap<String, Object> map;
			for(Iterator<JsonNode> team_iter1 = rootNode.iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				map = new HashMap<>();
				
				map.put("id", th.get("id").asInt());
				map.put("name", th.get("nm").asText());				
				results.add(map);
			}
		} catch (Exception e) {
			return null;
		}
		return results;
	}
	/**
	 * Returns name and rest pairs from the tararest array. rest is kept as text, not converted to
	 * a number.
	 */
	public ArrayList<HashMap<String, Object>> getTaraRest(String date,String distributor,String customerID,String group) {			
        
        rootNode = connect.GetTaraRest(date, distributor, customerID,group);
		if( rootNode==null )
			return null;
		
		ArrayList<HashMap<String, Object>> results = new ArrayList<>();
		try {
			HashMap<String, Object> map;
			for(Iterator<JsonNode> team_iter1 = rootNode.get("tararest").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				map = new HashMap<>();
				
				map.put("name", th.get("nm").asText());
				map.put("rest", th.get("rst").asText());
				results.add(map);
			}
		} catch (Exception e) {
			return null;
		}
		return results;
	}
	/**
	 * Reads the same tararest key and map shape as getTaraRest, but through the distributor-only
	 * service call.
	 */
	public ArrayList<HashMap<String, Object>> getBortRestByDistributor(String distributor) {			
		
        rootNode = connect.GetBortRestByDistributor(distributor);
		if( rootNode==null )
			return null;
		
		ArrayList<HashMap<String, Object>> results = new ArrayList<>();
		try {
			HashMap<String, Object> map;
			for(Iterator<JsonNode> team_iter1 = rootNode.get("tararest").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				map = new HashMap<>();
				
				map.put("name", th.get("nm").asText());
				map.put("rest", th.get("rst").asText());
				results.add(map);
			}
		} catch (Exception e) {
			return null;
		}
		return results;
	}
	/**
	 * Unlike the other debt reports, the amount is kept as text here, and the field names in the
	 * reply are full words.
	 */
	public ArrayList<HashMap<String, Object>> getCustomersDebtByDistributor(String distributor) {			
		
        rootNode = connect.GetCustomersDebtByDistributor(distributor);
		if( rootNode==null )
			return null;
		
		ArrayList<HashMap<String, Object>> results = new ArrayList<>();
		try {
			HashMap<String, Object> map;
			for(Iterator<JsonNode> team_iter1 = rootNode.get("rest").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				map = new HashMap<>();
				
				map.put("name", th.get("name").asText());
				map.put("code", th.get("code").asText());
				map.put("address", th.get("address").asText());
				map.put("amount", th.get("amount").asText());
				results.add(map);
			}
		} catch (Exception e) {
			return null;
		}
		return results;
	}
	/**
	 * The reply is a bare array. Its _in field is exposed under the key "in" so callers can read
	 * it as a plain key.
	 */
	public ArrayList<HashMap<String, Object>> getCustomersDetailDebts(String distributorID,String dateFrom, String dateTo) {			
		
        rootNode = connect.GetCustomersDetailDebt(distributorID, dateFrom, dateTo);
		if( rootNode==null )
			return null;
		
		ArrayList<HashMap<String, Object>> results = new ArrayList<>();
		try {
			HashMap<String, Object> map;
			for(Iterator<JsonNode> team_iter1 = rootNode.iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				map = new HashMap<>();
				
				map.put("name", th.get("name").asText());
				map.put("start_rest", th.get("start_rest").asDouble());
				map.put("in", th.get("_in").asDouble());
				map.put("paid", th.get("paid").asDouble());
				map.put("end_rest", th.get("end_rest").asDouble());
				results.add(map);
			}
		} catch (Exception e) {
			return null;
		}
		return results;
	}
	
	
	/**
	 * Stores the given text under the time parameter, with no validation.
	 */
	public void setTime(String time) {
		GetDataManager().SetParamValue("time", time);
	}
	
	
	/**
	 * Replaces the sales table with the id, lower bound, upper bound and percentage of each row.
	 * The upper bound is read from the field spelled "an_to".
	 */
	public boolean SyncSales() {			
		
        rootNode = connect.GetSales();
		if( rootNode==null ){
			return false;
		}
		GetDataManager().m_DataBase.beginTransaction();
		if( !GetDataManager().DeleteTableData("sales") ){
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}

		try {
			for(Iterator<JsonNode> team_iter1 = rootNode.get("sales").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();				
				if( !GetDataManager().InsertSales(th.get("id").asInt(), th.get("am_from").asDouble(),
						th.get("an_to").asDouble(),th.get("perc").asDouble()) ){
					GetDataManager().m_DataBase.endTransaction();
					return false;
				}				
			}        	
		} catch (Exception e) {
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}			
        
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();
		
		return true;
	}        
	
	
	/**
	 * Replaces productgroups and products in one transaction. Products are inserted before groups,
	 * and both arrays must be present, or the whole sync is rolled back.
	 */
	public boolean SyncProducts() {			
        
        rootNode = connect.GetProducts();
		if( rootNode==null ){
			return false;
		}
		GetDataManager().m_DataBase.beginTransaction();
		if( !GetDataManager().DeleteTableData("productgroups") ){
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		if( !GetDataManager().DeleteTableData("products") ){
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		
		try {
			for(Iterator<JsonNode> team_iter1 = rootNode.get("Products").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				// The fourth argument is always the constant 1 for every downloaded product.
				if( !GetDataManager().InsertProduct(th.get("nm").asText(), th.get("g_id").asInt(), 
						th.get("u_id").asInt(), 1, th.get("id").asInt(), th.get("cd").asText(), 
						th.get("u_nm").asText(),th.get("brc").asText(),th.get("order_by").asInt()) ){
					GetDataManager().m_DataBase.endTransaction();
					return false;
				}				
			}        	
			for(Iterator<JsonNode> team_iter1 = rootNode.get("GroupProducts").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();   
				if( !GetDataManager().InsertGroupProduct(th.get("id").asInt(), th.get("pr_id").asInt() , th.get("pth").asText(), th.get("nm").asText()) ){
					GetDataManager().m_DataBase.endTransaction();
					return false;
				}					
			}                    
		} catch (Exception e) {
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}			
        
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();
		
		return true;
	}
	
	/**
	 * An empty prices_by_period parameter is sent as "0". The reply then replaces productprices,
	 * one row per product id and price id pair.
	 */
	public boolean SyncProductPrices() {			
        
		String pricesByPeriod = GetDataManager().GetParamValue("prices_by_period");
		if( pricesByPeriod.isEmpty() )
			pricesByPeriod = "0";
        rootNode = connect.GetProductPrices(pricesByPeriod);
		if( rootNode==null ){
			return false;
		}
		GetDataManager().m_DataBase.beginTransaction();
		if( !GetDataManager().DeleteTableData("productprices") ){
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		
		try {
			for(Iterator<JsonNode> team_iter1 = rootNode.get("productprices").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();				
				if( !GetDataManager().InsertProductPrices(th.get("p_id").asInt(), th.get("prc_id").asInt(), 
						th.get("m_val").asDouble()) ){
					GetDataManager().m_DataBase.endTransaction();
					return false;
				}				
			}        	
		} catch (Exception e) {
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}			
        
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();
		
		return true;
	}
	
	/**
	 * Replaces productimages in pages of ten. The total count is fetched first, and each image's
	 * base64 text is decoded to bytes before it is inserted. A non-numeric count reads as 0
	 * through asInt, which clears the table and fetches nothing.
	 */
	public boolean SyncProductImages() {	
		
        rootNode = connect.GetProductImagesCount();
		if( rootNode==null ){
			return false;
		}
        int productsCount = rootNode.asInt();
		// page boundaries in steps of 10, the last one being the total count
		List<Integer> pagings = new ArrayList<>();
		// Example: 25 images give boundaries 0, 10, 20, 25. 30 images give 0, 10, 20, 30, because a
		// zero remainder adds no extra boundary. 0 images give only 0.
		int maxItems = productsCount/10;
		// This page size must stay in step with the two literal 10s used for maxItems and the
		// remainder test. Otherwise the page boundaries no longer line up with the requests.
		int pageSize = 10;
		for(int i = 0;i<=maxItems;i++){
			pagings.add(i*pageSize);
		}
		
		if(productsCount%10 != 0){
			pagings.add(productsCount);
		}		
		
		GetDataManager().m_DataBase.beginTransaction();
		if( !GetDataManager().DeleteTableData("productimages") ){
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}		
		try {
			// Requests go between consecutive boundaries (1-10, 11-20, 21-25), so with no images no
			// request is made and the emptied table is committed as it is.
			for(int i = 0;i<pagings.size()-1;i++) {
				
	            // Bounds are passed as a one-based first index and an inclusive last index. The
	            // pair 10 and 20 requests items 11 through 20.
	            rootNode = connect.GetProductImages(pagings.get(i)+1, pagings.get(i+1));
				// One failed page rolls back the whole image sync, including the delete and every
				// page stored before it.
				if( rootNode==null ){
					GetDataManager().m_DataBase.endTransaction();
					return false;
				}
	            
				for(Iterator<JsonNode> team_iter1 = rootNode.get("productimages").iterator(); team_iter1.hasNext();){
					JsonNode th = team_iter1.next();				
					if( !GetDataManager().InsertProductImages(th.get("p_id").asInt(), Base64.decodeBase64(th.get("img").asText())) ){
						GetDataManager().m_DataBase.endTransaction();
						return false;
					}				
				}        	
			
				// Drops the page's reply tree before the next request replaces it.
				rootNode = null;
			}
		} catch (Exception e) {
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}			
        
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();
		
		return true;
	}
	
	
	/**
	 * Replaces customerproductsprice with one row per product and customer pair. Each row carries
	 * the price from the reply's prc field.
	 */
	public boolean SyncCustomerPrices() {			
		
        rootNode = connect.getCustomerPrices();
		if( rootNode==null ){
			return false;
		}
		GetDataManager().m_DataBase.beginTransaction();
		if( !GetDataManager().DeleteTableData("customerproductsprice") ){
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		
		try {
			for(Iterator<JsonNode> team_iter1 = rootNode.get("customerprices").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();				
				if( !GetDataManager().InsertCustomerPrices(th.get("p_id").asInt(), th.get("c_id").asInt(), th.get("prc").asDouble()) ){
					GetDataManager().m_DataBase.endTransaction();
					return false;
				}				
			}        	
		} catch (Exception e) {
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}			
        
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();
		
		return true;
	}
	
	
	/**
	 * Inserts one product_shipping row for the waybill from the first shipping element only. The
	 * insert runs without a delete or a transaction, so repeated calls add more rows. An empty
	 * array makes get(0) return null, and the exception path returns false.
	 */
	public boolean SyncProductShipping(String waybil_id) {			
		
        rootNode = connect.GetProductShipping(waybil_id);
		if( rootNode==null ){
			return false;
		}
		
		try {
			JsonNode shipping = rootNode.get("shipping");
			
			ContentValues values = new ContentValues();
			
			values.put("wabel_num", shipping.get(0).get("wb_nm").asText());
			values.put("waybil_id", shipping.get(0).get("wb_id").asText());
			values.put("amount", shipping.get(0).get("am").asDouble());
			values.put("tdate", shipping.get(0).get("dt").asText());
			
			if( !GetDataManager().ExecuteInsertSql("product_shipping", values) ){				
				return false;
			}
        	
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}		
		
		return true;
	}
	
	/**
	 * Replaces the prices table with id, name and value for the stored distributor. The
	 * transaction is opened inside the try, so parse errors still reach the rollback in the catch.
	 */
	public boolean SyncPrices() {			
		
		String distributorID = GetDataManager().GetParamValue("distributorID");		
        rootNode = connect.GetPrices(distributorID);
		if( rootNode==null ){
			return false;
		}
		
		try {
			GetDataManager().m_DataBase.beginTransaction();			
			if( !GetDataManager().DeleteTableData("prices") ){
				GetDataManager().m_DataBase.endTransaction();
				return false;
			}
			
			for(Iterator<JsonNode> team_iter1 = rootNode.get("prices").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();				
				if( !GetDataManager().InsertPrice(th.get("id").asInt(), th.get("name").asText(), th.get("val").asDouble()) ){
					GetDataManager().m_DataBase.endTransaction();
					return false;
				}				
			}        	
		} catch (Exception e) {
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}			
        
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();
		
		return true;
	}
	
	
	/**
	 * The first map holds only the start and end amounts from debitcredit[0]. Every later map is
	 * one cycle line. Callers therefore read element 0 as the balance and the rest as movements.
	 */
	public ArrayList<HashMap<String, Object>> SyncCusrtomerCycle(String dateFrom,String dateTo,String custID) {
		
		String custDebtState = GetDataManager().GetParamValue("custDebtState");
		String distributorID = GetDataManager().GetParamValue("distributorID");

        rootNode = connect.GetCustomerCycle(dateFrom, dateTo, custID, distributorID, custDebtState);
		if( rootNode==null ){
			return null;
		}

		ArrayList<HashMap<String, Object>> results = new ArrayList<>();
		
		try {
			HashMap<String, Object> map = new HashMap<>();
			JsonNode debitCredit = rootNode.get("debitcredit");
			
			map.put("end_amount", debitCredit.get(0).get("eAm").asDouble());
			map.put("start_amount", debitCredit.get(0).get("sAm").asDouble());
			results.add(map);
		
			for(Iterator<JsonNode> team_iter1 = rootNode.get("customercycles").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				map = new HashMap<>();		
				
				// The date is cut to its first ten characters, for example the date part of a
				// yyyy-MM-ddTHH:mm:ss text. The untouched value is kept under full_date. A shorter
				// string makes substring throw, and the whole call returns null.
				map.put("date", th.get("dt").asText().substring(0,10));
				map.put("amount", th.get("am").asText());
				map.put("purpose", th.get("prp").asText());
				map.put("pay_amount", th.get("p_am").asText());	
				map.put("waybill_num", th.get("w_num").asText());
				map.put("full_date", th.get("dt").asText());
				results.add(map);
			}			
		} catch (Exception e) {
			return null;
		}			
        
		return results;
	}
	
	/**
	 * Replaces productschedules for the stored distributor. The reply is a bare array of id,
	 * amount and done-amount rows.
	 */
	public boolean SyncProductAmountSchedules() {			
		
		String distributorID = GetDataManager().GetParamValue("distributorID");		
        rootNode = connect.GetProductsAmountsSchedules(distributorID);
		if( rootNode==null ){
			return false;
		}
		GetDataManager().m_DataBase.beginTransaction();
		if( !GetDataManager().DeleteTableData("productschedules") ){
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		
		try {
			for(Iterator<JsonNode> team_iter1 = rootNode.iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();				
				if( !GetDataManager().InsertProductSchedules(th.get("id").asText(), th.get("am").asDouble(), th.get("d_am").asDouble()) ){
					GetDataManager().m_DataBase.endTransaction();
					return false;
				}				
			}        	
		} catch (Exception e) {
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}			
        
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();
		
		return true;
	}
	
	
	/**
	 * Clears productsout_rest, then passes each product's am and b_am to UpdateProductAmounts, all
	 * in one transaction. It also records the reply's waybill number.
	 */
	public boolean SyncProductsAmounts() {
		
		String userID = GetDataManager().GetParamValue("user");	
		String storeID = GetDataManager().GetParamValue("storeID");
        rootNode = connect.GetProductsAmounts(userID,storeID);
		if( rootNode==null )
			return false;
		
		GetDataManager().m_DataBase.beginTransaction();
		if( !GetDataManager().DeleteTableData("productsout_rest") ){
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}
		
		try {
			for(Iterator<JsonNode> team_iter1 = rootNode.get("productamounts").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();				
				if( !GetDataManager().UpdateProductAmounts(th.get("id").asText(), th.get("am").asDouble(), th.get("b_am").asDouble()) ){
					GetDataManager().m_DataBase.endTransaction();
					return false;
				}				
			}
			
			// A missing waybill field makes get return null and the call throw, which rolls back
			// the amount updates above as well.
			int waybill_num = rootNode.get("waybill").asInt();
			
			// Only a positive number is stored. Waybill 0 or a non-numeric value, which asInt
			// reads as 0, stores an empty pWaybill.
			GetDataManager().SetParamValue("pWaybill",waybill_num>0 ? String.valueOf(waybill_num) : ""); 
			
			
		} catch (Exception e) {
			GetDataManager().m_DataBase.endTransaction();
			return false;
		}			
        
		GetDataManager().m_DataBase.setTransactionSuccessful();
		GetDataManager().m_DataBase.endTransaction();
		
		return true;
	}
	
	/**
	 * Builds the upload package for a saved customer order. The generaldocs and productsout
	 * objects come from the order header, and the productsflow array lists its lines. It returns
	 * null when no header row exists for GenId or when any exception occurs.
	 */
	public JSONStringer getPackage_CustomerOrder(int GenId) {
		
		JSONStringer my_json = new JSONStringer();
		try {
			
			// The getString, getInt and getDouble calls with fixed positions below depend on this
			// column order: tdate, user_id, cont_id, amount, pay_type, pay_date, and so on.
			Cursor c = GetDataManager().GetCursor("select t0.tdate,t0.user_id,t0.cont_id,"+
													"t1.amount,t1.pay_type,t1.pay_date,"+
													"t1.discount_percent,t1.price_type,"+
													"t1.comment,t1.address from generaldocs as t0 inner join customerorders "+
													"as t1 on t0._id=t1.general_id where t0._id="+GenId+" limit 1");
			if( c.moveToFirst() ){
				
				String staff_id =  GetDataManager().GetParamValue("distributorID");
				int staff_id_val = staff_id.isEmpty() ? 0 : Integer.valueOf(staff_id);
				
				String addr_txt;
				// An address value of 0 means the customer's own address from customers. Any other
				// value is an id in customeradresses. The text found there is sent, not the id.
				if( c.getInt(c.getColumnIndex("address"))==0 ){
					addr_txt = GetDataManager().GetStringValue("select address from customers where _id=?", 
							new String[]{c.getString(c.getColumnIndex("cont_id"))});
				}else{
					addr_txt = GetDataManager().GetStringValue("select address from customeradresses where _id=?", 
							new String[]{c.getString(c.getColumnIndex("address"))});
				}
				
				my_json = my_json.object()
						 .key("generaldocs").object()
						    
						    .key("tdate").value(c.getString(0))
						    .key("user_id").value(c.getInt(1))
						    .key("contr_id").value(c.getInt(2))
						    .key("amount").value(c.getDouble(3))
						    .key("make_reserve").value(Integer.valueOf(GetDataManager().GetParamValue("orderReserve")))
						    .key("comp_code").value(comp_code)
						    .key("staff_id").value(staff_id_val)
						    .key("is_rs").value(false)
						    
						    .endObject()
						.key("productsout").object()
						    .key("pay_type").value(c.getInt(4))
						    .key("comment").value(c.getString(c.getColumnIndex("comment")))
						    .key("address").value(addr_txt)						    
						    .key("pay_date").value(c.getString(5))
						    .key("discount").value(c.getDouble(c.getColumnIndex("discount_percent")))
						    .key("price_type").value(c.getInt(c.getColumnIndex("price_type")))
						.endObject();
		    c.close();
		    					
				// The inner join with products leaves out lines whose product no longer exists
				// locally. Such lines are neither counted nor sent.
				c = GetDataManager().GetCursor("select t0.amount,t0.price,t0.unit_id,t0.product_id from productsflow "+ 
										  "as t0 inner join products as t1 on t1._id=t0.product_id "+
										  "where t0.general_id="+GenId);				                  			
			   // The productsflow key appears only when the order has at least one line.
			   if( c.moveToFirst() ){
				   my_json.key("productsflow").array();
				   do {
					   my_json.object()
							.key("quantity").value(c.getDouble(0))
							.key("price").value(c.getDouble(1))
							.key("unit_id").value(c.getInt(2))
							.key("product_id").value(c.getInt(3))
							.endObject();
				   } while (c.moveToNext());
				   my_json.endArray().endObject();
			  }			  
			  c.close();
			}else{
				c.close();
				return null;
			}
			
		  } catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}	
		// Closes the root object after the try block. A JSONException raised here is only printed,
		// and the stringer is still returned.
		try {
			my_json.endObject();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return my_json;
	}
	
	/**
	 * Builds the package for a money receipt from its header and its paydocuments rows. Each
	 * paydocuments row sends its doc_general_id as "id" and its amount as "rest".
	 */
	private JSONStringer getPackage_MoneyIn(int GenId) {
		
		JSONStringer my_json = new JSONStringer();
		try {
			Cursor c = GetDataManager().GetCursor("select t1.amount,t0.tdate,t0.user_id,t0.cont_id from generaldocs "+
											 "as t0 inner join moneyin as t1 on t0._id=t1.general_id where "+
											 "t0._id="+GenId);
			if( c.moveToFirst() ){
				
				String staff_id =  GetDataManager().GetParamValue("distributorID");
				int staff_id_val = staff_id.isEmpty() ? 0 : Integer.valueOf(staff_id);
				
				my_json = my_json.object()
							   .key("generaldocs").object()
							       .key("tdate").value(c.getString(1))
							       .key("user_id").value(c.getInt(2))
							       .key("contr_id").value(c.getInt(3))
							       .key("amount").value(c.getDouble(0))
							       .key("comp_code").value(comp_code)
							       .key("staff_id").value(staff_id_val)
							       
							   .endObject();
				c.close();
				// The paydocuments array is always written and is left empty when the receipt has
				// no rows, unlike productsflow in the other builders.
				my_json.key("paydocuments").array();
				c = GetDataManager().GetCursor("select amount,doc_general_id from paydocuments where general_id="+GenId);
				if( c.moveToFirst() ){
					do {
						my_json.object()
							 .key("id").value(c.getInt(1))
							 .key("rest").value(c.getDouble(0))
							.endObject();
					} while (c.moveToNext());
				}
				c.close();
				my_json.endArray().endObject();
			}else{
				c.close();
				return null;
			}		    					
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}				
		return my_json;
	}
	
	/**
	 * Builds the package for a customer inventory. Its header goes into generaldocs, its debt
	 * amount, in-date and address go into customerinventory, and its counted lines go into
	 * productsflow. Each line carries only quantity and product id.
	 */
	private JSONStringer getPackage_CustomerInventory(int GenId){
		JSONStringer my_json = new JSONStringer();
		try {
			Cursor c = GetDataManager().GetCursor("select t0.tdate,t0.cont_id,t1.amount,t0.user_id,t1.debt_amount,t1.in_date, "+
					"t1.address from generaldocs "+
											 "as t0 inner join customerinventory as t1 on t0._id=t1.general_id where "+
											 "t0._id="+GenId+" limit 1");
			if( c.moveToFirst() ){
				
				String staff_id =  GetDataManager().GetParamValue("distributorID");
				int staff_id_val = staff_id.isEmpty() ? 0 : Integer.valueOf(staff_id);
				
				my_json = my_json.object()
							   .key("generaldocs").object()
							       .key("tdate").value(c.getString(0))
							       .key("contr_id").value(c.getInt(1))
							       .key("comp_code").value(comp_code)
							       .key("amount").value(c.getDouble(2))
							       .key("user_id").value(c.getInt(3))
							       .key("staff_id").value(staff_id_val)
							   .endObject()
							   .key("customerinventory").object()
							   		.key("debt_amount").value(c.getDouble(4))
							   		.key("in_date").value(c.getString(5))
							   		.key("address").value(c.getString(6))
						       .endObject();
				
				c.close();
				
				c = GetDataManager().GetCursor("select t0.amount,t0.product_id from productsflow as "+
										  "t0 inner join products as t1 on t1._id=t0.product_id "+
										  "where t0.general_id="+GenId);				                  			
			   // When there are no lines the productsflow key is omitted entirely, and the root
			   // object is still closed just after.
			   if( c.moveToFirst() ){
				   my_json.key("productsflow").array();
				   do {
					   my_json.object()
							.key("quantity").value(c.getDouble(0))
							.key("product_id").value(c.getInt(1))
							.endObject();
				   } while (c.moveToNext());
				   my_json.endArray();
			  }			  
			  my_json.endObject();
			  c.close();
			}else{
				c.close();
				return null;
			}		    					
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}	
		return my_json;	
	}
	
	/**
	 * Builds the package for an outgoing product document. Columns are read by name, so the select
	 * list may be reordered safely, and the flags that control the RS-related fields are added to
	 * the header.
	 */
	private JSONStringer getPackage_ProductsOut(int GenId) {
		
		JSONStringer my_json = new JSONStringer();
		try {
			Cursor c = GetDataManager().GetCursor("select t0.tdate,t0.user_id,t0.cont_id,"+
													"t1.amount,t1.pay_type,t1.pay_date,"+
													"t1.discount_percent,t1.price_type,"+
													"t0.sync_status,t1.wabel_id,t1.wabel_num,"+
													"t1.comment,t1.address from generaldocs as t0 inner join productsout "+
													"as t1 on t0._id=t1.general_id where t0._id="+GenId+" limit 1");
			if( c.moveToFirst() ){
				             
				String staff_id =  GetDataManager().GetParamValue("distributorID");
				int staff_id_val = staff_id.isEmpty() ? 0 : Integer.valueOf(staff_id);
				String rs_upload = GetDataManager().GetParamValue("RSupload");				
				boolean is_rs = rs_upload.split(",")[0].contentEquals("1");
				// RSupload holds comma-separated flags. "1,1" gives is_rs and rs_close true, and
				// "0,1" gives both false, because the second part is read only when the first part
				// is "1". A value of "1" alone has no second part, so the index throws and the
				// method returns null.
				boolean rs_close = is_rs ? rs_upload.split(",")[1].contentEquals("1") : false;
				
				// DocFactura "1" sets is_out_doc. Any other value, including an empty one, leaves
				// it false.
				boolean is_out_doc = GetDataManager().GetParamValue("DocFactura").contentEquals("1");
				
				String addr_txt;
				// Address 0 selects the customer's own address. Any other value is looked up as an
				// id in customeradresses, the same rule the order builder uses.
				if( c.getInt(c.getColumnIndex("address"))==0 ){
					addr_txt = GetDataManager().GetStringValue("select address from customers where _id=?", 
							new String[]{c.getString(c.getColumnIndex("cont_id"))});
				}else{
					addr_txt = GetDataManager().GetStringValue("select address from customeradresses where _id=?", 
							new String[]{c.getString(c.getColumnIndex("address"))});
				}
				
				my_json = my_json.object()
						 .key("generaldocs").object()
						    
						    .key("tdate").value(c.getString(c.getColumnIndex("tdate")))
						    .key("user_id").value(c.getInt(c.getColumnIndex("user_id")))
						    .key("contr_id").value(c.getInt(c.getColumnIndex("cont_id")))
						    .key("amount").value(c.getDouble(c.getColumnIndex("amount")))
						    .key("sync_status").value(c.getInt(c.getColumnIndex("sync_status")))
						    .key("comp_code").value(comp_code)
						    .key("staff_id").value(staff_id_val)
						    .key("is_rs").value(is_rs)
						    .key("rs_close").value(rs_close)
						    
						    .endObject()
						.key("productsout").object()
						    .key("is_out_doc").value(is_out_doc)
						    .key("comment").value(c.getString(c.getColumnIndex("comment")))
						    .key("address").value(addr_txt)
						    
						    .key("pay_type").value(c.getInt(c.getColumnIndex("pay_type")))
						    .key("pay_date").value(c.getString(c.getColumnIndex("pay_date")))
						    .key("wabel_num").value(c.getString(c.getColumnIndex("wabel_num")))
						    .key("waybill_id").value(c.getString(c.getColumnIndex("wabel_id")))	
						    .key("discount").value(c.getDouble(c.getColumnIndex("discount_percent")))
						    .key("price_type").value(c.getInt(c.getColumnIndex("price_type")))
						    
						.endObject();
		    c.close();
		    					
				c = GetDataManager().GetCursor("select t0.amount,t0.price,t0.unit_id,t0.product_id from productsflow "+ 
										  "as t0 inner join products as t1 on t1._id=t0.product_id "+
										  "where t0.general_id="+GenId);				                  			
			   if( c.moveToFirst() ){
				   my_json.key("productsflow").array();
				   do {
					   my_json.object()
							.key("quantity").value(c.getDouble(c.getColumnIndex("amount")))
							.key("price").value(c.getDouble(c.getColumnIndex("price")))
							.key("unit_id").value(c.getInt(c.getColumnIndex("unit_id")))
							.key("product_id").value(c.getInt(c.getColumnIndex("product_id")))
							.endObject();
				   } while (c.moveToNext());
				   my_json.endArray();
			  }			  
			  my_json.endObject();
			  c.close();
			}else{
				c.close();
				return null;
			}		    					
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}		
		
		return my_json;
	}
	
	/**
	 * Builds the package for a store order. The header sends the user parameter, parsed as an
	 * integer, under store_id, together with the reserve flag, the contragent and the amount.
	 */
	private JSONStringer getPackage_StoreOrder(int GenId) {
		
		JSONStringer my_json = new JSONStringer();
		try {
			Cursor c = GetDataManager().GetCursor("select t0.tdate,t0.cont_id,t1.amount "+
					"from generaldocs as t0 inner join storeorders as t1 "+
					"on t1.general_id=t0._id where t0._id="+GenId);
			if( c.moveToFirst() ){
				             
				String staff_id =  GetDataManager().GetParamValue("distributorID");
				int staff_id_val = staff_id.isEmpty() ? 0 : Integer.valueOf(staff_id);
				
				my_json = my_json.object()
						 .key("generaldocs").object()
						    
						    .key("tdate").value(c.getString(c.getColumnIndex("tdate")))
						    .key("store_id").value(Integer.parseInt(GetDataManager().GetParamValue("user")))
						    .key("make_reserve").value(Integer.valueOf(GetDataManager().GetParamValue("orderReserve")))
						    .key("contr_id").value(c.getInt(c.getColumnIndex("cont_id")))
						    .key("amount").value(c.getDouble(c.getColumnIndex("amount")))
						    
						    .key("comp_code").value(comp_code)
						    .key("staff_id").value(staff_id_val)
						    
						    .endObject();
		    c.close();
		    					
				c = GetDataManager().GetCursor("select t0.amount,t0.price,t0.unit_id,t0.product_id from productsflow "+ 
										  "as t0 inner join products as t1 on t1._id=t0.product_id "+
										  "where t0.general_id="+GenId);				                  			
			   if( c.moveToFirst() ){
				   my_json.key("productsflow").array();
				   do {
					   my_json.object()
							.key("quantity").value(c.getDouble(0))
							.key("price").value(c.getDouble(1))
							.key("unit_id").value(c.getInt(2))
							.key("product_id").value(c.getInt(3))
							.endObject();
				   } while (c.moveToNext());
				   my_json.endArray();
			  }			  
			  my_json.endObject();
			  c.close();
			}else{				
				return null;
			}		    					
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return my_json;
	}	
	
	/**
	 * Builds the package for a product move. Here is_rs is taken from the single MoveRsUpload
	 * flag, not from the first part of RSupload.
	 */
	private JSONStringer getPackage_ProductMove(int GenId){
		JSONStringer my_json = new JSONStringer();
		try {
			Cursor c = GetDataManager().GetCursor("select t0.tdate,t0.cont_id,t1.amount,t0.user_id from generaldocs "+
											 "as t0 inner join productsmove as t1 on t1.general_id=t0._id where "+
											 "t0._id="+GenId);
			if( c.moveToFirst() ){
				
				String staff_id =  GetDataManager().GetParamValue("distributorID");
				int staff_id_val = staff_id.isEmpty() ? 0 : Integer.valueOf(staff_id);
				boolean is_rs = GetDataManager().GetParamValue("MoveRsUpload").contentEquals("1");
				
				my_json = my_json.object()
							   .key("generaldocs").object()
							       .key("tdate").value(c.getString(c.getColumnIndex("tdate")))							       
							       .key("user_id").value(c.getInt(c.getColumnIndex("user_id")))
							       .key("contr_id").value(c.getInt(c.getColumnIndex("cont_id")))
							       .key("amount").value(c.getDouble(c.getColumnIndex("amount")))
							       .key("comp_code").value(comp_code)
							       .key("staff_id").value(staff_id_val)
							       .key("is_rs").value(is_rs)
							   .endObject();
				c.close();
				
				c = GetDataManager().GetCursor("select t0.amount,t0.price,t0.unit_id,t0.product_id from"+ 
										  " productsflow as t0 inner join products as t1 on t1._id=t0.product_id "+
										  "where t0.general_id="+GenId);				                  			
			   if( c.moveToFirst() ){
				   my_json.key("productsflow").array();
				   do {
					   my_json.object()
							.key("quantity").value(c.getDouble(0))
							.key("price").value(c.getDouble(1))
							.key("unit_id").value(c.getInt(2))
							.key("product_id").value(c.getInt(3))
							.endObject();
				   } while (c.moveToNext());
				   my_json.endArray();
			  }			  
			  my_json.endObject();
			  c.close();
			}else{
				c.close();
				return null;
			}
				    					
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}	
		return my_json;
	}
		

	/**
	 * Reads the same summin array and map shape as getSummIn, but through the customer-inventory
	 * service call.
	 */
	public ArrayList<HashMap<String, Object>> getCustomerInventories(String dateFrom,String dateTo) {
		
		String distributorID = GetDataManager().GetParamValue("distributorID");
		String custDebtState = GetDataManager().GetParamValue("custDebtState");
		String custAll = GetDataManager().GetParamValue("custAll");

        rootNode = connect.getCustomerInventories(distributorID, dateFrom, dateTo, custDebtState, custAll);
		if( rootNode==null )
			return null;
		
		ArrayList<HashMap<String, Object>> results = new ArrayList<>();
		try {
			HashMap<String, Object> map;
			for(Iterator<JsonNode> team_iter1 = rootNode.get("summin").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				map = new HashMap<>();
				
				map.put("date", th.get("dt").asText());
				map.put("customer", th.get("cst").asText());
				map.put("amount", th.get("am").asDouble());
				results.add(map);
			}
		} catch (Exception e) {
			return null;
		}
		return results;
	}
	
	/**
	 * Builds the package for a customer return: a header with the RS flags and the store id, plus
	 * the address and discount, plus its lines. Like the other builders, it returns null when no
	 * header row matches GenId.
	 */
	private JSONStringer getPackage_CustomerReturns(int GenId) {
		

		JSONStringer my_json = new JSONStringer();
		try {
			Cursor c = GetDataManager().GetCursor("select t0.tdate,t0.user_id,t0.cont_id,"+
													"t1.amount,t1.discount_percent,t1.address"+ 
													" from generaldocs as t0 inner join customerreturn as t1"+
													" on t1.general_id=t0._id where t0._id="+GenId);
			if( c.moveToFirst() ){
				             
				String staff_id =  GetDataManager().GetParamValue("distributorID");
				int staff_id_val = staff_id.isEmpty() ? 0 : Integer.valueOf(staff_id);
				String rs_upload = GetDataManager().GetParamValue("RSupload");				
				boolean is_rs = rs_upload.split(",")[0].contentEquals("1");
				boolean rs_close = is_rs ? rs_upload.split(",")[1].contentEquals("1") : false;
				
				// A blank returnStore falls back to the first entry of the comma-separated storeID
				// parameter. "4,7" gives "4". The store id is sent as text.
				String storeID = GetDataManager().GetParamValue("returnStore");
				if(storeID.isEmpty()){
					storeID = GetDataManager().GetParamValue("storeID").split(",")[0];
				}
				
				String addr_txt;
				if( c.getInt(c.getColumnIndex("address"))==0 ){
					addr_txt = GetDataManager().GetStringValue("select address from customers where _id=?", 
							new String[]{c.getString(c.getColumnIndex("cont_id"))});
				}else{
					addr_txt = GetDataManager().GetStringValue("select address from customeradresses where _id=?", 
							new String[]{c.getString(c.getColumnIndex("address"))});
				}
				
				my_json = my_json.object()
						 .key("generaldocs").object()
						    
						    .key("tdate").value(c.getString(0))
						    .key("user_id").value(c.getInt(1))
						    .key("contr_id").value(c.getInt(2))
						    .key("amount").value(c.getDouble(3))
						    .key("comp_code").value(comp_code)
						    .key("staff_id").value(staff_id_val)
						    .key("is_rs").value(is_rs)
						    .key("rs_close").value(rs_close)
						    .key("store_id").value(storeID)
						    
						    .endObject()
						.key("productsout").object()						    
						    .key("address").value(addr_txt)						    						    
						    .key("discount").value(c.getDouble(c.getColumnIndex("discount_percent")))
						    
						.endObject();
		    c.close();
		    					
				c = GetDataManager().GetCursor("select t0.amount,t0.price,t0.unit_id,t0.product_id from productsflow "+ 
										  "as t0 inner join products as t1 on t1._id=t0.product_id "+
										  "where t0.general_id="+GenId);				                  			
			   if( c.moveToFirst() ){
				   my_json.key("productsflow").array();
				   do {
					   my_json.object()
							.key("quantity").value(c.getDouble(0))
							.key("price").value(c.getDouble(1))
							.key("unit_id").value(c.getInt(2))
							.key("product_id").value(c.getInt(3))
							.endObject();
				   } while (c.moveToNext());
				   my_json.endArray();
			  }			  
			  my_json.endObject();
			  c.close();
			}else{
				return null;
			}			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}		
		
		return my_json;
	}
	
	/**
	 * Builds the license check request from the company code, the trimmed license key, the raw
	 * distributorID text and a device id. A JSON error is only printed, and the stringer is
	 * returned as it stands.
	 */
	private JSONStringer checkLicense(){
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String IMEI = "";
		try {
			
			// On SDK level 29 and above getDeviceId is not called, and a fixed value is sent
			// instead.
			if( Build.VERSION.SDK_INT>=29 )
				IMEI = "33";
			else IMEI = telephonyManager.getDeviceId();	    	

		} catch (SecurityException e) {
			e.printStackTrace();
		}

		String licenseKey = GetDataManager().GetParamValue("license_key");

		JSONStringer my_json = new JSONStringer();
		try {
			my_json = my_json.object()
					 .key("license").object()
					    
					    .key("database").value(comp_code)
					    .key("key").value(licenseKey.trim())
					    .key("staff_id").value(GetDataManager().GetParamValue("distributorID"))
					    .key("imei").value(IMEI)
					    
					    .endObject()
					  .endObject();

		  } catch (JSONException e) {
			e.printStackTrace();
		}
		
		return my_json;
	}
	
	/**
	 * Returns num, customer and amount for each entry of the zed_reester array for the period. The
	 * stored distributor is used as the staff id.
	 */
	public ArrayList<HashMap<String, Object>> getZeddebulisReestri(String dateFrom,String dateTo) {			
        
		String staff_id = GetDataManager().GetParamValue("distributorID");
        rootNode = connect.getZeddebulisReestri(staff_id, dateFrom, dateTo);
		if( rootNode==null )
			return null;
		
		ArrayList<HashMap<String, Object>> results = new ArrayList<>();
		try {
			HashMap<String, Object> map;
			for(Iterator<JsonNode> team_iter1 = rootNode.get("zed_reester").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				map = new HashMap<>();
				
				map.put("num", th.get("num").asText());
				map.put("customer", th.get("cust").asText());
				map.put("amount", th.get("am").asDouble());
				results.add(map);
			}
		} catch (Exception e) {
			return null;
		}
		return results;
	}
	
	/**
	 * Returns customer, amount and date for each entry of the summ_reester array. The rows are
	 * filtered by the stored distributor and the given dates.
	 */
	public ArrayList<HashMap<String, Object>> getTanxisAmogebisReestri(String dateFrom,String dateTo) {			
        
		String staff_id = GetDataManager().GetParamValue("distributorID");
        rootNode = connect.getTanxisAmogebisReestri(staff_id, dateFrom, dateTo);
		if( rootNode==null )
			return null;
		
		ArrayList<HashMap<String, Object>> results = new ArrayList<>();
		try {
			HashMap<String, Object> map;
			for(Iterator<JsonNode> team_iter1 = rootNode.get("summ_reester").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				map = new HashMap<>();
				
				map.put("customer", th.get("cust").asText());
				map.put("amount", th.get("am").asDouble());
				map.put("date", th.get("dt").asText());
				results.add(map);
			}
		} catch (Exception e) {
			return null;
		}
		return results;
	}
	
	/**
	 * The first map holds four totals as text. Each following map is one work_reestr line, with
	 * the out quantity as text and the bort quantity as a double.
	 */
	public ArrayList<HashMap<String, Object>> getSamushaosReestr(String dateFrom,String dateTo) {			
        
		String staff_id = GetDataManager().GetParamValue("distributorID");
		String user_id = GetDataManager().GetParamValue("user");
        rootNode = connect.getSamushaosReestri(staff_id, dateFrom, dateTo, user_id);
		if( rootNode==null )
			return null;
		
		ArrayList<HashMap<String, Object>> results = new ArrayList<>();
		try {
			HashMap<String, Object> map = new HashMap<>();
			
			map.put("consig_sum", rootNode.get("consig_sum").asText());
			map.put("diff_sum", rootNode.get("diff_sum").asText());
			map.put("out_moneyIn_sum", rootNode.get("out_moneyIn_sum").asText());
			map.put("out_sum", rootNode.get("out_sum").asText());
			results.add(map);
			
			HashMap<String, Object> map1;		
			
			for(Iterator<JsonNode> team_iter1 = rootNode.get("work_reestr").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				map1 = new HashMap<>();
				
				map1.put("out_amount", th.get("qt").asText());
				map1.put("product", th.get("prod").asText());
				map1.put("bort_amount", th.get("b_qt").asDouble());
				results.add(map1);
			}
		} catch (Exception e) {
			return null;
		}
		return results;
	}
	
	/**
	 * Sends the license package to CheckLicense and returns the reply as text, as given by the
	 * client.
	 */
	public String CheckLicense(){		
		return connect.SendDataWithString(checkLicense(), "CheckLicense");
	}
	
	/**
	 * Each upload wrapper below pairs one getPackage_* builder with one service method name. The
	 * builder's null result for an unknown GenId is passed on as it is.
	 */
	public boolean SyncSingleCustomerOrder(int GenId) {
		return connect.SendData(getPackage_CustomerOrder(GenId), "SetCustomerOrders");
	}
	
	/**
	 * Returns the client's Object array result. The same package goes to SetProductsOut here and
	 * to SetRSProductsOut through SyncRSUploadedProductOut.
	 */
	public Object[] SyncSingleProductOut(int GenId) {
		return connect.SendDataWithRS(getPackage_ProductsOut(GenId), "SetProductsOut");
	}
	
	public boolean SyncRSUploadedProductOut(int GenId) {
		return connect.SendData(getPackage_ProductsOut(GenId), "SetRSProductsOut");
	}
	
	public boolean SyncSingleCustomerInventory(int GenId) {
		return connect.SendData(getPackage_CustomerInventory(GenId), "SetCustomerInventories");
	}
	
	public boolean SyncSingleMoneyIn(int GenId) {		
		return connect.SendData(getPackage_MoneyIn(GenId), "SetMoneyIn");
	}
	
	/**
	 * Unlike the boolean wrappers, a product move returns the client's text reply.
	 */
	public String SyncSingleProductMove(int GenId) {		
		return connect.SendDataWithString(getPackage_ProductMove(GenId), "SetProductMove");
	}

	public boolean SyncSingleStoreOrder(int GenId) {		
		return connect.SendData(getPackage_StoreOrder(GenId), "SetStoreOrder");
	}
	
	public Object[] SyncSingleCustomerReturn(int GenId) {
		return connect.SendDataWithRS(getPackage_CustomerReturns(GenId), "SetCustomerReturns");
	}
	
	/**
	 * Returns the reply's numeric value, or null when there is no reply. A non-numeric reply reads
	 * as 0.0 through getDoubleValue.
	 */
	public Double GetPayAmount(String id){
		
        rootNode = connect.GetPayAmount(id);
		if( rootNode==null ){
			return null;
		}
		
		return rootNode.getDoubleValue();
	}
	
	/**
	 * Lists route customers for the stored distributor, each with debt, contragent id and the cd
	 * field under "denied". Unlike the report methods, parse errors are not caught here and reach
	 * the caller.
	 */
	public ArrayList<HashMap<String, Object>> SyncMarshrutPreseller() {			  
        String person_id = GetDataManager().GetParamValue("distributorID");
        
        rootNode = connect.GetMarshrutPreseller(person_id);
		if( rootNode==null ){
			return null;
		}
		ArrayList<HashMap<String, Object>> results = new ArrayList<>();
		
		for(Iterator<JsonNode> team_iter1 = rootNode.iterator(); team_iter1.hasNext();){
			JsonNode th = team_iter1.next();
			HashMap<String, Object> map = new HashMap<>();
			
			map.put("debt", th.get("db").asDouble());
			map.put("contragent_id", th.get("id").asInt());
			map.put("denied", th.get("cd").asInt());
			results.add(map);
		}
        		
		return results;
	}
	/**
	 * Sends the company code and the storeID parameter as one "@"-joined data string, plus the
	 * p_id of each line. It returns prod_id and amount text pairs from productamounts. A line map
	 * without p_id throws, and the method returns null.
	 */
	public ArrayList<HashMap<String, String>> SyncOrderRestCheck(ArrayList<HashMap<String, String>> productsMove) {
		JSONStringer my_json = new JSONStringer();
		
		try {
			my_json = my_json.object()
					 .key("data").value(comp_code+"@"+GetDataManager().GetParamValue("storeID"))
					 .key("product").array();
					    
			for (HashMap<String, String> myHashMap : productsMove)
             {
             	my_json = my_json.object()
             					  .key("id").value(myHashMap.get("p_id").toString())
             					  .endObject();	            	
             }
			
			my_json = my_json.endArray().endObject();

		  } catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
        // The request and the reply share the same rootNode field, so its previous contents are
        // lost at this point.
        rootNode = connect.SendDataGetData(my_json, "SetCheckOrderRest");
		if( rootNode==null ){
			return null;
		}
		ArrayList<HashMap<String, String>> results = new ArrayList<>();
		try {
			
			for(Iterator<JsonNode> team_iter1 = rootNode.get("productamounts").iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				HashMap<String, String> map = new HashMap<>();
				
				map.put("prod_id", th.get("id").asText());
				map.put("amount", th.get("am").asText());
				results.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
        		
		return results;
	}
	
	/**
	 * Same request shape as SyncOrderRestCheck, but with a store id given by the caller. The reply
	 * is read as a bare array of id and name pairs.
	 */
	public ArrayList<HashMap<String, String>> SyncReturnCheck(ArrayList<HashMap<String, String>> productsMove,String store_id) {
		JSONStringer my_json = new JSONStringer();
		
		try {
			my_json = my_json.object()
					 .key("data").value(comp_code+"@"+store_id)
					 .key("product").array();
					    
			for (HashMap<String, String> myHashMap : productsMove)
             {
             	my_json = my_json.object()
             					  .key("id").value(myHashMap.get("p_id").toString())
             					  .endObject();	            	
             }
			
			my_json = my_json.endArray().endObject();

		  } catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
        rootNode = connect.SendDataGetData(my_json, "SetCheckReturn");
		if( rootNode==null ){
			return null;
		}
		ArrayList<HashMap<String, String>> results = new ArrayList<>();
		try {
			
			for(Iterator<JsonNode> team_iter1 = rootNode.iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				HashMap<String, String> map = new HashMap<>();
				
				map.put("id", th.get("id").asText());
				map.put("name", th.get("nm").asText());
				results.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
        		
		return results;
	}
	
	/**
	 * Returns the client's text reply for closing a waybill, or null if the request cannot be
	 * built.
	 */
	public String SyncCloseWaybil(String wabilID,String docType) {
		
		JSONStringer my_json = new JSONStringer();				
		try {
			// The service receives code, waybill and document type as one "@"-joined string, so the
			// part order must match it.
			my_json = my_json.object()
					 .key("data").value(comp_code+"@"+wabilID+
							 "@"+docType)
					 .endObject();
	
		  } catch (JSONException e) {
			return null;
		}
		
		return connect.SendDataWithString(my_json, "SetWaybillClose");
	}
	
	/**
	 * Returns the client's text reply from SetProductOutStatus, or null when JSON building fails.
	 * The caller's values are joined without escaping.
	 */
	public String SyncProductOutStatus(String date,String customerID,String sum,String distributor,String user) {
		
		JSONStringer my_json = new JSONStringer();				
		try {
			// All parts travel as one "@"-joined string in the order code, date, customer id, sum,
			// distributor, user.
			my_json = my_json.object()
					 .key("data").value(comp_code+"@"+date+
							 "@"+customerID+"@"+sum+"@"+distributor+"@"+user)
					 .endObject();
	
		  } catch (JSONException e) {
			return null;
		}
		
		return connect.SendDataWithString(my_json, "SetProductOutStatus");
	}
	
	/**
	 * Sends a new customer built from the code, name, address and vat entries of values, so the
	 * list needs at least four entries. A blank custAll parameter sends staff id "0" instead of
	 * the stored distributorID.
	 */
	public String SyncNewCustomer(ArrayList<String> values) {
		
		String staff_id = GetDataManager().GetParamValue("distributorID");
		if(GetDataManager().GetParamValue("custAll").trim().isEmpty()){
			staff_id = "0";
		}
		JSONStringer my_json = new JSONStringer();
		try {
			my_json = my_json.object()
					 .key("customer").object()
					    .key("code").value(values.get(0))
					    .key("name").value(values.get(1))
					    .key("staff_id").value(staff_id)
					    .key("address").value(values.get(2))
					    .key("vat").value(values.get(3))
					    .key("comp_code").value(comp_code)
					    .endObject()
					  .endObject();

		  } catch (JSONException e) {
			return null;
		}
		
        rootNode = connect.SendDataGetData(my_json, "SetNewCustomer");
		if( rootNode==null ){
			return null;
		}
		try {
						
			// A blank cd in the reply means no customer record came back, and the nm text is
			// returned to the caller as it is.
			if( rootNode.get("cd").asText().trim().isEmpty() ){ 
				return rootNode.get("nm").asText();
			}else{
				// Otherwise the returned record is inserted locally with the same fields
				// SyncCustomers uses. "1" reports success and "" a failed insert, while null
				// covers transport and parse failures.
				if( GetDataManager().InsertContragent(rootNode.get("nm").asText(), rootNode.get("g_id").asInt(), 
						rootNode.get("cd").asText(), rootNode.get("tel").asText(), rootNode.get("adr").asText(), 
						rootNode.get("tp").asInt(), rootNode.get("v_tp").asInt(), rootNode.get("sh_nm").asText(), rootNode.get("id").asInt(),
						rootNode.get("rg").asText(),rootNode.get("lm").asText(),
						rootNode.get("p_id").asInt(),rootNode.get("dsc").asInt(),rootNode.get("cp").asInt(),rootNode.get("vd").asInt()) ){
					return "1";
				}else{
					return "";
				}			
			}
		}catch(Exception e){
			return null;
        }	
	}
	
	/**
	 * Lists open pay documents for a customer with id, number, due days and rest. A missing
	 * paydocuments key throws to the caller, because this method has no catch.
	 */
	public ArrayList<HashMap<String, Object>> GetPayDocuments(int customerId) {
		
        rootNode = connect.getPayDocuments(customerId);
		if( rootNode==null )
			return null;
		
		ArrayList<HashMap<String, Object>> results = new ArrayList<>();
		for(Iterator<JsonNode> team_iter1 = rootNode.get("paydocuments").iterator(); team_iter1.hasNext();){
			JsonNode th = team_iter1.next();
			HashMap<String, Object> map = new HashMap<>();
			
			map.put("id", th.get("id").asInt());
			map.put("doc_num", th.get("doc_num").asText());
			map.put("due_days", th.get("days").asInt());
			map.put("rest", th.get("rest").asDouble());
			results.add(map);
		}
        		
		return results;
		
	}
	
	/**
	 * Sends a customer's coordinates to SetCoordinates. The customer id is a double and is sent as
	 * a JSON number. A JSON error is only printed, and the request is sent anyway.
	 */
	public boolean SyncGpsCoordinates(double lati,double longi,double cust_id) {
		JSONStringer my_json = new JSONStringer();			
	
		try {
			my_json = my_json.object()
					 .key("add").object()
					    
					    .key("latitude").value(lati)
					    .key("longitude").value(longi)
					    .key("code").value(comp_code)
					    .key("customer_id").value(cust_id)
					    
					    .endObject()
					 .endObject();

		  } catch (JSONException e) {
			e.printStackTrace();
		}
		
		return connect.SendData(my_json, "SetCoordinates");			
	}	
	
	public ArrayList<HashMap<String, String>> GetStores(boolean all) {
		
        // all is sent as "1" or "0". The parsing is left to getSsettingsArray, which reads the
        // rootNode stored on this line.
        rootNode = connect.GetStores(all ? "1" : "0");
		if( rootNode==null ){
			return null;
		}
		
		return getSsettingsArray();		
	}
	
	public ArrayList<HashMap<String, String>> GetDistributors() {
		
        rootNode = connect.GetDistributors();
		if( rootNode==null ){
			return null;
		}
		
		return getSsettingsArray();		
	}
	
	public ArrayList<HashMap<String, String>> GetCashes() {
		
        rootNode = connect.GetCashes();
		if( rootNode==null ){
			return null;
		}
		
		return getSsettingsArray();
	}
	
	public ArrayList<HashMap<String, String>> GetGroupProducts() {		
        rootNode = connect.GetGroupProducts();
		if( rootNode==null ){
			return null;
		}
		
		return getSsettingsArray();
	}
	
	/**
	 * Turns the rootNode left by the calling method into id and name text pairs, taking the name
	 * from nm. It returns null if any element lacks either field.
	 */
	private ArrayList<HashMap<String, String>> getSsettingsArray(){
		ArrayList<HashMap<String, String>> results = new ArrayList<>();
		try {
			for(Iterator<JsonNode> team_iter1 = rootNode.iterator(); team_iter1.hasNext();){
				JsonNode th = team_iter1.next();
				HashMap<String, String> map = new HashMap<>();
				
				map.put("id", th.get("id").asText());
				map.put("name", th.get("nm").asText());
				results.add(map);
			}
		} catch (Exception e) {
			return null;
		}		
		return results;
	}
}
