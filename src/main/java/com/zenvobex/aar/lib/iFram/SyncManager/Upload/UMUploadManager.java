/*
 * Abstract upload manager shaped like the download side: set the listener, then call Start or
 * StartInBackground. The listener gets per-table results with total and uploaded row counts,
 * per-table errors, an overall status, and the finished item list.
 */
package com.zenvobex.aar.lib.iFram.SyncManager.Upload;

import com.zenvobex.aar.lib.iFram.SyncManager.SyncStatus;

import java.util.ArrayList;

public abstract class UMUploadManager {

    public abstract void setUploadManagerListener(UploadManagerListener Handler);

    public abstract void Start();

    public abstract void StartInBackground();

    public interface UploadManagerListener {
        void onFinish(ArrayList<UploadTableItem> items);

        void onException(UploadTableItem item, String Message);

        void onComplete(UploadTableItem item, SyncStatus status, String Title, String Message, double AllRowsCount, double UploadRowsCount);

        void onComplete(SyncStatus status, String Message);
    }
}
