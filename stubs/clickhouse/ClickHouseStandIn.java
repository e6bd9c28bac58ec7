/*
 * A stand-in for a ClickHouse server's HTTP interface, holding only what ClickHouseLogger sends, in
 * memory; for the tests and for trying the logger. Arguments: [port [user [password]]].
 */
package clickhouse;

import com.clickhouse.data.stream.Lz4OutputStream;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ClickHouseStandIn {
    private static final Pattern CREATE_DATABASE = Pattern.compile("CREATE DATABASE IF NOT EXISTS (\\w+)");
    private static final Pattern CREATE_TABLE = Pattern.compile("CREATE TABLE IF NOT EXISTS (\\w+)\\.(\\w+) \\((.*)\\) ENGINE = .*");
    private static final Pattern COLUMN = Pattern.compile("(\\w+) (\\w+)(?: DEFAULT (.+))?");
    private static final Pattern ADD_COLUMN = Pattern.compile(
            "ALTER TABLE (\\w+)\\.(\\w+) ADD COLUMN IF NOT EXISTS `((?:[^`\\\\]|\\\\.)*)` (\\w+)");
    private static final Pattern SELECT = Pattern.compile("SELECT (.+?) FROM (\\w+)\\.(\\w+)(?: WHERE (.+))?");
    private static final Pattern CONDITION = Pattern.compile("(\\w+)='([^']*)'");
    private static final Pattern INSERT = Pattern.compile("INSERT INTO (\\w+)\\.(\\w+) FORMAT JSONEachRow\\s(.*)", Pattern.DOTALL);
    /** The value a column of each type that the logger uses holds when nothing else is given. */
    private static final Map<String, String> EMPTY = Map.of(
            "String", "", "UUID", "00000000-0000-0000-0000-000000000000", "DateTime", "1970-01-01 00:00:00");
    private static final Gson GSON = new Gson();
    private static final Type ROW = new TypeToken<Map<String, String>>() {}.getType();

    private record Column(String name, String type, String defaultExpr) {}

    /** Columns in their order, and rows keyed by column name. */
    private record Table(List<Column> columns, List<Map<String, String>> rows) {}

    private final Map<String, Map<String, Table>> databases = new HashMap<>();
    private final String authorization;
    private final HttpServer http;

    public ClickHouseStandIn(int port, String user, String password) throws IOException {
        // Only this Authorization header is checked; a real ClickHouse also accepts user and
        // password given in URL parameters or X-ClickHouse-User and X-ClickHouse-Key headers.
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8));
        // With no executor the server answers on one thread, so the catalogue needs no locks.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8123;
        new ClickHouseStandIn(port, args.length > 1 ? args[1] : "default", args.length > 2 ? args[2] : "");
        System.out.println("ClickHouse stand-in listening on 127.0.0.1:" + port);
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The settings that the logger sets are plain words and numbers, so nothing is decoded.
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            params.put(param.split("=")[0], param.substring(param.indexOf('=') + 1));
        }
        // Every failure, including authentication, gets status 500 here, while a real server
        // chooses its HTTP code by the kind of error.
        int status = 500;
        String answer = "Authentication failed: wrong user or password";
        if (authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            try {
                // Request bodies are read as plain text whatever the settings; a real server
                // decompresses them when decompress=1 is given.
                answer = execute(new String(exchange.getRequestBody().readAllBytes(), UTF_8).trim(), params);
                status = 200;
            } catch (RuntimeException e) {
                answer = e.getMessage();
            }
        }
        byte[] body = answer.getBytes(UTF_8);
        // The client checks compressed answers block by block, so they go through its own encoder.
        if (body.length > 0 && "1".equals(params.get("compress"))) {
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            try (OutputStream out = new Lz4OutputStream(compressed, body.length, null)) {
                out.write(body);
            }
            body = compressed.toByteArray();
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String execute(String sql, Map<String, String> params) {
        Matcher m;
        if ((m = CREATE_DATABASE.matcher(sql)).matches()) {
            databases.putIfAbsent(m.group(1), new HashMap<>());
        } else if ((m = CREATE_TABLE.matcher(sql)).matches()) {
            Table table = new Table(new ArrayList<>(), new ArrayList<>());
            for (String definition : m.group(3).split(", ")) {
                Matcher c = COLUMN.matcher(definition);
                if (!c.matches()) throw new IllegalArgumentException("Syntax error in column: " + definition);
                table.columns.add(new Column(c.group(1), c.group(2), c.group(3)));
            }
            // The ENGINE clause and column types are stored or ignored without checks; nothing is
            // persisted, unlike a real server.
            database(m.group(1)).putIfAbsent(m.group(2), table);
        } else if ((m = ADD_COLUMN.matcher(sql)).matches()) {
            Table table = table(m.group(1), m.group(2));
            String name = m.group(3).replaceAll("\\\\(.)", "$1"), type = m.group(4);
            if (table.columns.stream().noneMatch(c -> c.name.equals(name))) {
                table.columns.add(new Column(name, type, null));
                table.rows.forEach(row -> row.put(name, EMPTY.get(type)));
            }
        } else if ((m = SELECT.matcher(sql)).matches()) {
            return select(m.group(2).equals("system") && m.group(3).equals("columns")
                    ? systemColumns() : table(m.group(2), m.group(3)), m.group(1), m.group(4));
        } else if ((m = INSERT.matcher(sql)).matches()) {
            insert(table(m.group(1), m.group(2)), m.group(3), params);
        } else {
            // Only the exact statement shapes above are understood, whereas a real server parses
            // full SQL.
            throw new IllegalArgumentException("Syntax error or unsupported statement: " + sql);
        }
        return "";
    }

    private Map<String, Table> database(String name) {
        Map<String, Table> tables = databases.get(name);
        if (tables == null) throw new IllegalArgumentException("Database " + name + " does not exist");
        return tables;
    }

    private Table table(String database, String name) {
        Table table = database(database).get(name);
        if (table == null) throw new IllegalArgumentException("Table " + database + "." + name + " does not exist");
        return table;
    }

    /** system.columns, made afresh from the catalogue. */
    private Table systemColumns() {
        Table system = new Table(new ArrayList<>(), new ArrayList<>());
        for (String name : List.of("database", "table", "name")) system.columns.add(new Column(name, "String", null));
        // Only user tables are listed, whereas a real system.columns also lists the columns of the
        // system database's own tables.
        databases.forEach((database, tables) -> tables.forEach((table, t) -> t.columns.forEach(c ->
                system.rows.add(Map.of("database", database, "table", table, "name", c.name)))));
        return system;
    }

    /** The chosen columns of the rows that meet every condition, as TabSeparated. */
    private static String select(Table table, String what, String where) {
        List<String> names = what.equals("*") ? table.columns.stream().map(Column::name).toList() : List.of(what.split(", ?"));
        for (String name : names) {
            if (table.columns.stream().noneMatch(c -> c.name.equals(name))) throw new IllegalArgumentException("Missing column: " + name);
        }
        Map<String, String> conditions = new HashMap<>();
        // Conditions are limited to column='value' equalities joined by AND.
        for (String condition : where == null ? new String[0] : where.split(" AND ")) {
            Matcher c = CONDITION.matcher(condition);
            if (!c.matches()) throw new IllegalArgumentException("Syntax error in condition: " + condition);
            conditions.put(c.group(1), c.group(2));
        }
        StringBuilder out = new StringBuilder();
        // Rows come back in insertion order; a real server guarantees no order without ORDER BY.
        for (Map<String, String> row : table.rows) {
            if (!row.entrySet().containsAll(conditions.entrySet())) continue;
            List<String> values = new ArrayList<>();
            for (String name : names) {
                values.add(row.get(name).replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n")
                        .replace("\r", "\\r").replace("'", "\\'"));
            }
            out.append(String.join("\t", values)).append('\n');
        }
        return out.toString();
    }

    /** Writes all parsed rows, or none when more rows fail to parse than the settings allow. */
    private static void insert(Table table, String data, Map<String, String> params) {
        int errors = 0;
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : data.split("\n")) {
            Map<String, String> values;
            try {
                values = GSON.fromJson(line, ROW);
            } catch (RuntimeException e) {
                errors++;
                continue;
            }
            Map<String, String> row = new HashMap<>();
            for (Column c : table.columns) {
                String value = values.get(c.name);
                if (value == null && "generateUUIDv4()".equals(c.defaultExpr)) value = UUID.randomUUID().toString();
                if (value == null && "now()".equals(c.defaultExpr)) {
                    value = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                }
                row.put(c.name, value != null ? value : EMPTY.get(c.type));
            }
            if (!row.keySet().containsAll(values.keySet()) && !"1".equals(params.get("input_format_skip_unknown_fields"))) {
                throw new IllegalArgumentException("Unknown field found while parsing JSONEachRow format");
            }
            rows.add(row);
        }
        if (errors > Integer.parseInt(params.getOrDefault("input_format_allow_errors_num", "0"))) {
            throw new IllegalArgumentException("Cannot parse input: " + errors + " bad rows");
        }
        table.rows.addAll(rows);
    }
}
