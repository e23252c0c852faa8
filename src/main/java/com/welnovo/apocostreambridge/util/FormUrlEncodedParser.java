package com.welnovo.apocostreambridge.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FormUrlEncodedParser {
    private FormUrlEncodedParser() {
    }

    /**
     * Parses a form-encoded body or a raw query string; null or blank gives an empty map. The first
     * value of a repeated key wins, and a key without '=' maps to "". Any text is accepted: a JSON
     * body only yields keys no caller asks for, and a bad %-escape is kept as written.
     */
    public static Map<String, String> parse(String encoded) {
        Map<String, String> out = new LinkedHashMap<>();
        if (encoded == null || encoded.isBlank()) {
            return out;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            out.putIfAbsent(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
