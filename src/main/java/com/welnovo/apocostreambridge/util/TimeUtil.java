package com.welnovo.apocostreambridge.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

public final class TimeUtil {
    private TimeUtil() {
    }

    /**
     * ISO-8601 in UTC to the second, e.g. 2026-12-17T22:09:16Z, as stored in creator files and log
     * lines.
     */
    public static String nowIso() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /**
     * Today's UTC date as a log file name, e.g. 2026-12-17.log.
     */
    public static String dayFileNameUtc() {
        return LocalDate.now(ZoneOffset.UTC) + ".log";
    }
}
