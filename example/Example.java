import io.aether.clickhouse.ClickHouseLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Saves each argument after the URL as one record of comma-separated key=value pairs, then closes
 * the logger, which sends them.
 */
public class Example {
    public static void main(String[] args) {
        try (ClickHouseLogger logger = new ClickHouseLogger(args[0])) {
            for (int i = 1; i < args.length; i++) {
                Map<String, Object> record = new HashMap<>();
                for (String pair : args[i].split(",")) {
                    String[] keyValue = pair.split("=", 2);
                    record.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
                }
                logger.save(record);
            }
        }
    }
}
