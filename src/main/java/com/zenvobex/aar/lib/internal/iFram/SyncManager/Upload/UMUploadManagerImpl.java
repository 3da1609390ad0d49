/*
 * Uploads the unsynced rows of each configured local SQLite table to a web service, table by table
 * and batch by batch, and marks the rows the server accepts as synced. Start or StartInBackground
 * resets the run state, then StartUpload walks the items list by currentTable, counting each
 * table's unsynced rows and handing it to StartUploadTable. StartUploadTable gets a JSON batch
 * from JsonManager, posts it through UploadTableData, and calls itself again while the server
 * keeps accepting rows. Progress goes out both as local broadcasts with action "UploadManagerKey"
 * and to the optional listener, so the listener should be set before starting. The constructors
 * throw LicenseException when the license check fails.
 */
package com.zenvobex.aar.lib.internal.iFram.SyncManager.Upload;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvobex.aar.lib.iFram.JsonManager;
import com.zenvobex.aar.lib.iFram.LicenseException;
import com.zenvobex.aar.lib.iFram.ServicePram;
import com.zenvobex.aar.lib.iFram.SqliteDataManager;
import com.zenvobex.aar.lib.iFram.SyncManager.SyncStatus;
import com.zenvobex.aar.lib.iFram.SyncManager.Upload.UMUploadManager;
import com.zenvobex.aar.lib.iFram.SyncManager.Upload.UploadTableItem;
import com.zenvobex.aar.lib.iFram.core;
import com.zenvobex.aar.lib.internal.License;
import com.zenvobex.aar.lib.internal.iFram.SyncManager.CallApiImpl;
import com.zenvobex.hamdilib.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UMUploadManagerImpl extends UMUploadManager {
    private static final String TAG = "UMUploadManagerImpl";
    Context context;
    ArrayList<UploadTableItem> items;
    /**
     * Index into items of the table being uploaded; StartUploadTable writes counts back through
     * it, so it must point at the table currently passed in.
     */
    int currentTable;
    String ServiceURL;
    String UserName;
    String Password;
    /**
     * Created by Start and StartInBackground; StartUploadTable appends to it when a table finishes
     * after uploading rows, so the chain needs one of those entry points first.
     */
    ArrayList<String> UploadMessages;
    boolean OldVersion;

    /**
     * Optional; every callback site checks it for null.
     */
    UploadManagerListener myHandler;

    SqliteDataManager sqliteDataManager;

    /**
     * Same as the other constructor with OldVersion set to false.
     */
    public UMUploadManagerImpl(Context context,
                               SqliteDataManager sqliteDataManager,
                               String ServiceURL,
                               String UserName,
                               String Password,
                               ArrayList<UploadTableItem> items) throws LicenseException {
        init(false, context, sqliteDataManager, ServiceURL, UserName, Password, items);
    }

    public UMUploadManagerImpl(boolean OldVersion, Context context,
                               SqliteDataManager sqliteDataManager,
                               String ServiceURL,
                               String UserName,
                               String Password,
                               ArrayList<UploadTableItem> items) throws LicenseException {
        init(OldVersion, context, sqliteDataManager, ServiceURL, UserName, Password, items);
    }

    /**
     * The license is checked after OldVersion and context are stored but before the rest, so a
     * failed check throws and leaves the other fields unset. The items list is kept by reference,
     * and the row counts written into its entries are what onFinish hands back.
     */
    void init(boolean OldVersion, Context context,
              SqliteDataManager sqliteDataManager,
              String ServiceURL,
              String UserName,
              String Password,
              ArrayList<UploadTableItem> items) throws LicenseException {
        this.OldVersion = OldVersion;
        this.context = context;
        if (!License.CheckLicense(context)) {
            throw new LicenseException();
        }
        this.sqliteDataManager = sqliteDataManager;
        this.ServiceURL = ServiceURL;
        this.UserName = UserName;
        this.Password = Password;
        this.items = items;
    }

    @Override
    public void setUploadManagerListener(UploadManagerListener Handler) {
        myHandler = Handler;
    }

    @Override
    public void Start() {
        // A fresh message list and a zeroed index let the same instance run again from the first
        // table.
        UploadMessages = new ArrayList<String>();
        currentTable = 0;
        StartUpload();
    }

    @Override
    public void StartInBackground() {
        UploadMessages = new ArrayList<String>();
        currentTable = 0;
        // The whole chain, including broadcasts and listener callbacks, runs on the AsyncTask
        // worker thread. An exception ends the run with STATUS_End on the main thread and no
        // onFinish.
        new StartUploadInBackground().execute();
    }

    /**
     * Recurses once per table. For three items it uploads tables 0, 1 and 2, then sees index 3
     * equal to the size and sends STATUS_End and onFinish. With no connection it sends
     * STATUS_NoInternet and stops, and onFinish is not called.
     */
    void StartUpload() {
        if (!CheckInternetConnection(context)) {
            SendMessageToActivity(SyncStatus.STATUS_NoInternet, context.getString(R.string.CheckInternetConnection));
        } else {
            if (currentTable < items.size()) {
                UploadTableItem uploadTableItem = items.get(currentTable);
                uploadTableItem.AllRowsCount = getAllRowsCount(uploadTableItem);
                items.get(currentTable).AllRowsCount = uploadTableItem.AllRowsCount;
                StartUploadTable(uploadTableItem);
                // Incremented only after StartUploadTable returns, because that method reads
                // currentTable to update the matching entry in items.
                currentTable++;
                StartUpload();
            } else {
                SendMessageToActivity(SyncStatus.STATUS_End, context.getString(R.string.FinishSync));
                if (myHandler != null) {
                    myHandler.onFinish(items);
                }
            }
        }

    }

    /**
     * Counts the rows matching the table's unsynced where clause; on any exception it logs and
     * returns 0, so progress then shows a total of 0.
     */
    int getAllRowsCount(UploadTableItem table) {
        int c = 0;
        try {
            String sql = "select count(*) from " + table.TableName
                    + " where  " + table.getUnSyncWhere();
            c = sqliteDataManager.ExecuteScalar(sql);
        } catch (Exception ex) {
            Log.i("getRowsCount-Ex", ex.getMessage());
        }
        return c;
    }

    /**
     * Loops by recursion over batches. Rows the server accepts are flagged in UploadTableData, and
     * each new call asks JsonManager for a batch again. The loop ends on an empty batch, on a
     * successful call that flagged no rows, or when retries run out. Example: AllRowsCount 250, a
     * first batch flags 100 rows, giving UploadedRowsCount 100, STATUS_Update and another call.
     */
    void StartUploadTable(UploadTableItem table) {
        if (!CheckInternetConnection(context)) {
            SendMessageToActivity(SyncStatus.STATUS_NoInternet, context.getString(R.string.CheckInternetConnection));
        } else {

            try {
                JsonManager.JsonFromTableResponse jsonFromTableResponse = JsonManager.getJsonFromTable(context, table, sqliteDataManager);
                String Title = context.getString(R.string.StartUploadingTable) + " " + table.TableTitle;
                String Message;
                // When the batch is empty, the message depends on whether earlier batches in this
                // run uploaded anything.
                if (jsonFromTableResponse.JsonDataTable == null || jsonFromTableResponse.JsonDataTable.length()<=0) {
                    Message = context.getString(R.string.AllDataUploadForTable);
                    if (table.UploadedRowsCount > 0 ) {
                        Message = context.getString(R.string.UploadDone) + " " + core.getNumber(table.UploadedRowsCount) + "  ";

                    }
                    SendMessageToActivity(table, SyncStatus.STATUS_NoData, Title, Message, table.AllRowsCount, table.UploadedRowsCount);
                }else {

                    UploadResponse UploadResponse = UploadTableData(table, jsonFromTableResponse.getJsonDataTable());
                    if (UploadResponse.Status) {
                        table.UploadedRowsCount += UploadResponse.UploadedRowsCount;
                        items.get(currentTable).UploadedRowsCount = table.UploadedRowsCount;
                        Message = context.getString(R.string.UploadDone1) + " " + core.getNumber(table.UploadedRowsCount);
                        // A positive count means progress, so the table is read again for its next
                        // batch.
                        if (UploadResponse.UploadedRowsCount > 0) {
                            SendMessageToActivity(table, SyncStatus.STATUS_Update, Title, Message, table.AllRowsCount, table.UploadedRowsCount);
                            StartUploadTable(table);
                        } else {
                            // The server succeeded but no row was flagged: STATUS_FINISHED if
                            // earlier batches uploaded rows, otherwise STATUS_NoData.
                            if (table.UploadedRowsCount > 0) {
                                UploadMessages.add(UploadResponse.UploadMessage);
                                SendMessageToActivity(table, SyncStatus.STATUS_FINISHED, Title, Message, table.AllRowsCount, table.UploadedRowsCount);
                            } else {
                                Message = context.getString(R.string.AllDataUploadForTable);
                                SendMessageToActivity(table, SyncStatus.STATUS_NoData, Title, Message, table.AllRowsCount, table.UploadedRowsCount);
                            }
                        }
                    } else {
                        // A failed call is retried while TryCount is at most 3. TryCount is not
                        // reset on success here, so the limit covers the table's whole run. Once
                        // it is passed, the table ends with no further message and StartUpload
                        // moves on.
                        if(table.TryCount <=3){

                            table.TryCount++;
                            StartUploadTable(table);
                        }
                    }
                }
            } catch (LicenseException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The defaults mean failure, zero rows and an empty message; each early return in
     * UploadTableData relies on them.
     */
    public class UploadResponse {
        public boolean Status;
        public int UploadedRowsCount;
        public String UploadMessage;

        public UploadResponse() {
            this.Status = false;
            this.UploadedRowsCount = 0;
            this.UploadMessage = "";
        }
    }

    /**
     * Sends a progress update, builds the request parameters, calls the service at ServiceURL plus
     * the table's sub-URL, then parses the reply. Status stays false on an "Exception" reply, an
     * empty reply or a parse error, which makes StartUploadTable retry.
     */
    UploadResponse UploadTableData(UploadTableItem table, String dataTable) {
        UploadResponse UploadResponse = new UploadResponse();
        try {
            String Title = String.format("%1$s %2$s ", context.getString(R.string.StartUploadingTable), table.TableTitle);
            // Shows how many rows were uploaded before this batch out of the table's total.
            String Message = String.format("%1$s %2$s  %3$s %4$s ", context.getString(R.string.StartUploading5),String.valueOf(table.UploadedRowsCount) , context.getString(R.string.From), String.valueOf(table.AllRowsCount));
            SendMessageToActivity(table, SyncStatus.STATUS_Update, Title, Message, table.AllRowsCount, table.UploadedRowsCount);
            ArrayList<ServicePram> servicePrams = new ArrayList<>();
            servicePrams.add(new ServicePram("UserName", UserName));
            servicePrams.add(new ServicePram("Password", Password));

            servicePrams.add(new ServicePram("TableName", table.ServerTableName));
            servicePrams.add(new ServicePram("HasPK", table.getHasPK()));
            servicePrams.add(new ServicePram("PK", table.getPK()));
            servicePrams.add(new ServicePram("ID", table.getID()));
            servicePrams.add(new ServicePram("GUIDColName", table.getGUIDColName()));
            servicePrams.add(new ServicePram("UIDKey", table.getUIDKey()));
            servicePrams.add(new ServicePram("dataTable", dataTable, false));
            // dateTimeColumn is sent only when the table has date columns.
            if(table.dateCol != null && table.dateCol.size()>0 ) {
                servicePrams.add(new ServicePram("dateTimeColumn", table.getDateTimeColumn(), false));
            }



            String ApiUrl = ServiceURL + table.getSubUrl();
            Log.i("ApiUrl", ApiUrl);

            String JsonData = CallApiImpl.CallService(context, servicePrams, ApiUrl);

            Log.i("JsonData=", JsonData);

            // A reply starting with "Exception" is treated as a call failure and passed to
            // onException along with the table.
            if (!TextUtils.isEmpty(JsonData) && JsonData.startsWith("Exception")) {
                if (myHandler != null) {

                    myHandler.onException(table, JsonData);
                }
                return UploadResponse;
            }


            // An empty reply is taken as a login problem and reported with the CheckLoginData
            // text.
            if(TextUtils.isEmpty(JsonData) )
            {
                UploadResponse.UploadMessage = context.getString(R.string.CheckLoginData);
                Log.e(TAG, context.getString(R.string.CheckLoginData));
                return UploadResponse;
            }
            // Errors while handling the server response are logged as errors; a failure here falls through to the outer handler
            try {
                // Expects "Status", plus "HasErr" and "err" entries with GUID and MSG when
                // SaveUploadError is set, and "uploadedRows" entries with GUID and PK on success.
                // A missing key throws into the catch below.
                JSONObject jsonObject = new JSONObject(JsonData);
                boolean Status = jsonObject.getBoolean("Status");
                JSONArray MsgArr;
                // Rows the server rejected get HAS_ERR "1" and its message, matched by the GUID
                // column against an escaped literal. This happens whatever Status says.
                if(table.SaveUploadError) {
                    boolean HasErr = jsonObject.getBoolean("HasErr");

                    if(HasErr){

                        MsgArr = jsonObject.getJSONArray("err");

                        int UpdateRows =0;
                        for (int i = 0; i < MsgArr.length(); i++) {
                            JSONObject jsonErr = MsgArr.getJSONObject(i);
                            String GUID = jsonErr.getString("GUID");
                            String MSG = jsonErr.getString("MSG");
                            ContentValues values = new ContentValues();
                            values.put("HAS_ERR", "1");
                            values.put("ERRMSG", MSG);
                            String where = table.getGUIDColName()+" ="+DatabaseUtils.sqlEscapeString(GUID);
                            if (sqliteDataManager.update(table.TableName, values,where  )) {
                                UpdateRows++;
                            }

                        }
                        if(UpdateRows>0){

                            Log.e(TAG, "UpdateRows=" + UpdateRows);

                        }
                    }

                }

                // Status is stored before the rows are flagged, but the row count is assigned only
                // after the loop, so an exception midway returns Status true with a count of 0.
                UploadResponse.Status = Status;
                if (Status) {

                    int UploadedRowsCount = 0;
                    JSONArray Arr = jsonObject.getJSONArray("uploadedRows");
                    for (int i = 0; i < Arr.length(); i++) {
                        JSONObject jsonServerTable = Arr.getJSONObject(i);
                        String GUID = jsonServerTable.getString("GUID");
                        String PK = jsonServerTable.getString("PK");

                        ContentValues values = new ContentValues();
                        // The sync column is set to "1". When the table has a primary key, the
                        // server's PK is also written locally. A row counts only if the update
                        // reports success.
                        values.put(table.getSyncCol(), "1");

                        if (table.isHasPK())
                            values.put(table.getPK(), PK);
                        if (sqliteDataManager.update(table.TableName, values,
                                table.getGUIDColName() + "=" + DatabaseUtils.sqlEscapeString(GUID))) {
                            UploadedRowsCount++;
                        }

                    }

                    if (UploadedRowsCount > 0) {
                        UploadResponse.UploadedRowsCount = UploadedRowsCount;
                        // The message shows the total so far. With 100 rows already counted and 40
                        // now, it reads 140 out of AllRowsCount, while the broadcast still carries
                        // 100, since StartUploadTable adds the 40 only after this returns.
                        int FullCount = UploadedRowsCount + table.UploadedRowsCount;
                        UploadResponse.UploadMessage = String.format("%1$s %2$s  %3$s %4$s  %5$s  %6$s ", context.getString(R.string.StartUploading4),String.valueOf(FullCount) , context.getString(R.string.From), String.valueOf(table.AllRowsCount), context.getString(R.string.StartUploadingFrom), table.TableTitle);
                        SendMessageToActivity(table, SyncStatus.STATUS_Update, Title, UploadResponse.UploadMessage, table.AllRowsCount, table.UploadedRowsCount);

                    }

                } else {
                    // The server reported failure: a fixed message goes out as STATUS_Update and
                    // is logged, and the false Status makes the caller retry.
                    UploadResponse.UploadMessage = "لم يتمكن من الارسال";
                    SendMessageToActivity(table, SyncStatus.STATUS_Update, Title, UploadResponse.UploadMessage, table.AllRowsCount, table.UploadedRowsCount);
                    Log.e(TAG, UploadResponse.UploadMessage );

                }
            } catch (Exception ex) {
                UploadResponse.UploadMessage = ex.getMessage();
                Log.e(TAG, UploadResponse.UploadMessage );
            }
        } catch (Exception ex) {
            UploadResponse.UploadMessage = ex.getMessage();
            Log.d(TAG, ex.getMessage());

        }
        return UploadResponse;
    }


    /**
     * A per-table broadcast, marked Type 1, carrying the table name, title and counts as doubles.
     * The broadcast goes first, then the listener, both on the calling thread.
     */
    void SendMessageToActivity(UploadTableItem table, SyncStatus resultCode, String Title, String Message, double AllRowsCount, double UploadRowsCount) {
        Intent intent = new Intent();
        intent.setAction("UploadManagerKey");
        intent.putExtra("resultCode", resultCode);
        intent.putExtra("Title", Title);
        intent.putExtra("Message", Message);

        intent.putExtra("Type", 1);
        intent.putExtra("SyncType", "Upload");
        intent.putExtra("TableName", table.TableName);
        intent.putExtra("AllRowsCount", AllRowsCount);
        intent.putExtra("UploadRowsCount", UploadRowsCount);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        if (myHandler != null) {
            myHandler.onComplete(table, resultCode, Title, Message, AllRowsCount, UploadRowsCount);
        }

    }


    /**
     * A run-level broadcast, marked Type 2, with no table, title or counts.
     */
    void SendMessageToActivity(SyncStatus resultCode, String Message) {
        Intent intent = new Intent();
        intent.setAction("UploadManagerKey");
        intent.putExtra("Type", 2);
        intent.putExtra("SyncType", "Upload");
        intent.putExtra("resultCode", resultCode);
        intent.putExtra("Message", Message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        if (myHandler != null) {
            myHandler.onComplete(resultCode, Message);
        }

    }


    /**
     * A connecting network counts as available, and a null active network counts as none.
     */
    boolean CheckInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Keeps any exception from the worker so onPostExecute can report it.
     */
    private class StartUploadInBackground extends AsyncTask<Void, Void, Void> {
        Exception error;

        @Override
        protected void onPreExecute() {
        }

        /**
         * Catches everything so a failure deep in the recursive chain is logged instead of
         * escaping the worker thread.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                StartUpload();
            } catch (Exception e) {
                Log.e(TAG, "StartUpload", e);
                error = e;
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
