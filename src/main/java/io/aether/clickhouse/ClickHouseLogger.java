/*
 * Collects string-valued records in a bounded in-memory queue and writes them to a ClickHouse
 * table in batches over HTTP. The constructor parses the URL, creates the database and table
 * through a node bound to the "default" database, then builds the node for the target database and
 * schedules a flush every five seconds. Each flush drains the queue, adds a String column for
 * every key the table lacks, and sends the rows as JSONEachRow. close() stops the scheduler and
 * runs one last flush. flush() is synchronized, so the periodic run and the final one never
 * interleave.
 */
package io.aether.clickhouse;

import com.clickhouse.client.ClickHouseClient;
import com.clickhouse.client.ClickHouseCredentials;
import com.clickhouse.client.ClickHouseNode;
import com.clickhouse.client.ClickHouseProtocol;
import com.clickhouse.client.ClickHouseResponse;
import com.clickhouse.data.ClickHouseRecord;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * A robust, dynamic asynchronous logger for ClickHouse.
 * Features: Safe shutdown, UUID primary keys, and automatic schema evolution.
 */
public class ClickHouseLogger implements AutoCloseable {

    private final String databaseName;
    private final String tableName;
    /**
     * Holds at most 50000 pending rows. Both save and the requeue after a failed flush use offer,
     * which returns false when the queue is full, so rows beyond that limit are discarded rather
     * than blocking the caller.
     */
    private final LinkedBlockingQueue<Map<String, String>> buffer = new LinkedBlockingQueue<>(50000);
    // A daemon thread, so a program that ends without close() still exits and the hook sends the rest.
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "CH-Logger-Flush");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final Thread shutdownHook;
    /**
     * Bound to the target database. Inserts and column lookups go through this node once bootstrap
     * is done.
     */
    private ClickHouseNode server;



    /**
     * Initializes the logger, creates DB/Table if missing, and starts background flusher.
     */
    public ClickHouseLogger(String clickHouseUrl) {
        URI uri = URI.create(clickHouseUrl);
        String userInfo = uri.getUserInfo();
        if (userInfo == null) throw new IllegalArgumentException("URL must contain user:password");

        // The password is all the text after the first colon, so it may hold colons itself.
        String[] userPass = userInfo.split(":", 2);
        String path = uri.getPath().substring(1);
        String[] pathSegments = path.split("/");
        this.databaseName = pathSegments[0];
        this.tableName = pathSegments.length > 1 ? pathSegments[1] : "logs";

        ClickHouseCredentials credentials = ClickHouseCredentials.fromUserAndPassword(userPass[0], userPass.length > 1 ? userPass[1] : "");

        // Uses the "default" database because the target database may not exist yet when this
        // runs.
        ClickHouseNode bootstrapNode = ClickHouseNode.builder()
                .host(uri.getHost()).port(ClickHouseProtocol.HTTP, uri.getPort() != -1 ? uri.getPort() : 8123)
                .database("default").credentials(credentials).build();
        // The database must exist before the table can be created. Both methods only print their
        // errors, so construction continues even when the server is unreachable.
        ensureDatabaseExists(bootstrapNode);
        ensureTableExists(bootstrapNode);

        this.server = ClickHouseNode.builder()
                .host(uri.getHost()).port(ClickHouseProtocol.HTTP, uri.getPort() != -1 ? uri.getPort() : 8123)
                .database(this.databaseName).credentials(credentials).build();

        // The first flush runs after five seconds. flush catches its own exceptions, which matters
        // because an exception escaping a periodic task cancels all of its later runs.
        scheduler.scheduleAtFixedRate(this::flush, 5, 5, TimeUnit.SECONDS);

        this.shutdownHook = new Thread(this::close, "CH-Logger-Shutdown");
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        System.out.println("ClickHouseLogger initialized for table: " + databaseName + "." + tableName);
    }

    private void ensureDatabaseExists(ClickHouseNode node) {
        try (ClickHouseClient client = ClickHouseClient.newInstance()) {
            client.read(node)
                    .query("CREATE DATABASE IF NOT EXISTS " + databaseName)
                    .executeAndWait();
        } catch (Exception e) {
            System.err.println("CH Bootstrap Error (Database): " + e.getMessage());
        }
    }

    /**
     * The table starts with only the two generated columns. Every other column is added later by
     * ensureColumnsExist, as keys first appear.
     */
    private void ensureTableExists(ClickHouseNode node) {
        try (ClickHouseClient client = ClickHouseClient.newInstance()) {
            // UUID as PK with clickhouse_id and ch_time auto-filled
            String sql = String.format(
                    "CREATE TABLE IF NOT EXISTS %s.%s (" +
                            "clickhouse_id UUID DEFAULT generateUUIDv4(), " +
                            "ch_time DateTime DEFAULT now()" +
                            ") ENGINE = MergeTree() " +
                            "PRIMARY KEY clickhouse_id " +
                            "ORDER BY clickhouse_id",
                    databaseName, tableName
            );

            client.read(node).query(sql).executeAndWait();
        } catch (Exception e) {
            System.err.println("CH Bootstrap Error (Table): " + e.getMessage());
        }
    }

    /**
     * Logs a map of data.
     */
    public void save(Map<String, Object> record) {
        // Once closed is set, new records are silently ignored. This keeps rows from piling up in
        // a queue that nothing drains any more.
        if (closed.get() || record == null || record.isEmpty()) return;

        Map<String, String> stringMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : record.entrySet()) {
            String key = entry.getKey();
            // The check is case-insensitive, so keys such as "CH_TIME" are also dropped and the
            // server fills both columns from their defaults.
            if ("clickhouse_id".equalsIgnoreCase(key) || "ch_time".equalsIgnoreCase(key)) continue;

            // A null value becomes the text "null". Removing CR and turning LF and tab into spaces
            // keeps each record on one JSON line; for example "a\r\nb" becomes "a b".
            String value = String.valueOf(entry.getValue()).replace("\r", "").replace("\n", " ").replace("\t", " ");
            stringMap.put(key, value);
        }

        if (!stringMap.isEmpty()) {
            buffer.offer(stringMap);
        }
    }

    private synchronized void flush() {
        if (buffer.isEmpty()) return;

        List<Map<String, String>> toSend = new ArrayList<>();
        // Takes everything queued right now. Records saved after this call wait for the next run.
        buffer.drainTo(toSend);
        if (toSend.isEmpty()) return;

        try (ClickHouseClient client = ClickHouseClient.newInstance()) {
            // Every new key becomes a String column before the insert; when that fails the rows are
            // requeued, not inserted without those fields.
            ensureColumnsExist(toSend);
            StringBuilder jsonBundle = new StringBuilder();
            for (Map<String, String> row : toSend) {
                jsonBundle.append("{");
                Iterator<Map.Entry<String, String>> it = row.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> e = it.next();
                    // Backslashes are doubled before quotes are escaped, so the added escapes are
                    // not escaped again. For example, the value x"y is written as "x\"y". Keys and
                    // values are treated the same way.
                    jsonBundle.append("\"").append(e.getKey().replace("\\", "\\\\").replace("\"", "\\\"")).append("\":\"")
                            .append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
                    if (it.hasNext()) jsonBundle.append(",");
                }
                jsonBundle.append("}\n");
            }

            String insertSql = String.format("INSERT INTO %s.%s FORMAT JSONEachRow", databaseName, tableName);
            byte[] rawData = jsonBundle.toString().getBytes(StandardCharsets.UTF_8);

            try (InputStream inputStream = new ByteArrayInputStream(rawData)) {
                // Skipping unknown fields lets a row whose key has no column still be inserted
                // without that field. Up to ten malformed rows are tolerated before the whole
                // insert fails.
                client.read(server)
                        .write()
                        .set("input_format_skip_unknown_fields", "1")
                        .set("input_format_allow_errors_num", "10")
                        .query(insertSql)
                        .data(inputStream)
                        .executeAndWait();
            }

            // Stay quiet once the logger has been closed
            if (!closed.get()) {
                System.out.println("ClickHouseLogger: Flushed " + toSend.size() + " rows.");
            }
        } catch (Exception e) {
            System.err.println("ClickHouseLogger Flush Error: " + e.getMessage());
            // Covers both a failed insert and a failed column change. The rows return to the queue
            // for the next run, subject to its capacity.
            toSend.forEach(buffer::offer); // Put them back on failure
        }
    }

    private void ensureColumnsExist(List<Map<String, String>> batch) {
        // Collects the union of keys over the whole batch, so each missing column is added once
        // even if many rows carry it.
        Set<String> needed = batch.stream()
                .flatMap(m -> m.keySet().stream())
                .collect(Collectors.toSet());

        try (ClickHouseClient client = ClickHouseClient.newInstance()) {
            Set<String> existing = new HashSet<>();
            // Names are compared exactly, so keys "Foo" and "foo" end up as two separate columns.
            String sql = String.format("SELECT name FROM system.columns WHERE database='%s' AND table='%s'",
                    databaseName, tableName);
            try (ClickHouseResponse resp = client.read(server).query(sql).executeAndWait()) {
                for (ClickHouseRecord r : resp.records()) existing.add(r.getValue(0).asString());
            }

            for (String col : needed) {
                if (!existing.contains(col)) {
                    // Escape the identifier so a key cannot break out of the backquotes
                    String quotedCol = col.replace("\\", "\\\\").replace("`", "\\`");
                    // IF NOT EXISTS keeps the statement harmless when the column appears between
                    // the lookup and this call.
                    String alterSql = String.format("ALTER TABLE %s.%s ADD COLUMN IF NOT EXISTS `%s` String",
                            databaseName, tableName, quotedCol);
                    client.read(server).query(alterSql).executeAndWait();
                    System.out.println("ClickHouseLogger: Added new column: " + col);
                }
            }
        } catch (Exception e) {
            // Rethrown rather than printed, so flush reaches its catch block and requeues the
            // batch instead of inserting rows whose fields would be skipped.
            throw new IllegalStateException("ClickHouseLogger Alter Error: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        // compareAndSet lets only the first caller run the shutdown, whether that is a manual call
        // or the hook.
        if (closed.compareAndSet(false, true)) {
            // Remove the hook when closed manually; this fails harmlessly while the JVM is shutting down
            try { Runtime.getRuntime().removeShutdownHook(shutdownHook); } catch (Exception ignored) {}

            System.out.println("ClickHouseLogger: Closing and flushing remaining logs...");
            // shutdown lets a flush already in progress finish, and waits up to three seconds.
            // shutdownNow then interrupts it.
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(3, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
            // Runs on the calling thread and, being synchronized, waits for any flush still
            // running. If this final attempt fails, the rows are requeued but no later flush will
            // send them.
            flush();
        }
    }
}
