/*
 * Wraps one Android SQLiteDatabase, supplied through Initialize, with helpers that read single
 * values, return cursors or adapters, insert and update master data, and purge old documents.
 * GetIntegerValue, GetStringValue and getDoubleValue run a query, take column 0 of the first row
 * and close the cursor, and most lookup methods build on them. Writes go through ExecuteInsertSql,
 * ExecuteUpdateSql and ExecuteDeleteSql, which turn a SQLiteException into false. OperationsDelete
 * and DeleteTableData run their deletes in one transaction, so a failure rolls back every earlier
 * delete. Initialize must run before any other call.
 */
package dbgenerator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import utils.SyncStatus;

/**
 * The only state is the database handle, so every method shares the same connection, its open or
 * closed state and any transaction in progress on it.
 */
public class DataManager {

    /**
     * Set by Initialize and null until then, so calling any other method first throws
     * NullPointerException.
     */
    public SQLiteDatabase m_DataBase = null;
    public Cursor m_Cursor = null;

    /**
     * Stores the handle as given, without opening or checking it.
     */
    public void Initialize(SQLiteDatabase dataBase) {
        m_DataBase = dataBase;
    }
    private SQLiteDatabase GetDataBase() {
        return m_DataBase;
    }
    /**
     * Closes the shared handle; afterwards GetParamValue returns "" and GetUniqueTableID returns
     * -1 because they check isOpen, while the other methods hit the closed database.
     */
    public void Close() {
        m_DataBase.close();
    }

