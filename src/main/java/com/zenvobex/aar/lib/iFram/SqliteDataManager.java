/*
 * Abstract database API offering raw queries with or without bound arguments, and table-level
 * insert, update and delete filtered by a where text. It also runs statements whose outcome is
 * returned as a SqlResponse holding Status and an Error message. The listener interfaces let
 * callback-style calls report completion or an error message.
 */
package com.zenvobex.aar.lib.iFram;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The app's local database, as the session and sync managers use it.
 */
public abstract class SqliteDataManager {

    public abstract Cursor getCursor(String Query);

    public abstract Cursor getCursor(String Query, String[] Args);

    public abstract int ExecuteScalar(String Query);

    public abstract boolean insert(String table, ContentValues values);

    public abstract boolean update(String table, ContentValues values, String Where);

    public abstract boolean delete(String table, String whereClause);

    public abstract boolean ExecSQL(String Statement);

    public abstract SqlResponse ExecStatement(String Statement);

    public static class SqlResponse {
        public boolean Status;
        public String Error;
    }

    public interface onExceptionListener {
        void onException(String Message);
    }

    public interface onExecuteCompleteListener {
        void onExecuteComplete();
    }
}
