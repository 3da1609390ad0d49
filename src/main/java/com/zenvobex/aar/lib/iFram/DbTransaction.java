/*
 * Plain public-field holder for one write; Where selects the rows for an update or a delete, and a
 * delete passes no contentValues.
 */
package com.zenvobex.aar.lib.iFram;

import android.content.ContentValues;

/**
 * One task of SqliteDataManagerImpl.doTransaction. Mode: 1 = insert, 2 = update, 3 = delete.
 */
public class DbTransaction {
    public int Mode;
    public String TableName;
    public ContentValues contentValues;
    public String Where;
}
