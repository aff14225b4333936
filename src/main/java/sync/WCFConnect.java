/*
 * Wraps one remote JSON service behind typed calls: each Get method builds a GET address from the
 * base URL, an endpoint name, the company code and its own arguments as path segments, and
 * GetJsonData fetches and parses the reply into a JsonNode tree. Four POST helpers send a
 * JSONStringer body to an endpoint and read the reply as a boolean, a string, a success flag plus
 * message, or a JsonNode. Every method catches its own exceptions, prints the stack trace and
 * reports failure as null, false or a default value. The GET and POST paths share the rootNode,
 * response and http_client fields of the instance.
 */
package sync;

import android.net.http.AndroidHttpClient;

import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONStringer;

import utils.Functions;

public class WCFConnect {
    /**
     * Endpoint names are appended to this with no separator, so a base of "<base>/" gives
     * "<base>/GetProducts/param=none" for an empty company code.
     */
    private String responseURL;
    /**
     * Connection timeout in milliseconds, set on httpParameters by each POST helper next to a
     * socket timeout of 5000.
     */
    int timeoutConnection = 3000;
    HttpParams httpParameters;
    HttpGet httpget;
    HttpResponse response;
    /**
     * Shared result holder for GetJsonData and SendDataGetData; each resets it to null before its
     * request.
     */
    JsonNode rootNode = null;
    /**
     * Replaced by a new client on every POST call and closed in that call's finally block.
     */
    AndroidHttpClient http_client;
    /**
     * Always the first segment after "param=" in every request address built by the Get methods.
     */
    String comp_code = "";

    public WCFConnect(String address, String compCode) {
        this.responseURL = address;
        // An empty compCode becomes "none"; a null compCode throws NullPointerException here,
        // because isEmpty is called on it.
        comp_code = compCode.isEmpty() ? "none" : compCode;
    }

    public JsonNode GetCustomers(String distributorId) {
        // Arguments are concatenated without URL encoding, so a value holding "/" adds a path
        // segment and shifts the service's reading of the rest.
        return GetJsonData(responseURL + "GetCustomers/param=" + comp_code + "/" + distributorId);
    }

    public JsonNode GetProducts() {
        return GetJsonData(responseURL + "GetProducts/param=" + comp_code);
    }

    public JsonNode GetStores(String all) {
        return GetJsonData(responseURL + "GetStores/param=" + comp_code + "/" + all);
    }

    public JsonNode GetProductsAmounts(String user, String storeID) {
        return GetJsonData(responseURL + "GetProductsAmounts/param=" + comp_code + "/" + user + "/" + storeID);
    }

    public JsonNode GetProductsAmountsSchedules(String distributor) {
        return GetJsonData(responseURL + "GetProductsAmountsSchedules/param=" + comp_code + "/" + distributor);
    }

    public JsonNode GetTaraRest(String date, String distributor, String customer, String group) {
        // Segment order is date, distributor, customer, group; callers must pass values in that
        // positional order.
        return GetJsonData(responseURL + "GetTaraRest/param=" + comp_code + "/" + date + "/" + distributor + "/" + customer + "/" + group);
    }

    public JsonNode GetBortRestByDistributor(String distributor) {
        return GetJsonData(responseURL + "GetBortRestByDistributor/param=" + comp_code + "/" + distributor);
    }

    public JsonNode GetCustomersDebtByDistributor(String distributor) {
        return GetJsonData(responseURL + "GetCustomersDebtByDistributor/param=" + comp_code + "/" + distributor);
    }

    public JsonNode GetCustomersDetailDebt(String distiributor, String d_Filter, String dfilter_1) {
        return GetJsonData(responseURL + "GetCustomersDetailDebt/param=" + comp_code + "/" + distiributor + "/" + d_Filter + "/" + dfilter_1);
    }

    public JsonNode GetCustomersDebt(String date, String distributor, String custDebtState, String custAll) {
        return GetJsonData(responseURL + "GetCustomersDebt/param=" + comp_code + "/" + date + "/" + distributor + "/" + custDebtState + "/" + custAll);
    }

    public JsonNode GetAmountScheduleFlow(String scheduleId, String distributor) {
        // The method name and the endpoint name differ: this calls GetStaffAmountScheduleFlow,
        // with scheduleId before distributor.
        return GetJsonData(responseURL + "GetStaffAmountScheduleFlow/param=" + comp_code + "/" + scheduleId + "/" + distributor);
    }

