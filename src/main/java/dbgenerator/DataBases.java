package dbgenerator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import utils.Functions;

public class DataBases {

	private Context mContext;
	
	public DataBases(Context context){
		this.mContext = context;
	}
	
	/***
	 * get existing document
	 * 
	 * @return parsed document, or null if it could not be read
	 */
	private Document getExistingDocument() {
		Document doc = null;
		try {
			// Load the content of the xml file
			File xmlFile = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/FINA", "databases.xml");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			dbFactory.setValidating(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(xmlFile);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}

	/***
	 * this function will get db version
	 * 
	 * @return db version
	 */
	private int getDbVersion() {
		int version = 0;
		try {
			version = Integer.valueOf(Functions.convertStreamToString(
					mContext.getAssets().open("version.txt")).trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/***
	 * get databasecount
	 * 
	 * @return databases count, 0 if the file could not be read
	 */
	public int getDatabasesCount() {
		Document doc = getExistingDocument();
		if (doc == null)
			return 0;
		NodeList dataBases = doc.getElementsByTagName("database");
		return dataBases.getLength();
	}

	/***
	 * return all databases
	 * 
	 * @return list of databases, each as child node name to text content
	 */
	public ArrayList<HashMap<String, String>> getDataBases() {
		ArrayList<HashMap<String, String>> dataBaseList = new ArrayList<HashMap<String, String>>();
		try {
			Document doc = getExistingDocument();
			NodeList dataBases = doc.getElementsByTagName("database");

			for (int i = 0; i < dataBases.getLength(); i++) {
				Node databaseNode = dataBases.item(i);
				HashMap<String, String> database = new HashMap<String, String>();

				for (int j = 0; j < databaseNode.getChildNodes().getLength(); j++) {
					Node info = databaseNode.getChildNodes().item(j);
					database.put(info.getNodeName(), info.getTextContent());
				}

				dataBaseList.add(database);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return dataBaseList;
	}

	/***
	 * on init database
	 */
	public boolean onInitDataBase() {
		boolean stat = false;
		try {
			File dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath(), "FINA");
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}

			File xmlFile = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/FINA", "databases.xml");
			if (!xmlFile.exists()) {
				xmlFile.createNewFile();

				Document doc = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder().newDocument();
				// Creating the XML tree create the root element and add it to
				// the document
				Element root = doc.createElement("databases");
				doc.appendChild(root);

				Element database = doc.createElement("database");
				root.appendChild(database);

				Element file = doc.createElement("file");
				file.appendChild(doc.createTextNode("fina.db"));
				database.appendChild(file);

				Element name = doc.createElement("name");
				name.appendChild(doc.createTextNode("ძირითადი ბაზა"));
				database.appendChild(name);

				Element version = doc.createElement("version");
				SharedPreferences sPref = mContext.getSharedPreferences(
						"DataBase", Context.MODE_PRIVATE);
				int currentVersion = sPref.getInt("currentVersion", 1);
				version.appendChild(doc.createTextNode(String
						.valueOf(currentVersion)));
				database.appendChild(version);

				// Output the XML

				// set up a transformer
				TransformerFactory transfac = TransformerFactory.newInstance();
				Transformer trans = transfac.newTransformer();
				DOMSource source = new DOMSource(doc);
				trans.transform(source, new StreamResult(xmlFile));
			}

			// update databases version
			onUpdateDatabaseVersion();

			stat = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stat;
	}

	/****
	 * get existing document, compare versions and raise older ones to the
	 * bundled version; the file is saved only if no database was already up
	 * to date
	 */
	private void onUpdateDatabaseVersion() {
		try {
			int dbVersion = getDbVersion();
			Document doc = getExistingDocument();
			NodeList dataBases = doc.getElementsByTagName("database");

			boolean stat = true;
			for (int i = 0; i < dataBases.getLength(); i++) {
				Node database = dataBases.item(i);
				int existingVersion = Integer.valueOf(database
						.getChildNodes().item(2).getTextContent().trim());
				if (existingVersion >= dbVersion) {
					stat = false;
					break;
				}
				database.getChildNodes().item(2).setTextContent(String.valueOf(dbVersion));
			}

			if(stat) {			
				File xmlFile = new File(Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/FINA", "databases.xml");
			
				// set up a transformer
				TransformerFactory transfac = TransformerFactory.newInstance();
				Transformer trans = transfac.newTransformer();
				DOMSource source = new DOMSource(doc);
				trans.transform(source, new StreamResult(xmlFile));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/***
	 * on add database
	 * 
	 * @param dbName
	 * @return true if the database entry was saved
	 */
	public boolean onAddDataBase(String dbName) {
		boolean stat = false;
		try {

			File xml = new File(Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/FINA", "databases.xml");
			
			// get next database number
			String[] dbInfo = getNextDatabaseNumber();
			
			Document doc = getExistingDocument();
			// get the root element of the document
			Element root = doc.getDocumentElement();

			Element database = doc.createElement("database");
			root.appendChild(database);

			Element file = doc.createElement("file");
			file.appendChild(doc.createTextNode(dbInfo[0]));
			database.appendChild(file);

			Element name = doc.createElement("name");
			name.appendChild(doc.createTextNode(dbName));
			database.appendChild(name);

			Element version = doc.createElement("version");
			version.appendChild(doc.createTextNode(dbInfo[1]));
			database.appendChild(version);

			// Output the XML

			// set up a transformer
			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();

			DOMSource source = new DOMSource(doc);
			trans.transform(source, new StreamResult(xml));
			stat = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stat;
	}

	private String[] getNextDatabaseNumber() {
		String[] dbInfo = new String[2];
		
		Document doc = getExistingDocument();
		NodeList dataBases = doc.getElementsByTagName("database");
		
		// get last database
		Node lastDB = dataBases.item(dataBases.getLength() - 1);
		
		// get last db filename
		String dbFileName = lastDB.getChildNodes().item(0).getTextContent();
		String dbName = dbFileName.split("\\.")[0];
		
		int number = 1;
		// get database number
		if(dbName.contains("_")) {
			number = Integer.valueOf(dbName.split("_")[1]);
		}
		
		String nextName = "fina_" + (number + 1) + ".db";
		
		dbInfo[0] = nextName;
		dbInfo[1] = lastDB.getChildNodes().item(2).getTextContent();
		
		return dbInfo;
	}

}
