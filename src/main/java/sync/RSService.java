/*
 * Builds and sends waybills for one stored document to the waybill SOAP service and records the
 * result in the local database. Initialize loads company, vehicle, driver, credential and customer
 * values into a shared map, and updateServiceData copies the user id and credentials out of it;
 * that order must come before any service call or isEnabled. CreateWaybill turns the document's
 * product rows into WAYBILL XML and passes it to SAVE_WAYBILL. SAVE_WAYBILL posts it through
 * callWebService, marks the document posted, stores the returned number and id, and may close the
 * waybill. Each response is parsed with DOM lookups by tag name, and any failure is printed and
 * turns into an empty or default result.
 */
package sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Xml;

import dbgenerator.DataManager;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

import utils.Functions;

public class RSService {
	// A run or a test may point the waybill service elsewhere with -Dwaybill.service=<url>.
	private final String WAYBILL_SERVICE  = System.getProperty("waybill.service", "https://services.rs.ge/WayBillService/WayBillService.asmx");
	
	/**
	 * Stays 0 until updateServiceData parses a non-empty rs_userId; isEnabled only reports true
	 * for a positive value.
	 */
	private int m_UserID=0;	
	/**
	 * Service username and password, sent escaped in the body of every request; both stay empty
	 * until updateServiceData runs.
	 */
	private String m_su = "";
	private String m_sp = "";
	/**
	 * Values read by fillDataArray, keyed by the names CreateWaybill and updateServiceData look
	 * up; null when no company row exists.
	 */
	private HashMap<String, String> data;
	private DataManager m_Dm;
	/**
	 * Document id set by Initialize and put into every query and update that selects this
	 * document's rows.
	 */
	private String general_id;
	
	private DataManager GetDataManager(){
		return this.m_Dm;
	}
	
	// escapes text placed inside the SOAP body
	private static String escapeXml(String value){
		if(value==null)
			return null;
		// Ampersand is replaced first so the entities added after it are not escaped again:
		// "a<b&c" becomes "a&lt;b&amp;c". Quotes are left alone because the values only go into
		// element text.
		return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
	}
	
	/**
	 * Reads the first company_rs row plus the customer joined to this document, so general_id must
	 * be set before it runs.
	 */
	private void fillDataArray(){
			
		Cursor cursor=GetDataManager().GetCursor("select * from company_rs limit 1");
		
		// When company_rs has no row, data stays null and updateServiceData leaves the service
		// disabled.
		if(cursor.moveToFirst()){
			
			data=new HashMap<String,String>();
			data.put("company_code", cursor.getString(cursor.getColumnIndex("org_code")));
			data.put("company_name", cursor.getString(cursor.getColumnIndex("org_name")));
			data.put("company_address", cursor.getString(cursor.getColumnIndex("rg_address")));
			
			data.put("transp_start", cursor.getString(cursor.getColumnIndex("transp_start")));
			data.put("auto_number", cursor.getString(cursor.getColumnIndex("auto_num")));
			data.put("auto_model", cursor.getString(cursor.getColumnIndex("auto_mark")));
			data.put("driver_name", cursor.getString(cursor.getColumnIndex("con_name")));
			data.put("driver_code", cursor.getString(cursor.getColumnIndex("con_code")));
			
			data.put("rs_userId", cursor.getString(cursor.getColumnIndex("rs_userid")));
			data.put("rs_service_username", cursor.getString(cursor.getColumnIndex("rs_s_uname")));
			data.put("rs_service_password", cursor.getString(cursor.getColumnIndex("rs_s_pass")));
			data.put("waybill_parent_id", GetDataManager().GetParamValue("pWaybill"));
			
			// Customer keys are only added when the join finds a row; otherwise data.get returns
			// null for customer_address, customer_code and customer_name.
			Cursor cust_cursor=GetDataManager().GetCursor("select t1.address,t1.code,t1.name from generaldocs as t0 inner join customers as t1 on t0.cont_id=t1._id where t0._id="+this.general_id+" limit 1");
			if(cust_cursor.moveToFirst()){
				data.put("customer_address", cust_cursor.getString(cust_cursor.getColumnIndex("address")));
				data.put("customer_code", cust_cursor.getString(cust_cursor.getColumnIndex("code")));
				data.put("customer_name", cust_cursor.getString(cust_cursor.getColumnIndex("name")));
			}
			
			
			cust_cursor.close();
		}
		cursor.close();
	};
	
