/*
 * Stand-in for the SDK's API server (the real one can't be had here). A small HTTP server on
 * 127.0.0.1 (ephemeral port) serving the seven ApiEndpoints URLs from its own data file
 * (stubs/standin/api-data.json) and from what it has received. Point the SDK at it with
 * System.setProperty("lanrador.api.url", server.baseUrl()).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    private final JSONObject data;
    private final List<String> apiKeys = new ArrayList<>();
    private final String columns;
    /** Masters by id; each holds its named columns and "ver", the data version it last changed in. */
    private final Map<String, JSONObject> masters = new LinkedHashMap<>();
    private long version = 1;
    private long customIdVersion = 1;
    private long timeOffsetMillis = 0;
    private volatile boolean down = false;
    private HttpServer server;

    /** What the server received, for tests to read. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, JSONObject> lastBody = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    public final List<JSONArray> accessRows = Collections.synchronizedList(new ArrayList<JSONArray>());
    public final List<JSONArray> errorRows = Collections.synchronizedList(new ArrayList<JSONArray>());
    /** advertising_id -> uu_id bound by set_advertising_id. */
    public final Map<String, String> advertisingIds = Collections.synchronizedMap(new HashMap<String, String>());

    public ApiServer() throws IOException, JSONException {
        data = new JSONObject(readData());
        JSONArray keys = data.getJSONArray("api_keys");
        for (int i = 0; i < keys.length(); i++) {
            apiKeys.add(keys.getString(i));
        }
        columns = data.getString("master_col_nms");
        JSONArray list = data.getJSONArray("masters");
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            masters.put(m.getString("lanrador_id").toLowerCase(), m.put("ver", version));
        }
    }

    private static String readData() throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("api-data.json");
        if (in == null) {
            in = new FileInputStream(new File("stubs/standin/api-data.json"));
        }
        try {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public ApiServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Base URL for the "lanrador.api.url" setting; the version path and name follow it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/spot/api/";
    }

    // region hooks for tests

    /** Shifts the server's clock (cur_dt) against the device clock. */
    public synchronized void setTimeOffset(long millis) {
        timeOffsetMillis = millis;
    }

    /** Changes one "common" setting sent from now on (e.g. is_get_uuid "0"). */
    public synchronized void setCommon(String name, String value) throws JSONException {
        data.getJSONObject("common").put(name, value);
    }

    /** While down, every request gets HTTP 503. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** Adds or replaces a master (named columns; absent ones are sent empty) in a new data version. */
    public synchronized void addMaster(JSONObject master) throws JSONException {
        JSONObject copy = new JSONObject(master.toString());
        copy.put("ver", ++version);
        masters.put(copy.getString("lanrador_id").toLowerCase(), copy);
    }

    /** Marks a master deleted (is_del "1") in a new data version. */
    public synchronized void deleteMaster(String lanradorId) throws JSONException {
        JSONObject master = masters.get(lanradorId.toLowerCase());
        master.put("is_del", "1");
        master.put("ver", ++version);
    }

    private synchronized String currentDate() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + timeOffsetMillis));
    }

    public synchronized List<String> masterIds() {
        return new ArrayList<>(masters.keySet());
    }

    // endregion

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] raw = readAll(exchange.getRequestBody());
            if (down) {
                send(exchange, 503, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Bodies the SDK deflates (zlib) are inflated; plain JSON starts with '{'.
            if (raw.length > 0 && raw[0] != '{') {
                raw = readAll(new InflaterInputStream(new ByteArrayInputStream(raw)));
            }
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            String name = path.replaceAll("/+$", "");
            name = name.substring(name.lastIndexOf('/') + 1);
            calls.add(name);
            lastBody.put(name, body);

            if (!apiKeys.contains(body.optString("api_key"))) {
                sendJson(exchange, new JSONObject().put("err_cd", "1"));
                return;
            }
            synchronized (this) {
                switch (name) {
                    case "get_common_data":
                        sendJson(exchange, commonData(since(body)));
                        break;
                    case "get_custom_id":
                        sendJson(exchange, new JSONObject().put("data", data.getJSONArray("custom_ids")));
                        break;
                    case "get_lanrador_list":
                        sendZip(exchange, since(body));
                        break;
                    case "get_lanrador_by_id":
                        sendJson(exchange, masterById(body.optString("lanrador_ids")));
                        break;
                    case "send_access":
                        addRows(body, accessRows);
                        sendJson(exchange, new JSONObject().put("cur_dt", currentDate()));
                        break;
                    case "send_error_infos":
                        addRows(body, errorRows);
                        sendJson(exchange, new JSONObject().put("cur_dt", currentDate()));
                        break;
                    case "set_advertising_id":
                        sendJson(exchange, advertisingId(body));
                        break;
                    default:
                        send(exchange, 404, "text/plain", name.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The data version the client has ("upd" it was given before); 0 when it has none. */
    private static long since(JSONObject body) {
        try {
            return Long.parseLong(body.optString("upd"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JSONObject common() throws JSONException {
        JSONObject common = new JSONObject(data.getJSONObject("common").toString());
        common.put("cur_dt", currentDate());
        common.put("master_col_nms", columns);
        common.put("ibeacon", data.getJSONArray("ibeacon"));
        return common;
    }

    /** Divisions "1" = fetch, "2" = nothing changed since the client's version. */
    private JSONObject commonData(long since) throws JSONException {
        JSONObject common = common();
        common.put("unusable_id", data.getJSONArray("divisions"));
        common.put("custom_id_div", customIdVersion > since ? "1" : "2");
        boolean changed = false;
        for (JSONObject m : masters.values()) {
            changed |= m.getLong("ver") > since;
        }
        common.put("update_lanrador_div", changed ? "1" : "2");
        return new JSONObject().put("upd", String.valueOf(version)).put("common", common);
    }

    /** The first requested id the server holds, as one master line in "data"; no "data" when none. */
    private JSONObject masterById(String ids) throws JSONException {
        JSONObject res = new JSONObject().put("common", common());
        for (String id : ids.split(",")) {
            JSONObject m = masters.get(id.trim().toLowerCase());
            if (m != null) {
                res.put("data", line(m));
                break;
            }
        }
        return res;
    }

    /** One master line in the column order of master_col_nms; custom_id comes from custom_ids. */
    private String line(JSONObject master) throws JSONException {
        List<String> values = new ArrayList<>();
        for (String col : columns.split(",", -1)) {
            values.add(col.equals("custom_id")
                    ? customId(master.optString("spot_id"), master.optString("entity_number"))
                    : master.optString(col, ""));
        }
        return String.join(",", values);
    }

    private String customId(String spotId, String entityNumber) throws JSONException {
        JSONArray ids = data.getJSONArray("custom_ids");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject c = ids.getJSONObject(i);
            if (c.getString("spot_id").equals(spotId) && c.getString("entity_number").equals(entityNumber)) {
                return c.getString("custom_id");
            }
        }
        return "";
    }

    /** Masters changed after the client's version, one zip entry per master line. */
    private void sendZip(HttpExchange exchange, long since) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        int n = 0;
        for (JSONObject m : masters.values()) {
            if (m.getLong("ver") <= since) continue;
            zip.putNextEntry(new ZipEntry("master" + (n++) + ".csv"));
            zip.write(line(m).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        zip.close();
        send(exchange, 200, "application/zip", bytes.toByteArray());
    }

    /** Rows are the arrays under "data". */
    private static void addRows(JSONObject body, List<JSONArray> into) throws JSONException {
        JSONArray rows = body.getJSONArray("data");
        for (int i = 0; i < rows.length(); i++) {
            into.add(rows.getJSONArray(i));
        }
    }

    /** With uu_id: binds it to advertising_id. Without: answers the uu_id bound before ("" if none). */
    private JSONObject advertisingId(JSONObject body) throws JSONException {
        String adid = body.optString("advertising_id");
        String uuid = body.optString("uu_id");
        if (!uuid.isEmpty()) {
            advertisingIds.put(adid, uuid);
        } else {
            uuid = advertisingIds.containsKey(adid) ? advertisingIds.get(adid) : "";
        }
        return new JSONObject().put("data", new JSONObject().put("uu_id", uuid));
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
