/*
 * Abstract download manager: the caller sets a listener first, then calls Start, which the tests
 * expect to finish before returning, or StartInBackground. The listener hears per-table progress
 * and errors, each downloaded page as a JSONArray and an overall status, and then gets the item
 * list through onFinish. Sync settings are saved and read back by key.
 */
package com.zenvobex.aar.lib.iFram.SyncManager.Download;

import com.zenvobex.aar.lib.iFram.SyncManager.SyncStatus;

import java.util.ArrayList;

import org.json.JSONArray;

public abstract class UMDownloadManager {

    public abstract void setDownloadManagerListener(DownloadManagerListener myHandler);

    public abstract void Start();

    public abstract void StartInBackground();

    public abstract String getSyncSettingValue(String Key);

    public abstract boolean SaveSyncSetting(String Key, String Value);

    public interface DownloadManagerListener {
        void onFinish(ArrayList<DownloadTableItem> items);

        void onException(DownloadTableItem item, String Message);

        void onCompleteDownloadJsonDataTable(DownloadTableItem item, JSONArray jsonArray);

        void onComplete(DownloadTableItem item, SyncStatus status, String Title, String Message, double AllRowsCount, double DownloadRowsCount);

        void onComplete(SyncStatus status, String Message);
    }
}
