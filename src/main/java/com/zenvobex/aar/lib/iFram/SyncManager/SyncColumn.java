/*
 * Both names start out equal but are public and can be set apart; Values starts as an empty list
 * ready to be filled.
 */
package com.zenvobex.aar.lib.iFram.SyncManager;

import java.util.ArrayList;

/**
 * A column synced under the same name locally and on the server. Values collects the key values
 * of a bulk page.
 */
public class SyncColumn {
    public String LocalColumn;
    public String ServerColumn;
    public ArrayList<String> Values = new ArrayList<>();

    public SyncColumn(String name) {
        LocalColumn = name;
        ServerColumn = name;
    }
}
