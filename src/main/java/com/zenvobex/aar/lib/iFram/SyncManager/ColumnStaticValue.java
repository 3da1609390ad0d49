/*
 * Plain pair of a column name and the fixed text to store in it.
 */
package com.zenvobex.aar.lib.iFram.SyncManager;

/**
 * A value written into ColumnName of every downloaded row.
 */
public class ColumnStaticValue {
    public String ColumnName;
    public String Value;
}
