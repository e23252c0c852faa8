package com.welnovo.apocostreambridge.util;

import java.util.UUID;
import java.util.regex.Pattern;

public final class RequestIdUtil {
    // A caller's id is echoed in the reply and written to the log, so only short plain tokens are
    // kept.
    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9._-]{1,64}");

    private RequestIdUtil() {
    }

    public static String generate() {
        return UUID.randomUUID().toString();
    }

    public static String sanitizeOrGenerate(String header) {
        return header != null && SAFE_ID.matcher(header).matches() ? header : generate();
    }
}