    public JsonNode GetAmountSchedules() {
        // Calls the GetStaffAmountSchedules endpoint, not one named after the method.
        return GetJsonData(responseURL + "GetStaffAmountSchedules/param=" + comp_code);
    }

    public JsonNode GetPayDocuments(String beg_date, String end_date) {
        // Shares the GetPayDocuments endpoint with getPayDocuments(int); this form sends two date
        // segments, the other a single customer id.
        return GetJsonData(responseURL + "GetPayDocuments/param=" + comp_code + "/" + beg_date + "/" + end_date);

    }

    public JsonNode GetPayAmount(String id) {
        return GetJsonData(responseURL + "GetPayAmount/param=" + comp_code + "/" + id);

    }

    public JsonNode GetCustomerCycle(String beg_date, String end_date, String customer, String distributor, String custDebtState) {
        return GetJsonData(responseURL + "GetCustomerCycle/param=" + comp_code + "/" + beg_date + "/" + end_date + "/" + customer + "/" + distributor + "/" + custDebtState);
    }

    public JsonNode GetDistributors() {
        return GetJsonData(responseURL + "GetDistributors/param=" + comp_code);
    }

    public JsonNode GetCashes() {
        return GetJsonData(responseURL + "GetCashes/param=" + comp_code);
    }

    public JsonNode GetGroupProducts() {
        return GetJsonData(responseURL + "GetGroupProducts/param=" + comp_code);
    }

    public JsonNode GetSingleCustomerDebt(int client_id, String distributor, String custDebtState) {
        // Calls the GetCustomerDebt endpoint with client_id as a decimal number, e.g.
        // ".../param=none/42/<distributor>/<custDebtState>".
        return GetJsonData(responseURL + "GetCustomerDebt/param=" + comp_code + "/" + client_id + "/" + distributor + "/" + custDebtState);
    }

    public JsonNode GetPrices(String distributor) {
        return GetJsonData(responseURL + "GetPrices/param=" + comp_code + "/" + distributor);
    }

    public JsonNode GetSales() {
        return GetJsonData(responseURL + "GetSales/param=" + comp_code);
    }

    public JsonNode GetProductShipping(String waybillId) {
        return GetJsonData(responseURL + "GetProductShipping/param=" + comp_code + "/" + waybillId);
    }

    public JsonNode GetMarshrutVanseller(String param, String beg_date) {
        return GetJsonData(responseURL + "GetMarshrutVanseller/param=" + comp_code + "/" + param + "/" + beg_date);
    }

    public JsonNode GetMarshrutPreseller(String distributor) {
        return GetJsonData(responseURL + "GetMarshrutPreseller/param=" + comp_code + "/" + distributor);
    }

    public JsonNode Connect() {
        // Calls the Jaan endpoint with only the company code; as with every Get method, a null
        // return means the fetch or parse failed.
        return GetJsonData(responseURL + "Jaan/param=" + comp_code);
    }

    public JsonNode GetProductPrices(String pricesByPeriod) {
        return GetJsonData(responseURL + "GetProductPrices/param=" + comp_code + "/" + pricesByPeriod);
    }

    public JsonNode GetProductImages(int first, int last) {
        // The ints are written as decimal segments, e.g. first 0 and last 49 give
        // ".../GetProductImages/param=none/0/49".
        return GetJsonData(responseURL + "GetProductImages/param=" + comp_code + "/" + first + "/" + last);
    }

    public JsonNode GetProductImagesCount() {
        return GetJsonData(responseURL + "GetProductImagesCount/param=" + comp_code);
    }

    public JsonNode getCustomerPrices() {
        return GetJsonData(responseURL + "GetCustomerPrices/param=" + comp_code);
    }

    public JsonNode getDistributor(String distributorId) {
        return GetJsonData(responseURL + "GetDistributor/param=" + comp_code + "/" + distributorId);
    }

    public JsonNode getCompanyRs(String user) {
        return GetJsonData(responseURL + "GetCompanyRs/param=" + comp_code + "/" + user);
    }

    public JsonNode getSettings(String distributor) {
        return GetJsonData(responseURL + "GetSettings/param=" + comp_code + "/" + distributor);
    }

