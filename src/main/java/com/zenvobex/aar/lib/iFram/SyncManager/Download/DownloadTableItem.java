/*
 * Holds the settings for downloading one table: server sub-URLs, table name and title, column
 * lists, query parameters, paging limit and progress counters. Callers create a
 * DownloadTableItemBuilder, chain its optional setters and call build(), which passes every
 * builder field to the long constructor. The getters replace null or empty strings with defaults,
 * so code should read values through them rather than through the raw fields. The row counters and
 * TryCount are never set by the constructor or the builder, so a new item starts them at 0.
 */
package com.zenvobex.aar.lib.iFram.SyncManager.Download;

import android.text.TextUtils;

import com.zenvobex.aar.lib.iFram.PramData;
import com.zenvobex.aar.lib.iFram.SyncManager.ColumnStaticValue;
import com.zenvobex.aar.lib.iFram.SyncManager.SyncColumn;

import java.util.ArrayList;

public class DownloadTableItem {
    public String SubUrl;
    public String CountSubUrl;
    public String SeqColName;
    public String TableName;
    public String TableTitle;
    public ArrayList<SyncColumn> WhereColumn;
    public String SyncCol;
    public ArrayList<SyncColumn> Columns;
    public String SqlID;
    /**
     * This empty list is replaced by whatever the constructor receives, which is the builder's
     * list: empty unless setPramData supplied another one.
     */
    public ArrayList<PramData> pramData = new ArrayList<>();
    public boolean AddSyncStatus;
    /**
     * AllServerRowsCount, AllLocalRowsCount, DownloadedRowsCount and TryCount are not assigned
     * anywhere in this class.
     */
    public int AllServerRowsCount;
    public int AllLocalRowsCount;
    public int DownloadedRowsCount;
    public int TryCount;
    public boolean CheckCIID;
    public String CIID;
    public String BIID;
    public String JTID;
    public String MaxIDKey;
    public ArrayList<ColumnStaticValue> columnStaticValue = new ArrayList<>();
    /**
     * True only after the builder's two-argument setWithDownloadAllRowCount; the one-argument
     * overload sets it back to false.
     */
    public boolean CheckCountWhere;
    public String CountWhere;
    public boolean WithDownloadAllRowCount;
    public String LimitRowsCount;
    /**
     * The column-list builder constructor presets this to ByOneRow; the three-argument constructor
     * leaves it null unless setDownloadType is called.
     */
    public DownloadType downloadType;
    public boolean HasL;

    /**
     * Copies each argument as given, with no defaults or checks. The lists are stored by
     * reference, so setColumns and setWhereColumn later add to the same list objects the builder
     * held.
     */
    public DownloadTableItem(String subUrl,
                             String seqColName,
                             String tableName,
                             String tableTitle,
                             ArrayList<SyncColumn> whereColumn,
                             ArrayList<SyncColumn> columns,
                             String sqlID,
                             ArrayList<PramData> pramData,
                             boolean addSyncStatus,
                             boolean withDownloadAllRowCount,
                             boolean checkCIID,
                             String limitRowsCount,
                             String syncCol,
                             String CIID,
                             String BIID,
                             String JTID,
                             String maxIDKey,
                             ArrayList<ColumnStaticValue> columnStaticValue,
                             boolean checkCountWhere,
                             String countWhere,
                             String countSubUrl,
                             DownloadType downloadType,
                             boolean hasL) {
        CheckCountWhere = checkCountWhere;
        CountWhere = countWhere;
        SubUrl = subUrl;
        CountSubUrl = countSubUrl;
        SeqColName = seqColName;
        TableName = tableName;
        TableTitle = tableTitle;
        WhereColumn = whereColumn;
        SyncCol = syncCol;
        Columns = columns;
        SqlID = sqlID;
        this.pramData = pramData;
        AddSyncStatus = addSyncStatus;
        WithDownloadAllRowCount = withDownloadAllRowCount;
        CheckCIID = checkCIID;
        LimitRowsCount = limitRowsCount;
        this.CIID = CIID;
        this.BIID = BIID;
        this.JTID = JTID;
        MaxIDKey = maxIDKey;
        this.columnStaticValue = columnStaticValue;
        this.downloadType = downloadType;
        HasL = hasL;
    }


    /**
     * TextUtils.isEmpty treats null and "" alike, so both fall back to "Sync/DownloadData".
     */
    public String getSubUrl() {
        if (TextUtils.isEmpty(SubUrl)) {
            return "Sync/DownloadData";
        }
        return SubUrl;
    }