    /**
     * Android's insert returns -1 when the row can't be inserted, so true means a new row id came
     * back; a thrown SQLiteException is logged and reported as false.
     */
    public boolean ExecuteInsertSql(String table, ContentValues cv)
    {
        long id;
        try {
            id = m_DataBase.insert(table, null, cv);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
        return id != -1;
    }
    /**
     * where is used as written with no bound arguments, so any values in it must already be
     * literal SQL, as in UpdatePrice, which passes "_id=" plus an int. A SQLiteException is logged
     * and reported as false.
     */
    public boolean ExecuteUpdateSql(String table, ContentValues cv, String where)
    {
        int rowsAffected;
        try {
            rowsAffected = m_DataBase.update(table, cv, where, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
        return rowsAffected != -1;
    }
    /**
     * Same as the three-argument overload, but args are bound in order to the ? placeholders in
     * where.
     */
    public boolean ExecuteUpdateSql(String table, ContentValues cv, String where, String[] args)
    {
        int rowsAffected;
        try {
            rowsAffected = m_DataBase.update(table, cv, where, args);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
        return rowsAffected != -1;
    }
    /**
     * A null where deletes every row of table, which DeleteTableData relies on; a SQLiteException
     * is logged and reported as false.
     */
    public boolean ExecuteDeleteSql(String table, String where, String[] args)
    {
        int rowsAffected;
        try {
            rowsAffected = m_DataBase.delete(table, where, args);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
        return rowsAffected != -1;
    }
    /**
     * Runs sql with no bound arguments and returns the open cursor, which the caller owns and must
     * close.
     */
    public Cursor GetCursor(String sql) {
        return GetDataBase().rawQuery(sql, null);
    }

    /**
     * No row and any exception both yield "", so callers can't tell a missing row from a failed
     * query.
     */
    public String GetStringValue(String sql, String[] param) {
        String value;
        try {
            Cursor cursor = GetDataBase().rawQuery(sql, param);
            value = cursor.moveToFirst() ? cursor.getString(0) : "";
            cursor.close();
            return value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * customerId is an int concatenated into the SQL. The cursor holds at most one row with these
     * twelve columns in this order, and the caller must close it.
     */
    public Cursor GetCustomerByID(int customerId) {

        String sqlQuery = "select name,short_name,code,tel,address,type,vat_type,climit,region,price_id,discount,cons_period from customers where _id="+customerId+" limit 1";

        return GetCursor(sqlQuery);
    }

    /**
     * Returns 0 when the query yields no row and -1 when it throws, so the id lookups below report
     * 0 for an unknown id and -1 for a failure.
     */
    public int GetIntegerValue(String sql, String[] param) {
        int value;
        try{
            Cursor cursor = GetDataBase().rawQuery(sql,param);
            value = 0;
            if (cursor.moveToFirst()) {
                value = cursor.getInt(0);
            }
            cursor.close();
            return value;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Same contract as GetIntegerValue for doubles: 0.0 for no row, -1.0 when the query throws.
     */
    public double getDoubleValue(String sql, String[] param)
    {
        double value;
        try{
            Cursor cursor = GetDataBase().rawQuery(sql,param);
            value = 0.0;
            if (cursor.moveToFirst()) {
                value = cursor.getDouble(0);
            }
            cursor.close();
            return value;
        } catch (Exception e) {
            return -1.0;
        }
    }

    /**
     * A failed count makes GetIntegerValue return -1, which also reads as false here.
     */
    public boolean IsProductGroupExit(String productGroupID)
    {
        String sql = "select count(*) from productgroups where _id=?";
        String[] param = new String[] {productGroupID};
        return GetIntegerValue(sql, param) > 0;
    }

    /**
     * Lets callers return a fallback value instead of querying a handle that Close has already
     * shut.
     */
    private boolean IsConnected() {
        return m_DataBase.isOpen();
    }

    /**
     * Returns "" when the database is closed, when no params row has this name, or when the query
     * fails.
     */
    public String GetParamValue(String name)
    {
        if(!IsConnected())
            return "";
        String sql = "select value from params where name=? limit 1";
        String[] param = new String[] {name};
        return GetStringValue(sql, param);
    }

    /**
     * sql must select at least two columns. The map stays empty when there is no row or the query
     * throws, so callers should check for the "id" and "value" keys before reading them.
     */
    public HashMap<String,String> GetObjectIDValue(String sql, String[] param){
       HashMap<String,String> map = new HashMap<>();
        Cursor cursor;
        try {
            cursor = GetDataBase().rawQuery(sql, param);
            if (cursor.moveToFirst()) {
                map.put("id",cursor.getString(0));
                map.put("value",cursor.getString(1));
            }
            cursor.close();
        } catch (Exception ignore) {

        }
        return map;
    }

    /**
     * Compares pass exactly with the stored sPass param. If the database is closed or the param is
     * missing, the stored side is "", so only an empty pass matches.
     */
    public boolean isLogged(String pass){
        String password = GetParamValue("sPass");
        return password.contentEquals(pass);
    }

    /**
     * Only updates an existing params row with this name; it never inserts one, so a name absent
     * from params leaves the table unchanged.
     */
    public boolean SetParamValue(String paramName, String paramValue)
    {
        ContentValues cv = new ContentValues();
        cv.put("value", paramValue);

        if(!ExecuteUpdateSql("params", cv, "name=?", new String[] {paramName})) {
            return false;
        }
        return true;
    }

    /**
     * Derives the next id as MAX(_id)+1; for example, a table whose highest _id is 41 yields 42.
     * Returns -1 when the database is closed or the query throws.
     */
    public int GetUniqueTableID(String table)
    {
        if(!IsConnected())
            return -1;
        int id;
        try {
            // An aggregate query yields one row even for an empty table, with MAX as NULL, so
            // moveToFirst succeeds in that case too.
            Cursor cursor = GetDataBase().query(table, new String[]{"MAX(_id)"}, null, null, null, null, null);
            id = 0;
            if(cursor.moveToFirst())
                id = cursor.getInt(0) + 1;
            cursor.close();
            return id;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Walks every row of query, storing column 0 as an int under "id" and column 1, read as a
     * double, under "name"; an empty result gives an empty list.
     */
    public ArrayList<HashMap<String, Object>> getKeyValueData(String query)
    {
        ArrayList<HashMap<String, Object>> AList = new ArrayList<>();
        Cursor RowDataCursor = GetCursor(query);
        if (RowDataCursor.moveToFirst())
        {
            do {
                HashMap<String, Object> hm = new HashMap<>();
                hm.put("id", RowDataCursor.getInt(0));
                hm.put("name", RowDataCursor.getDouble(1));
                AList.add(hm);
            } while (RowDataCursor.moveToNext());
        }
        RowDataCursor.close();
        return AList;
    }

    /**
     * Maps the stored sync_status code to SyncStatus. A missing document (0), a failed query (-1)
     * and any code above 4 all end up as LOCAL.
     */
    public SyncStatus GetSyncStatus(String generalDocID)
    {
        SyncStatus status;
        int type;
        String sql = "select sync_status from generaldocs where _id=? limit 1";
        String[] param = new String[] {generalDocID};

        type = GetIntegerValue(sql, param);
        switch (type)
        {
            case 0: status = SyncStatus.LOCAL; break;
            case 1: status = SyncStatus.LOCAL_AND_UPLOADED; break;
            case 2: status = SyncStatus.FULL; break;
            case 3: status = SyncStatus.RS; break;
            case 4: status = SyncStatus.RS_CLOSED; break;
            default: status = SyncStatus.LOCAL;
        }
        return status;
    }

    /**
     * Collects the general_id of each row in table whose document is dated before date and formats
     * the ids as an SQL list. Ids 5 and 9 build ",5,9", the leading comma is dropped and "(5,9)"
     * is returned; no matches give "()", which SQLite accepts as an empty IN list that matches
     * nothing. table is concatenated, so it must be a real table name.
     */
    private String getGeneralIDs(String table, String date)
    {
        String idList = "";
        // strftime reduces tdate to year-month-day text and < compares strings, so date must use
        // the same zero-padded year-month-day form for the comparison to follow calendar order.
        String query = "select t0.general_id from "+table+" as t0 " +
                "inner join generaldocs as t1 on t1._id=t0.general_id where strftime('%Y-%m-%d',t1.tdate) < ?";
        Cursor cursor = GetDataBase().rawQuery(query, new String[] {date});

        if(cursor.moveToFirst())
        {
            do {
                idList += ","+cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        idList = "("+(!idList.isEmpty() ? idList.substring(1):"")+")";

        return idList;
    }

    /**
     * For each of six document tables, deletes rows whose general_id no longer has a generaldocs
     * row, and returns false at the first failing delete. OperationsDelete calls it inside its
     * transaction, so a failure here rolls back the whole purge.
     */
    private boolean CorrectDatabase()
    {
        String query_productsout = "general_id in ( " +
                "select t0.general_id from productsout as t0 " +
                "where t0.general_id not in (select _id from generaldocs))";

        if(!ExecuteDeleteSql("productsout ", query_productsout, null)) return false;

        String query_customerorders = "general_id in ( " +
                "select t0.general_id from customerorders as t0 " +
                "where t0.general_id not in (select _id from generaldocs))";

        if(!ExecuteDeleteSql("customerorders ", query_customerorders, null)) return false;

        String query_moneyin = "general_id in ( " +
                "select t0.general_id from moneyin as t0 " +
                "where t0.general_id not in (select _id from generaldocs))";

        if(!ExecuteDeleteSql("moneyin ", query_moneyin, null)) return false;

        String query_customerreturn = "general_id in ( " +
                "select t0.general_id from customerreturn as t0 " +
                "where t0.general_id not in (select _id from generaldocs))";

        if(!ExecuteDeleteSql("customerreturn ", query_customerreturn, null)) return false;

        String query_productsmove = "general_id in ( " +
                "select t0.general_id from productsmove as t0 " +
                "where t0.general_id not in (select _id from generaldocs))";

        if(!ExecuteDeleteSql("productsmove ", query_productsmove, null)) return false;

        String query_productsflow = "general_id in ( " +
                "select t0.general_id from productsflow as t0 " +
                "where t0.general_id not in (select _id from generaldocs))";

        if(!ExecuteDeleteSql("productsflow ", query_productsflow, null)) return false;

        return true;
    }

    /**
     * Purges documents dated before date for each operation name in opertions, then removes
     * orphaned child rows through CorrectDatabase. Every failure path calls endTransaction without
     * setTransactionSuccessful, which rolls back everything deleted so far, including earlier
     * operations in the list. Unrecognised names are skipped, and an empty list still runs
     * CorrectDatabase and commits.
     */
    public boolean OperationsDelete(ArrayList<String> opertions, String date)
    {
        m_DataBase.beginTransaction();
        boolean result = false;

        for(String op:opertions)
        {
            // This name purges productsout documents. The productsout_rest rows with operation=1
            // go first because their subquery joins productsout with generaldocs and would match
            // nothing once those rows are deleted.
            if(op.contentEquals("გაყიდვები")) {
                String query = "(select t0._id from productsout as t0 " +
                        "inner join generaldocs as t1 on t1._id=t0.general_id where strftime('%Y-%m-%d',t1.tdate) < ?)";

                // The id list is captured as literal text before the generaldocs rows are removed,
                // since getGeneralIDs joins generaldocs and could no longer find them afterwards.
                String idList = getGeneralIDs("productsout", date);
                result = ExecuteDeleteSql("productsout_rest", "out_id in " + query + " and operation=1", new String[] {date});
                if (!result) {
                    m_DataBase.endTransaction();
                    return false;
                }

                result = ExecuteDeleteSql("productsflow", "general_id in " + idList, null);
                if (!result) {
                    m_DataBase.endTransaction();
                    return false;
                }

                result = ExecuteDeleteSql("generaldocs", "_id in " + idList, null);
                if (!result) {
                    m_DataBase.endTransaction();
                    return false;
                }

                result = ExecuteDeleteSql("productsout", "general_id in " + idList, null);
                if (!result) {
                    m_DataBase.endTransaction();
                    return false;
                }
            }
            // For customerorders the id list is taken up front, so deleting the generaldocs rows
            // before the child rows is harmless: the later deletes use the literal ids, not a
            // join.
            if(op.contentEquals("შეკვეთები")) {

                String idList = getGeneralIDs("customerorders", date);
                result = ExecuteDeleteSql("generaldocs", "_id in " + idList, null);
                if (!result) {
                    m_DataBase.endTransaction();
                    return false;
                }

                result = ExecuteDeleteSql("customerorders", "general_id in " + idList, null);
                if (!result) {
                    m_DataBase.endTransaction();
                    return false;
                }

                result = ExecuteDeleteSql("productsflow", "general_id in " + idList, null);
                if (!result) {
                    m_DataBase.endTransaction();
                    return false;
                }

            }
            // Same sequence for moneyin documents: first the generaldocs rows, then moneyin, then
            // productsflow, all driven by the same captured id list.
            if(op.contentEquals("თანხები")) {
                String idList = getGeneralIDs("moneyin", date);

                result = ExecuteDeleteSql("generaldocs", "_id in " + idList, null);
                if (!result) {
                    m_DataBase.endTransaction();
                    return false;
                }

                result = ExecuteDeleteSql("moneyin", "general_id in " + idList, null);
                if (!result) {
                    m_DataBase.endTransaction();
                    return false;
                }

                result = ExecuteDeleteSql("productsflow", "general_id in " + idList, null);
                if (!result) {
                    m_DataBase.endTransaction();
                    return false;
                }
            }
            // Same sequence for customerreturn documents, again using ids captured before any
            // delete.
            if(op.contentEquals("დაბრუნებები")) {

                String idList = getGeneralIDs("customerreturn", date);
                result = ExecuteDeleteSql("generaldocs", "_id in " + idList, null);
                if (!result) {
                    m_DataBase.endTransaction();
                    return false;
                }

                result = ExecuteDeleteSql("customerreturn", "general_id in " + idList, null);
                if (!result) {
                    m_DataBase.endTransaction();
                    return false;
                }

                result = ExecuteDeleteSql("productsflow", "general_id in " + idList, null);
                if (!result) {
                    m_DataBase.endTransaction();
                    return false;
                }

            }
            // For productsmove documents, the productsout_rest rows tagged operation=2 are deleted
            // first, for the same join reason as in the productsout block, followed by
            // generaldocs, productsmove and productsflow.
            if(op.contentEquals("გადატანები")) {
                String query = "(select t0._id from productsmove as t0 " +
                        "inner join generaldocs as t1 on t1._id=t0.general_id where strftime('%Y-%m-%d',t1.tdate) < ?)";

                String idList = getGeneralIDs("productsmove", date);

                result = ExecuteDeleteSql("productsout_rest", "out_id in " + query + " and operation=2", new String[] {date});
                if (!result) {
                    m_DataBase.endTransaction();
                    return false;
                }

                result = ExecuteDeleteSql("generaldocs", "_id in " + idList, null);
                if (!result) {
                    m_DataBase.endTransaction();
                    return false;
                }

                result = ExecuteDeleteSql("productsmove", "general_id in " + idList, null);
                if (!result) {
                    m_DataBase.endTransaction();
                    return false;
                }

                result = ExecuteDeleteSql("productsflow", "general_id in " + idList, null);
                if (!result) {
                    m_DataBase.endTransaction();
                    return false;
                }

            }
            // Unlike the other blocks, this one deletes product_shipping rows whose tdate falls
            // exactly on date, not before it, and needs no id list.
            if(op.contentEquals("დისტრიბუციები")) {
                String query = "(strftime('%Y-%m-%d',tdate) = ?)";
                String[] param = {date};
                result = ExecuteDeleteSql("product_shipping", query, param);
                if (!result) {
                    m_DataBase.endTransaction();
                    return false;
                }
            }
        }

        // Runs after all requested operations, so orphans left by any of them are removed within
        // the same transaction.
        if(!CorrectDatabase()) {
            m_DataBase.endTransaction();
            return false;
        }

        // Marking success before endTransaction is what commits; without it every delete above
        // would be rolled back.
        m_DataBase.setTransactionSuccessful();
        m_DataBase.endTransaction();

        return true;

    }

    /**
     * Returns the id itself when a customer with it exists, 0 when none does, and -1 when the
     * query fails; getProductIdByID and getPriceIdByID follow the same pattern.
     */
    public int GetContragentIdByID(String contragentId)
    {
        String sql = "select _id from customers where _id=? limit 1";
        String[] param = new String[] { contragentId };
        return GetIntegerValue(sql, param);
    }
    public int getProductIdByID(String id)
    {
        String sql = "select _id from products where _id=? limit 1";
        String[] param = new String[] { id };
        return GetIntegerValue(sql, param);
    }
    /**
     * An unknown id and a failed query both return "".
     */
    public String getCustomerFullNameByID(String id)
    {
        String sql = "select name from customers where _id=? limit 1";
        String[] param = new String[] { id };
        return GetStringValue(sql, param);
    }

    public int getPriceIdByID(String id)
    {
        String sql = "select _id from prices where _id=? limit 1";
        String[] param = new String[] { id };
        return GetIntegerValue(sql, param);
    }
    public String getPriceNameByID(String id)
    {
        String sql = "select name from prices where _id=? limit 1";
        String[] param = new String[] { id };
        return GetStringValue(sql, param);
    }

    /**
     * The cursor is handed to the adapter and not closed here, so it stays open while the adapter
     * uses it. SimpleCursorAdapter needs the query to return a column named _id, and it maps the
     * columns named in from, in order, onto the view ids in to.
     */
    public SimpleCursorAdapter getAdapter(Context context, int layout, String[] from, int[] to, String query)
    {
        Cursor c = GetCursor(query);
        return new SimpleCursorAdapter(context, layout, c, from, to);
    }

    /**
     * Empties tableName in its own transaction; if the delete fails, endTransaction without
     * success rolls it back and the table is left as it was.
     */
    public boolean DeleteTableData(String tableName)
    {
        m_DataBase.beginTransaction();
        boolean result = ExecuteDeleteSql(tableName, null, null);
        if (!result) {
            m_DataBase.endTransaction();
            return false;
        }
        m_DataBase.setTransactionSuccessful();
        m_DataBase.endTransaction();

        return true;
    }

    /**
     * Inserts a customers row keyed by server_id, so the local _id equals the supplied id.
     * parent_id is stored as group_id and sales_val as discount.
     */
    public boolean InsertContragent(String l_name, Integer parent_id, String code, String tel, String address, int typeInt, int vat_type, String short_name, int server_id, String region, String climit, int priceId, int sales_val, int cons_period, int visit_day)
    {
        ContentValues cv_row = new ContentValues();
        cv_row.put("_id", server_id);
        cv_row.put("code", code);
        cv_row.put("name", l_name);
        cv_row.put("tel", tel);
        cv_row.put("address", address);
        cv_row.put("type", typeInt);
        cv_row.put("vat_type", vat_type);
        cv_row.put("short_name", short_name);
        // An empty climit is stored as "0" rather than as an empty string.
        if (climit.isEmpty()) {
            climit = "0";
        }
        cv_row.put("region", region);
        cv_row.put("climit", climit);
        cv_row.put("price_id", priceId);
        cv_row.put("discount", sales_val);
        cv_row.put("cons_period", cons_period);
        cv_row.put("visit_day", visit_day);
        cv_row.put("group_id", parent_id);

        return ExecuteInsertSql("customers", cv_row);
    }

    /**
     * Stores the group with the caller's id and parent_id unchanged, so the hierarchy keeps the
     * caller's ids; InsertGroupCustomer does the same for customergroups.
     */
    public boolean InsertGroupProduct(int id, int parent_id, String path, String name)
    {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("parent_id", parent_id);
        cv.put("path", path);
        cv.put("name", name);

        return ExecuteInsertSql("productgroups",cv);
    }

    public boolean InsertGroupCustomer(int id, int parent_id, String path, String name)
    {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("parent_id", parent_id);
        cv.put("path", path);
        cv.put("name", name);

        return ExecuteInsertSql("customergroups",cv);
    }
    /**
     * main_unit_id is written to the column main_whill_id, and the row keeps the caller's _id.
     */
    public boolean InsertProduct(String name, int prod_group_id, int unit_id, int main_unit_id, int _id, String code, String unit_name, String barcodes, int order_by)
    {
        ContentValues cv_row = new ContentValues();
        cv_row.put("_id", _id);
        cv_row.put("name", name);
        cv_row.put("group_id", prod_group_id);
        cv_row.put("unit_id", unit_id);
        cv_row.put("main_whill_id", main_unit_id);
        cv_row.put("unit_name", unit_name);
        cv_row.put("code", code);
        cv_row.put("barcodes", barcodes);
        cv_row.put("order_by", order_by);
        return ExecuteInsertSql("products",cv_row);
    }
    public boolean InsertPrice(int id, String price_name, double price_manual)
    {
        ContentValues cv = new ContentValues();
        cv.put("name", price_name);
        cv.put("_id", id);
        cv.put("val", price_manual);
        return ExecuteInsertSql("prices", cv);
    }
    /**
     * Rewrites name, val and _id (with the same value) on the row whose _id equals id; the where
     * text is built from the int, so no arguments are bound.
     */
    public boolean UpdatePrice(int id, String price_name, double price_manual)
    {
        ContentValues cv = new ContentValues();
        cv.put("name", price_name);
        cv.put("_id", id);
        cv.put("val", price_manual);
        return ExecuteUpdateSql("prices", cv, "_id="+id);
    }
    public boolean InsertSales(int id, double l_from, double l_to, double l_percent)
    {
        ContentValues cv_sales = new ContentValues();
        cv_sales.put("_id", id);
        cv_sales.put("amount_from", l_from);
        cv_sales.put("amount_to", l_to);
        cv_sales.put("percent", l_percent);
        return ExecuteInsertSql("sales",cv_sales);
    }

    /**
     * Sets both amount and bort_amount for one product. UpdateProductStoreAmounts and
     * UpdateOrderAmount write only amount, to the same products column.
     */
    public boolean UpdateProductAmounts(String product_id, double l_amount, double bort_amount)
    {
        ContentValues cv_products = new ContentValues();
        cv_products.put("amount", l_amount);
        cv_products.put("bort_amount", bort_amount);
        return ExecuteUpdateSql("products",cv_products, "_id=?", new String[] {product_id});
    }
    public boolean UpdateProductStoreAmounts(String product_id, double l_amount)
    {
        ContentValues cv_products = new ContentValues();
        cv_products.put("amount", l_amount);
        return ExecuteUpdateSql("products",cv_products, "_id=?", new String[] {product_id});
    }
    public boolean InsertProductSchedules(String product_id, Double amount, Double done_amount)
    {
        ContentValues cv_productschedules = new ContentValues();
        cv_productschedules.put("product_id", product_id);
        cv_productschedules.put("done_amount", done_amount);
        cv_productschedules.put("amount", amount);
        return ExecuteInsertSql("productschedules",cv_productschedules);
    }

    public boolean UpdateOrderAmount(String product_id, double amount)
    {
        ContentValues cv = new ContentValues();
        cv.put("amount", amount);
        return  ExecuteUpdateSql("products",cv, "_id=?", new String[] {product_id});
    }
    public boolean InsertProductPrices(int product_id, int price_id, double l_price_manual)
    {
        ContentValues cv_productpriceContent = new ContentValues();
        cv_productpriceContent.put("product_id", product_id);
        cv_productpriceContent.put("price_id", price_id);
        cv_productpriceContent.put("manual_val", l_price_manual);
        return ExecuteInsertSql("productprices",cv_productpriceContent);
    }
    /**
     * buffer is stored as a blob in the img column.
     */
    public boolean InsertProductImages(int product_id, byte[] buffer)
    {
        ContentValues cv_productimages = new ContentValues();
        cv_productimages.put("product_id",product_id);
        cv_productimages.put("img", buffer);
        return ExecuteInsertSql("productimages",cv_productimages);
    }
    /**
     * An empty org_code_str inserts a new company_rs row; otherwise the row whose org_code equals
     * org_code_str is updated. Because cv carries org_code, that update can also change the row's
     * key to the new org_code.
     */
    public boolean InsertCompanyRs(String rg_address, String auto_mark, String auto_num, String org_code, String org_name, String con_name, String con_code, String transp_start, String rs_s_pass, String rs_s_uname, String rs_userid, String org_code_str)
    {
        ContentValues cv = new ContentValues();
        cv.put("org_code", org_code);
        cv.put("org_name", org_name);
        cv.put("rg_address", rg_address);
        cv.put("transp_start", transp_start);
        cv.put("auto_num", auto_num);
        cv.put("auto_mark", auto_mark);
        cv.put("con_name", con_name);
        cv.put("con_code", con_code);
        cv.put("rs_s_uname", rs_s_uname);
        cv.put("rs_s_pass", rs_s_pass);
        cv.put("rs_userid", rs_userid);

        if(org_code_str.contentEquals("")) {
            return ExecuteInsertSql("company_rs", cv);
        }else{
            return ExecuteUpdateSql("company_rs",cv, "org_code=?", new String[] {org_code_str});
        }
    }
    public boolean InsertConsigmentTerms(int id, int l_days)
    {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("value", l_days);
        return ExecuteInsertSql("consigmentterms", cv);
    }

    public boolean InsertCustomerAdresses(int customer_id, String address)
    {
        ContentValues cv = new ContentValues();
        cv.put("customer_id", customer_id);
        cv.put("address", address);
        return ExecuteInsertSql("customeradresses",cv);
    }

    /*
    Load Data
    ================================================================
     */
    public boolean InsertCustomerPrices(int prod_id, int contr_id, double price)
    {
        // Only inserts a price row for a product and customer pair; this method never updates an
        // existing one.
        ContentValues cv = new ContentValues();
        cv.put("prod_id", prod_id);
        cv.put("contr_id", contr_id);
        cv.put("price", price);

        return ExecuteInsertSql("customerproductsprice", cv);
    }

    /**
     * Keeps one visit date per customer: a count query decides between updating the existing
     * customervisits rows and inserting a new one. A failed count gives -1, which takes the insert
     * path.
     */
    public boolean UpdateCustomerVisits(String customer_id, String visitDate)
    {
        ContentValues cv = new ContentValues();
        cv.put("visit_date", visitDate);
        cv.put("customer_id", customer_id);

        String sql = "select count(*) from customervisits where customer_id=?";

        String[] param = new String[] { customer_id };
        if(GetIntegerValue(sql, param) > 0) {
            return ExecuteUpdateSql("customervisits", cv, "customer_id=?", new String[] {customer_id});
        }else
            return ExecuteInsertSql("customervisits", cv);
    }
}
