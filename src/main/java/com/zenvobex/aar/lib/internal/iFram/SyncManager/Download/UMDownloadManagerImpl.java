/*
 * Downloads rows for a list of tables from a web service, page by page, and writes them into a
 * local SQLite database. Each table's last downloaded sequence value is kept in a SYNC_SET
 * key/value table, so the next request resumes after it. Start or StartInBackground resets the
 * table index, and StartDownload walks the items in order, optionally fetching server and local
 * row counts first. StartDownloadTable then calls either the row-by-row or the bulk method, and
 * while SaveToDB is set it keeps requesting pages until one stores nothing. Every result goes out
 * both as a local broadcast with action "DownloadManagerKey" and through the optional listener,
 * ending with STATUS_End and onFinish once every table has been handled.
 */
package com.zenvobex.aar.lib.internal.iFram.SyncManager.Download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvobex.aar.lib.iFram.LicenseException;
import com.zenvobex.aar.lib.iFram.PramData;
import com.zenvobex.aar.lib.iFram.ServicePram;
import com.zenvobex.aar.lib.iFram.SqliteDataManager;
import com.zenvobex.aar.lib.iFram.SyncManager.ColumnStaticValue;
import com.zenvobex.aar.lib.iFram.SyncManager.Download.DownloadTableItem;
import com.zenvobex.aar.lib.iFram.SyncManager.Download.DownloadType;
import com.zenvobex.aar.lib.iFram.SyncManager.Download.UMDownloadManager;
import com.zenvobex.aar.lib.iFram.SyncManager.SyncColumn;
import com.zenvobex.aar.lib.iFram.SyncManager.SyncStatus;
import com.zenvobex.aar.lib.iFram.core;
import com.zenvobex.aar.lib.internal.License;
import com.zenvobex.aar.lib.internal.iFram.SyncManager.CallApiImpl;
import com.zenvobex.hamdilib.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UMDownloadManagerImpl extends UMDownloadManager {
    private static final String TAG = "UMDownloadManager";
    /**
     * Tables to download, handled strictly in list order; entries are updated in place with their
     * counts and the whole list is handed to onFinish at the end.
     */
    ArrayList<DownloadTableItem> items;
    /**
     * Index into items of the table being downloaded; StartDownloadTable writes counts back
     * through items.get(currentTable), so it must still point at the item passed in until that
     * table is done.
     */
    int currentTable;
    /**
     * Collects the summary message of each table whose final reported page inserted or updated
     * rows.
     */
    ArrayList<String> DownloadMessages;


    /**
     * Optional listener; every callback in this class is guarded by a null check, so leaving it
     * unset only silences the callbacks, not the broadcasts.
     */
    DownloadManagerListener myHandler;

    @Override
    public void setDownloadManagerListener(DownloadManagerListener myHandler) {
        this.myHandler = myHandler;
    }


    /**
     * UserName and Password are sent as request parameters on every call, and ServiceURL is the
     * prefix to which each item's sub-URL is appended.
     */
    String UserName, Password, ServiceURL;
    Context context;
    SqliteDataManager sqliteDataManager;
    /**
     * When false, downloaded pages are only passed to onCompleteDownloadJsonDataTable; nothing is
     * written locally, the sync position never moves, and StartDownloadTable stops after one page
     * per table.
     */
    boolean SaveToDB;
    /**
     * Selects the request format: true sends the sequence column with an "@" prefix in parmData
     * and the row limit as RC; false sends it in whereCol with an extra "4" argument, the limit as
     * L and an explicit Order clause.
     */
    boolean OldVersion;


    /**
     * Uses the newer request format, with OldVersion set to false.
     */
    public UMDownloadManagerImpl(Context context, SqliteDataManager sqliteDataManager, String ServiceURL, String UserName, String Password, ArrayList<DownloadTableItem> items, boolean SaveToDB) throws LicenseException {
        init(false, context, sqliteDataManager, ServiceURL, UserName, Password, items, SaveToDB);
    }


    /**
     * Same as the other constructor, but lets the caller choose the request format.
     */
    public UMDownloadManagerImpl(boolean OldVersion, Context context, SqliteDataManager sqliteDataManager, String ServiceURL, String UserName, String Password, ArrayList<DownloadTableItem> items, boolean SaveToDB) throws LicenseException {
        init(OldVersion, context, sqliteDataManager, ServiceURL, UserName, Password, items, SaveToDB);
    }

    /**
     * Only SaveToDB, OldVersion and context are set before the license check, so when
     * LicenseException is thrown, no database work has been done and items is still null.
     */
    void init(boolean OldVersion, Context context, SqliteDataManager sqliteDataManager, String ServiceURL, String UserName, String Password, ArrayList<DownloadTableItem> items, boolean SaveToDB) throws LicenseException {

        this.SaveToDB = SaveToDB;
        this.OldVersion = OldVersion;
        this.context = context;
        if (!License.CheckLicense(context)) {
            throw new LicenseException();
        }
        DownloadMessages = new ArrayList<>();
        this.sqliteDataManager = sqliteDataManager;
        // SYNC_SET must exist before getSyncSettingValue or SaveSyncSetting run, which happens on
        // the very first request of a run.
        sqliteDataManager.ExecSQL("create table if not exists SYNC_SET (Sync_Key TEXT, Sync_Val TEXT)");
        this.ServiceURL = ServiceURL;
        this.UserName = UserName;
        this.Password = Password;
        this.items = items;

    }


    @Override
    public void Start() {
        // Runs on the calling thread; every network call and database write is synchronous, so the
        // caller blocks until all tables are done.
        currentTable = 0;
        StartDownload();
    }

    @Override
    public void StartInBackground() {
        currentTable = 0;
        // The same walk through the tables, but run in an AsyncTask; currentTable is reset here,
        // before the task starts.
        new StartDownloadInBackground().execute();
    }

    /**
     * Handles one table per call, then increments currentTable and calls itself, so N tables give
     * N+1 nested calls; the last call takes the else branch. A lost connection at any step ends
     * the run with STATUS_NoInternet, and neither STATUS_End nor onFinish is sent.
     */
    void StartDownload() {

        if (!CheckInternetConnection(context)) {
            SendMessageToActivity(SyncStatus.STATUS_NoInternet, context.getString(R.string.CheckInternetConnection));
            return;
        }

        if (currentTable < items.size()) {
            DownloadTableItem item = items.get(currentTable);

            // The server count is fetched before the download so that StartDownloadTable can show
            // progress against it; if the count request fails, AllServerRowsCount keeps whatever
            // value it had.
            if (item.WithDownloadAllRowCount) {
                DownloadResponse data = DownloadDataCount(item);
                if (data.Status) {
                    item.AllServerRowsCount = data.AllRowsCount;
                    items.get(currentTable).AllServerRowsCount = data.AllRowsCount;
                }
                // The local count is taken fresh from the table, so rows stored in earlier runs
                // count toward progress.
                item.AllLocalRowsCount = getAllLocalRowCount(item);
                items.get(currentTable).AllLocalRowsCount = item.AllLocalRowsCount;
            }


            // The whole table, all of its pages, is downloaded before the index moves on.
            StartDownloadTable(item);
            currentTable++;
            StartDownload();
        } else {
            // Sent only after every item has been handled, including items whose retries ran out.
            SendMessageToActivity(SyncStatus.STATUS_End, context.getString(R.string.FinishDownloadData));
            if (myHandler != null)
                myHandler.onFinish(items);
        }
    }

    /**
     * Builds a count(*) query for the item's table. CheckCIID adds filters on CIID and JTID, and
     * on BIID matching or null. CountWhere is appended as raw SQL after two spaces, so it must
     * bring its own "where" or "and". Example: CheckCIID false and CountWhere "where X=1" gives
     * "select count(*) from T  where X=1". Any exception is logged and yields 0.
     */
    public int getAllLocalRowCount(DownloadTableItem item) {
        int AllLocalRowsCount = 0;
        try {
            String sqlRowCount = "select count(*) from " + item.TableName;
            if (item.CheckCIID) {
                sqlRowCount += " where CIID='" + item.CIID + "'  and JTID='" + item.JTID + "' and (BIID='" + item.BIID + "' or BIID is null)";
            }
            if (item.CheckCountWhere) {
                sqlRowCount += "  " + item.CountWhere;
                Log.i("AllLocalRowCountSql=", sqlRowCount);
            }
            AllLocalRowsCount = sqliteDataManager.ExecuteScalar(sqlRowCount);
        } catch (Exception ex1) {
            Log.i("getAllLocalRowCount-ex", ex1.getMessage());
        }
        return AllLocalRowsCount;
    }

    /**
     * Handles one page per call. A successful page adds its counts and sends STATUS_Update, or
     * STATUS_FINISHED or STATUS_NoData once a page comes back with no rows. A failed page is
     * retried. With SaveToDB, each stored page leads to a recursive call for the next page.
     */
    void StartDownloadTable(DownloadTableItem item) {
        if (!CheckInternetConnection(context)) {
            SendMessageToActivity(SyncStatus.STATUS_NoInternet, context.getString(R.string.CheckInternetConnection));
            return;
        }
        DownloadResponse downloadData;

        // ByOneRow writes each row separately and saves the position after every row; any other
        // type uses one multi-row insert per page.
        if (item.downloadType == DownloadType.ByOneRow)
            downloadData = DownloadTableData(item);
        else
            downloadData = DownloadTableData_ByBulk(item);
        if (downloadData.Status) {
            // In row mode, deletions are counted in UpdatedRowsCount; in bulk mode,
            // InsertedRowsCount is the whole page length, deletions included, so both counts grow
            // by every row handled.
            item.AllLocalRowsCount += downloadData.InsertedRowsCount + downloadData.UpdatedRowsCount;
            item.DownloadedRowsCount += downloadData.InsertedRowsCount + downloadData.UpdatedRowsCount;
            items.get(currentTable).AllLocalRowsCount = item.AllLocalRowsCount;
            items.get(currentTable).DownloadedRowsCount = item.DownloadedRowsCount;

            String Title = context.getString(R.string.StartDownloadingTable) + " " + item.TableTitle;
            String Message = context.getString(R.string.DownloadDone) + " " + core.getNumber(item.DownloadedRowsCount) + "  ";
            if (item.WithDownloadAllRowCount) {
                double d1 = item.AllServerRowsCount;
                // d1 makes the division floating point. Example: 250 local rows of 1000 on the
                // server gives 250/1000.0 = 0.25, times 100, so 25. With a server count of 0, the
                // quotient is NaN or infinite, and the int cast turns it into 0 or
                // Integer.MAX_VALUE.
                int percentageCompleted = (int) ((item.AllLocalRowsCount / d1) * 100);
                Message = context.getString(R.string.DownloadDone) + " " + core.getNumber(item.AllLocalRowsCount) + " " + context.getString(R.string.From) + " " + core.getNumber(item.AllServerRowsCount) + " -   (%" + percentageCompleted + ") ";
            }

            // RowsCount above zero means the page was stored, or, without SaveToDB, only received;
            // either way another page may follow.
            if (downloadData.RowsCount > 0) {
                SendMessageToActivity(item, SyncStatus.STATUS_Update, Title, Message, item.AllServerRowsCount, item.AllLocalRowsCount);
                if (SaveToDB)
                    StartDownloadTable(item);
            } else {
                Log.i("InsertedRowsCount=", String.valueOf(downloadData.InsertedRowsCount));
                Log.i("UpdatedRowsCount=", String.valueOf(downloadData.UpdatedRowsCount));

                if (downloadData.InsertedRowsCount + downloadData.UpdatedRowsCount > 0) {
                    Log.i("DownloadTable - Status", "STATUS_FINISHED");
                    try {
                        // The message goes into the run-wide list; an exception here is ignored so
                        // that the FINISHED status is still sent.
                        DownloadMessages.add(downloadData.DownloadMessage);
                    } catch (Exception ex1) {

                    }
                    SendMessageToActivity(item, SyncStatus.STATUS_FINISHED, Title, Message, item.AllServerRowsCount, item.AllLocalRowsCount);
                } else {
                    Log.i("DownloadTable - Status", "STATUS_NoData");
                    String Msg;
                    // Msg distinguishes a table that got rows earlier in this run from one that
                    // was already fully downloaded before it started.
                    if (item.DownloadedRowsCount > 0)
                        Msg = context.getString(R.string.DownloadDone) + " " + core.getNumber(item.DownloadedRowsCount) + "  ";
                    else
                        Msg = context.getString(R.string.AllDataDownloadForTable);
                    SendMessageToActivity(item, SyncStatus.STATUS_NoData, Title, Msg, item.AllServerRowsCount, item.AllLocalRowsCount);
                }
            }

        } else if (item.TryCount <= 3) {
            item.TryCount++;
            StartDownloadTable(item);
        }
    }

    /**
     * Shallow copy: a new list holding the same PramData objects, so adding the sequence parameter
     * for one request does not make item.pramData grow from page to page. A null list gives an
     * empty copy.
     */
    public static ArrayList<PramData> cloneList(ArrayList<PramData> list) {
        ArrayList<PramData> clone = new ArrayList<PramData>(list != null ? list.size() : 0);
        if (list != null)
            for (PramData item : list) clone.add(item);
        return clone;
    }

    /**
     * Requests the page after the saved sequence value. With SaveToDB, it deletes every key in the
     * page from the table, inserts all non-deletion rows in one statement, and saves the page's
     * last sequence value. Status is true only when those writes succeed; otherwise
     * StartDownloadTable retries the same page.
     */
    DownloadResponse DownloadTableData_ByBulk(DownloadTableItem item) {
        String JsonData = "";
        DownloadResponse response = new DownloadResponse();
        try {

            // The resume point is stored under the item's getNumColName key; with no stored value,
            // the first request starts from "0".
            String SDBValue = getSyncSettingValue(item.getNumColName());
            if (TextUtils.isEmpty(SDBValue))
                SDBValue = "0";


            ArrayList<ServicePram> Params = new ArrayList<ServicePram>();
            // A fresh copy each call, so only one sequence parameter is ever sent.
            ArrayList<PramData> pramData = cloneList(item.pramData);
            Params.add(new ServicePram("UserName", UserName));
            Params.add(new ServicePram("Password", Password));
            Params.add(new ServicePram("ID", item.SqlID));
            if (item.HasL)
                Params.add(new ServicePram("HasL", "1"));

            if (OldVersion) {
                pramData.add(new PramData("@" + item.getSeqColName(), SDBValue));
                String parmData = PramData.getPramData(pramData);
                Params.add(new ServicePram("parmData", parmData, false));
                Params.add(new ServicePram("RC", item.getLimitRowsCount()));
            } else {
                pramData.add(new PramData(item.getSeqColName(), SDBValue, "4"));
                String parmData = PramData.getPramData(pramData);

                Params.add(new ServicePram("whereCol", parmData, false));
                Params.add(new ServicePram("L", item.getLimitRowsCount()));
                Params.add(new ServicePram("Order", "Order  by " + item.getSeqColName()));

            }


            // q is built only for logging; CallService receives the parameter list itself.
            String q = ServicePram.getServicePram(Params);
            Log.i("SubUrl", item.getSubUrl());
            Log.i("q", q);

            String url = ServiceURL + item.getSubUrl();
            JsonData = CallApiImpl.CallService(context, Params, url);
            Log.i("JsonData=", JsonData);


            // A reply starting with "Exception" is passed to onException and returned with Status
            // false, so the caller counts it as a failed try.
            if (!TextUtils.isEmpty(JsonData) && JsonData.startsWith("Exception")) {
                if (myHandler != null)
                    myHandler.onException(item, JsonData);
                return response;
            }

            // An empty reply is reported as a login problem, with Status left false.
            if (!TextUtils.isEmpty(JsonData)) {
                try {
                    JSONObject JRoot = new JSONObject(JsonData);
                    if (JRoot.length() > 0) {
                        // RowsCount is read before Status; a missing key throws a JSONException,
                        // which the catch below turns into a failed response.
                        int RowsCount = JRoot.getInt("RowsCount");
                        response.Status = JRoot.getBoolean("Status");
                        if (response.Status) {
                            response.RowsCount = RowsCount;
                            if (response.RowsCount > 0) {
                                String JsonDataTable = JRoot.getString("JsonDataTable");
                                if (!TextUtils.isEmpty(JsonDataTable)) {

                                    JSONArray jsonArray = new JSONArray(JsonDataTable);
                                    if (SaveToDB) {
                                        // Status is true again only once rows are stored and the
                                        // position saved, else the same page is asked for again.
                                        response.Status = false;
                                        if (jsonArray.length() > 0 && myHandler != null)
                                            myHandler.onCompleteDownloadJsonDataTable(item, jsonArray);

                                        // The column list is the sync column, if any, then the
                                        // mapped Columns, then the static columns; rowValues below
                                        // is filled in exactly this order so that positions match.
                                        String syncCol = "";
                                        if (item.AddSyncStatus)
                                            syncCol += item.getSyncCol() + ",";


                                        ArrayList<String> cols = new ArrayList<String>();
                                        for (int i = 0; i < item.Columns.size(); i++) {
                                            cols.add(item.Columns.get(i).LocalColumn);
                                        }
                                        for (int i = 0; i < item.columnStaticValue.size(); i++) {
                                            cols.add(item.columnStaticValue.get(i).ColumnName);
                                        }

                                        syncCol += TextUtils.join(",", cols);
                                        String sqlInsert = "insert into " + item.TableName + "(" + syncCol + ") VALUES ";

                                        ArrayList<String> sqlInsertRows = new ArrayList<String>();
                                        int InsertedRowsCount = 0;
                                        int DeleteRowsCount = 0;
                                        // The WhereColumn lists live on the item, so they are
                                        // emptied here or keys from the previous page would be
                                        // deleted again.
                                        for (int i = 0; i < item.WhereColumn.size(); i++)
                                            item.WhereColumn.get(i).Values.clear();

                                        String LastSeq = "";
                                        for (int i1 = 0; i1 < jsonArray.length(); i1++) {

                                            JSONObject jsonObject = jsonArray.getJSONObject(i1);
                                            // After the loop, LastSeq holds the sequence value of
                                            // the page's final row, which becomes the saved resume
                                            // point.
                                            LastSeq = "" + jsonObject.getString(item.getSeqColName());
                                            for (int i = 0; i < item.WhereColumn.size(); i++) {
                                                SyncColumn syncColumn = item.WhereColumn.get(i);
                                                // Key values are collected from every row in the
                                                // page, deletions and inserts alike, into the
                                                // item's own WhereColumn lists, which are cleared
                                                // at the start of each page.
                                                item.WhereColumn.get(i).Values.add(DatabaseUtils.sqlEscapeString(jsonObject.getString(syncColumn.ServerColumn)));
                                            }
                                            // rows flagged with SDTY = "D" are deletions
                                            String SDTY = "N";

                                            // Only "D", in any case, marks a deletion; any other
                                            // or missing SDTY value is treated as a normal row.
                                            if (jsonObject.has("SDTY")) {
                                                SDTY = jsonObject.getString("SDTY");
                                                if (!TextUtils.isEmpty(SDTY) && SDTY.equalsIgnoreCase("D")) {
                                                    DeleteRowsCount++;
                                                } else
                                                    SDTY = "N";
                                            } else {
                                                SDTY = "N";
                                            }

                                            // Only non-deletion rows become VALUES tuples;
                                            // deletion rows only contribute their keys to the
                                            // delete.
                                            if (!SDTY.equalsIgnoreCase("D")) {
                                                InsertedRowsCount++;
                                                ArrayList<String> rowValues = new ArrayList<String>();
                                                // The sync status column gets '1' for every
                                                // downloaded row.
                                                if (item.AddSyncStatus)
                                                    rowValues.add("'1'");
                                                for (int i2 = 0; i2 < item.Columns.size(); i2++) {
                                                    SyncColumn syncColumn = item.Columns.get(i2);
                                                    // A server column missing from the row is stored as
                                                    // an empty string rather than skipped, so the tuple
                                                    // still has one value per listed column.
                                                    if (jsonObject.has(syncColumn.ServerColumn))
                                                        rowValues.add(DatabaseUtils.sqlEscapeString(jsonObject.getString(syncColumn.ServerColumn)));
                                                    else {
                                                        Log.i("NotFoundCol", syncColumn.ServerColumn);
                                                        rowValues.add("''");
                                                    }
                                                }

                                                for (int i2 = 0; i2 < item.columnStaticValue.size(); i2++) {
                                                    // Static column values are wrapped in single quotes
                                                    // exactly as given.
                                                    rowValues.add("'" + item.columnStaticValue.get(i2).Value + "'");
                                                }
                                                sqlInsertRows.add("(" + TextUtils.join(",", rowValues) + ")");

                                            }
                                        }


                                        String where = "";
                                        // Every key in the page is deleted first: deletion rows
                                        // go, and rows that the page updates are replaced rather
                                        // than duplicated. The delete runs before the multi-row
                                        // insert, so rows inserted from this page stay.
                                        if (InsertedRowsCount + DeleteRowsCount > 0) {
                                            where = "   ";
                                            // Each key column becomes an "in" list of its escaped
                                            // page values, joined with "and". Example: keys A and
                                            // B with rows (1,x) and (2,y) give " A in ('1','2')
                                            // and B in ('x','y') ".
                                            for (int i = 0; i < item.WhereColumn.size(); i++) {
                                                SyncColumn column = item.WhereColumn.get(i);
                                                String value = TextUtils.join(",", item.WhereColumn.get(i).Values);
                                                if (i == item.WhereColumn.size() - 1)
                                                    where += " " + column.LocalColumn + " in (" + value + ") ";
                                                else
                                                    where += " " + column.LocalColumn + " in (" + value + ") and ";
                                            }
                                            // With a key of several columns the "in" lists also
                                            // match key pairs that are in no row of the page, so
                                            // each row's whole key must match as well.
                                            if (item.WhereColumn.size() > 1) {
                                                // Continuing the example, this adds " and ((A='1'
                                                // and B='x') or (A='2' and B='y'))"; row r's key is
                                                // read from index r of every column's Values list,
                                                // since all lists were filled row by row.
                                                ArrayList<String> keys = new ArrayList<String>();
                                                for (int r = 0; r < item.WhereColumn.get(0).Values.size(); r++) {
                                                    ArrayList<String> key = new ArrayList<String>();
                                                    for (SyncColumn column : item.WhereColumn)
                                                        key.add(column.LocalColumn + "=" + column.Values.get(r));
                                                    keys.add("(" + TextUtils.join(" and ", key) + ")");
                                                }
                                                where += " and (" + TextUtils.join(" or ", keys) + ")";
                                            }
                                            // Runs only when the page has at least one row, so the
                                            // where clause is never empty here.
                                            sqliteDataManager.delete(item.TableName, where);

                                        }


                                        int SuccessCount = 0;
                                        if (InsertedRowsCount > 0) {
                                            String sqlInsertRows_String = TextUtils.join(",", sqlInsertRows);
                                            String sql = sqlInsert + sqlInsertRows_String + ";";

                                            // The position is saved only after the insert
                                            // succeeds, so a failed insert leaves the resume point
                                            // unchanged and the page is requested again.
                                            boolean inserted = sqliteDataManager.ExecSQL(sql);
                                            if (inserted) {
                                                boolean saved = SaveSyncSetting(item.getNumColName(), LastSeq);
                                                if (saved) {
                                                    // Success is counted as the whole page length,
                                                    // deletion rows included.
                                                    SuccessCount = jsonArray.length();
                                                }
                                            }
                                        } else if (DeleteRowsCount > 0) {
                                            boolean saved = SaveSyncSetting(item.getNumColName(), LastSeq);
                                            if (saved) {
                                                SuccessCount = jsonArray.length();
                                            }
                                        }


                                        // Status returns to true only here, so a failed insert or
                                        // position save makes the caller retry.
                                        if (SuccessCount > 0) {
                                            String DownloadMessage = String.format("%1$s ( %2$s )  %3$s %4$s", context.getString(R.string.DownloadDone1), String.valueOf(SuccessCount), core.getStringByName(context, "FromData"), item.TableTitle);
                                            response.Status = true;
                                            response.RowsCount = SuccessCount;
                                            response.DownloadMessage = DownloadMessage;
                                            response.InsertedRowsCount = SuccessCount;
                                        }

                                    } else {
                                        // Without SaveToDB, the page is only handed to the
                                        // listener; Status stays as the server sent it.
                                        if (jsonArray.length() > 0 && myHandler != null)
                                            myHandler.onCompleteDownloadJsonDataTable(item, jsonArray);
                                    }

                                }

                            }
                        }

                    }
                } catch (Exception ex) {
                    // Any JSON or database error in the page marks it as failed, with the
                    // exception message as DownloadMessage.
                    response.Status = false;
                    response.DownloadMessage = ex.getMessage();
                    Log.e(TAG, ex.getMessage());
                }


            } else {
                response.DownloadMessage = context.getString(R.string.CheckLoginData);
                Log.e(TAG, context.getString(R.string.CheckLoginData));
            }
        } catch (Exception ex2) {
            // Errors while building the request or calling the service leave Status false.
            response.DownloadMessage = ex2.getMessage();
            Log.d(TAG, ex2.getMessage());
        }
        return response;
    }

    /**
     * Requests the page after the saved sequence value. With SaveToDB, it deletes, updates or
     * inserts each row by its key. The row's sequence value is saved right after each successful
     * write, so an interrupted page resumes after the last row written.
     */
    DownloadResponse DownloadTableData(DownloadTableItem item) {
        String JsonData = "";
        DownloadResponse response = new DownloadResponse();
        try {

            // Same resume key and "0" default as the bulk method.
            String SDBValue = getSyncSettingValue(item.getNumColName());
            if (TextUtils.isEmpty(SDBValue))
                SDBValue = "0";


            ArrayList<ServicePram> Params = new ArrayList<ServicePram>();
            // A fresh copy each call, so item.pramData keeps only its own parameters.
            ArrayList<PramData> pramData = cloneList(item.pramData);
            Params.add(new ServicePram("UserName", UserName));
            Params.add(new ServicePram("Password", Password));
            Params.add(new ServicePram("ID", item.SqlID));
            if (item.HasL)
                Params.add(new ServicePram("HasL", "1"));

            if (OldVersion) {
                pramData.add(new PramData("@" + item.getSeqColName(), SDBValue));
                String parmData = PramData.getPramData(pramData);
                Params.add(new ServicePram("parmData", parmData, false));
                Params.add(new ServicePram("RC", item.getLimitRowsCount()));
            } else {
                pramData.add(new PramData(item.getSeqColName(), SDBValue, "4"));
                String parmData = PramData.getPramData(pramData);

                Params.add(new ServicePram("whereCol", parmData, false));
                Params.add(new ServicePram("L", item.getLimitRowsCount()));
                Params.add(new ServicePram("Order", "Order  by " + item.getSeqColName()));

            }


            String q = ServicePram.getServicePram(Params);
            Log.i("SubUrl", item.getSubUrl());
            Log.i("q", q);

            String url = ServiceURL + item.getSubUrl();
            JsonData = CallApiImpl.CallService(context, Params, url);
            Log.i("JsonData=", JsonData);


            // A reply starting with "Exception" goes to onException and counts as a failed try.
            if (!TextUtils.isEmpty(JsonData) && JsonData.startsWith("Exception")) {
                if (myHandler != null)
                    myHandler.onException(item, JsonData);
                return response;
            }

            if (!TextUtils.isEmpty(JsonData)) {
                try {
                    JSONObject JRoot = new JSONObject(JsonData);
                    if (JRoot.length() > 0) {
                        int RowsCount = JRoot.getInt("RowsCount");
                        response.Status = JRoot.getBoolean("Status");
                        if (response.Status) {
                            response.RowsCount = RowsCount;
                            if (response.RowsCount > 0) {
                                String JsonDataTable = JRoot.getString("JsonDataTable");
                                if (!TextUtils.isEmpty(JsonDataTable)) {

                                    JSONArray jsonArray = new JSONArray(JsonDataTable);
                                    // Status is true again only if at least one row was written
                                    // and its position saved.
                                    if (SaveToDB) {
                                        // Status is true again only once rows are stored and the
                                        // position saved, else the same page is asked for again.
                                        response.Status = false;
                                        if (jsonArray.length() > 0 && myHandler != null)
                                            myHandler.onCompleteDownloadJsonDataTable(item, jsonArray);
                                        int SuccessCount = 0;
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                            ContentValues values = new ContentValues();
                                            // The sync status column is set to "1" for every
                                            // downloaded row.
                                            if (item.AddSyncStatus) {
                                                values.put(item.getSyncCol(), "1");
                                            }
                                            for (int i2 = 0; i2 < item.Columns.size(); i2++) {
                                                SyncColumn syncColumn = item.Columns.get(i2);
                                                // A missing server column is left out of
                                                // ContentValues, so the local column keeps its
                                                // current value on update, or its default on insert.
                                                if (jsonObject.has(syncColumn.ServerColumn)) {
                                                    values.put(syncColumn.LocalColumn, jsonObject.getString(syncColumn.ServerColumn));
                                                } else {
                                                    Log.i("NotFoundCol", syncColumn.ServerColumn);
                                                }
                                            }
                                            String SDTY = "";
                                            boolean Delete = false;
                                            // Only "D", in any case, marks a deletion; the static
                                            // values below are still put into ContentValues but
                                            // are unused for deletions.
                                            if (jsonObject.has("SDTY")) {
                                                SDTY = jsonObject.getString("SDTY");
                                                if (!TextUtils.isEmpty(SDTY) && SDTY.equalsIgnoreCase("D")) {
                                                    Delete = true;
                                                }
                                            }

                                            Log.v("Sync-SDTY", SDTY);

                                            for (int i2 = 0; i2 < item.columnStaticValue.size(); i2++) {
                                                ColumnStaticValue valueObj = item.columnStaticValue.get(i2);

                                                values.put(valueObj.ColumnName, valueObj.Value);
                                            }

                                            boolean saved = false;
                                            boolean written = false;

                                            // Read before writing, so a row without the sequence
                                            // column throws and fails the whole page before
                                            // anything is stored for it.
                                            String syncVal = jsonObject.getString(item.getSeqColName());
                                            // The key is an "and" of escaped equalities. Example:
                                            // keys A and B with values 1 and x give "    A='1'
                                            // and  B='x' ".
                                            String where = "   ";
                                            for (int i2 = 0; i2 < item.WhereColumn.size(); i2++) {
                                                SyncColumn syncColumn = item.WhereColumn.get(i2);
                                                if (i2 == item.WhereColumn.size() - 1)
                                                    where += " " + syncColumn.LocalColumn + "=" + DatabaseUtils.sqlEscapeString(jsonObject.getString(syncColumn.ServerColumn)) + " ";
                                                else
                                                    where += " " + syncColumn.LocalColumn + "=" + DatabaseUtils.sqlEscapeString(jsonObject.getString(syncColumn.ServerColumn)) + " and ";
                                            }

                                            // Deletions are counted as updates, and written is set
                                            // to true without checking the delete, so the position
                                            // advances past them.
                                            if (Delete) {
                                                Log.i("Sync-Delete", "Table=" + item.TableName + ",where=" + where);
                                                sqliteDataManager.delete(item.TableName, where);
                                                written = true;
                                                response.UpdatedRowsCount++;
                                            } else {
                                                // An existing key is updated in place; otherwise the
                                                // row is inserted, which keeps one local row per
                                                // key.
                                                if (RowExist(item.TableName, where)) {
                                                    written = sqliteDataManager.update(item.TableName, values, where);
                                                    response.UpdatedRowsCount++;
                                                } else {
                                                    written = sqliteDataManager.insert(item.TableName, values);
                                                    response.InsertedRowsCount++;
                                                }
                                            }


                                            // Saving after each row means a later failure in the
                                            // page does not make already written rows count again.
                                            if (written) {
                                                saved = SaveSyncSetting(item.getNumColName(), syncVal);
                                                if (saved)
                                                    SuccessCount++;
                                            }


                                        }

                                        // If no row was both written and saved, Status stays false
                                        // and the page is retried.
                                        if (SuccessCount > 0) {
                                            String DownloadMessage = String.format("%1$s ( %2$s )  %3$s %4$s", context.getString(R.string.DownloadDone1), String.valueOf(SuccessCount), core.getStringByName(context, "FromData"), item.TableTitle);
                                            response.Status = true;
                                            response.RowsCount = SuccessCount;
                                            response.DownloadMessage = DownloadMessage;
                                        }

                                    } else {
                                        // Without SaveToDB, rows only go to the listener and
                                        // Status stays as the server sent it.
                                        if (jsonArray.length() > 0 && myHandler != null)
                                            myHandler.onCompleteDownloadJsonDataTable(item, jsonArray);
                                    }

                                }

                            }
                        }

                    }
                } catch (Exception ex) {
                    response.Status = false;
                    response.DownloadMessage = ex.getMessage();
                    Log.e(TAG, ex.getMessage());
                }


            } else {
                response.DownloadMessage = context.getString(R.string.CheckLoginData);
                Log.e(TAG, context.getString(R.string.CheckLoginData));
            }
        } catch (Exception ex2) {
            response.DownloadMessage = ex2.getMessage();
            Log.d(TAG, ex2.getMessage());
        }
        return response;
    }

    /**
     * True when at least one row matches the given where clause; the clause must not be empty.
     */
    boolean RowExist(String tableName, String where) {
        String sql = "select count(*) from " + tableName + " where " + where;
        return sqliteDataManager.ExecuteScalar(sql) > 0;
    }

    /**
     * Builds the same user, password, ID and sequence parameters as the download methods, but
     * without limit, order or HasL, and calls the count sub-URL. AllRowsCount comes from the
     * reply's RowsCount. Status is true only when the reply parses and reports success.
     */
    DownloadResponse DownloadDataCount(DownloadTableItem item) {
        String JsonData = "";
        DownloadResponse response = new DownloadResponse();
        try {

            String SDBValue = getSyncSettingValue(item.getNumColName());
            if (TextUtils.isEmpty(SDBValue))
                SDBValue = "0";


            ArrayList<ServicePram> Params = new ArrayList<ServicePram>();
            ArrayList<PramData> pramDataList = cloneList(item.pramData);
            Params.add(new ServicePram("UserName", UserName));
            Params.add(new ServicePram("Password", Password));
            Params.add(new ServicePram("ID", item.SqlID));


            if (OldVersion) {
                pramDataList.add(new PramData("@" + item.getSeqColName(), SDBValue));
                String parmData = PramData.getPramData(pramDataList);
                Params.add(new ServicePram("parmData", parmData, false));
            } else {
                pramDataList.add(new PramData(item.getSeqColName(), SDBValue, "4"));
                String parmData = PramData.getPramData(pramDataList);
                Params.add(new ServicePram("whereCol", parmData, false));
            }


            Log.i("SubUrl", item.getCountSubUrl());
            Log.i("q", ServicePram.getServicePram(Params));
            String url = ServiceURL + item.getCountSubUrl();
            JsonData = CallApiImpl.CallService(context, Params, url);
            Log.i("JsonData=", JsonData);


            // An "Exception" reply is passed to onException, and the response returns with Status
            // false and AllRowsCount 0.
            if (!TextUtils.isEmpty(JsonData) && JsonData.startsWith("Exception")) {
                if (myHandler != null)
                    myHandler.onException(item, JsonData);
            } else {
                if (!TextUtils.isEmpty(JsonData)) {
                    try {
                        JSONObject JRoot = new JSONObject(JsonData);
                        if (JRoot.length() > 0) {
                            response.Status = JRoot.getBoolean("Status");
                            if (response.Status) {
                                response.AllRowsCount = JRoot.getInt("RowsCount");
                            }

                        }
                    } catch (Exception ex1) {
                        response.DownloadMessage = ex1.getMessage();
                        Log.e(TAG, ex1.getMessage());
                    }


                } else {
                    response.DownloadMessage = context.getString(R.string.CheckLoginData);
                    Log.e(TAG, context.getString(R.string.CheckLoginData));
                }
            }
        } catch (Exception ex) {
            response.DownloadMessage = ex.getMessage();
            Log.d(TAG, ex.getMessage());
        }
        return response;
    }

    @Override
    public String getSyncSettingValue(String Key) {
        String syncVal = "";
        try {
            String sql = "select Sync_Val from SYNC_SET where Sync_Key='" + Key + "'";
            Cursor c = sqliteDataManager.getCursor(sql);
            if (c != null && c.moveToFirst()) {
                do {
                    syncVal = c.getString(c.getColumnIndex("Sync_Val"));
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
        return syncVal;
    }

    @Override
    public boolean SaveSyncSetting(String Key, String Value) {
        boolean Done = false;
        try {
            String sql = "select count(*) from SYNC_SET where Sync_Key='" + Key + "'";
            int Count = sqliteDataManager.ExecuteScalar(sql);
            if (Count <= 0) {
                ContentValues values = new ContentValues();
                values.put("Sync_Key", Key);
                values.put("Sync_Val", Value);

                boolean r = sqliteDataManager.insert("SYNC_SET", values);
                if (r) {
                    Log.d(TAG, "Done");
                    return true;
                }
            }
            ContentValues values = new ContentValues();
            values.put("Sync_Val", Value);
            Done = sqliteDataManager.update("SYNC_SET", values, "Sync_Key='" + Key + "'");

        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
        return Done;
    }

    /**
     * Sends a Type 1, per-table message carrying the table name and both counts as double extras,
     * through the app-local broadcast manager, then calls the listener with the same values.
     */
    void SendMessageToActivity(DownloadTableItem item, SyncStatus status, String Title, String Message, double AllRowsCount, double DownloadRowsCount) {
        Intent intent = new Intent();
        intent.setAction("DownloadManagerKey");
        intent.putExtra("resultCode", status);
        intent.putExtra("Title", Title);
        intent.putExtra("Message", Message);
        intent.putExtra("Type", 1);
        intent.putExtra("SyncType", "Download");
        intent.putExtra("TableName", item.TableName);
        intent.putExtra("AllRowsCount", AllRowsCount);
        intent.putExtra("DownloadRowsCount", DownloadRowsCount);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        if (myHandler != null)
            myHandler.onComplete(item, status, Title, Message, AllRowsCount, DownloadRowsCount);

    }

    /**
     * Sends a Type 2 status message with no table or counts, used for no-internet and end-of-run
     * notices.
     */
    void SendMessageToActivity(SyncStatus status, String Message) {
        Intent intent = new Intent();
        intent.setAction("DownloadManagerKey");
        intent.putExtra("Type", 2);
        intent.putExtra("SyncType", "Download");
        intent.putExtra("resultCode", status);
        intent.putExtra("Message", Message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        if (myHandler != null)
            myHandler.onComplete(status, Message);
    }


    /**
     * A network that is still connecting also counts as available; the request itself may still
     * fail, which then goes through the retry path.
     */
    boolean CheckInternetConnection(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

    }


    /**
     * Result of one request. Status starts false, so every early return or caught exception reads
     * as a failure to StartDownloadTable.
     */
    public class DownloadResponse {
        public boolean Status = false;
        public int RowsCount = 0;
        public int UpdatedRowsCount = 0;
        public int InsertedRowsCount = 0;
        public int AllRowsCount;
        public String DownloadMessage = "";
    }

    /**
     * Runs the whole download off the main thread. Listener callbacks and broadcasts are therefore
     * sent from the background thread. An exception is logged and ends the run with STATUS_End.
     */
    private class StartDownloadInBackground extends AsyncTask<Void, Void, Void> {
        /**
         * Set in doInBackground and read in onPostExecute, which the AsyncTask runs after
         * doInBackground returns.
         */
        Exception error;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Exceptions not caught inside StartDownload would otherwise end the task with no
                // end notice; here they are logged and kept for onPostExecute.
                StartDownload();
            } catch (Exception ex1) {
                Log.e(TAG, "StartDownload", ex1);
                error = ex1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A run cut short by an exception still reports its end, on the main thread.
            if (error != null)
                SendMessageToActivity(SyncStatus.STATUS_End, error.toString());
        }
    }
}