    /**
     * Builds on the effective sub-URL. With neither value set the result is
     * "Sync/DownloadData/Count"; with SubUrl "Api/Items" it is "Api/Items/Count".
     */
    public String getCountSubUrl() {
        if (TextUtils.isEmpty(CountSubUrl)) {
            return getSubUrl() + "/Count";
        }
        return CountSubUrl;
    }

    public String getSyncCol() {
        if (TextUtils.isEmpty(SyncCol)) {
            return "SYST";
        }
        return SyncCol;
    }

    public String getSeqColName() {
        if (TextUtils.isEmpty(SeqColName)) {
            return "SDSQ";
        }
        return SeqColName;
    }

    /**
     * The limit is kept as text and returned unparsed; only a null or empty value becomes "60".
     */
    public String getLimitRowsCount() {
        if (TextUtils.isEmpty(LimitRowsCount)) {
            return "60";
        }
        return LimitRowsCount;
    }


    /**
     * The "MaxID_" prefix is always present. Key "Cust" gives "MaxID_Cust", and no key gives just
     * "MaxID_".
     */
    public String getMaxIDKey() {
        if (TextUtils.isEmpty(MaxIDKey)) {
            return "MaxID_";
        } else {
            return "MaxID_" + MaxIDKey;
        }
    }

    /**
     * Key "Cust" with table "Orders" gives "MaxID_CustOrders", and no key gives "MaxID_Orders". A
     * null TableName is appended as the text "null" by string concatenation.
     */
    public String getNumColName() {

        return getMaxIDKey() + TableName;
    }


    /**
     * Appends one SyncColumn per name and keeps the existing entries, so calling it twice adds
     * duplicates. Columns must not be null.
     */
    public void setColumns(ArrayList<String> columnNames) {

        for (int i = 0; i < columnNames.size(); i++) {
            Columns.add(new SyncColumn(columnNames.get(i)));
        }
    }

    /**
     * Appends to WhereColumn in the same way that setColumns appends to Columns.
     */
    public void setWhereColumn(ArrayList<String> columnNames) {

        for (int i = 0; i < columnNames.size(); i++) {
            WhereColumn.add(new SyncColumn(columnNames.get(i)));
        }
    }

    /**
     * Both constructors start HasL as true. The lists start empty and unset strings stay null
     * until the item's getters resolve them. Every setter returns this for chaining.
     */
    public static class DownloadTableItemBuilder {
        public String SubUrl;
        public String CountSubUrl;
        public String SeqColName;
        public String TableName;
        public String TableTitle;
        public ArrayList<SyncColumn> WhereColumn = new ArrayList<>();
        public String SyncCol;
        public ArrayList<SyncColumn> Columns=new ArrayList<>();
        public String SqlID;
        public ArrayList<PramData> pramData = new ArrayList<>();
        public boolean AddSyncStatus;

        public boolean CheckCIID;
        public String CIID;
        public String BIID;
        public String JTID;
        public String MaxIDKey;


        public boolean CheckCountWhere;
        public String CountWhere;
        public boolean WithDownloadAllRowCount;
        public String LimitRowsCount;
        public DownloadType downloadType;
        public boolean HasL;

        public ArrayList<ColumnStaticValue> columnStaticValue = new ArrayList<>();


        public DownloadTableItemBuilder(String sqlID, String tableName, String tableTitle) {
            this.TableName = tableName;
            this.TableTitle = tableTitle;
            this.SqlID = sqlID;
            HasL = true;
        }

        /**
         * Converts both name lists to SyncColumn lists immediately. The SQL id is the last
         * argument here but the first in the other constructor.
         */
        public DownloadTableItemBuilder(
                String tableName,
                String tableTitle,
                ArrayList<String> whereColumnNames,
                ArrayList<String> columnNames,
                String sqlID) {
            this.TableName = tableName;
            this.TableTitle = tableTitle;
            this.WhereColumn = getSyncColumn(whereColumnNames);
            this.Columns = getSyncColumn(columnNames);
            this.SqlID = sqlID;
            downloadType = DownloadType.ByOneRow;
            HasL = true;

        }

        /**
         * Returns a new list in input order; an empty input gives an empty list, and a null input
         * throws NullPointerException.
         */
        public ArrayList<SyncColumn> getSyncColumn(ArrayList<String> columnNames) {
            ArrayList<SyncColumn> list = new ArrayList<>();
            for (int i = 0; i < columnNames.size(); i++) {
                list.add(new SyncColumn(columnNames.get(i)));
            }

            return list;
        }

