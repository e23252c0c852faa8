package com.welnovo.apocostreambridge.util;

import java.util.regex.Pattern;

/**
 * Makes a donor's name safe to show, and safe to put inside a console command.
 */
public final class NicknameSanitizer {
    private static final Pattern CONTROL = Pattern.compile("[\\p{Cntrl}\\u2028\\u2029]");
    // '&' or section-sign codes, the hex form's 'x' included.
    private static final Pattern COLOR_CODE = Pattern.compile("(?i)[&§][0-9a-fk-orx]");
    // Quotes, backslash, braces and brackets end or open strings and NBT; slash, semicolon and '@'
    // start commands and target selectors.
    private static final Pattern COMMAND_SYNTAX = Pattern.compile("[\"'`\\\\{}\\[\\]/;@]");

    private NicknameSanitizer() {
    }

    /**
     * Null gives "". Removing a code can join two characters into a new one, as in "&&aa", so codes
     * are removed until none is left.
     */
    public static String sanitize(String nickname) {
        if (nickname == null) {
            return "";
        }
        String text = CONTROL.matcher(nickname).replaceAll("");
        String previous;
        do {
            previous = text;
            text = COLOR_CODE.matcher(text).replaceAll("");
        } while (!text.equals(previous));
        return text.trim();
    }

    public static String sanitizeForCommand(String nickname) {
        return COMMAND_SYNTAX.matcher(sanitize(nickname)).replaceAll("").trim();
    }
}
