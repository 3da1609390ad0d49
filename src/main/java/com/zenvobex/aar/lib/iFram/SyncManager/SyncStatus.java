/*
 * Outcome codes passed to the download and upload listeners and to the broadcasts.
 */
package com.zenvobex.aar.lib.iFram.SyncManager;

public enum SyncStatus {
    STATUS_NoInternet,
    STATUS_End,
    STATUS_NoData,
    STATUS_Update,
    STATUS_FINISHED
}
