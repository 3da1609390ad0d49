/*
 * Wraps a caller-supplied SQLiteOpenHelper to run raw queries, inserts, updates, deletes, single
 * statements and multi-step transactions against one writable database. The constructor refuses to
 * build an instance unless License.CheckLicense passes. Every operation first calls open(), which
 * fetches the helper's writable database into the shared db field. Write methods then call Close()
 * to release the connection, while cursor-returning methods leave it open so the caller can still
 * read the cursor. Most failures are caught and logged, then turned into a null cursor, false, -1
 * or an error field instead of being thrown.
 */
package com.zenvobex.aar.lib.internal.iFram;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.zenvobex.aar.lib.iFram.DbTransaction;
import com.zenvobex.aar.lib.iFram.LicenseException;
import com.zenvobex.aar.lib.iFram.SqliteDataManager;
import com.zenvobex.aar.lib.internal.License;

import java.util.ArrayList;

public class SqliteDataManagerImpl extends SqliteDataManager {
    public static final String TAG = "SqliteDataManager";
    public final String DATABASE_NAME;
    /**
     * Stored only by the callback form of ExecStatement, and overwritten on each call.
     */
    onExceptionListener ExceptionListener;
    onExecuteCompleteListener ExecuteCompleteListener;
    private final Context context;
    private SQLiteDatabase db;
    private SQLiteOpenHelper DBHelper;

    public SqliteDataManagerImpl(Context context, String databaseName, SQLiteOpenHelper _DBHelper) throws LicenseException {
        if (!License.CheckLicense(context))
            throw new LicenseException();
        this.context = context;
        this.DATABASE_NAME = databaseName;
        this.DBHelper = _DBHelper;
    }

