package com.welnovo.apocostreambridge.http;

import com.welnovo.apocostreambridge.util.JsonUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

public final class HttpResponseUtil {
    private HttpResponseUtil() {
    }

    /**
     * Writes the map as one JSON object, booleans and numbers bare and everything else as an
     * escaped string, then closes the exchange.
     */
    public static void json(HttpExchange exchange, int status, Map<String, ?> fields) throws IOException {
        StringJoiner json = new StringJoiner(",", "{", "}");
        fields.forEach((key, value) -> json.add("\"" + JsonUtil.escape(key) + "\":"
                + (value instanceof Boolean || value instanceof Number ? value : "\"" + JsonUtil.escape(String.valueOf(value)) + "\"")));
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
