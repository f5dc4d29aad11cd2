/*
 * Stand-in for the usage servers and the doc dispatcher, which can't be had here. With
 * -Djdk.net.hosts.file=stubs/hosts the library reaches it on port 80 under their names.
 * It records what it is sent by printing one line a request. Start: java stubs/UsageServer.java
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UsageServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/usage/storage", UsageServer::storeUsage);
        server.createContext("/dispatcher/doc/create", UsageServer::createDoc);
        server.start();
        System.out.println("usage stand-in listening on port 80");
    }

    // GET /usage/storage?name=..&mode=..&version=..&uuid=..&uname=..
    private static void storeUsage(HttpExchange exchange) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        if (!"GET".equals(exchange.getRequestMethod()) || values.get("name") == null) {
            answer(exchange, 400);
            return;
        }
        System.out.println("GET  " + exchange.getRequestHeaders().getFirst("Host") + " usage " + values);
        answer(exchange, 200);
    }

    // POST /dispatcher/doc/create with a JSON body
    private static void createDoc(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod()) || body.isEmpty()) {
            answer(exchange, 400);
            return;
        }
        System.out.println("POST " + exchange.getRequestHeaders().getFirst("Host") + " doc " + body);
        answer(exchange, 200);
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