	public RSService(DataManager pDm) {
		this.m_Dm=pDm;
	}
	
	/**
	 * Must run before updateServiceData and CreateWaybill, which both read the map filled here.
	 */
	public void  Initialize(String pid){
		this.general_id=pid;
		fillDataArray();
	}
	
	/**
	 * An empty rs_userId leaves m_UserID as it was, so isEnabled stays false for a fresh instance.
	 */
	public void updateServiceData(){
		if(data==null || data.size()==0){
		}else{
			String ui=data.get("rs_userId");
			if(!ui.isEmpty())
				m_UserID=Functions.tryParse(ui);
			m_su=data.get("rs_service_username");
			m_sp=data.get("rs_service_password");
		}
	}
	
	//Save_waybill
	public String[] SAVE_WAYBILL(String Waybill){
		
		String t[]={"",""};
		
		String SOAP_ACTION="http://tempuri.org/save_waybill";	
		
		String METHOD_NAME="save_waybill";
		// The waybill argument is inserted unescaped because it is already serialized XML whose
		// elements must stay markup inside the waybill tag.
		String str="<"+METHOD_NAME+" xmlns=\"http://tempuri.org/\"><su>"+escapeXml(m_su)+"</su><sp>"+escapeXml(m_sp)+"</sp><waybill>"+Waybill+"</waybill></"+METHOD_NAME+">";
		String xmlresult=callWebService(WAYBILL_SERVICE, SOAP_ACTION, str);
		if(!xmlresult.isEmpty()){
			HashMap<String,String> wr= getWaybillData(xmlresult); 
			// Status "0" means the service accepted the waybill; only then does getWaybillData
			// hold a waybill number.
			if(wr.get("status").contentEquals("0")){
					//sync
				try {
					//Produckt Synced
					ContentValues values = new ContentValues();
					// Sync status 3 marks the general document as posted.
					values.put("sync_status",3);//Posted
					GetDataManager().ExecuteUpdateSql("generaldocs", values, "_id="+general_id);
					values.clear();
					values.put("wabel_num",wr.get("waybill_num"));
					values.put("wabel_id",wr.get("waybill_id"));
					GetDataManager().ExecuteUpdateSql("productsout", values, "general_id="+general_id);
					// The same number and id go to both the sale and return tables; only the rows
					// whose general_id matches are changed.
					GetDataManager().ExecuteUpdateSql("customerreturn", values, "general_id=?", new String[]{general_id});//a return keeps its number here
					// The save is reported before the optional close, so a failure in the close
					// step still returns {"1",""}.
					t[0]="1";
					t[1]="";
					
					// RSupload holds comma-separated flags and the second one decides on closing:
					// "x,1" closes the new waybill, "x,0" does not.
					String rspayno=GetDataManager().GetParamValue("RSupload").split(",")[1];
					if(rspayno.contentEquals("1") && CloseWaybill(wr.get("waybill_id")) ){//closed
						t[0]="1";
						t[1]="1";
					};
					
				} catch (Exception e) {
					e.printStackTrace();
				}
					
			}else{
				//error text for the returned status
				t[0]=getError(wr.get("status"));
				t[1]="";
			}
			
		}
		
		return t;
	}
	
	///GetSeller UIN
	private String GetSellerUnID(){
		String SOAP_ACTION="http://tempuri.org/chek_service_user";	
		String METHOD_NAME="chek_service_user";
		String str="<"+METHOD_NAME+" xmlns=\"http://tempuri.org/\"><su>"+escapeXml(m_su)+"</su><sp>"+escapeXml(m_sp)+"</sp></"+METHOD_NAME+">";
		String xmlresult=callWebService(WAYBILL_SERVICE, SOAP_ACTION, str);
		return getSellerData(xmlresult);
		
	}

