/*
 * Drives SqliteDataManagerImpl through an Items table: plain writes and reads, the callback and
 * SqlResponse forms of ExecStatement, blob images decoded as Bitmaps, and doTransaction's
 * all-or-nothing batches. Update and delete are expected to report false when no row matches, and
 * errors come back as false, -1 or a message.
 */
package com.zenvobex.aar.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.zenvobex.aar.lib.iFram.DbTransaction;
import com.zenvobex.aar.lib.iFram.SqliteDataManager;
import com.zenvobex.aar.lib.internal.iFram.SqliteDataManagerImpl;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SqliteDataManagerImplTest extends LicensedTest {
    /**
     * Name is NOT NULL, so an insert without it fails in badSqlIsReported.
     */
    static final String ITEMS = "create table Items (ID INTEGER PRIMARY KEY, Name TEXT NOT NULL, Image BLOB)";

    static ContentValues item(int id, String name) {
        ContentValues values = new ContentValues();
        values.put("ID", id);
        values.put("Name", name);
        return values;
    }

    /**
     * Every task targets Items; a delete passes null values and only its where text.
     */
    static DbTransaction task(int mode, ContentValues values, String where) {
        DbTransaction task = new DbTransaction();
        task.Mode = mode;
        task.TableName = "Items";
        task.contentValues = values;
        task.Where = where;
        return task;
    }

    @Test
    public void appReadsAndWritesItsDatabase() throws Exception {
        SqliteDataManagerImpl db = openDb(ITEMS);
        assertTrue(db.insert("Items", item(1, "Pen")));
        assertTrue(db.insert("Items", item(2, "Ink")));
        assertTrue(db.update("Items", item(1, "Red pen"), "ID=1"));
        // No row has ID 9, so update is expected to report false instead of succeeding with zero
        // rows.
        assertFalse(db.update("Items", item(9, "None"), "ID=9"));
        assertTrue(db.delete("Items", "ID=2"));
        // Deleting the same row a second time matches nothing and also gives false.
        assertFalse(db.delete("Items", "ID=2"));
        assertTrue(db.execSQL("insert into Items (ID, Name) values (3, 'Cup')"));
        // execSQL, ExecSql and ExecSQL are separate methods, and each is expected to return true
        // on success.
        assertTrue(db.ExecSql("insert into Items (ID, Name) values (4, 'Mug')"));
        assertTrue(db.ExecSQL("delete from Items where ID=4"));
        // Rows 1 (renamed) and 3 remain, because rows 2 and 4 were deleted, so the count is 2.
        assertEquals(2, db.ExecuteScalar("select count(*) from Items"));

        Cursor cursor = db.getCursor("select Name from Items order by ID");
        // getCursor hands back a cursor already on its first row, since no moveToFirst is called
        // before reading.
        assertEquals("Red pen", cursor.getString(0));
        cursor.close();
        cursor = db.getCursor("Items", new String[]{"Name"}, "ID=3");
        assertEquals("Cup", cursor.getString(0));
        cursor.close();

        boolean[] completed = {false};
        db.ExecStatement("update Items set Name='Big cup' where ID=3", () -> completed[0] = true, message -> { });
        // The flag is checked straight after the call, so the completion listener must run before
        // ExecStatement returns.
        assertTrue(completed[0]);
        assertTrue(db.ExecStatement("delete from Items where ID=3").Status);
        assertEquals(1, db.ExecuteScalar("select count(*) from Items"));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues image = new ContentValues();
        image.put("Image", png.toByteArray());
        // A 4 by 3 PNG stored as a blob must decode back to the same size.
        db.update("Items", image, "ID=1");
        Bitmap bitmap = db.getImage("Items", "Image", "ID=1");
        assertEquals(4, bitmap.getWidth());
        assertEquals(3, bitmap.getHeight());
    }

    @Test
    public void transactionAsFirstCallKeepsAllTasks() throws Exception {
        SqliteDataManagerImpl db = openDb(ITEMS, "insert into Items (ID, Name) values (1, 'Pen')");
        // Starting from row 1, the tasks insert 2, rename 1, delete 2 and insert 3, which leaves
        // rows 1 (Red pen) and 3, a count of 2.
        List<DbTransaction> tasks = List.of(task(1, item(2, "Ink"), null), task(2, item(1, "Red pen"), "ID=1"), task(3, null, "ID=2"), task(1, item(3, "Cup"), null));
        assertTrue(db.doTransaction(new ArrayList<>(tasks)));
        assertEquals(2, db.ExecuteScalar("select count(*) from Items"));
        assertEquals(1, db.ExecuteScalar("select count(*) from Items where Name='Red pen'"));
    }

    @Test
    public void transactionKeepsNothingWhenOneTaskFails() throws Exception {
        SqliteDataManagerImpl db = openDb(ITEMS);
        assertTrue(db.insert("Items", item(1, "Pen")));
        // Deleting ID 99 matches no row and counts as a failed task, so the insert of 2 and the
        // rename of 1 are rolled back.
        List<DbTransaction> tasks = List.of(task(1, item(2, "Ink"), null), task(2, item(1, "Red pen"), "ID=1"), task(3, null, "ID=99"));
        assertFalse(db.doTransaction(new ArrayList<>(tasks)));
        assertEquals(1, db.ExecuteScalar("select count(*) from Items"));
        assertEquals(1, db.ExecuteScalar("select count(*) from Items where Name='Pen'"));
    }

    @Test
    public void badSqlIsReported() throws Exception {
        SqliteDataManagerImpl db = openDb(ITEMS);
        String[] error = {null};
        // The error listener should receive the SQLite message naming the missing table; if the
        // completion listener ran instead, the text would read completed and the check would fail
        // showing it.
        db.ExecStatement("insert into Nowhere values (1)", () -> error[0] = "completed", message -> error[0] = message);
        assertTrue(error[0], error[0].contains("Nowhere"));
        SqliteDataManager.SqlResponse response = db.ExecStatement("insert into Items (ID) values (1)");
        assertFalse(response.Status);
        assertTrue(response.Error, response.Error.contains("NOT NULL"));
        // ExecuteScalar signals a failed query with -1, and ExecSQL signals a failed statement
        // with false.
        assertEquals(-1, db.ExecuteScalar("select count(*) from Nowhere"));
        assertFalse(db.ExecSQL("drop table Nowhere"));
    }

    @Test
    public void imageOfNoRowOrNoImageIsNull() throws Exception {
        SqliteDataManagerImpl db = openDb(ITEMS);
        assertTrue(db.insert("Items", item(1, "Pen")));
        assertNull(db.getImage("Items", "Image", "ID=2"));
        // Row 1 exists but its Image is null, which must also give null.
        assertNull(db.getImage("Items", "Image", "ID=1"));
    }
}
