package unnamed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN for the currency rate service, which cannot be reached here: a small HTTP server on
 * this machine that answers /api/live?access_key=..&currencies=A,B&source=S&format=1 with
 * {"success":true,"source":S,"quotes":{"SA":..,"SB":..}}, each quote worked out from a rates table
 * of lines "CODE rate" (units of CODE per one unit of a common base). An unknown code, or no
 * access key, gets {"success":false}.
 * Run: java stubs/java/unnamed/RateService.java stubs/rates.txt 8089
 */
public class RateService {
    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Rate service on http://127.0.0.1:" + args[1]);
    }

    public static HttpServer start(Path ratesTable, int port) throws IOException {
        Map<String, Double> rates = new HashMap<>();
        for (String line : Files.readAllLines(ratesTable)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2) rates.put(parts[0], Double.parseDouble(parts[1]));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/live", exchange -> {
            byte[] body = answer(rates, exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String answer(Map<String, Double> rates, String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String source = params.getOrDefault("source", "USD");
        if (params.getOrDefault("access_key", "").isEmpty() || !rates.containsKey(source)) {
            return "{\"success\":false}";
        }
        StringBuilder quotes = new StringBuilder();
        for (String code : params.getOrDefault("currencies", "").split(",")) {
            if (!rates.containsKey(code)) return "{\"success\":false}";
            quotes.append(quotes.length() == 0 ? "" : ",").append('"').append(source).append(code).append("\":")
                    .append(String.format(Locale.US, "%.6f", rates.get(code) / rates.get(source)));
        }
        return "{\"success\":true,\"source\":\"" + source + "\",\"quotes\":{" + quotes + "}}";
    }
}