	/**
	 * Returns the name the service gives for the tax number, or "" when the call fails or the
	 * reply lacks the expected elements.
	 */
	public String GetCustomer(String tin){
		String res="";
		 
		 String SOAP_ACTION="http://tempuri.org/get_name_from_tin";	
		 
		 String METHOD_NAME="get_name_from_tin";	
		 String str="<"+METHOD_NAME+" xmlns=\"http://tempuri.org/\"><su>"+escapeXml(m_su)+"</su><sp>"+escapeXml(m_sp)+"</sp><tin>"+escapeXml(tin)+"</tin></"+METHOD_NAME+">";
			
		 String xmlresult=callWebService(WAYBILL_SERVICE, SOAP_ACTION, str);
		 
		 // The factory is left non-namespace-aware, so tag names are matched as they appear in the
		 // response.
		 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				InputSource is = new InputSource(new StringReader(xmlresult));
				DocumentBuilder builder = dbf.newDocumentBuilder();
				Document doc = builder.parse(is);
				final Element root = doc.getDocumentElement();
				
					NodeList Response = root.getElementsByTagName("get_name_from_tinResponse");
					 Element ik=(Element)Response.item(0);
					 NodeList chnode=ik.getElementsByTagName("get_name_from_tinResult");
					 res=chnode.item(0).getTextContent();
					 
			} catch (Exception e) {
					e.printStackTrace();
			}
		return res;
	}
	
	
	
	
	
	public boolean isEnabled() {
		return m_UserID>0;
	}
	
	//close_waybill
	public boolean CloseWaybill(String waybill_id){
		boolean p=false;
		String SOAP_ACTION="http://tempuri.org/close_waybill";	
		
		String METHOD_NAME="close_waybill";
		String str="<"+METHOD_NAME+" xmlns=\"http://tempuri.org/\"><su>"+escapeXml(m_su)+"</su><sp>"+escapeXml(m_sp)+"</sp><waybill_id>"+waybill_id+"</waybill_id></"+METHOD_NAME+">";
		String xmlresult=callWebService(WAYBILL_SERVICE, SOAP_ACTION, str);
		
		if(getClosedWaybill(xmlresult)>0){
			p=true;
		}
		
		return p;
	}

/**
 * "RETURN" builds a type 5 waybill running from the customer back to transp_start; any other value
 * builds a type 6 waybill in the opposite direction with an optional parent id.
 */