        //Optional
        public DownloadTableItemBuilder setDownloadType(DownloadType downloadType) {
            this.downloadType = downloadType;
            return this;
        }

        //Optional
        public DownloadTableItemBuilder setColumnStaticValue(ArrayList<ColumnStaticValue> columnStaticValue) {
            this.columnStaticValue = columnStaticValue;
            return this;
        }

        //Optional
        public DownloadTableItemBuilder setWhereColumn(ArrayList<SyncColumn> WhereColumn) {
            // Replaces the whole list, so any columns set by the constructor are discarded.
            this.WhereColumn = WhereColumn;
            return this;
        }

        //Optional
        public DownloadTableItemBuilder setColumns(ArrayList<SyncColumn> Columns) {
            this.Columns = Columns;
            return this;
        }

        //Optional
        //Default value SubUrl="Sync/DownloadData"
        public DownloadTableItemBuilder setSubUrl(String subUrl) {
            SubUrl = subUrl;
            return this;
        }

        //Optional
        //Default value SeqColName="SDSQ"
        public DownloadTableItemBuilder setSeqColName(String seqColName) {
            SeqColName = seqColName;
            return this;
        }

        //Optional
        //Default value MaxIDKey="MaxID_"
        public DownloadTableItemBuilder setSyncForID(String syncForID) {
            // Stores MaxIDKey, which getMaxIDKey appends after "MaxID_" rather than using in its
            // place.
            MaxIDKey = syncForID;
            return this;
        }

        //Optional
        //Default value SyncCol = "SYST"
        public DownloadTableItemBuilder setSyncCol(String syncCol) {
            SyncCol = syncCol;
            return this;
        }

        //Optional
        //Default value HasL = true
        public DownloadTableItemBuilder setHasL(boolean isHasL) {
            HasL = isHasL;
            return this;
        }

        //Optional
        public DownloadTableItemBuilder setPramData(ArrayList<PramData> pramData) {
            this.pramData = pramData;
            return this;
        }

        //Optional
        public DownloadTableItemBuilder setWithDownloadAllRowCount(boolean WithDownloadAllRowCount, String countWhere) {
            // Sets CheckCountWhere to true whatever countWhere holds, including null or empty.
            CheckCountWhere = true;
            CountWhere = countWhere;
            this.WithDownloadAllRowCount = WithDownloadAllRowCount;
            return this;
        }

        //Optional
        public DownloadTableItemBuilder setWithDownloadAllRowCount(boolean WithDownloadAllRowCount) {
            // Clears the flag but keeps any CountWhere from an earlier call, so whichever overload
            // is called last decides CheckCountWhere.
            CheckCountWhere = false;
            this.WithDownloadAllRowCount = WithDownloadAllRowCount;
            return this;
        }

        //Optional
        public DownloadTableItemBuilder setCountSubUrl(String CountSubUrl) {
            this.CountSubUrl = CountSubUrl;
            return this;
        }

        //Optional
        //Default value AddSyncStatus = false;
        public DownloadTableItemBuilder setAddSyncStatus(boolean AddSyncStatus) {
            this.AddSyncStatus = AddSyncStatus;
            return this;
        }


        //Optional
        public DownloadTableItemBuilder setCheckCIID(String CIID, String BIID, String JTID) {
            // No builder setter clears CheckCIID, so once this is called the flag stays true for
            // this builder.
            this.CheckCIID = true;
            this.CIID = CIID;
            this.BIID = BIID;
            this.JTID = JTID;
            return this;
        }

        //Optional
        //Default value LimitRowsCount = "60"
        public DownloadTableItemBuilder setLimitRowsCount(String LimitRowsCount) {

            this.LimitRowsCount = LimitRowsCount;
            return this;
        }

        /**
         * Arguments are passed by position in the constructor's order, where CountSubUrl comes
         * after CountWhere. A new field must be added here and to the constructor signature in the
         * same position.
         */
        public DownloadTableItem build() {
            return new DownloadTableItem(SubUrl,
                    SeqColName,
                    TableName,
                    TableTitle,
                    WhereColumn,
                    Columns,
                    SqlID,
                    pramData,
                    AddSyncStatus,
                    WithDownloadAllRowCount,
                    CheckCIID,
                    LimitRowsCount,
                    SyncCol,
                    CIID,
                    BIID,
                    JTID,
                    MaxIDKey,
                    columnStaticValue,
                    CheckCountWhere,
                    CountWhere,CountSubUrl,
                    downloadType,
                    HasL);
        }
    }
}
