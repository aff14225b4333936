/*
 * Static helpers with no shared state: lenient number parsing, random strings, array and list
 * lookups, adapter position searches, lists of labels read from string resources, and file I/O
 * under a FINA folder on external storage. Document output runs as a pipeline: createHtml has
 * getXml turn a data map into a DOM tree with products split into pages. It then transforms that
 * tree with a stylesheet from the app assets into an HTML string. onPrint can load such a string
 * into a WebView and hand it to the system print service once loading ends.
 */
package utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;

import fina.app.main.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Functions {
    /**
     * Returns 0 for any text Integer.parseInt rejects, including null, so a parsed "0" and a
     * failure look the same to the caller.
     */
    public static Integer tryParse(String s) {
        Integer n;
        try {
            n = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            n = 0;
        }
        return n;
    }

    /**
     * Same as tryParse but falls back to -1, letting callers tell a failed parse from a parsed
     * zero; an input of "-1" still looks like a failure.
     */
    public static Integer tryNegativeParse(String s) {
        Integer n;
        try {
            n = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            n = -1;
        }
        return n;
    }

    /**
     * Falls back to 0.0 on NumberFormatException; accepts whatever Double.parseDouble does, e.g.
     * "1e3" gives 1000.0.
     */
    public static Double tryDoubleParse(String s) {
        Double d;
        try {
            d = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            d = 0.0;
        }
        return d;
    }

    /**
     * Returns a value in the closed range lo..hi: n is the range size, e.g. lo=3, hi=5 gives n=3.
     * The remainder then falls in -2..2, is folded to 0..2 and is shifted to 3..5. A new Random is
     * created on every call.
     */
    public static int rand(int lo, int hi) {
        int n = hi - lo + 1;
        // The remainder keeps the sign of nextInt(), so it can be negative here; the next step
        // folds it back to non-negative.
        int i = new Random().nextInt() % n;
        if (i < 0)
            i = -i;
        return lo + i;
    }

    /**
     * Builds a string whose length is drawn from lo..hi, with each character drawn from 'a'..'z'.
     */
    public static String randomstring(int lo, int hi) {
        int n = rand(lo, hi);
        byte b[] = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) rand('a', 'z');
        // This constructor uses 0 as the high byte, so each byte becomes the char with the same
        // code, 'a'..'z' here.
        return new String(b, 0);
    }

    /**
     * Replaces every character above 127 and every double quote with a decimal numeric reference,
     * e.g. a char with code 233 becomes "&#233;" and '"' becomes "&#34;"; all other characters are
     * copied unchanged.
     */
    public static String encodeHTML(String s) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 127 || c == '"') {
                out.append("&#" + (int) c + ";");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Rebuilds the lookup table from string resources on each call, then replaces each single
     * character of str that is a key with its resource string. Keys are case-sensitive, so "t" and
     * "T" map to different resources. Characters without a key, such as digits and spaces, are
     * kept as they are.
     */
    public static String getLetters(String str, Context context) {
        Hashtable<String, String> letters = new Hashtable<String, String>();
        letters.put("a", context.getResources().getString(R.string.a));
        letters.put("b", context.getResources().getString(R.string.b));
        letters.put("g", context.getResources().getString(R.string.g));
        letters.put("d", context.getResources().getString(R.string.d));
        letters.put("e", context.getResources().getString(R.string.e));
        letters.put("v", context.getResources().getString(R.string.v));
        letters.put("z", context.getResources().getString(R.string.z));
        letters.put("T", context.getResources().getString(R.string.T));
        letters.put("i", context.getResources().getString(R.string.i));
        letters.put("k", context.getResources().getString(R.string.k));
        letters.put("l", context.getResources().getString(R.string.l));
        letters.put("m", context.getResources().getString(R.string.m));
        letters.put("n", context.getResources().getString(R.string.n));
        letters.put("o", context.getResources().getString(R.string.o));
        letters.put("p", context.getResources().getString(R.string.p));
        letters.put("J", context.getResources().getString(R.string.J));
        letters.put("r", context.getResources().getString(R.string.r));
        letters.put("s", context.getResources().getString(R.string.s));
        letters.put("t", context.getResources().getString(R.string.t));
        letters.put("u", context.getResources().getString(R.string.u));
        letters.put("f", context.getResources().getString(R.string.f));
        letters.put("q", context.getResources().getString(R.string.q));
        letters.put("R", context.getResources().getString(R.string.R));
        letters.put("y", context.getResources().getString(R.string.y));
        letters.put("S", context.getResources().getString(R.string.S));
        letters.put("C", context.getResources().getString(R.string.C));
        letters.put("c", context.getResources().getString(R.string.c));
        letters.put("Z", context.getResources().getString(R.string.Z));
        letters.put("w", context.getResources().getString(R.string.w));
        letters.put("W", context.getResources().getString(R.string.W));
        letters.put("x", context.getResources().getString(R.string.x));
        letters.put("j", context.getResources().getString(R.string.j));
        letters.put("h", context.getResources().getString(R.string.h));
        String result = "";
        // Works per UTF-16 char and grows the result by string concatenation, so cost rises with
        // the square of the input length.
        for (int i = 0; i < str.length(); i++) {
            if (letters.containsKey(String.valueOf(str.charAt(i)))) {
                result = result + letters.get(String.valueOf(str.charAt(i)));
            } else {
                result = result + String.valueOf(str.charAt(i));
            }
        }

        return result;
    }

    /**
     * Returns five resource strings in a fixed order, so any code that picks a pay type by index
     * depends on this order.
     */
    public static String[] getPayTypes(Context context) {
        String[] payTypes = {
                context.getResources().getString(R.string.naxdi),
                context.getResources().getString(R.string.unaxdo),
                context.getResources().getString(R.string.konsignacia),
                context.getResources().getString(R.string.ganvadeba),
                context.getResources().getString(R.string.usasxidlo)
        };
        return payTypes;
    }

    /**
     * Returns six resource strings in a fixed order; index positions are meaningful to any caller
     * that selects by position.
     */
    public static String[] getOperations(Context context) {
        String[] operations = {
                context.getResources().getString(R.string.gayidvebi),
                context.getResources().getString(R.string.shekvetebi),
                context.getResources().getString(R.string.migebuli_tanxebi),
                context.getResources().getString(R.string.dabrunebebis_sia),
                context.getResources().getString(R.string.gadatanebi),
                context.getResources().getString(R.string.distribuciebi)
        };
        return operations;
    }

    /**
     * Puts the separator only between elements: {"a","b","c"} with "," gives "a,b,c", a
     * one-element array gives that element alone, and an empty array gives "".
     */
    public static String join(String[] strings, String seperator) {
        StringBuffer concatenatedString = new StringBuffer();
        for (int i = 0; i < strings.length; i++) {
            if (i != 0) concatenatedString.append(seperator);
            concatenatedString.append(strings[i]);
        }
        return concatenatedString.toString();
    }


    /**
     * Screen density scale from the display metrics, e.g. 2.0 where one density-independent pixel
     * spans two physical pixels.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Unboxes each element in list order; a null element throws NullPointerException during
     * unboxing.
     */
    public static boolean[] toPrimitiveArray(
            final ArrayList<Boolean> booleanList) {
        final boolean[] primitives = new boolean[booleanList.size()];
        int index = 0;
        for (Boolean object : booleanList) {
            primitives[index++] = object;
        }
        return primitives;
    }

    /**
     * Compares by content with contentEquals and stops at the first match; a null element in arr
     * throws before any later element is checked.
     */
    public static boolean arrayContains(String[] arr, String targetValue) {
        for (String s : arr) {
            if (s.contentEquals(targetValue))
                return true;
        }
        return false;
    }

    /**
     * Copies the strings into a new array of the same size and order.
     */
    public static CharSequence[] toCharSequence(ArrayList<String> list) {
        final CharSequence[] cs = new CharSequence[list.size()];
        int index = 0;
        for (String object : list) {
            cs[index++] = object;
        }
        return cs;
    }

    /**
     * Linear scan comparing each row id with _id; returns the first matching position or throws
     * NoSuchElementException when none matches.
     */
    public static int getAdapterPositionById(BaseAdapter adapter, long _id) throws NoSuchElementException {
        int n = adapter.getCount();
        for (int i = 0; i < n; i++)
            if (_id == adapter.getItemId(i))
                return i;
        throw new NoSuchElementException();
    }

    /**
     * Each item is read as a Cursor row, and its column 1 text is cut at the first space and
     * parsed. For example, "30 x" yields 30, which matches days=30. Text that does not parse
     * counts as 0. When no row matches, position 0 is returned, so the first row is the fallback
     * rather than an error.
     */
    public static int getPayDateAdapterPosition(BaseAdapter adapter, int days) {
        int n = adapter.getCount();
        for (int i = 0; i < n; i++)
            if (days == tryParse(((Cursor) adapter.getItem(i)).getString(1).split(" ")[0].trim()))
                return i;
        return 0;
    }

    /**
     * Expects each item to be a HashMap whose "_id" value is a numeric String; a non-numeric value
     * throws NumberFormatException, and no match throws NoSuchElementException.
     */
    public static int getSimpleAdapterPositionById(SimpleAdapter adapter, long _id) throws NoSuchElementException {
        int n = adapter.getCount();
        for (int i = 0; i < n; i++)
            if (_id == Integer.parseInt((String) ((HashMap) adapter.getItem(i)).get("_id")))
                return i;
        throw new NoSuchElementException();
    }

    /**
     * Identical search to getSimpleAdapterPositionById but reads the "id" key instead of "_id".
     */
    public static int getSimpleAdapterPositionById_(SimpleAdapter adapter, long _id) throws NoSuchElementException {
        int n = adapter.getCount();
        for (int i = 0; i < n; i++)
            if (_id == Integer.parseInt((String) ((HashMap) adapter.getItem(i)).get("id")))
                return i;
        throw new NoSuchElementException();
    }

    /**
     * Reads the whole stream as lines in the platform default charset. Any IOException is printed,
     * and the text gathered up to that point is returned.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // readLine drops the line terminator, so every line, including the last, ends with
                // "\n"; "\r\n" input comes out as "\n".
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not reading failed, so the stream is closed in every case; a close
            // failure is only printed.
            try {
                is.close();
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Copies the whole stream into data.xml inside the FINA folder of external storage, replacing
     * any existing file. The FINA folder must exist, or FileOutputStream throws
     * FileNotFoundException. The input stream is closed here, but the returned output stream is
     * left open for the caller to close.
     */
    public static OutputStream InputStreamToFile(InputStream p_oInputStream) throws Exception
    {
        int l_iBytesRead = 0;
        OutputStream oOutputStream  = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FINA", "data.xml"));
        final int l_iBufferSize = 1024;
        byte [] oBufferArray = new byte[l_iBufferSize];
        // Copies in 1024-byte chunks and stops as soon as read returns 0 or -1.
        while( (l_iBytesRead = p_oInputStream.read( oBufferArray )) > 0 ) {
            oOutputStream.write(oBufferArray, 0, l_iBytesRead);
        }
        p_oInputStream.close();
        return oOutputStream;
    }

    /**
     * Returns one more than the highest number found in names of the form fina<number>.<ext> in
     * the FINA folder, or 0 if there are none. For example, fina3.xml and fina7.xml give 8. A name
     * whose number does not parse counts as 0, giving 1.
     */
    public static int getFileCount() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FINA";
        int n = 0;

        File file = new File(path);
        // Creates the folder on first use so listFiles below has a directory to read; listFiles
        // can still return null, which yields 0.
        if (!file.isDirectory()) {
            file.mkdir();
        }
        File f[] = new File(path).listFiles();
        if (f == null)
            return n;
        for (File _f : f) {
            if (_f.isFile()) {
                String filename = _f.getName();
                if (filename.startsWith("fina")) {
                    // Takes the text from index 4 up to the first '.', e.g. "fina12.xml" gives
                    // "12" and so 13; "fina.xml" gives "" which tryParse turns into 0, so 1.
                    int num = tryParse(
                            _f.getName().substring(4, _f.getName().indexOf("."))) + 1;
                    if (num > n)
                        n = num;
                }
            }
        }
        return n;
    }

    /**
     * Formats the date with the default time zone as year/month/day and time. The two-digit month
     * selects one of twelve string resources, and the parts are rearranged as day-month-year
     * followed by the time.
     */
    public static String getDateForPrint(Date date, Context context) {
        String[] datetime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date).split(" ");
        String[] _date = datetime[0].split("/");
        String month = "";
        if (_date[1].contentEquals("01")) month = context.getResources().getString(R.string.ianvari);
        else if (_date[1].contentEquals("02"))
            month = context.getResources().getString(R.string.tebervali);
        else if (_date[1].contentEquals("03")) month = context.getResources().getString(R.string.marti);
        else if (_date[1].contentEquals("04"))
            month = context.getResources().getString(R.string.aprili);
        else if (_date[1].contentEquals("05"))
            month = context.getResources().getString(R.string.maisi);
        else if (_date[1].contentEquals("06"))
            month = context.getResources().getString(R.string.ivnisi);
        else if (_date[1].contentEquals("07"))
            month = context.getResources().getString(R.string.ivlisi);
        else if (_date[1].contentEquals("08"))
            month = context.getResources().getString(R.string.agvisto);
        else if (_date[1].contentEquals("09"))
            month = context.getResources().getString(R.string.sektemberi);
        else if (_date[1].contentEquals("10"))
            month = context.getResources().getString(R.string.oktomberi);
        else if (_date[1].contentEquals("11"))
            month = context.getResources().getString(R.string.noemberi);
        else if (_date[1].contentEquals("12"))
            month = context.getResources().getString(R.string.dekemberi);

        // For the fifth day of month 03, the result starts with "05-", then the month-03 resource
        // string, then "-", the four-digit year, a space and HH:mm:ss.
        return _date[2] + "-" + month + "-" + _date[0] + " " + datetime[1];
    }

    /**
     * Loads the stylesheet named xslName plus ".xsl" from the app assets and applies it to the
     * given DOM, returning the output as a string. Any failure, such as a missing asset or a
     * transform error, returns null.
     */
    public static String creatSpecReport(Context context, Document document, String xslName) {
        try
        {
            DOMSource domSource = new DOMSource(document);
            StreamSource in = new StreamSource(context.getAssets().open(xslName + ".xsl"));
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer(in);
            StringWriter sw = new StringWriter();
            StreamResult sr = new StreamResult(sw);
            transformer.transform(domSource, sr);

            // The writer is the StringWriter passed in, so its toString is the full transform
            // output.
            return sr.getWriter().toString();
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the document tree from data with getXml and transforms it with the zednadebi.xsl
     * asset into an HTML string. Any exception in this chain yields null, so callers must check
     * for null before printing.
     */
    public static String createHtml(Context context, HashMap<String, Object> data)
    {
        try
        {
            DOMSource domSource = new DOMSource(getXml(data));
            StreamSource in = new StreamSource(context.getAssets().open("zednadebi.xsl"));
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer(in);
            StringWriter sw = new StringWriter();
            StreamResult sr = new StreamResult(sw);
            transformer.transform(domSource, sr);
            return sr.getWriter().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Builds a decimal-format pattern with n1 fixed fraction digits: 2 gives "#0.00" and 0 gives
     * "#0.".
     */
    public static String getDecimaNumberZeros(int n1){
        String zeros = "";
        for (int i = 0; i < n1; i++)
            zeros += "0";
        return "#0." + zeros;
    }
    /**
     * Removes only the first element equal to s and returns a new, shorter array; when s is absent
     * the same array instance is returned unchanged.
     */
    public static String[] remove(String[] array, String s) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(s)) {
                int l = array.length - 1;
                String[] arr = new String[l];
                System.arraycopy(array, 0, arr, 0, i);
                // Copies the tail after the match one slot left, e.g. {"a","b","c"} without "b":
                // the head copy takes "a" and the tail copy moves "c" into index 1.
                System.arraycopy(array, i + 1, arr, i, array.length - i - 1);
                return arr;
            }
        }
        return array;
    }

    /**
     * Collects each map's "name" value in list order; a map without that key adds a null entry.
     */
    public static CharSequence[] SettingsArrayToCharSequence(ArrayList<HashMap<String, String>> items) {
        ArrayList<String> list = new ArrayList<String>();
        for (HashMap<String, String> map : items) {
            list.add(map.get("name"));
        }
        return list.toArray(new CharSequence[list.size()]);
    }

    /**
     * Returns the index of the first map whose "id" equals id, or -1 when none does; a map without
     * an "id" key throws NullPointerException.
     */
    public static int getArrayListPosition(ArrayList<HashMap<String, String>> items, String id){
        for(int i=0;i<items.size();i++){
            if(items.get(i).get("id").contentEquals(id)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses equals and stops at the first match; an empty array gives false.
     */
    public static boolean storeContains(String[] stores, String store) {
        boolean result = false;
        for (int i = 0; i< stores.length; i++){
            if (stores[i].equals(store)){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Builds a DOM with a data root that holds fixed child elements copied from data, plus a
     * products element. Products are grouped into page elements: 8 on the first page and up to 29
     * on each later page. Every scalar key must be present, or toString throws. Any exception is
     * printed and null is returned, which makes the XSLT step in createHtml fail.
     */
    private static Document getXml(HashMap<String, Object> data)
    {
        try {

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            // root element
            Element rootElement = document.createElement("data");
            document.appendChild(rootElement);

            Element number = document.createElement("number");
            // Each field is stored as the toString of its map value, so numbers and dates reach
            // the stylesheet in their default text form.
            number.appendChild(document.createTextNode(data.get("number").toString()));
            rootElement.appendChild(number);

            Element date = document.createElement("date");
            date.appendChild(document.createTextNode(data.get("date").toString()));
            rootElement.appendChild(date);

            Element time = document.createElement("time");
            time.appendChild(document.createTextNode(data.get("time").toString()));
            rootElement.appendChild(time);

            Element buyer_name = document.createElement("buyer_name");
            buyer_name.appendChild(document.createTextNode(data.get("buyer_name").toString()));
            rootElement.appendChild(buyer_name);

            Element buyer_code = document.createElement("buyer_code");
            buyer_code.appendChild(document.createTextNode(data.get("buyer_code").toString()));
            rootElement.appendChild(buyer_code);

            Element customer_name = document.createElement("customer_name");
            customer_name.appendChild(document.createTextNode(data.get("customer_name").toString()));
            rootElement.appendChild(customer_name);

            Element customer_code = document.createElement("customer_code");
            customer_code.appendChild(document.createTextNode(data.get("customer_code").toString()));
            rootElement.appendChild(customer_code);

            Element operation_purpose = document.createElement("operation_purpose");
            operation_purpose.appendChild(document.createTextNode(data.get("operation_purpose").toString()));
            rootElement.appendChild(operation_purpose);

            Element transp_start = document.createElement("transp_start");
            transp_start.appendChild(document.createTextNode(data.get("transp_start").toString()));
            rootElement.appendChild(transp_start);

            Element transp_end = document.createElement("transp_end");
            transp_end.appendChild(document.createTextNode(data.get("transp_end").toString()));
            rootElement.appendChild(transp_end);

            Element transport_type = document.createElement("transport_type");
            transport_type.appendChild(document.createTextNode(data.get("transport_type").toString()));
            rootElement.appendChild(transport_type);

            Element transport_number = document.createElement("transport_number");
            transport_number.appendChild(document.createTextNode(data.get("transport_number").toString()));
            rootElement.appendChild(transport_number);

            Element driver_code = document.createElement("driver_code");
            driver_code.appendChild(document.createTextNode(data.get("driver_code").toString()));
            rootElement.appendChild(driver_code);

            Element transport_xarji = document.createElement("transport_xarji");
            transport_xarji.appendChild(document.createTextNode(data.get("transport_xarji").toString()));
            rootElement.appendChild(transport_xarji);

            Element full_amount = document.createElement("full_amount");
            full_amount.appendChild(document.createTextNode(data.get("full_amount").toString()));
            rootElement.appendChild(full_amount);

            Element buyer_license = document.createElement("buyer_license");
            buyer_license.appendChild(document.createTextNode(data.get("buyer_license").toString()));
            rootElement.appendChild(buyer_license);

            Element customer_license = document.createElement("customer_license");
            customer_license.appendChild(document.createTextNode(data.get("customer_license").toString()));
            rootElement.appendChild(customer_license);

            Element prod_date = document.createElement("prod_date");
            prod_date.appendChild(document.createTextNode(data.get("prod_date").toString()));
            rootElement.appendChild(prod_date);

            Element prod_time = document.createElement("prod_time");
            prod_time.appendChild(document.createTextNode(data.get("prod_time").toString()));
            rootElement.appendChild(prod_time);

            Element print_date = document.createElement("print_date");
            print_date.appendChild(document.createTextNode(data.get("print_date").toString()));
            rootElement.appendChild(print_date);

            Element products = document.createElement("products");
            rootElement.appendChild(products);

            // Unchecked cast: the "products" value must be a list of string maps, and each needs
            // name, code, unit, amount, unit_price and price keys.
            ArrayList<HashMap<String, String>> dataset = (ArrayList<HashMap<String, String>>) data.get("products");

            // first page holds up to 8 products, following pages up to 29 each
            int n = dataset.size();
            // Maps page index to the item count on that page, and pages_data.size() always serves
            // as the next key. For n=40: page 0 holds 8, leaving 32; one full page of 29 follows,
            // leaving 3, which form page 2, for 40 in total.
            HashMap<Integer, Integer> pages_data = new HashMap<Integer, Integer>();
            pages_data.put(0, (n > 8) ? 8 : n);
            if(n > 8){
                n -= 8;
                // Number of full 29-item pages after the first page; for n=37 this is 1 and leaves
                // 0, so no partial page is added.
                int l = n / 29;
                for(int k = 0; k < l; k++) {
                    n -= 29;
                    pages_data.put(pages_data.size(), 29);
                }
                // A partial last page is added only if items remain; with n=0 the result is a
                // single empty page.
                if(n > 0) pages_data.put(pages_data.size(), n);
            }
            // j runs across all pages, so it is the position in dataset and the running product
            // number.
            int j = 0;
            for(int i=0;i<pages_data.size();i++){
                Element page = document.createElement("page");
                products.appendChild(page);

                for(int l=0; l < pages_data.get(i); l++, j++){
                    Element product = document.createElement("product");
                    page.appendChild(product);

                    Element num = document.createElement("num");
                    // Numbering starts at 0, so the first product is written as num 0.
                    num.appendChild(document.createTextNode(String.valueOf(j)));
                    product.appendChild(num);

                    Element name = document.createElement("name");
                    name.appendChild(document.createTextNode(dataset.get(j).get("name").toString()));
                    product.appendChild(name);

                    Element code = document.createElement("code");
                    code.appendChild(document.createTextNode(dataset.get(j).get("code").toString()));
                    product.appendChild(code);

                    Element unit = document.createElement("unit");
                    unit.appendChild(document.createTextNode(dataset.get(j).get("unit").toString()));
                    product.appendChild(unit);

                    Element amount = document.createElement("amount");
                    amount.appendChild(document.createTextNode(dataset.get(j).get("amount").toString()));
                    product.appendChild(amount);

                    Element unit_price = document.createElement("unit_price");
                    unit_price.appendChild(document.createTextNode(dataset.get(j).get("unit_price").toString()));
                    product.appendChild(unit_price);

                    Element price = document.createElement("price");
                    price.appendChild(document.createTextNode(dataset.get(j).get("price").toString()));
                    product.appendChild(price);
                }
            }

            return document;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns 0..255 into the byte with the same bit pattern and throws for any value outside that
     * range. Values up to 127 are written in binary and parsed directly. Larger values are written
     * as the binary of 256 minus the value, with a minus sign in front. For example, 200 becomes
     * "-00111000", which parses to -56, the signed byte with bit pattern 200.
     */
    public static byte fromIntToByte(int value) throws Exception {
        if(value < 0 || value > 255)
            throw new Exception("Must be from 0<=value<=255");
        else{
            int n = 8;
            // 128 takes this path as well: 256-128 gives "10000000", so "-10000000" parses to
            // -128, the lowest byte value.
            if(value > 127){
                n = 7;
                value = 256 - value;
            }
            String binronarystr = "";
            // Always emits exactly eight digits, most significant first, so the string has a fixed
            // width for parseByte.
            for(int i=0;i<8;i++){
                int reminder = value % 2;
                binronarystr = String.valueOf(reminder) + binronarystr;
                value /= 2;
            }

            if(n == 7) binronarystr = "-" + binronarystr;
            System.out.println(binronarystr);
            // Parsing in radix 2 with an optional sign keeps the result within -128..127, which
            // Byte.parseByte requires.
            return Byte.parseByte(binronarystr, 2);
        }
    }

    /**
     * Creates an off-screen WebView, loads the HTML, and only after the page has finished loading
     * opens the system print dialog with a job named "Print". Printing must wait for
     * onPageFinished, because the print adapter is built from the rendered page.
     */
    public static void onPrint(final Context context, String html, String title) {
        WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load any followed link itself instead of
                // passing it to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter("Print");
                printManager.print("Print", printAdapter, new PrintAttributes.Builder().build());
            }
        });
        // A null base URL means relative links in the HTML are not resolved against any origin.
        webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
    }

    /**
     * Returns true for every license number, whatever its content.
     */
    public static boolean licenseIsValid(String licenseNum){
        return true;
    }
}