    /**
     * Called at the start of every operation, and returns this so calls can chain;
     * getWritableDatabase throws SQLException if the database cannot be opened.
     */
    public SqliteDataManagerImpl open() throws SQLException {
        db = DBHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closing the helper also closes db, so a cursor still open from getCursor becomes unreadable;
     * the next open() reopens the database.
     */
    public void Close() {
        DBHelper.close();
    }

    /**
     * The database stays open because the returned cursor reads from it, and the caller must close
     * the cursor; on error the message is shown as a Toast and null is returned.
     */
    public Cursor getCursor(String Query) {
        Cursor cursor = null;
        try {
            open();
            cursor = db.rawQuery(Query, null);
            // Positions on the first row so callers can read at once; on an empty result
            // moveToFirst returns false, but the cursor is still returned.
            if (cursor != null)
                cursor.moveToFirst();
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return cursor;
    }

    /**
     * Unlike the other overloads, this one leaves the cursor before the first row and shows no
     * Toast, so the caller must move it; Args fill the ? placeholders in order.
     */
    public Cursor getCursor(String Query, String[] Args) {
        Cursor cursor = null;
        try {
            open();
            cursor = db.rawQuery(Query, Args);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }

    /**
     * selection is a raw WHERE clause with no bound arguments, and is run with no grouping, having
     * or ordering.
     */
    public Cursor getCursor(String Table, String fields[], String selection) {
        Cursor cursor = null;
        try {
            open();
            cursor = db.query(Table, fields, selection, null, null, null, null);
            if (cursor != null)
                cursor.moveToFirst();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }

    /**
     * Reads the first column of the first row as an int; an empty result makes getInt throw, which
     * lands in the catch and also returns -1.
     */
    public int ExecuteScalar(String Query) {
        Cursor cursor = null;
        try {
            open();
            cursor = db.rawQuery(Query, null);
            cursor.moveToNext();
            return cursor.getInt(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
            return -1;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    public boolean delete(String table, String whereClause) {
        boolean Rs = false;
        try {
            open();
            // True only when at least one row matched; a null whereClause deletes every row.
            Rs = db.delete(table, whereClause, null) > 0;
            Close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Rs;
    }

    public boolean insert(String table, ContentValues values) {
        boolean Rs = false;
        try {
            open();
            // insert returns the new row id, or -1 on failure, so any id above zero counts as
            // success.
            Rs = (db.insert(table, null, values) > 0);
            Close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Rs;

    }

    public boolean update(String table, ContentValues values, String Where) {
        boolean Rs = false;
        try {
            open();
            Rs = db.update(table, values, Where, null) > 0;
            Close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Rs;
    }

    /**
     * Runs one statement without bound arguments and reports true only if execSQL did not throw.
     */
    public boolean execSQL(String Query) {
        boolean Rs = false;
        try {
            open();
            db.execSQL(Query);
            Close();
            Rs = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Rs;
    }

    public boolean ExecSql(String SQL) {
        boolean Rs = false;
        try {
            open();
            db.execSQL(SQL);
            Rs = true;
            Close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Rs;
    }

    /**
     * Reads one blob column through the selection overload and decodes it as a bitmap; a missing
     * row or a null blob gives null, and decodeByteArray also returns null for undecodable bytes.
     */
    public Bitmap getImage(String Table, String Field, String Where) {
        Cursor cursor = getCursor(Table, new String[]{Field}, Where);
        if (cursor != null && cursor.moveToFirst()) {
            byte[] b = cursor.getBlob(0);
            cursor.close();
            return b == null ? null : BitmapFactory.decodeByteArray(b, 0, b.length);
        } else {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * Only SQLException reaches exceptionListener; on success the helper is closed before
     * onExecuteComplete runs.
     */
    public void ExecStatement(String Statement, onExecuteCompleteListener listener, onExceptionListener exceptionListener) {
        try {
            this.ExceptionListener = exceptionListener;
            this.ExecuteCompleteListener = listener;
            open();
            db.execSQL(Statement);
            Close();
            ExecuteCompleteListener.onExecuteComplete();
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
            ExceptionListener.onException(sqlException.getMessage());
        }
    }

    public boolean ExecSQL(String Statement) {
        boolean Rs = false;
        try {
            open();
            db.execSQL(Statement);
            Close();
            Rs = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Rs;
    }

    /**
     * Runs all tasks inside one transaction and stops at the first task that affects no row or has
     * an unknown Mode; setTransactionSuccessful runs only if every task succeeded, so otherwise
     * endTransaction rolls everything back. Example: with insert, an update matching zero rows,
     * then delete, the loop breaks at the update, Rs is false, and the insert is undone.
     */
    public boolean doTransaction(ArrayList<DbTransaction> Tasks) {

        boolean Rs;
        boolean began = false;
        try {
            Rs = false;
            open();
            if (db != null) {
                db.beginTransaction();
                began = true;
                // An empty list never enters the loop, so Rs stays false and the transaction ends
                // unmarked.
                for (int i = 0; i < Tasks.size(); i++) {
                    DbTransaction DbTransaction = Tasks.get(i);

                    // Mode: 1 = insert, 2 = update, 3 = delete
                    if (DbTransaction.Mode == 1) {
                        Rs = this.db.insert(DbTransaction.TableName, null, DbTransaction.contentValues) > 0;
                    } else if (DbTransaction.Mode == 2) {
                        Rs = db.update(DbTransaction.TableName, DbTransaction.contentValues, DbTransaction.Where, null) > 0;
                    } else if (DbTransaction.Mode == 3) {
                        Rs = db.delete(DbTransaction.TableName, DbTransaction.Where, null) > 0;
                    } else
                        Rs = false;
                    if (Rs == false) break;
                }

                if (Rs == true) db.setTransactionSuccessful();
            } else
                Rs = false;

        } finally {
            // began ensures endTransaction runs only after beginTransaction succeeded, and the
            // helper is closed in that same case; exceptions from tasks are not caught, so they
            // propagate after this cleanup.
            if (began) {
                db.endTransaction();
                Close();
            }
        }
        return Rs;
    }

    /**
     * Sets Status to true on success, or puts the SQLException message in Error; other exception
     * types are not caught.
     */
    @Override
    public SqlResponse ExecStatement(String Statement) {
        SqlResponse Response = new SqlResponse();

        try {
            open();
            db.execSQL(Statement);
            Close();
            Response.Status = true;
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
            Response.Error = sqlException.getMessage();
        }

        return Response;
    }


}
