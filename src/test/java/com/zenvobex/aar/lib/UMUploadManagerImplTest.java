/*
 * Tests the upload manager, which sends the unsynced rows of a local Orders table to a fake HTTP
 * service and writes the service's replies back into the database. Each test builds a database
 * with openDb from the ORDERS schema and the insert statements made by order(), and describes the
 * table with an UploadTableItem. It then runs a manager built by manager(), whose listener records
 * every callback as text in the shared events list. FakeService answers with store or with a fixed
 * text and keeps the paths and request bodies it received. The tests check those requests, partly
 * through sent(), and the table state afterwards through column(). JUnit creates a new instance
 * for each test method, so every test starts with an empty events list.
 */
package com.zenvobex.aar.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.zenvobex.aar.lib.iFram.SqliteDataManager;
import com.zenvobex.aar.lib.iFram.SyncManager.SyncStatus;
import com.zenvobex.aar.lib.iFram.SyncManager.Upload.UMUploadManager;
import com.zenvobex.aar.lib.iFram.SyncManager.Upload.UploadTableItem;
import com.zenvobex.aar.lib.internal.iFram.SyncManager.Upload.UMUploadManagerImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UMUploadManagerImplTest extends LicensedTest {
    /**
     * The tests show how SYST is used: rows with '0' are uploaded and set to '1', and rows already
     * at '1' are skipped. order() leaves HAS_ERR and ERRMSG null, so a test can see which rows the
     * manager marked.
     */
    static final String ORDERS = "create table Orders (OID TEXT, GUID TEXT, Name TEXT, OrderDate TEXT, SYST TEXT, HAS_ERR TEXT, ERRMSG TEXT)";
    /**
     * The list is synchronized because the background test reads events while the manager's
     * callbacks may arrive from another thread.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * Values are pasted between single quotes without escaping, so callers pass only plain words.
     * The fixed date is in day/month/year form, which matches the dd/MM/yyyy format the first test
     * expects.
     */
    static String order(String guid, String name, String syst) {
        return "insert into Orders (OID, GUID, Name, OrderDate, SYST) values ('0', '" + guid + "', '" + name + "', '15/12/2026', '" + syst + "')";
    }

    /** Answers as the service does: every row stored with a new PK, but a row named "bad" refused. */
    static String store(String path, JSONObject request) throws Exception {
        JSONArray rows = request.getJSONArray("dataTable"), uploaded = new JSONArray(), err = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Name is read with getString, so every uploaded row must carry a Name column. A
            // refused row goes to err with its GUID and message. Any other row goes to
            // uploadedRows with the PK "P-" plus its GUID, so g1 gets P-g1.
            if (row.getString("Name").equals("bad"))
                err.put(new JSONObject().put("GUID", row.getString("GUID")).put("MSG", "Bad row"));
            else
                uploaded.put(new JSONObject().put("GUID", row.getString("GUID")).put("PK", "P-" + row.getString("GUID")));
        }
        // HasErr is true only when at least one row was refused; Status is true in every reply.
        return new JSONObject().put("Status", true).put("HasErr", err.length() > 0).put("err", err).put("uploadedRows", uploaded).toString();
    }

    UMUploadManager manager(SqliteDataManager db, FakeService service, UploadTableItem... items) throws Exception {
        // The user name "demo" comes back as UserName in the first test's request. The items are
        // copied into an ArrayList because the constructor takes one.
        UMUploadManager manager = new UMUploadManagerImpl(context, db, service.url(), "demo", "pw", new ArrayList<>(List.of(items)));
        manager.setUploadManagerListener(new UMUploadManager.UploadManagerListener() {
            public void onFinish(ArrayList<UploadTableItem> items) {
                events.add("finish");
            }

            public void onException(UploadTableItem item, String message) {
                events.add("exception " + message);
            }

            // A per-table completion is recorded as its status followed by the message, for
            // example the NoData entry in the empty-table test.
            public void onComplete(UploadTableItem item, SyncStatus status, String title, String message, double all, double done) {
                events.add(status + " " + message);
            }

            // The run-level completion records only the status name, which is the "STATUS_End"
            // entry the tests expect just before "finish".
            public void onComplete(SyncStatus status, String message) {
                touchViews();
                events.add(status.toString());
            }
        });
        return manager;
    }

    static String column(SqliteDataManager db, String column) {
        StringBuilder text = new StringBuilder();
        // Rows are ordered by GUID, so g1 always comes first and the joined text is stable.
        Cursor cursor = db.getCursor("select " + column + " from Orders order by GUID");
        // The first getString happens before any moveToNext, so the cursor must already be on its
        // first row. An empty result gives "". A null cell appends the text "null", which is why
        // HAS_ERR reads "null;1;null;".
        for (boolean more = cursor.getCount() > 0; more; more = cursor.moveToNext())
            text.append(cursor.getString(0)).append(';');
        cursor.close();
        return text.toString();
    }

    static int sent(FakeService service, String guid) {
        // Each recorded request counts once, however often the GUID appears in it. The quotes keep
        // "g1" from matching "g10" or "P-g1".
        return (int) service.requests.stream().filter(r -> r.toString().contains("\"" + guid + "\"")).count();
    }

    @Test
    public void unsyncedRowsGoUpInBatches() throws Exception {
        // Four rows are inserted, but g4 is already synced, so three rows are pending.
        SqliteDataManager db = openDb(ORDERS, order("g1", "A", "0"), order("g2", "B", "0"), order("g3", "C", "0"), order("g4", "D", "1"));
        UploadTableItem item = new UploadTableItem.UploadTableItemBuilder("Orders", "Orders", null).setDateColumns(new ArrayList<>(List.of("OrderDate"))).build();
        // With a limit of 2 and three pending rows, the manager sends one batch of 2 and one of 1,
        // which gives the two UploadData paths asserted below.
        item.LimitRowsCount = "2";
        List<Intent> broadcasts = receive("UploadManagerKey");
        try (FakeService service = new FakeService(UMUploadManagerImplTest::store)) {
            manager(db, service, item).Start();
            assertEquals(List.of("/Sync/UploadData", "/Sync/UploadData"), service.paths);
            JSONObject request = service.requests.get(0);
            // GUID, SUID and HasPK 0 are what the item sends when the builder is given no such
            // settings; demo is the user name from manager().
            assertEquals("Orders|GUID|SUID|0|demo", String.join("|", request.getString("TableName"), request.getString("GUIDColName"), request.getString("UIDKey"), request.getString("HasPK"), request.getString("UserName")));
            assertEquals(2, request.getJSONArray("dataTable").length());
            assertEquals("15/12/2026", request.getJSONArray("dataTable").getJSONObject(0).getString("OrderDate"));
            // The date column set with setDateColumns is sent with the format dd/MM/yyyy, and its
            // value is passed on unchanged.
            assertEquals("dd/MM/yyyy", request.getJSONArray("dateTimeColumn").getJSONObject(0).getString("Format"));
            assertEquals(0, sent(service, "g4"));
        }
        // All four rows end synced, g4 because it already was. OID stays '0' because HasPK is off,
        // so the PKs in the reply are not written back.
        assertEquals("1;1;1;1;", column(db, "SYST"));
        assertEquals("0;0;0;0;", column(db, "OID"));
        // Three rows were uploaded (2 + 1); g4 is not counted.
        assertEquals(3, item.UploadedRowsCount);
        assertEquals(List.of("STATUS_End", "finish"), events.subList(events.size() - 2, events.size()));
        // The main looper runs its queued work before the last broadcast is read, so the
        // STATUS_End broadcast can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SyncStatus.STATUS_End, broadcasts.get(broadcasts.size() - 1).getSerializableExtra("resultCode"));
    }

    @Test
    public void serverKeysReplaceLocalOnesWithHasPK() throws Exception {
        SqliteDataManager db = openDb(ORDERS, order("g1", "A", "0"), order("g2", "B", "0"));
        // With HasPK "1" and PK "OID", the request names OID as the key, and the keys in the reply
        // replace the local ones.
        UploadTableItem item = new UploadTableItem.UploadTableItemBuilder("Orders", "Orders", null).setHasPK("1").setPK("OID").build();
        try (FakeService service = new FakeService(UMUploadManagerImplTest::store)) {
            manager(db, service, item).Start();
            assertEquals("OID", service.requests.get(0).getString("PK"));
            // No date columns were set, so the request has no dateTimeColumn entry at all.
            assertFalse(service.requests.get(0).has("dateTimeColumn"));
        }
        assertEquals("P-g1;P-g2;", column(db, "OID"));
    }

    @Test
    public void refusedRowsAreMarkedAndNotSentAgain() throws Exception {
        SqliteDataManager db = openDb(ORDERS, order("g1", "A", "0"), order("g2", "bad", "0"), order("g3", "C", "0"));
        // setSaveUploadError is on, so the error from the reply is written into the refused row.
        UploadTableItem item = new UploadTableItem.UploadTableItemBuilder("Orders", "Orders", null).setSaveUploadError(true).build();
        try (FakeService service = new FakeService(UMUploadManagerImplTest::store)) {
            manager(db, service, item).Start();
            // g2 is refused once and then not sent again in the same run.
            assertEquals(1, sent(service, "g2"));
        }
        // Only g2 stays unsynced, and it is the only row given HAS_ERR '1' and the service's
        // message.
        assertEquals("1;0;1;", column(db, "SYST"));
        assertEquals("null;1;null;", column(db, "HAS_ERR"));
        assertEquals("null;Bad row;null;", column(db, "ERRMSG"));
    }

    @Test
    public void rowsCarryTheirDetailRows() throws Exception {
        SqliteDataManager db = openDb(ORDERS, order("g1", "A", "0"), order("g2", "B", "0"),
                "create table OrderLines (LineGUID TEXT, OrderGUID TEXT, Qty TEXT, SYST TEXT)",
                "insert into OrderLines values ('l1', 'g1', '2', '0'), ('l2', 'g1', '3', '0'), ('l3', 'g1', '4', '1'), ('l4', 'g2', '5', '0')");
        // As the assertions show, each order is sent with a Lines array of its OrderLines rows
        // matched on OrderGUID. l3 is left out by the SYST filter, and only LineGUID and Qty are
        // sent.
        UploadTableItem item = new UploadTableItem.UploadTableItemBuilder("Orders", "Orders", null)
                .setUploadWithTableDetails("OrderLines", "Lines", "SYST<>'1'", "LineGUID", "OrderGUID", "GUID", "LineGUID, Qty").build();
        try (FakeService service = new FakeService(UMUploadManagerImplTest::store)) {
            manager(db, service, item).Start();
            JSONArray rows = service.requests.get(0).getJSONArray("dataTable");
            assertEquals("[{\"LineGUID\":\"l1\",\"Qty\":\"2\"},{\"LineGUID\":\"l2\",\"Qty\":\"3\"}]", rows.getJSONObject(0).getJSONArray("Lines").toString());
            assertEquals("[{\"LineGUID\":\"l4\",\"Qty\":\"5\"}]", rows.getJSONObject(1).getJSONArray("Lines").toString());
        }
        // Only the Orders rows are checked here; the sync state of the OrderLines rows is not
        // asserted.
        assertEquals("1;1;", column(db, "SYST"));
    }

    @Test
    public void tableWithNothingToUploadSendsNothing() throws Exception {
        // The only row is already synced, so there is nothing to upload.
        SqliteDataManager db = openDb(ORDERS, order("g1", "A", "1"));
        try (FakeService service = new FakeService(UMUploadManagerImplTest::store)) {
            manager(db, service, new UploadTableItem.UploadTableItemBuilder("Orders", "Orders", null).build()).Start();
            assertEquals(0, service.requests.size());
        }
        // The whole event list is compared. The run reports NoData with the AllDataUploadForTable
        // text, then End and finish, and no exception or data status.
        assertEquals(List.of("STATUS_NoData " + context.getString(com.zenvobex.hamdilib.R.string.AllDataUploadForTable), "STATUS_End", "finish"), events);
    }

    @Test
    public void exceptionReplyIsReportedAndRetried() throws Exception {
        SqliteDataManager db = openDb(ORDERS, order("g1", "A", "0"));
        // Every reply is the same exception text, so no batch ever succeeds.
        try (FakeService service = new FakeService((path, request) -> "Exception: server down")) {
            manager(db, service, new UploadTableItem.UploadTableItemBuilder("Orders", "Orders", null).build()).Start();
            // The single row is sent five times, and each attempt reports the reply text through
            // onException.
            assertEquals(5, service.requests.size());
        }
        assertEquals(5, events.stream().filter(e -> e.equals("exception Exception: server down")).count());
        // The row stays unsynced, yet the run still ends with STATUS_End and finish.
        assertEquals("0;", column(db, "SYST"));
        assertEquals(List.of("STATUS_End", "finish"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void backgroundRunThatFailsStillEnds() throws Exception {
        try (FakeService service = new FakeService(UMUploadManagerImplTest::store)) {
            // The table is created empty and no upload items are given, and the run is started
            // with StartInBackground. idleUntil keeps waiting until the first event arrives.
            manager(openDb(ORDERS), service).StartInBackground();
            idleUntil(() -> !events.isEmpty());
        }
        // Only the run-level STATUS_End is recorded here, with no "finish" event.
        assertEquals(List.of("STATUS_End"), events);
    }
}
