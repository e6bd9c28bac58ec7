package io.aether.clickhouse;

import clickhouse.ClickHouseStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClickHouseLoggerTest {
    /** A little more than the 5 seconds before the first scheduled flush. */
    private static final long FIRST_TICK_MILLIS = 6500;

    private final int port = freePort();
    /**
     * Stays empty until start() runs, so a URL built before then carries an empty password.
     */
    private String password = "";
    private ClickHouseStandIn server;

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void start(String password) throws Exception {
        this.password = password;
        server = new ClickHouseStandIn(port, "default", password);
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    private String url(String path) {
        return "http://default:" + password + "@localhost:" + port + path;
    }

    /** The rows of a SELECT, read back as plain TabSeparated through the stand-in's HTTP interface. */
    private List<List<String>> select(String sql) throws Exception {
        String auth = Base64.getEncoder().encodeToString(("default:" + password).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/"))
                .header("Authorization", "Basic " + auth).POST(HttpRequest.BodyPublishers.ofString(sql)).build();
        String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        // The limit -1 keeps trailing empty fields, so "a\t\t" gives three cells rather than one.
        return body.lines().map(line -> List.of(line.split("\t", -1))).toList();
    }

    @Test
    void openCreatesDatabaseAndTable() throws Exception {
        start("");
        // A path with only a database still yields the table logs with two columns.
        new ClickHouseLogger(url("/app")).close();
        assertEquals(List.of(List.of("app", "logs", "clickhouse_id"), List.of("app", "logs", "ch_time")),
                select("SELECT database, table, name FROM system.columns"));
        // A URL with no user info is rejected when the logger is constructed.
        assertThrows(IllegalArgumentException.class, () -> new ClickHouseLogger("http://localhost:" + port + "/app"));
    }

    @Test
    void scheduledFlushSendsSavedRecordsAsText() throws Exception {
        start("");
        try (ClickHouseLogger logger = new ClickHouseLogger(url("/app/events"))) {
            // HashMap is used because Map.of rejects the null value put on the next line; CH_TIME
            // and clickhouse_id test the logger's own column names in different cases.
            Map<String, Object> record = new HashMap<>(Map.of("msg", "a\r\nb\tc", "n", 7, "CH_TIME", "x", "clickhouse_id", "y"));
            record.put("none", null);
            logger.save(record);
            logger.save(Map.of("msg", "second"));
            logger.save(Map.of("Clickhouse_ID", "z"));
            logger.save(Map.of());
            logger.save(null);
            Thread.sleep(FIRST_TICK_MILLIS);

            List<List<String>> rows = select("SELECT msg, n, none, clickhouse_id FROM app.events");
            // "a\r\nb\tc" arrives as "a b c", with CR LF as one space and the tab as another; the
            // number 7 arrives as text, and null as the word "null".
            assertEquals(List.of("a b c", "7", "null"), rows.get(0).subList(0, 3));
            assertEquals(List.of("second", "", ""), rows.get(1).subList(0, 3));
            // Of the five saves, only the first two become rows; a record with only a
            // different-case id key, an empty map, and null add nothing.
            assertEquals(2, rows.size());
            // The logger's generated id replaces the record's own "clickhouse_id", and each row
            // gets a different one.
            assertNotEquals("y", rows.get(0).get(3));
            assertNotEquals(rows.get(0).get(3), rows.get(1).get(3));
            // The "none" key becomes a column even though its only value was null; differently
            // cased reserved keys add no columns.
            assertEquals(Set.of("clickhouse_id", "ch_time", "msg", "n", "none"),
                    Set.copyOf(select("SELECT name FROM system.columns").stream().map(row -> row.get(0)).toList()));
        }
    }

    @Test
    void newKeysBecomeColumnsInLaterBatchesToo() throws Exception {
        start("");
        try (ClickHouseLogger logger = new ClickHouseLogger(url("/app/events"))) {
            logger.save(Map.of("a", "1"));
            Thread.sleep(FIRST_TICK_MILLIS);
            logger.save(Map.of("a", "2", "b", "3"));
        }
        // The first row shows "" for b, the value the column takes when it is added after that
        // row.
        assertEquals(List.of(List.of("1", ""), List.of("2", "3")), select("SELECT a, b FROM app.events"));
    }

    /** A program that saves one record and ends without close(). */
    public static void main(String[] args) {
        // Started as a separate JVM by closeSendsWhatRemains, so that only a shutdown hook can
        // send this record.
        new ClickHouseLogger(args[0]).save(Map.of("msg", "hook"));
    }

    @Test
    void closeSendsWhatRemains() throws Exception {
        start("");
        ClickHouseLogger logger = new ClickHouseLogger(url("/app/events"));
        logger.save(Map.of("msg", "last"));
        logger.close();
        // Without close() the program still exits, and its shutdown hook sends the record.
        Process program = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-cp",
                System.getProperty("java.class.path"), getClass().getName(), url("/app/events")).start();
        // Waits up to 20 seconds; a child that never exits is destroyed and fails the assertion
        // below.
        boolean exited = program.waitFor(20, TimeUnit.SECONDS);
        program.destroy();
        assertTrue(exited);
        // The closed logger's row comes before the child's row.
        assertEquals(List.of(List.of("last"), List.of("hook")), select("SELECT msg FROM app.events"));
    }

    @Test
    void passwordMayHoldColons() throws Exception {
        start("pa:ss");
        try (ClickHouseLogger logger = new ClickHouseLogger(url("/app/events"))) {
            logger.save(Map.of("msg", "hi"));
        }
        assertEquals(List.of(List.of("hi")), select("SELECT msg FROM app.events"));
    }

    @Test
    void failedFlushPutsRowsBackForALaterOne() throws Exception {
        // No server is listening yet, so the first scheduled flush fails.
        try (ClickHouseLogger logger = new ClickHouseLogger(url("/app/events"))) {
            logger.save(Map.of("msg", "kept"));
            // No server answers the first tick; then a second logger creates the database and table.
            Thread.sleep(FIRST_TICK_MILLIS);
            start("");
            new ClickHouseLogger(url("/app/events")).close();
        }
        // The row kept from the failed flush is sent exactly once, on close.
        assertEquals(List.of(List.of("kept")), select("SELECT msg FROM app.events"));
    }
}
