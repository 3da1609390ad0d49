/*
 * Runs UMDownloadManagerImpl against FakeService, whose page method imitates the download service.
 * Rows carry an increasing SDSQ, each request names the last position the client has, and each
 * page holds at most LimitRowsCount rows. The listener turns callbacks into event strings and
 * collects the delivered rows, and rows() prints the local Items table for comparison. The tests
 * cover both download types, the older request format, the saved position, deletions marked with
 * SDTY, retries after bad replies or unstorable pages, a missing network and a background run.
 */
package com.zenvobex.aar.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zenvobex.aar.lib.iFram.SqliteDataManager;
import com.zenvobex.aar.lib.iFram.SyncManager.ColumnStaticValue;
import com.zenvobex.aar.lib.iFram.SyncManager.Download.DownloadTableItem;
import com.zenvobex.aar.lib.iFram.SyncManager.Download.DownloadType;
import com.zenvobex.aar.lib.iFram.SyncManager.Download.UMDownloadManager;
import com.zenvobex.aar.lib.iFram.SyncManager.SyncStatus;
import com.zenvobex.aar.lib.internal.iFram.SyncManager.Download.UMDownloadManagerImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UMDownloadManagerImplTest extends LicensedTest {
    /**
     * The server sends only ID and Name; the expected rows get Shop from the static value and 1 in
     * SYST.
     */
    static final String ITEMS = "create table Items (ID TEXT, Name TEXT, Shop TEXT, SYST TEXT)";
    /**
     * rows() output once server rows 1 Pen, 2 Ink and 3 Cup are stored, giving ID, Name, Shop and
     * SYST for each row.
     */
    static final String THREE_ROWS = "1 Pen S1 1;2 Ink S1 1;3 Cup S1 1;";
    final List<JSONObject> serverRows = new ArrayList<>();
    /**
     * Synchronized because listener callbacks may arrive from a background thread in
     * backgroundRunThatFailsStillEnds.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final List<JSONObject> received = new ArrayList<>();

    /** Answers as the service does: the rows after the position, at most the page size, or their count. */
    String page(String path, JSONObject request) throws Exception {
        // The older format sends its filters as parmData and the page size as RC, while the newer
        // one uses whereCol and L.
        boolean oldVersion = request.has("parmData");
        JSONArray filters = request.getJSONArray(oldVersion ? "parmData" : "whereCol");
        // The Value of the last filter is taken as the position, the last SDSQ the client already
        // has.
        double position = filters.getJSONObject(filters.length() - 1).getDouble("Value");
        JSONArray rows = new JSONArray();
        int limit = request.optInt(oldVersion ? "RC" : "L", Integer.MAX_VALUE), count = 0;
        for (JSONObject row : serverRows) {
            // count grows for every row after the position, even past the limit, so it ends as the
            // full remaining count while rows stops at the limit; for example, SDSQ 1 to 3 with
            // position 0 and limit 2 gives a count of 3 and two rows.
            if (row.getDouble("SDSQ") > position && count++ < limit)
                rows.put(row);
        }
        // A /Count request gets only RowsCount, the full remaining count; a page request gets the
        // page size and the rows as JSON text inside a string.
        JSONObject reply = new JSONObject().put("Status", true).put("RowsCount", path.endsWith("/Count") ? count : rows.length());
        return path.endsWith("/Count") ? reply.toString() : reply.put("JsonDataTable", rows.toString()).toString();
    }

    /** Adds server rows with the next sequence values, each with that value as its ID. */
    void serve(String... names) throws Exception {
        // SDSQ and ID are both the list size plus one, so the third served row has SDSQ 3 and ID
        // 3.
        for (String name : names)
            serverRows.add(new JSONObject().put("SDSQ", serverRows.size() + 1).put("ID", String.valueOf(serverRows.size() + 1)).put("Name", name));
    }

    void serveDeletion(String id) throws Exception {
        // A deletion is a row with SDTY D and only an ID, which the manager is expected to remove
        // locally.
        serverRows.add(new JSONObject().put("SDSQ", serverRows.size() + 1).put("ID", id).put("SDTY", "D"));
    }

    DownloadTableItem item(DownloadType type) {
        ColumnStaticValue shop = new ColumnStaticValue();
        shop.ColumnName = "Shop";
        shop.Value = "S1";
        ArrayList<ColumnStaticValue> staticValues = new ArrayList<>(List.of(shop));
        // Key column ID, columns ID and Name, pages of two rows, sync status on, and Shop fixed to
        // S1.
        return new DownloadTableItem.DownloadTableItemBuilder("Items", "Items", new ArrayList<>(List.of("ID")), new ArrayList<>(List.of("ID", "Name")), "1")
                .setDownloadType(type).setLimitRowsCount("2").setAddSyncStatus(true).setColumnStaticValue(staticValues).build();
    }

    UMDownloadManager manager(boolean oldVersion, SqliteDataManager db, FakeService service, DownloadTableItem item, boolean saveToDb) throws Exception {
        UMDownloadManager manager = new UMDownloadManagerImpl(oldVersion, context, db, service.url(), "demo", "pw", new ArrayList<>(List.of(item)), saveToDb);
        manager.setDownloadManagerListener(new UMDownloadManager.DownloadManagerListener() {
            public void onFinish(ArrayList<DownloadTableItem> items) {
                events.add("finish");
            }

            public void onException(DownloadTableItem item, String message) {
                events.add("exception " + message);
            }

            public void onCompleteDownloadJsonDataTable(DownloadTableItem item, JSONArray rows) {
                for (int i = 0; i < rows.length(); i++)
                    received.add(rows.optJSONObject(i));
            }

            public void onComplete(DownloadTableItem item, SyncStatus status, String title, String message, double all, double done) {
                events.add(status + " " + message);
            }

            public void onComplete(SyncStatus status, String message) {
                // This throws off the main thread, so an overall status is recorded only when it
                // is delivered on the main thread.
                touchViews();
                events.add(status.toString());
            }
        });
        return manager;
    }

    static String rows(SqliteDataManager db) {
        StringBuilder text = new StringBuilder();
        Cursor cursor = db.getCursor("select ID, Name, Shop, SYST from Items order by ID, Name");
        // Reads the first row before moving on, which relies on getCursor's cursor starting on row
        // one; an empty table gives an empty string.
        for (boolean more = cursor.getCount() > 0; more; more = cursor.moveToNext())
            text.append(cursor.getString(0)).append(' ').append(cursor.getString(1)).append(' ').append(cursor.getString(2)).append(' ').append(cursor.getString(3)).append(';');
        cursor.close();
        return text.toString();
    }

    @Test
    public void byOneRowUpsertsDeletesAndKeepsPosition() throws Exception {
        // Local rows 1 and 9 exist; the server sends new values for 1, a new row 2, and a deletion
        // of 9 at SDSQ 3.
        SqliteDataManager db = openDb(ITEMS, "insert into Items values ('1', 'Old', null, '0')", "insert into Items values ('9', 'Gone', null, '0')");
        serve("Pen", "Ink");
        serveDeletion("9");
        List<Intent> broadcasts = receive("DownloadManagerKey");
        try (FakeService service = new FakeService(this::page)) {
            UMDownloadManager manager = manager(false, db, service, item(DownloadType.ByOneRow), true);
            manager.Start();
            // Row 1 was replaced instead of duplicated and row 9 removed, and both stored rows got
            // Shop and SYST.
            assertEquals("1 Pen S1 1;2 Ink S1 1;", rows(db));
            // The saved position is the highest SDSQ handled, the deletion at 3.
            assertEquals("3", manager.getSyncSettingValue("MaxID_Items"));
            assertEquals(3, service.requests.size());
            // Compared exactly, spacing included.
            assertEquals("Order  by SDSQ", service.requests.get(0).getString("Order"));
        }
        // The overall status is reported before onFinish.
        assertEquals(List.of("STATUS_End", "finish"), events.subList(events.size() - 2, events.size()));
        // Delivers the pending local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // The last broadcast carries the final status as its resultCode extra.
        assertEquals(SyncStatus.STATUS_End, last.getSerializableExtra("resultCode"));
        assertEquals(1, broadcasts.get(0).getIntExtra("Type", 0));
    }

    @Test
    public void byBulkInsertsEachPageAndCountsServerRows() throws Exception {
        SqliteDataManager db = openDb(ITEMS);
        serve("Pen", "Ink", "Cup");
        DownloadTableItem item = item(DownloadType.ByBulk);
        item.WithDownloadAllRowCount = true;
        try (FakeService service = new FakeService(this::page)) {
            manager(false, db, service, item, true).Start();
            // With WithDownloadAllRowCount set, the first call asks the Count path for the total
            // before any page.
            assertEquals("/Sync/DownloadData/Count", service.paths.get(0));
        }
        assertEquals(THREE_ROWS, rows(db));
        // page answered the count request with all three rows, and the progress text is expected
        // to reach (%100).
        assertEquals(3, item.AllServerRowsCount);
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.contains("(%100)")));
    }

    @Test
    public void byBulkReplacesUpdatedRowsAndRemovesDeletedOnes() throws Exception {
        // The same rows as the one-row test plus a third server row; the bulk path must also
        // replace row 1 and remove row 9.
        SqliteDataManager db = openDb(ITEMS, "insert into Items values ('1', 'Old', null, '0')", "insert into Items values ('9', 'Gone', null, '0')");
        serve("Pen", "Ink", "Cup");
        serveDeletion("9");
        try (FakeService service = new FakeService(this::page)) {
            manager(false, db, service, item(DownloadType.ByBulk), true).Start();
        }
        assertEquals(THREE_ROWS, rows(db));
    }

    @Test
    public void laterRunFetchesOnlyNewRows() throws Exception {
        SqliteDataManager db = openDb(ITEMS);
        serve("Pen", "Ink");
        try (FakeService service = new FakeService(this::page)) {
            manager(false, db, service, item(DownloadType.ByBulk), true).Start();
            serve("Cup");
            received.clear();
            int before = service.requests.size();
            manager(false, db, service, item(DownloadType.ByBulk), true).Start();
            // The second manager starts from the position the first run saved, 2, so it asks only
            // for the rows after it.
            assertEquals("2", service.requests.get(before).getJSONArray("whereCol").getJSONObject(0).getString("Value"));
        }
        // received was cleared between the runs, so only Cup arrived the second time.
        assertEquals(1, received.size());
        assertEquals(THREE_ROWS, rows(db));
    }

    @Test
    public void withoutSaveToDbRowsOnlyReachTheListener() throws Exception {
        SqliteDataManager db = openDb(ITEMS);
        serve("Pen", "Ink", "Cup");
        try (FakeService service = new FakeService(this::page)) {
            UMDownloadManager manager = manager(false, db, service, item(DownloadType.ByOneRow), false);
            manager.Start();
            // Without saving, one page of two rows reaches the listener and the run stops after
            // that single request; no position is saved, so the setting reads as empty.
            assertEquals(1, service.requests.size());
            assertEquals("", manager.getSyncSettingValue("MaxID_Items"));
        }
        assertEquals(2, received.size());
        assertEquals("", rows(db));
    }

    @Test
    public void oldVersionAsksWithOlderParameterNames() throws Exception {
        SqliteDataManager db = openDb(ITEMS);
        serve("Pen", "Ink", "Cup");
        try (FakeService service = new FakeService(this::page)) {
            manager(true, db, service, item(DownloadType.ByOneRow), true).Start();
            // The second request, sent after a page of two, must carry position 2 as the @SDSQ
            // filter in parmData.
            JSONObject request = service.requests.get(1);
            assertEquals("@SDSQ", request.getJSONArray("parmData").getJSONObject(0).getString("Name"));
            assertEquals("2", request.getJSONArray("parmData").getJSONObject(0).getString("Value"));
            assertFalse(request.has("whereCol"));
        }
        assertEquals(THREE_ROWS, rows(db));
    }

    @Test
    public void failedRepliesAreRetriedThenTheRunEnds() throws Exception {
        SqliteDataManager db = openDb(ITEMS);
        // An error text, an empty body and a reply without JsonDataTable are each expected to
        // count as a failed page.
        for (String reply : List.of("Exception: server down", "", "{\"Status\":true,\"RowsCount\":2}")) {
            events.clear();
            try (FakeService service = new FakeService((path, request) -> reply)) {
                manager(false, db, service, item(DownloadType.ByOneRow), true).Start();
                // Each bad reply is retried up to five requests in all, and then the run ends with
                // STATUS_End and onFinish.
                assertEquals(5, service.requests.size());
            }
            // Only the error text is counted: it reaches onException once for each of the five
            // attempts.
            assertEquals(reply.startsWith("Exception") ? 5 : 0, events.stream().filter(e -> e.equals("exception Exception: server down")).count());
            assertEquals(List.of("STATUS_End", "finish"), events.subList(events.size() - 2, events.size()));
        }
        assertEquals("", rows(db));
    }

    @Test
    public void noNetworkEndsTheRunAtOnce() throws Exception {
        // Robolectric's ConnectivityManager shadow reports no active network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try (FakeService service = new FakeService(this::page)) {
            manager(false, openDb(ITEMS), service, item(DownloadType.ByOneRow), true).Start();
            assertEquals(0, service.requests.size());
        }
        // Only STATUS_NoInternet is reported, with no request, no per-table event and no onFinish.
        assertEquals(List.of("STATUS_NoInternet"), events);
    }

    @Test
    public void byBulkKeyOfTwoColumnsReplacesOnlyItsOwnRows() throws Exception {
        SqliteDataManager db = openDb(ITEMS, "insert into Items values ('1', 'Ink', 'S1', '1')", "insert into Items values ('2', 'Pen', 'S1', '1')");
        serve("Pen", "Ink");
        DownloadTableItem item = item(DownloadType.ByBulk);
        // Adds Name to the key, so a local row is replaced only when both ID and Name match.
        item.setWhereColumn(new ArrayList<>(List.of("Name")));
        try (FakeService service = new FakeService(this::page)) {
            manager(false, db, service, item, true).Start();
        }
        // Local rows 1 Ink and 2 Pen match neither server pair (1 Pen, 2 Ink), so all four rows
        // remain side by side.
        assertEquals("1 Ink S1 1;1 Pen S1 1;2 Ink S1 1;2 Pen S1 1;", rows(db));
    }

    @Test
    public void pagesThatCannotBeStoredAreRetriedThenTheRunEnds() throws Exception {
        // The table lacks Name and Shop, so no page can be stored.
        SqliteDataManager db = openDb("create table Items (ID TEXT, SYST TEXT)");
        serve("Pen", "Ink");
        // Every download type must retry an unstorable page up to five requests and then end.
        for (DownloadType type : DownloadType.values()) {
            events.clear();
            try (FakeService service = new FakeService(this::page)) {
                manager(false, db, service, item(type), true).Start();
                assertEquals(5, service.requests.size());
            }
            assertEquals(List.of("STATUS_End", "finish"), events.subList(events.size() - 2, events.size()));
        }
    }

    @Test
    public void backgroundRunThatFailsStillEnds() throws Exception {
        try (FakeService service = new FakeService(this::page)) {
            manager(false, openDb(ITEMS), service, item(DownloadType.ByOneRow), true).StartInBackground();
            // Waits up to five seconds for the overall status, which the listener records only on
            // the main thread.
            idleUntil(() -> events.contains("STATUS_End"));
        }
        assertEquals("STATUS_End", events.get(events.size() - 1));
        // The run ends with STATUS_End but without onFinish.
        assertFalse(events.contains("finish"));
    }
}
