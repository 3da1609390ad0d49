/*
 * Selects row-by-row or bulk download for a DownloadTableItem.
 */
package com.zenvobex.aar.lib.iFram.SyncManager.Download;

public enum DownloadType {
    ByOneRow,
    ByBulk
}
