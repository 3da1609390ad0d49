/*
 * Stand-in for the app's sync web service, which is not to be had here. A small HTTP server on
 * this machine that answers the library's download, count and upload requests from the users,
 * queries (ID to table) and tables of a JSON data file. Uploaded rows are kept in memory while it
 * runs, so a later download from the same table sees them.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SyncServer {
    private final JSONObject data;

    SyncServer(JSONObject data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        SyncServer server = new SyncServer(new JSONObject(Files.readString(Path.of(args[1]))));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("Sync server stand-in on http://127.0.0.1:" + port + "/");
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(exchange.getRequestURI().getPath(), new JSONObject(body));
        } catch (Exception ex) {
            reply = "Exception: " + ex.getMessage();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A wrong login gets an empty body; an upload carries dataTable; the rest are downloads. */
    String answer(String path, JSONObject request) {
        JSONObject user = login(request.optString("UserName"), request.optString("Password"));
        if (user == null)
            return "";
        if (request.has("dataTable"))
            return upload(request, user).toString();
        List<JSONObject> rows = select(table(data.getJSONObject("queries").getString(request.getString("ID"))), request);
        JSONObject reply = new JSONObject().put("Status", true);
        if (path.endsWith("/Count"))
            return reply.put("RowsCount", rows.size()).toString();
        String limit = "1".equals(request.optString("HasL")) ? request.optString("L", request.optString("RC")) : request.optString("RC");
        if (!limit.isEmpty() && rows.size() > Integer.parseInt(limit))
            rows = rows.subList(0, Integer.parseInt(limit));
        return reply.put("RowsCount", rows.size()).put("JsonDataTable", new JSONArray(rows).toString()).toString();
    }

    JSONObject login(String userName, String password) {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("UserName").equals(userName) && user.getString("Password").equals(password))
                return user;
        }
        return null;
    }

    JSONArray table(String name) {
        JSONObject tables = data.getJSONObject("tables");
        if (!tables.has(name))
            tables.put(name, new JSONArray());
        return tables.getJSONArray(name);
    }

    /**
     * whereCol (new format): type "4" keeps the rows after the value, any other the rows equal to
     * it. parmData (old format, "@" names): its last entry, the position, keeps the rows after it.
     * The rows come ordered by Order's column, else by the position's column.
     */
    List<JSONObject> select(JSONArray table, JSONObject request) {
        boolean oldFormat = !request.has("whereCol");
        JSONArray filters = oldFormat ? request.optJSONArray("parmData", new JSONArray()) : request.getJSONArray("whereCol");
        String orderColumn = "";
        List<JSONObject> rows = new ArrayList<>();
        for (int r = 0; r < table.length(); r++) {
            JSONObject row = table.getJSONObject(r);
            boolean keep = true;
            for (int i = 0; i < filters.length(); i++) {
                JSONObject filter = filters.getJSONObject(i);
                String column = filter.getString("Name").replaceFirst("^@", "");
                boolean after = oldFormat ? i == filters.length() - 1 : "4".equals(filter.optString("Type"));
                int order = compare(row.opt(column), filter.opt("Value"));
                keep &= after ? order > 0 : order == 0;
                if (after)
                    orderColumn = column;
            }
            if (keep)
                rows.add(row);
        }
        String order = request.optString("Order").trim();
        String column = order.isEmpty() ? orderColumn : order.substring(order.lastIndexOf(' ') + 1);
        if (!column.isEmpty())
            rows.sort((a, b) -> compare(a.opt(column), b.opt(column)));
        return rows;
    }

    static int compare(Object a, Object b) {
        String x = String.valueOf(a), y = String.valueOf(b);
        try {
            return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
        } catch (NumberFormatException ex) {
            return x.compareTo(y);
        }
    }

    /**
     * Stores each row of dataTable in TableName (a nested array holds detail rows for the table of
     * its key). A row whose date does not parse goes to err instead.
     */
    JSONObject upload(JSONObject request, JSONObject user) {
        String guidColumn = request.optString("GUIDColName", "GUID");
        String pk = request.optString("PK");
        JSONArray dates = request.optJSONArray("dateTimeColumn", new JSONArray());
        JSONArray dataTable = request.getJSONArray("dataTable");
        JSONArray err = new JSONArray(), uploadedRows = new JSONArray();
        for (int i = 0; i < dataTable.length(); i++) {
            JSONObject row = dataTable.getJSONObject(i);
            String badDate = badDate(row, dates);
            if (badDate != null) {
                err.put(new JSONObject().put("GUID", row.optString(guidColumn)).put("MSG", badDate));
                continue;
            }
            for (String key : new ArrayList<>(row.keySet())) {
                if (row.get(key) instanceof JSONArray) {
                    JSONArray details = (JSONArray) row.remove(key);
                    for (int d = 0; d < details.length(); d++)
                        store(table(key), details.getJSONObject(d), guidColumn, request, user);
                }
            }
            JSONArray table = table(request.getString("TableName"));
            if ("1".equals(request.optString("HasPK")))
                row.put(pk, next(table, pk));
            store(table, row, guidColumn, request, user);
            uploadedRows.put(new JSONObject().put("GUID", row.optString(guidColumn)).put("PK", row.optString(pk)));
        }
        return new JSONObject().put("Status", true).put("HasErr", err.length() > 0).put("err", err).put("uploadedRows", uploadedRows);
    }

    String badDate(JSONObject row, JSONArray dates) {
        for (int i = 0; i < dates.length(); i++) {
            String column = dates.getJSONObject(i).getString("Key");
            String value = row.optString(column);
            SimpleDateFormat format = new SimpleDateFormat(dates.getJSONObject(i).getString("Format"));
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            if (!value.isEmpty() && (format.parse(value, position) == null || position.getIndex() != value.length()))
                return "Bad date in " + column + ": " + value;
        }
        return null;
    }

    /** Replaces the row with the same GUID, with the user's SUID and the table's next SDSQ. */
    void store(JSONArray table, JSONObject row, String guidColumn, JSONObject request, JSONObject user) {
        row.put(request.optString("UIDKey", "SUID"), user.opt("SUID"));
        row.put("SDSQ", next(table, "SDSQ"));
        for (int i = table.length() - 1; i >= 0; i--) {
            if (row.has(guidColumn) && row.get(guidColumn).equals(table.getJSONObject(i).opt(guidColumn)))
                table.remove(i);
        }
        table.put(row);
    }

    static long next(JSONArray table, String column) {
        long max = 0;
        for (int i = 0; i < table.length(); i++) {
            try {
                max = Math.max(max, (long) Double.parseDouble(table.getJSONObject(i).optString(column)));
            } catch (NumberFormatException ex) {
                // a row without a number there
            }
        }
        return max + 1;
    }
}
