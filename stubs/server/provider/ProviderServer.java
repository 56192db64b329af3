/*
 * Stand-in for the IPTV provider's server, which can't be had here: a small HTTP server on this
 * machine that serves the accounts of a data file (accounts.properties beside this file) in the
 * usual player_api.php JSON form. player_api.php?username=&password= answers the account check
 * (user_info.auth 1 or 0); with &action=get_live_categories, get_live_streams,
 * get_vod_categories, get_vod_streams, get_series_categories or get_series it serves that
 * account's list, and refuses (401) a wrong username or password. It holds no media: stream
 * addresses (live/USER/PASS/ID.m3u8) answer 404.
 * Run: java stubs/server/provider/ProviderServer.java [port, default 8080] [data file]
 */
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class ProviderServer {
    private ProviderServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/provider/accounts.properties");
        HttpServer server = start(port, data);
        System.out.println("Provider stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + data);
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one) with the accounts of the file. */
    public static HttpServer start(int port, Path data) throws IOException {
        Properties accounts = new Properties();
        try (Reader reader = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
            accounts.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/player_api.php", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String username = query.getOrDefault("username", "");
            String action = query.get("action");
            boolean valid = !username.isEmpty() && query.getOrDefault("password", "").equals(accounts.getProperty("account." + username));
            if (action == null) {
                send(exchange, 200, valid ? "{\"user_info\":{\"username\":\"" + username + "\",\"auth\":1,\"status\":\"Active\"}}"
                        : "{\"user_info\":{\"auth\":0}}");
            } else if (valid) {
                send(exchange, 200, accounts.getProperty(username + "." + action, "[]"));
            } else {
                send(exchange, 401, "{\"user_info\":{\"auth\":0}}");
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