    public JsonNode getProductsOut(String user, String date) {
        return GetJsonData(responseURL + "GetProductsOut/param=" + comp_code
                + "/" + user + "/" + date);
    }

    public JsonNode getPayDocuments(int customerId) {
        // Differs from GetPayDocuments only by case and parameters; the int id goes out as one
        // decimal segment.
        return GetJsonData(responseURL + "GetPayDocuments/param=" + comp_code + "/" + customerId);
    }

    public JsonNode getSummIn(String distributor, String dateFrom, String dateTo, String custDebtState, String custAll) {
        return GetJsonData(responseURL + "GetSummIn/param=" + comp_code + "/" + distributor + "/" + dateFrom + "/" + dateTo
                + "/" + custDebtState + "/" + custAll);
    }

    public JsonNode getSalesSummary(String distributor, String user, String dateFrom, String dateTo, String custDebtState) {
        return GetJsonData(responseURL + "GetSalesSummary/param=" + comp_code + "/" + distributor + "/" + user + "/" + dateFrom
                + "/" + dateTo + "/" + custDebtState);
    }

    public JsonNode getZeddebulisReestri(String distributor, String dateFrom, String dateTo) {
        return GetJsonData(responseURL + "GetZeddebulisReestr/param=" + comp_code + "/" + distributor + "/" + dateFrom + "/" + dateTo);
    }

    public JsonNode getTanxisAmogebisReestri(String distributor, String dateFrom, String dateTo) {
        return GetJsonData(responseURL + "GetTanxisAmogebisReestr/param=" + comp_code + "/" + distributor + "/" + dateFrom + "/" + dateTo);
    }

    public JsonNode getProductFinalRest(String user) {
        return GetJsonData(responseURL + "GetProductFinalRest/param=" + comp_code + "/" + user);
    }

    // The service takes the user before the date range
    public JsonNode getSamushaosReestri(String distributor, String dateFrom, String dateTo, String user) {
        return GetJsonData(responseURL + "GetSamushaosReestr/param=" + comp_code + "/" + distributor + "/" + user + "/" + dateFrom + "/" + dateTo);
    }

    public JsonNode getCustomerInventories(String distributor, String dateFrom, String dateTo, String custDebtState, String custAll) {
        return GetJsonData(responseURL + "GetCustomerInventories/param=" + comp_code + "/" + distributor + "/" + dateFrom + "/" + dateTo
                + "/" + custDebtState + "/" + custAll);
    }

