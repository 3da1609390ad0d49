/*
 * Turns the unsynced rows of one upload table into JSON text for the service. getJsonFromTable
 * first checks the licence. It then wraps the table's own query, or a select of the whole table,
 * in the item's unsynced filter and row limit, and has getRows read each result through a cursor
 * into objects keyed by column name. With details on, it runs a second query for each master row,
 * bound to that row's link value, and nests the resulting array under the server table name.
 */
package com.zenvobex.aar.lib.iFram;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.zenvobex.aar.lib.iFram.SyncManager.Upload.UploadTableItem;
import com.zenvobex.aar.lib.internal.License;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the rows that an upload sends as JSON.
 */
public class JsonManager {
    private static final String TAG = "JsonManager";

    /**
     * The table's unsynced rows, at most getLimitRowsCount() of them, each a column-to-value
     * object. With WithTableDetails each row also carries its detail rows under
     * DetailsServerTableName. JsonDataTable stays null when no row is left.
     */
    public static JsonFromTableResponse getJsonFromTable(Context context, UploadTableItem table, SqliteDataManager sqliteDataManager) throws LicenseException {
        if (!License.CheckLicense(context))
            throw new LicenseException();
        JsonFromTableResponse response = new JsonFromTableResponse();
        // An empty or null Sql selects every column of TableName; either way the text becomes a
        // subquery, so a custom Sql must be a complete select.
        String sql = TextUtils.isEmpty(table.Sql) ? "select * from " + table.TableName : table.Sql;
        try {
            JSONArray rows = getRows(sqliteDataManager, "select * from (" + sql + ") where " + table.getUnSyncWhere() + " limit ?", table.getLimitRowsCount());
            if (table.WithTableDetails) {
                String detailsSql = "select " + table.DetailsColumns + " from " + table.DetailsTableName + " where " + table.DetailsLinkColumn + "=?";
                if (!TextUtils.isEmpty(table.DetailsWhere))
                    detailsSql += " and (" + table.DetailsWhere + ")";
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    row.put(table.DetailsServerTableName, getRows(sqliteDataManager, detailsSql, row.getString(table.MasterLinkColumn)));
                }
            }
            if (rows.length() > 0)
                response.JsonDataTable = rows.toString();
        } catch (JSONException ex) {
            // A JSONException, such as a master row without MasterLinkColumn, is only logged;
            // JsonDataTable is assigned last, so the response then comes back with it still null.
            Log.e(TAG, ex.getMessage());
        }
        return response;
    }

    static JSONArray getRows(SqliteDataManager sqliteDataManager, String sql, String arg) throws JSONException {
        JSONArray rows = new JSONArray();
        Cursor cursor = sqliteDataManager.getCursor(sql, new String[]{arg});
        // A null cursor gives an empty array instead of an error.
        if (cursor == null)
            return rows;
        // The finally block closes the cursor even when building a row throws.
        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Every non-null value is read as text, so numbers reach the JSON as strings,
                    // while SQL NULL becomes JSON null.
                    row.put(cursor.getColumnName(i), cursor.isNull(i) ? JSONObject.NULL : cursor.getString(i));
                }
                rows.put(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    public static class JsonFromTableResponse {
        public String JsonDataTable;

        public String getJsonDataTable() {
            return JsonDataTable;
        }
    }
}