public String[] CreateWaybill(String TYPE){
	String retval[]={"",""};
	

	Calendar c = Calendar.getInstance(); 
	// One Calendar reading supplies both the date and the time, so the two halves of BEGIN_DATE
	// always come from the same instant.
	String ch_start_day = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	
	boolean isr=false;
	String transp_coast="0";
	String par_id="";
	String START_ADDRESS="";
	String END_ADDRESS="";
	
	String FULL_AMOUNT="";
	
	
	if(TYPE.contentEquals("RETURN")){
		isr=true;
		// Returns set the transport cost flag to 1; sales keep 0.
		transp_coast="1";
		START_ADDRESS=data.get("customer_address");
		END_ADDRESS=data.get("transp_start");
	}else{
		START_ADDRESS=data.get("transp_start");
		END_ADDRESS=data.get("customer_address");
		// The parent waybill id is sent only when it parses to a positive number; otherwise PAR_ID
		// is empty.
		par_id=Functions.tryParse(data.get("waybill_parent_id")).intValue()>0 ? data.get("waybill_parent_id") : "" ;
	}
	
	// Time parts are zero padded, as the service's date-time reads them: at 9:05:03 the time part is 09:05:03.
	String BEGIN_DATE=ch_start_day+"T"+new SimpleDateFormat("HH:mm:ss").format(c.getTime());
	
	//Serialize xml
	XmlSerializer serializer = Xml.newSerializer();
	StringWriter writer = new StringWriter();
	
	
	try {
		serializer.setOutput(writer);
		serializer.startTag(null, "WAYBILL");
		
		serializer.startTag(null, "SUB_WAYBILLS");
		serializer.text("");
		serializer.endTag(null, "SUB_WAYBILLS");
		
		serializer.startTag(null, "GOODS_LIST");
		
		Cursor products;
		
		// Return rows use the stored price and quantities from customerreturn, with no discount
		// applied.
		if(isr)
			products=GetDataManager().GetCursor("select t2.name,t1.amount,t1.price,t1.amount*t1.price AS summ,t2.unit_id,t3.amount as full_amount,t2.code,t2.unit_name from generaldocs as t0 inner join productsflow as t1 on t1.general_id=t0._id inner join products as t2 on t2._id=t1.product_id inner join customerreturn as t3 on t3.general_id=t0._id where t0._id="+general_id);
		else{//with discount
			// Sale rows subtract productsout.discount_percent from both unit price and line sum:
			// price 10.0 with 15 percent gives 8.5, and amount 2 gives sum 20.0 - 3.0 = 17.0.
			products=GetDataManager().GetCursor("select t2.name,t1.amount,(t1.price - (t1.price * t3.discount_percent/100)) as price,(t1.amount*t1.price - (t1.amount*t1.price * t3.discount_percent/100)) AS summ,t2.unit_id,t3.amount as full_amount,t2.code,t2.unit_name from generaldocs as t0 inner join productsflow as t1 on t1.general_id=t0._id inner join products as t2 on t2._id=t1.product_id inner join productsout as t3 on t3.general_id=t0._id where t0._id="+general_id);
		}
		if(products.moveToFirst()){
			do{
				serializer.startTag(null, "GOODS");
				
				serializer.startTag(null, "ID");
				serializer.text("0");
				serializer.endTag(null, "ID");
				
				serializer.startTag(null, "W_NAME");
				serializer.text(products.getString(products.getColumnIndex("name")));
				serializer.endTag(null, "W_NAME");
				
				
				// A unit id of 0 is sent as "99"; any other id is sent as stored.
				String uid=products.getInt(products.getColumnIndex("unit_id"))==0 ? "99" : products.getString(products.getColumnIndex("unit_id"));
				
				
				
				serializer.startTag(null, "UNIT_ID");
				serializer.text(uid);
				serializer.endTag(null, "UNIT_ID");
				
				serializer.startTag(null, "UNIT_TXT");
				serializer.text(products.getString(products.getColumnIndex("unit_name")));
				serializer.endTag(null, "UNIT_TXT");
				
				serializer.startTag(null, "QUANTITY");
				serializer.text(products.getString(products.getColumnIndex("amount")));
				serializer.endTag(null, "QUANTITY");
				
				serializer.startTag(null, "PRICE");
				serializer.text(products.getString(products.getColumnIndex("price")));
				serializer.endTag(null, "PRICE");
				
				serializer.startTag(null, "STATUS");
				serializer.text("1");
				serializer.endTag(null, "STATUS");
				
				serializer.startTag(null, "AMOUNT");
				serializer.text(products.getString(products.getColumnIndex("summ")));
				serializer.endTag(null, "AMOUNT");
				
				// FULL_AMOUNT is taken from the first product row only and stays empty when the
				// document has no rows.
				if(FULL_AMOUNT.isEmpty())
					FULL_AMOUNT=products.getString(products.getColumnIndex("full_amount"));
				
				
				serializer.startTag(null, "BAR_CODE");
				serializer.text(products.getString(products.getColumnIndex("code")));
				serializer.endTag(null, "BAR_CODE");
				
				serializer.startTag(null, "A_ID");
				serializer.text("0");
				serializer.endTag(null, "A_ID");
				
				
				serializer.startTag(null, "VAT_TYPE");
				serializer.text("0");
				serializer.endTag(null, "VAT_TYPE");
				
				
				serializer.endTag(null, "GOODS");
				
				
				
			}while(products.moveToNext());
		}
		products.close();
		
		serializer.endTag(null, "GOODS_LIST");
		
		serializer.startTag(null, "ID");
		serializer.text("0");
		serializer.endTag(null, "ID");
		
		
		serializer.startTag(null, "TYPE");
		// Type 5 for returns, 6 for sales, matching the choice made at the top.
		serializer.text(isr ? "5" : "6");
		serializer.endTag(null, "TYPE");
		
		serializer.startTag(null, "BUYER_TIN");
		serializer.text(data.get("customer_code"));
		serializer.endTag(null, "BUYER_TIN");
		
		serializer.startTag(null, "CHEK_BUYER_TIN");
		serializer.text("1");
		serializer.endTag(null, "CHEK_BUYER_TIN");
		
		serializer.startTag(null, "BUYER_NAME");
		serializer.text(data.get("customer_name"));
		serializer.endTag(null, "BUYER_NAME");
		
		serializer.startTag(null, "START_ADDRESS");
		serializer.text(START_ADDRESS);
		serializer.endTag(null, "START_ADDRESS");
		
		serializer.startTag(null, "END_ADDRESS");
		serializer.text(END_ADDRESS);
		serializer.endTag(null, "END_ADDRESS");
		
		
		serializer.startTag(null, "DRIVER_TIN");
		serializer.text(data.get("driver_code"));
		serializer.endTag(null, "DRIVER_TIN");
		
		serializer.startTag(null, "CHEK_DRIVER_TIN");
		serializer.text("1");
		serializer.endTag(null, "CHEK_DRIVER_TIN");
		
		serializer.startTag(null, "DRIVER_NAME");
		serializer.text(data.get("driver_name"));
		serializer.endTag(null, "DRIVER_NAME");
		
		serializer.startTag(null, "TRANSPORT_COAST");
		serializer.text(transp_coast);
		serializer.endTag(null, "TRANSPORT_COAST");
		
		serializer.startTag(null, "RECEPTION_INFO");
		serializer.text(GetDataManager().GetParamValue("DistrName"));
		serializer.endTag(null, "RECEPTION_INFO");
		
		serializer.startTag(null, "RECEIVER_INFO");
		serializer.text("");
		serializer.endTag(null, "RECEIVER_INFO");
		
		serializer.startTag(null, "DELIVERY_DATE");
		serializer.text("");
		serializer.endTag(null, "DELIVERY_DATE");
		
		serializer.startTag(null, "STATUS");
		serializer.text("1");
		serializer.endTag(null, "STATUS");
		
		serializer.startTag(null, "SELER_UN_ID");
		// Makes a separate network call mid-serialization; an empty reply yields an empty seller
		// id.
		serializer.text(GetSellerUnID());
		serializer.endTag(null, "SELER_UN_ID");
		
		serializer.startTag(null, "PAR_ID");
		serializer.text(par_id);
		serializer.endTag(null, "PAR_ID");
		
		serializer.startTag(null, "FULL_AMOUNT");
		serializer.text(FULL_AMOUNT);
		serializer.endTag(null, "FULL_AMOUNT");
		
		serializer.startTag(null, "CAR_NUMBER");
		serializer.text(data.get("auto_number"));
		serializer.endTag(null, "CAR_NUMBER");
		
		serializer.startTag(null, "WAYBILL_NUMBER");
		serializer.text("");
		serializer.endTag(null, "WAYBILL_NUMBER");
		
		serializer.startTag(null, "S_USER_ID");
		serializer.text(data.get("rs_userId"));
		serializer.endTag(null, "S_USER_ID");
		
		serializer.startTag(null, "BEGIN_DATE");
		serializer.text(BEGIN_DATE);
		serializer.endTag(null, "BEGIN_DATE");

		serializer.startTag(null, "TRAN_COST_PAYER");
		serializer.text("0");
		serializer.endTag(null, "TRAN_COST_PAYER");
		
		serializer.startTag(null, "TRANS_ID");
		serializer.text("1");
		serializer.endTag(null, "TRANS_ID");
		
		serializer.startTag(null, "TRANS_TXT");
		serializer.text("");
		serializer.endTag(null, "TRANS_TXT");
		
		serializer.startTag(null, "COMMENT");
		serializer.text("");
		serializer.endTag(null, "COMMENT");
		
		serializer.endTag(null, "WAYBILL");
		serializer.endDocument();
		// Any exception during serialization or in the queries skips this call, leaving the
		// {"",""} result.
		retval=SAVE_WAYBILL(writer.toString());
		
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	
	
	

	
	return retval;
}
	
	
	/**
	 * Wraps the given body in a SOAP 1.1 envelope, posts it with the action header, and returns
	 * the raw response text, or "" when sending or reading fails.
	 */
	public String callWebService(String path, String SOAP_ACTION,String body){

		String SOAP_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
		SOAP_HEADER+=body;
		SOAP_HEADER+="</soap:Body></soap:Envelope>";
	
		String rXML="";
		// A new client is built per call and its connection manager shut down at the end, so no
		// connection is reused between requests.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams my_httpParams = httpClient.getParams();
		// Connection setup may take 30 seconds and each read may wait 45 seconds before the call
		// fails.
		HttpConnectionParams.setConnectionTimeout(my_httpParams, 30000);//milliseconds
		HttpConnectionParams.setSoTimeout(my_httpParams, 45000);//SO_TIMEOUT
		HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), true);
		
	    HttpPost httppost;
	    httppost = new HttpPost(path);

	    httppost.setHeader("Content-Type", "text/xml; charset=utf-8");	    
	    httppost.setHeader("SOAPAction", SOAP_ACTION);	
	   
	    
	    try {
	    	
	    	HttpEntity entity;
			entity = new StringEntity(SOAP_HEADER, "UTF-8");
			httppost.setEntity(entity);
			
			rXML = httpClient.execute(httppost, new ResponseHandler<String>() {
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

			HttpEntity r_entity = response.getEntity();
			StringBuffer sb = new StringBuffer();
			
				byte[] arr=EntityUtils.toByteArray(r_entity);
				// The response bytes are decoded with the platform default charset, not the
				// charset named in the response.
				sb.append(new String(arr, 0, arr.length));
			
			return sb.toString();
			} });
	    	
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    httpClient.getConnectionManager().shutdown();
	    
		return rXML;
	}
	
	
	/**
	 * Collects ID and STATUS from save_waybillResult; a parse failure returns whatever keys were
	 * stored before it.
	 */
	private HashMap<String, String> getWaybillData(String xmlstr){
		HashMap<String, String> rh = new HashMap<String, String>();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			InputSource is = new InputSource(new StringReader(xmlstr));
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(is);
			final Element root = doc.getDocumentElement();
			NodeList Response = root.getElementsByTagName("save_waybillResult");
			 Element ik=(Element)Response.item(0);
			 
			 rh.put("waybill_id", ik.getElementsByTagName("ID").item(0).getTextContent());
			 rh.put("status", ik.getElementsByTagName("STATUS").item(0).getTextContent());
			 
			 // The waybill number is read only for status "0", so SAVE_WAYBILL reads it only on
			 // that path.
			 if(rh.get("status").contentEquals("0"))
				 rh.put("waybill_num", ik.getElementsByTagName("WAYBILL_NUMBER").item(0).getTextContent());
			 
			 
			 
		} catch (Exception e) {
				e.printStackTrace();
		}
		
		
		return rh;	
		
	}
	
	private int getClosedWaybill(String xmlstr){
		int rcode=-1;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		try {
			InputSource is = new InputSource(new StringReader(xmlstr));
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(is);
			final Element root = doc.getDocumentElement();
			NodeList Response = root.getElementsByTagName("close_waybillResult");
			 Element ik=(Element)Response.item(0);
			 
			 // The whole text content of close_waybillResult must be an integer; any other text
			 // throws and leaves -1.
			 rcode= Integer.valueOf(ik.getTextContent());
			 
			 
		} catch (Exception e) {
				e.printStackTrace();
		}
		
		
		return rcode;	
		
	}
	
	/**
	 * Downloads the full error code list on every call and scans each ERROR_CODE element for the
	 * matching code.
	 */
	private String getError(String code){
		String S="";
		//get_error_codes
		
		String SOAP_ACTION="http://tempuri.org/get_error_codes";	
		
		String METHOD_NAME="get_error_codes";
		String str="<"+METHOD_NAME+" xmlns=\"http://tempuri.org/\"><su>"+escapeXml(m_su)+"</su><sp>"+escapeXml(m_sp)+"</sp></"+METHOD_NAME+">";
		String xmlresult=callWebService(WAYBILL_SERVICE, SOAP_ACTION, str);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		try {
			InputSource is = new InputSource(new StringReader(xmlresult));
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(is);
			final Element root = doc.getDocumentElement();
			NodeList arrayerr= root.getElementsByTagName("ERROR_CODE");
			for(int i=0;i<arrayerr.getLength();i++){
				
				Element el=(Element)arrayerr.item(i);
				// Matches on the first child's text and then reads the text of child node 1; this
				// expects the elements to have no whitespace text nodes between them.
				if(el.getFirstChild().getTextContent().contentEquals(code)){
					S=el.getChildNodes().item(1).getTextContent();
					break;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return S;
	}
	
	/**
	 * Reads un_id from the first chek_service_userResponse element; if either element is missing
	 * the exception is printed and "" is returned.
	 */
	private String getSellerData(String xmlstr){
		String S="";
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		try {
			InputSource is = new InputSource(new StringReader(xmlstr));
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(is);
			final Element root = doc.getDocumentElement();
			NodeList Response = root.getElementsByTagName("chek_service_userResponse");
			 Element ik=(Element)Response.item(0);
			 Element unId=(Element)ik.getElementsByTagName("un_id").item(0);
			 S=unId.getTextContent();
		} catch (Exception e) {
				e.printStackTrace();
		}
	
		return S;
	}
	
}