    /**
     * Fetches uri with a GET through java.net.URL and parses the whole body as one JSON tree; it
     * is the single entry point for every Get method above.
     */
    public JsonNode GetJsonData(String uri) {
        // On any failure the caller gets null, never the node of an earlier call on this instance.
        rootNode = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            // A malformed uri, a network error or a body that is not valid JSON all throw, land in
            // the catch below, and leave rootNode null.
            rootNode = mapper.readValue(new URL(uri), JsonNode.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootNode;
    }

    public boolean SendData(JSONStringer data, String uri) {
        boolean result = false;

        // A null body returns false before any client is created, so nothing needs closing.
        if (data == null)
            return false;

        // uri is appended to the base address the same way as the GET endpoint names.
        HttpPost httppost = new HttpPost(responseURL + uri);
        httppost.setHeader("content-type", "application/json; charset=utf-8");

        httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        // A fresh client per call; the finally block closes it on every path, including the early
        // returns inside the try.
        http_client = AndroidHttpClient.newInstance("FINA Agent");

        StringEntity entity = null;
        try {
            // The JSON text is sent as UTF-8, matching the charset named in the content-type
            // header.
            entity = new StringEntity(data.toString(), "UTF-8");
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        }
        httppost.setEntity(entity);

        try {
            response = http_client.execute(httppost);
            HttpEntity responseEntity = response.getEntity();

            // Returning here still runs the finally block, so the client is closed.
            if (responseEntity == null)
                return false;

            // Decompresses the body when the response is gzip-encoded and otherwise returns the
            // plain content stream.
            InputStream instream = AndroidHttpClient.getUngzippedContent(responseEntity);

            String str = Functions.convertStreamToString(instream);
            if (str.isEmpty())
                return false;

            // Only a body that trims to exactly true counts as success: " true\n" gives true,
            // while "\"true\"" or "True" give false, since quotes are not stripped and the match
            // is case-sensitive.
            result = str.trim().contentEquals("true") ? true : false;
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            http_client.close();
        }
        return result;
    }

    public String SendDataWithString(JSONStringer data, String uri) {
        String result = null;

        // Returns null without creating a client, the same value used for every failure below.
        if (data == null)
            return null;

        HttpPost httppost = new HttpPost(responseURL + uri);
        httppost.setHeader("content-type", "application/json; charset=utf-8");
        httpParameters = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        http_client = AndroidHttpClient.newInstance("FINA Agent");

        StringEntity entity = null;
        try {
            entity = new StringEntity(data.toString(), "UTF-8");
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        }
        httppost.setEntity(entity);

        try {
            response = http_client.execute(httppost);
            HttpEntity responseEntity = response.getEntity();

            if (responseEntity == null)
                return null;

            InputStream instream = AndroidHttpClient.getUngzippedContent(responseEntity);

            String str = Functions.convertStreamToString(instream);
            if (str.isEmpty())
                return null;

            // Each double quote becomes a space before the final trim, so "\"OK-15\"" turns into
            // "OK-15", while a quote inside the text, as in a"b, leaves a space there.
            result = str.trim().replace('"', ' ').trim();
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        } finally {
            http_client.close();
        }

        return result;
    }

    public Object[] SendDataWithRS(JSONStringer data, String uri) {
        // Default reply of success false and empty message, returned unchanged on a null body, a
        // missing entity, an empty body or any exception.
        Object[] res = new Object[]{false, ""};

        if (data == null)
            return res;

        HttpPost httppost = new HttpPost(responseURL + uri);
        httppost.setHeader("content-type", "application/json; charset=utf-8");

        httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        http_client = AndroidHttpClient.newInstance("FINA Agent");

        StringEntity entity = null;
        try {
            entity = new StringEntity(data.toString(), "UTF-8");
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        }
        httppost.setEntity(entity);

        try {
            response = http_client.execute(httppost);
            HttpEntity responseEntity = response.getEntity();

            if (responseEntity == null)
                return res;

            InputStream instream = AndroidHttpClient.getUngzippedContent(responseEntity);

            String str = Functions.convertStreamToString(instream);
            if (str.isEmpty())
                return res;

            // Response format: "<1 on success>#<message>"
            String resStr = str.replace('"', ' ');
            // Quotes become spaces, then the text is split on "#": "\"1#Saved\"" gives [" 1",
            // "Saved "], so the result is {true, "Saved"}. Any first part other than "1" gives
            // false, and parts after the second are ignored.
            String[] array = resStr.split("#");
            // A body of only "#" splits into an empty array, so array[0] throws; res keeps its
            // default because this assignment never completes.
            res = new Object[]{array[0].trim().contentEquals("1"),
                    array.length > 1 ? array[1].trim().replace("\\", "") : ""};
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            http_client.close();
        }

        return res;
    }


    public JsonNode SendDataGetData(JSONStringer data, String uri) {

        // A null data, a response without entity or a failed request or parse gives null, never
        // the node of an earlier call on this instance.
        rootNode = null;
        // A null body gives null without any request being sent.
        if (data == null)
            return rootNode;

        HttpPost httppost = new HttpPost(responseURL + uri);
        httppost.setHeader("content-type", "application/json; charset=utf-8");

        httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        http_client = AndroidHttpClient.newInstance("FINA Agent");

        StringEntity entity = null;
        try {
            entity = new StringEntity(data.toString(), "UTF-8");
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        }

        httppost.setEntity(entity);

        try {
            // The reply is stored in the shared response field as well, overwriting any earlier
            // call's response.
            response = http_client.execute(httppost);
            HttpEntity responseEntity = response.getEntity();

            // With no entity rootNode stays null; no body text is checked, so an empty body fails
            // in the parser and is caught below.
            if (responseEntity != null) {
                InputStream instream = AndroidHttpClient.getUngzippedContent(responseEntity);

                ObjectMapper mapper = new ObjectMapper();
                // Parses straight from the possibly decompressed stream, with no string conversion
                // and no empty check as in the other POST helpers.
                rootNode = mapper.readValue(instream, JsonNode.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the client here runs after parsing, so the stream is fully read before the
            // connection is released.
            http_client.close();
        }

        return rootNode;
    }
}
