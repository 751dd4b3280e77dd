// Stand-in (not the real service): the shop's Supabase project on localhost, for runs and tests.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the shop's Supabase project, on localhost. Sign-in (a stand-in, not rebuilt):
 * anonymous sign-up and the refresh-token exchange issue tokens. Data under rest/v1 as PostgREST
 * serves it: the ticket table "reparaciones" is stored, filtered (eq.), ordered, updated and
 * deleted for real, and unknown columns get 400. The licence server always refuses: "licencias"
 * holds no licence, device registration and the trial function are refused.
 */
public final class SupabaseStandIn {

    private static final Set<String> TICKET_COLUMNS = columns("id_ticket", "id_taller", "cliente_nombre",
            "cliente_telefono", "marca", "modelo", "tiene_patron", "codigo_desbloqueo", "estado_recibido",
            "trabajo_a_realizar", "costo_total", "anticipo", "estado", "foto_uri", "fecha_ingreso",
            "fecha_entrega", "requiere_aviso");

    private final String apiKey;
    private HttpServer server;
    private int port;
    private final Map<String, Set<String>> tableColumns = new HashMap<>();
    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private int nextTicketId = 1;

    public SupabaseStandIn(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        tableColumns.put("reparaciones", TICKET_COLUMNS);
        tableColumns.put("licencias", columns("id_taller", "activo", "fecha_corte", "nombre_negocio",
                "direccion_negocio", "telefono_contacto", "max_dispositivos"));
        tableColumns.put("dispositivos", columns("id", "id_taller", "device_id_hardware", "nombre_referencia"));
        for (String table : tableColumns.keySet()) tables.put(table, new ArrayList<>());
        listen(port);
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    /** Base URL for the app's supabase.url setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** Takes the cloud off the network (connections are refused) until start(); data stays. */
    public void stop() {
        server.stop(0);
    }

    public void start() throws IOException {
        listen(port);
    }

    /** Issues an anonymous session, as the app's sign-up does: {access_token, refresh_token}. */
    public synchronized JsonObject newSession() {
        JsonObject session = new JsonObject();
        String refresh = UUID.randomUUID().toString();
        String access = "at-" + UUID.randomUUID();
        refreshTokens.put(refresh, access);
        session.addProperty("access_token", access);
        session.addProperty("token_type", "bearer");
        session.addProperty("refresh_token", refresh);
        return session;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!apiKey.equals(ex.getRequestHeaders().getFirst("apikey"))) {
                send(ex, 401, error("No API key found in request"));
            } else if (path.equals("/auth/v1/signup") && method.equals("POST")) {
                send(ex, 200, newSession());
            } else if (path.equals("/auth/v1/token") && method.equals("POST")) {
                refresh(ex, body);
            } else if (path.startsWith("/rest/v1/rpc/")) {
                // Every call under rpc gets this 400 here, whichever function is named and
                // whatever its arguments, while Supabase would run the named database function.
                send(ex, 400, error("Las pruebas gratuitas no están disponibles"));
            } else if (path.startsWith("/rest/v1/") && tables.containsKey(path.substring(9))) {
                table(ex, method, path.substring(9), query(ex), body);
            } else {
                send(ex, 404, error("Not found: " + path));
            }
        } catch (RuntimeException e) {
            send(ex, 400, error(e.getMessage()));
        }
    }

    private void refresh(HttpExchange ex, String body) throws IOException {
        JsonElement token = JsonParser.parseString(body).getAsJsonObject().get("refresh_token");
        if (token == null || refreshTokens.remove(token.getAsString()) == null) {
            send(ex, 400, error("Invalid Refresh Token: Refresh Token Not Found"));
        } else {
            send(ex, 200, newSession());
        }
    }

    private void table(HttpExchange ex, String method, String table, Map<String, String> query, String body)
            throws IOException {
        Set<String> cols = tableColumns.get(table);
        List<JsonObject> rows = tables.get(table);
        String select = query.remove("select");
        String order = query.remove("order");
        for (String col : query.keySet()) {
            if (!cols.contains(col)) throw new IllegalArgumentException("column " + table + "." + col + " does not exist");
            if (!query.get(col).startsWith("eq.")) throw new IllegalArgumentException("unsupported filter " + query.get(col));
        }
        switch (method) {
            case "GET": {
                List<JsonObject> found = matching(rows, query);
                // Ordering here compares values as strings, shorter first and then alphabetically,
                // and takes a single column only. PostgREST orders by the column's real type and
                // accepts several comma-separated columns. A null sorts as "", so it comes first
                // in ascending order, whereas PostgreSQL puts nulls last by default.
                if (order != null) found.sort(orderBy(cols, table, order));
                JsonArray out = new JsonArray();
                for (JsonObject row : found) out.add(project(row, select, cols, table));
                send(ex, 200, out);
                return;
            }
            case "POST": {
                if (!table.equals("reparaciones")) {
                    send(ex, 403, error("new row violates row-level security policy for table \"" + table + "\""));
                    return;
                }
                JsonElement parsed = JsonParser.parseString(body);
                JsonArray input = parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
                if (parsed.isJsonObject()) input.add(parsed);
                JsonArray created = new JsonArray();
                for (JsonElement e : input) checkColumns(e.getAsJsonObject(), cols, table);
                for (JsonElement e : input) {
                    JsonObject row = new JsonObject();
                    for (String col : cols) row.add(col, com.google.gson.JsonNull.INSTANCE);
                    row.addProperty("fecha_ingreso", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
                    for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) row.add(f.getKey(), f.getValue());
                    row.addProperty("id_ticket", nextTicketId++);
                    rows.add(row);
                    created.add(row.deepCopy());
                }
                String prefer = ex.getRequestHeaders().getFirst("Prefer");
                if (prefer != null && prefer.contains("return=representation")) send(ex, 201, created);
                else send(ex, 201, null);
                return;
            }
            case "PATCH": {
                JsonObject changes = JsonParser.parseString(body).getAsJsonObject();
                checkColumns(changes, cols, table);
                for (JsonObject row : matching(rows, query)) {
                    // PATCH always answers 204 with an empty body here, even when the Prefer
                    // header asks for return=representation, which PostgREST would honour by
                    // sending back the updated rows.
                    for (Map.Entry<String, JsonElement> f : changes.entrySet()) row.add(f.getKey(), f.getValue());
                }
                send(ex, 204, null);
                return;
            }
            case "DELETE":
                rows.removeAll(matching(rows, query));
                // DELETE likewise always answers 204 with no body, whatever the Prefer header asks
                // for.
                send(ex, 204, null);
                return;
            default:
                send(ex, 405, error("Method not allowed"));
        }
    }

    private static List<JsonObject> matching(List<JsonObject> rows, Map<String, String> filters) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject row : rows) {
            boolean ok = true;
            for (Map.Entry<String, String> f : filters.entrySet()) {
                JsonElement v = row.get(f.getKey());
                ok &= v != null && !v.isJsonNull() && v.getAsString().equals(f.getValue().substring(3));
            }
            if (ok) found.add(row);
        }
        return found;
    }

    private static Comparator<JsonObject> orderBy(Set<String> cols, String table, String order) {
        String[] parts = order.split("\\.");
        if (!cols.contains(parts[0])) throw new IllegalArgumentException("column " + table + "." + parts[0] + " does not exist");
        Comparator<JsonObject> cmp = Comparator.comparing(row -> {
            JsonElement v = row.get(parts[0]);
            return v == null || v.isJsonNull() ? "" : v.getAsString();
        }, Comparator.<String>comparingInt(String::length).thenComparing(Comparator.naturalOrder()));
        return parts.length > 1 && parts[1].equals("desc") ? cmp.reversed() : cmp;
    }

    private static JsonObject project(JsonObject row, String select, Set<String> cols, String table) {
        if (select == null || select.equals("*")) return row.deepCopy();
        JsonObject out = new JsonObject();
        for (String col : select.split(",")) {
            if (!cols.contains(col)) throw new IllegalArgumentException("column " + table + "." + col + " does not exist");
            out.add(col, row.get(col));
        }
        return out;
    }

    private static void checkColumns(JsonObject row, Set<String> cols, String table) {
        for (String col : row.keySet()) {
            if (!cols.contains(col)) {
                throw new IllegalArgumentException("Could not find the '" + col + "' column of '" + table + "' in the schema cache");
            }
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JsonObject error(String message) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        return e;
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Set<String> columns(String... names) {
        return new LinkedHashSet<>(Arrays.asList(names));
    }
}
