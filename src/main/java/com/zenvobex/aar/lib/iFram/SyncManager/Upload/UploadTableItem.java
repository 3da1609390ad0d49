/*
 * Describes uploading one table: the SQL and the filter that pick rows whose sync column is not
 * '1', key, GUID and UID column names, the server table name, date columns with formats, and an
 * optional linked details table. UploadTableItemBuilder collects the values, and build() hands
 * them to the public constructor. The getters turn null or empty strings into defaults, and
 * getDateTimeColumn serialises the date columns to JSON text. Neither constructor sets
 * LimitRowsCount, WithDownloadAllRowCount or the counters, so they start as null, false and 0.
 */
package com.zenvobex.aar.lib.iFram.SyncManager.Upload;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadTableItem {
    private static final String TAG = "UploadTableItem";
    public String SubUrl;
    public String ID;
    public String TableName;
    public String ServerTableName;
    public String TableTitle;
    public String Sql;
    public String UnSyncWhere;
    public String GUIDColName;
    /**
     * Kept as text. isHasPK counts only "1" as true, and getHasPK reports "0" when the value is
     * empty.
     */
    public String HasPK;
    public String PK;
    public String UIDKey;
    /**
     * When filled by setDateColumns from names, each map has a "Key" entry holding the column name
     * and a "Format" entry holding "dd/MM/yyyy". The other overload stores the caller's maps
     * unchanged.
     */
    public List<Map<String, String>> dateCol;
    public String SyncCol;
    public boolean SaveUploadError;

    public int AllRowsCount;
    public int UploadedRowsCount;
    public int TryCount;
    public String LimitRowsCount;

    /**
     * True only after setUploadWithTableDetails; until then the Details fields and
     * MasterLinkColumn stay null.
     */
    public boolean WithTableDetails;
    public String DetailsTableName;
    public String DetailsServerTableName;
    public String DetailsWhere;
    public String DetailsGUIDColName;
    public String DetailsLinkColumn;
    public String MasterLinkColumn;
    public String DetailsColumns;
    public boolean WithDownloadAllRowCount;



    /**
     * Stores each argument without defaults. ServerTableName is a separate argument so that it can
     * differ from TableName.
     */
    public UploadTableItem(
            String subUrl,
            String ID,
            String tableName,
            String serverTableName,
            String tableTitle,
            String sql,
            String unSyncWhere,
            String GUIDColName,
            String HasPK,
            String PK,
            String UIDKey,
            String SyncCol,
            boolean SaveUploadError,
            List<Map<String, String>> dateCol,
            boolean withTableDetails,
            String detailsTableName,
            String detailsServerTableName,
            String detailsWhere,
            String detailsGUIDColName,
            String detailsLinkColumn,
            String masterLinkColumn,
            String detailsColumns) {
        SubUrl = subUrl;
        this.ID = ID;
        TableName = tableName;
        ServerTableName = serverTableName;
        TableTitle = tableTitle;
        Sql = sql;
        UnSyncWhere = unSyncWhere;
        this.GUIDColName = GUIDColName;
        this.HasPK = HasPK;
        this.PK = PK;
        this.UIDKey = UIDKey;
        this.dateCol = dateCol;
        this.SyncCol = SyncCol;
        this.SaveUploadError = SaveUploadError;

        WithTableDetails = withTableDetails;
        DetailsTableName = detailsTableName;
        DetailsServerTableName = detailsServerTableName;
        DetailsWhere = detailsWhere;
        DetailsGUIDColName = detailsGUIDColName;
        DetailsLinkColumn = detailsLinkColumn;
        MasterLinkColumn = masterLinkColumn;
        DetailsColumns = detailsColumns;
    }

    /**
     * Copies the same set of fields as the public constructor, reading them from the builder's
     * public fields.
     */
    private UploadTableItem(UploadTableItemBuilder uploadTableItemBuilder) {
        SubUrl = uploadTableItemBuilder.SubUrl;
        this.ID = uploadTableItemBuilder.ID;
        this.TableName = uploadTableItemBuilder.TableName;
        this.TableTitle = uploadTableItemBuilder.TableTitle;
        this.Sql = uploadTableItemBuilder.Sql;
        this.UnSyncWhere = uploadTableItemBuilder.UnSyncWhere;
        this.GUIDColName = uploadTableItemBuilder.GUIDColName;
        this.HasPK = uploadTableItemBuilder.HasPK;
        this.PK = uploadTableItemBuilder.PK;
        this.UIDKey = uploadTableItemBuilder.UIDKey;
        this.dateCol = uploadTableItemBuilder.dateCol;
        this.SyncCol = uploadTableItemBuilder.SyncCol;
        this.SaveUploadError = uploadTableItemBuilder.SaveUploadError;
        this.ServerTableName = uploadTableItemBuilder.ServerTableName;

        WithTableDetails = uploadTableItemBuilder.WithTableDetails;
        DetailsTableName = uploadTableItemBuilder.DetailsTableName;
        DetailsServerTableName = uploadTableItemBuilder.DetailsServerTableName;
        DetailsWhere = uploadTableItemBuilder.DetailsWhere;
        DetailsGUIDColName = uploadTableItemBuilder.DetailsGUIDColName;
        DetailsLinkColumn = uploadTableItemBuilder.DetailsLinkColumn;
        MasterLinkColumn = uploadTableItemBuilder.MasterLinkColumn;
        DetailsColumns = uploadTableItemBuilder.DetailsColumns;
    }

    /**
     * A custom UnSyncWhere is returned exactly as set, without the HAS_ERR filter. Otherwise the
     * default gives " SYST<>'1' ", and SaveUploadError adds a condition that excludes rows whose
     * HAS_ERR is neither null nor '0'. Under SQL rules a row whose sync column is NULL does not
     * match the <> comparison either.
     */
    public String getUnSyncWhere() {
        if (TextUtils.isEmpty(UnSyncWhere)) {
            String where = " " + getSyncCol() + "<>'1' ";
            if (SaveUploadError) {
                where += " and  (HAS_ERR is null  or HAS_ERR='0') ";
            }
            return where;
        } else {
            return UnSyncWhere;
        }
    }

    /**
     * Turns null or empty into "" and leaves any other ID unchanged; getPK below does the same.
     */
    public String getID() {
        if (TextUtils.isEmpty(ID)) {
            return "";
        } else {
            return ID;
        }
    }

    public String getPK() {
        if (TextUtils.isEmpty(PK)) {
            return "";
        } else {
            return PK;
        }
    }

    /**
     * Returns the raw text, so "true" comes back as is even though isHasPK treats it as false.
     */
    public String getHasPK() {
        if (TextUtils.isEmpty(HasPK)) {
            return "0";
        } else {
            return HasPK;
        }
    }

    /**
     * Null, empty, "0" or any text other than "1" gives false.
     */
    public boolean isHasPK() {
        if (TextUtils.isEmpty(HasPK)) {
            return false;
        } else if (HasPK.equalsIgnoreCase("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This getter and the ones below turn a null or empty field into the default noted on the
     * matching builder setter.
     */
    public String getSubUrl() {
        if (TextUtils.isEmpty(SubUrl)) {
            return "Sync/UploadData";
        }
        return SubUrl;
    }

    public String getGUIDColName() {
        if (TextUtils.isEmpty(GUIDColName)) {
            return "GUID";
        } else {
            return GUIDColName;
        }
    }

    public String getSyncCol() {
        if (TextUtils.isEmpty(SyncCol)) {
            return "SYST";
        } else {
            return SyncCol;
        }
    }


    public String getUIDKey() {
        if (TextUtils.isEmpty(UIDKey)) {
            return "SUID";
        } else {
            return UIDKey;
        }
    }

    /**
     * No constructor assigns LimitRowsCount, so this returns "60" unless the field is set
     * directly.
     */
    public String getLimitRowsCount() {
        if (TextUtils.isEmpty(LimitRowsCount)) {
            return "60";
        } else {
            return LimitRowsCount;
        }
    }

    /**
     * Produces a doubly nested result such as [[{"Key":"DOB","Format":"dd/MM/yyyy"}]], unlike the
     * flat array from getDateTimeColumn. If conversion throws, the exception is logged and "" is
     * returned.
     */
    public String getDateTimeColumnold() {
        String column = "";
        try {
            // Wraps the whole date column list as a single element
            List<List<Map<String, String>>> parentList = Arrays.asList(this.dateCol);

            JSONArray jsonArray = new JSONArray(parentList);
            column = jsonArray.toString();

        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
        return column;
    }

    /**
     * Wraps each map in a JSONObject, in list order. One column "DOB" built by setDateColumns
     * gives [{"Key":"DOB","Format":"dd/MM/yyyy"}], and an empty list gives "[]". Key order inside
     * each object follows HashMap iteration, so it can vary.
     */
    public String getDateTimeColumn() {
        String column = "";
        try {
            JSONArray jsonArr = new JSONArray();
            for (int i = 0; i < dateCol.size(); i++) {
                Map<String, String> item = dateCol.get(i);
                JSONObject jsonObj = new JSONObject(item);
                jsonArr.put(jsonObj);
            }
            column = jsonArr.toString();

        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
        return column;
    }

    /**
     * Both constructors require the table name, title and SQL. The setters return this for
     * chaining, and build() forwards every field by position.
     */
    public static class UploadTableItemBuilder {
        public String SubUrl;
        public String ID;
        public String TableName;
        public String ServerTableName;
        public String TableTitle;
        public String Sql;
        public String UnSyncWhere;
        public String GUIDColName;
        public String HasPK;
        public String PK;
        public String UIDKey;
        public List<Map<String, String>> dateCol;
        public String SyncCol;
        public boolean SaveUploadError; //adds " (HAS_ERR is null  or HAS_ERR='0') " to the default unsynced-rows query

        public boolean WithTableDetails;
        public String DetailsTableName;
        public String DetailsServerTableName;
        public String DetailsWhere;
        public String DetailsGUIDColName;
        public String DetailsLinkColumn;
        public String MasterLinkColumn;
        public String DetailsColumns;

        public UploadTableItemBuilder(String tableName, String tableTitle, String sql
        ) {
            this.TableName = tableName;
            // The three-argument form uses the local table name as the server table name.
            this.ServerTableName = tableName;
            this.TableTitle = tableTitle;
            this.Sql = sql;
        }

        public UploadTableItemBuilder(String tableName, String ServerTableName, String tableTitle, String sql
        ) {
            this.TableName = tableName;
            this.ServerTableName = ServerTableName;
            this.TableTitle = tableTitle;
            this.Sql = sql;
        }

        //Optional
        public UploadTableItemBuilder setUploadWithTableDetails(String detailsTableName,
                                                                String detailsServerTableName,
                                                                String detailsWhere,
                                                                String detailsGUIDColName,
                                                                String detailsLinkColumn,
                                                                String masterLinkColumn,
                                                                String detailsColumns) {
            // This always turns WithTableDetails on, and no setter turns it off again.
            WithTableDetails = true;
            DetailsTableName = detailsTableName;
            DetailsServerTableName = detailsServerTableName;
            DetailsWhere = detailsWhere;
            DetailsGUIDColName = detailsGUIDColName;
            DetailsLinkColumn = detailsLinkColumn;
            MasterLinkColumn = masterLinkColumn;
            DetailsColumns = detailsColumns;
            return this;
        }

        //Optional //Default value UnSyncWhere = SYST<>'1'
        public UploadTableItemBuilder setUnSyncWhere(String unSyncWhere) {
            UnSyncWhere = unSyncWhere;
            return this;
        }

        //Optional
        //Default value SubUrl="Sync/UploadData"
        public UploadTableItemBuilder setSubUrl(String subUrl) {
            this.SubUrl = subUrl;
            return this;
        }

        //Optional
        //Default value GUIDColName="GUID"
        public UploadTableItemBuilder setGUIDColName(String GUIDColName) {
            this.GUIDColName = GUIDColName;
            return this;
        }

        //Optional
        public UploadTableItemBuilder setPK(String PK) {
            this.PK = PK;
            return this;
        }

        //Optional
        //Default value HasPK=0
        public UploadTableItemBuilder setHasPK(String HasPK) {
            this.HasPK = HasPK;
            return this;
        }

        //Optional
        //Default value UIDKey="SUID"
        public UploadTableItemBuilder setUIDKey(String UIDKey) {

            this.UIDKey = UIDKey;
            return this;
        }

        //Optional
        //Default value SyncCol = SYST
        public UploadTableItemBuilder setSyncCol(String SyncCol) {

            this.SyncCol = SyncCol;
            return this;
        }

        //Optional
        public UploadTableItemBuilder setDateColumns(ArrayList<String> columnNames) {

            // A new list is assigned before the loop, so each call discards earlier date columns,
            // and a failure partway through leaves a partial list rather than the old one. Every
            // name gets the fixed format "dd/MM/yyyy"; names ["DOB","JoinDate"] give two maps.
            dateCol = new ArrayList<>();
            try {


                for (int i = 0; i < columnNames.size(); i++) {
                    Map<String, String> item = new HashMap<>();
                    item.put("Key", columnNames.get(i));
                    item.put("Format", "dd/MM/yyyy");
                    dateCol.add(item);
                }

            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage());
            }

            return this;
        }

        //Optional
        public UploadTableItemBuilder setDateColumns(List<Map<String, String>> units) {
            // Keeps the caller's list by reference and replaces any earlier one. getDateTimeColumn
            // serialises its maps as they are.
            this.dateCol = units;

            return this;
        }

        //Optional
        //Default value SaveUploadError = false;
        public UploadTableItemBuilder setSaveUploadError(boolean SaveUploadError) {

            this.SaveUploadError = SaveUploadError;
            return this;
        }

        //Optional
        public UploadTableItemBuilder setID(String ID) {

            this.ID = ID;
            return this;
        }

        public UploadTableItem build() {

            // Arguments follow the public constructor's order, which matches this builder's field
            // order. A new field must be added in both places.
            return new UploadTableItem(
                    SubUrl,
                    ID,
                    TableName,
                    ServerTableName,
                    TableTitle,
                    Sql,
                    UnSyncWhere,
                    GUIDColName,
                    HasPK,
                    PK,
                    UIDKey,
                    SyncCol,
                    SaveUploadError,
                    dateCol,
                    WithTableDetails,
                    DetailsTableName,
                    DetailsServerTableName,
                    DetailsWhere,
                    DetailsGUIDColName,
                    DetailsLinkColumn,
                    MasterLinkColumn,
                    DetailsColumns);
        }
    }
}
