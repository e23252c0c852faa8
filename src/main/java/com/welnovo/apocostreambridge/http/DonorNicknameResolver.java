/*
 * Finds the donor's nickname for a request by trying several sources in a fixed order and passing
 * the first usable value through NicknameSanitizer. The order is form fields in the body, the same
 * names in the query string, a list of custom headers, string fields in a JSON body, and last the
 * nickname parsed from the command. Each candidate goes through cleanCandidate, which drops blanks
 * and unfilled placeholders, so an empty or "{nickname}" value lets the search move on. If nothing
 * qualifies, the result is an empty string.
 */
package com.welnovo.apocostreambridge.http;

import com.welnovo.apocostreambridge.util.NicknameSanitizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DonorNicknameResolver {
    /**
     * JSON keys are lower-cased before they are compared with these names, so the names must stay
     * lower-case. Form and query lookups use each name exactly as written.
     */
    private static final List<String> DEFAULT_FIELD_NAMES = List.of(
            "nickname",
            "nick",
            "user",
            "username",
            "donor",
            "donor_name",
            "donorname",
            "sender",
            "sender_name",
            "sendername",
            "from",
            "name",
            "display_name",
            "displayname",
            "viewer",
            "viewer_name",
            "viewername",
            "gift_user",
            "giftuser",
            "gift_sender",
            "giftsender",
            "tiktok_user",
            "tiktokuser",
            "tiktok_username",
            "tiktok_name",
            "tiktokname",
            "unique_id",
            "uniqueid",
            "user_name",
            "usuario",
            "donador",
            "nombre",
            "regalo_de",
            "gift_from",
            "giftfrom",
            "from_user",
            "fromuser",
            "viewer_nick");

    private static final List<String> HEADER_NAMES = List.of(
            "X-Nickname",
            "X-Donor",
            "X-User",
            "X-Viewer",
            "X-Sender",
            "X-Gift-User",
            "X-Username");

    /**
     * Captures a "key": "string" pair with its value still escaped. Only string values match, so a
     * number stored under a name key is skipped.
     */
    private static final Pattern JSON_STRING_FIELD = Pattern.compile(
            "\"([^\"]+)\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"",
            Pattern.CASE_INSENSITIVE);

    /**
     * Captures the inside of an object under one of these wrapper keys, up to the first closing
     * brace and at most 500 characters. An object that holds a nested object is cut at the inner
     * brace, and a longer object does not match at all.
     */
    private static final Pattern NESTED_JSON_OBJECT = Pattern.compile(
            "\"(?:user|data|donor|gift|viewer|sender|event|payload)\"\\s*:\\s*\\{([^}]{0,500})\\}",
            Pattern.CASE_INSENSITIVE);

    // The escapes that unescapeJson turns back: quote, backslash, newline and carriage return.
    private static final Pattern JSON_ESCAPE = Pattern.compile("\\\\([\"\\\\nr])");

    // Unfilled template placeholders such as "{nickname}" are not real nicknames.
    private static final Pattern PLACEHOLDER_LITERAL = Pattern.compile(
            "^\\{+(?:nickname|username|user|donor|playername|player|viewer|sender)\\}+$",
            Pattern.CASE_INSENSITIVE);

    private DonorNicknameResolver() {
    }

    /**
     * Configured fields are tried before the defaults, and the LinkedHashSet drops repeats while
     * keeping that order. Each field is looked up in the body, then in the query, before the next
     * field is tried. With no configured fields, body "user=A" and query "nickname=B" give B,
     * because "nickname" is earlier in the list. bodyParams and queryParams are read without a
     * null check, but headers may be null.
     */
    public static String resolve(
            String rawBody,
            Map<String, String> bodyParams,
            Map<String, String> queryParams,
            Map<String, List<String>> headers,
            String parsedFromCommand,
            List<String> configuredFields) {
        Set<String> fieldNames = new LinkedHashSet<>();
        if (configuredFields != null && !configuredFields.isEmpty()) {
            fieldNames.addAll(configuredFields);
        }
        fieldNames.addAll(DEFAULT_FIELD_NAMES);

        for (String field : fieldNames) {
            String fromBody = cleanCandidate(bodyParams.get(field));
            if (!fromBody.isBlank()) {
                return NicknameSanitizer.sanitize(fromBody);
            }

            String fromQuery = cleanCandidate(queryParams.get(field));
            if (!fromQuery.isBlank()) {
                return NicknameSanitizer.sanitize(fromQuery);
            }
        }

        if (headers != null) {
            for (String header : HEADER_NAMES) {
                String value = firstHeader(headers, header);
                if (!value.isBlank()) {
                    return NicknameSanitizer.sanitize(value);
                }
            }
        }

        // JSON is scanned only when the trimmed body starts with "{", so a body that is an array
        // is skipped. Wrapper objects are searched first, so "data":{"user":"A"} wins over a
        // top-level "nickname":"B".
        if (rawBody != null && rawBody.trim().startsWith("{")) {
            String fromNested = extractFromNestedJson(rawBody);
            if (!fromNested.isBlank()) {
                return NicknameSanitizer.sanitize(fromNested);
            }

            String fromJson = extractFromJson(rawBody, fieldNames);
            if (!fromJson.isBlank()) {
                return NicknameSanitizer.sanitize(fromJson);
            }
        }

        String fromCommand = cleanCandidate(parsedFromCommand);
        if (!fromCommand.isBlank()) {
            return NicknameSanitizer.sanitize(fromCommand);
        }

        return "";
    }

    /**
     * In each wrapper, a string field is used if its lower-cased key contains "nick", "user",
     * "donor", "viewer" or "sender", or equals "name", and its cleaned value is not blank.
     * Otherwise the scan moves to the next field and then to the next wrapper.
     */
    private static String extractFromNestedJson(String json) {
        Matcher objectMatcher = NESTED_JSON_OBJECT.matcher(json);
        while (objectMatcher.find()) {
            String inner = objectMatcher.group(1);
            Matcher fieldMatcher = JSON_STRING_FIELD.matcher(inner);
            while (fieldMatcher.find()) {
                String key = fieldMatcher.group(1).toLowerCase(Locale.ROOT);
                if (key.contains("nick") || key.contains("user") || key.contains("donor")
                        || key.contains("viewer") || key.contains("sender") || key.equals("name")) {
                    String value = cleanCandidate(unescapeJson(fieldMatcher.group(2)));
                    if (!value.isBlank()) {
                        return value;
                    }
                }
            }
        }
        return "";
    }

    /**
     * The pattern scans the whole text, so keys inside nested objects can also match here.
     */
    private static String extractFromJson(String json, Set<String> fieldNames) {
        Matcher matcher = JSON_STRING_FIELD.matcher(json);
        while (matcher.find()) {
            String key = matcher.group(1);
            // Stops at the first matching key in document order. If that value is blank or a
            // placeholder, the caller sees nothing, and later matching keys are not tried.
            if (fieldNames.contains(key.toLowerCase(Locale.ROOT))) {
                return cleanCandidate(unescapeJson(matcher.group(2)));
            }
        }
        return "";
    }

    /**
     * Escapes other than these four, such as \t or \/, are left as written, backslash included.
     */
    private static String unescapeJson(String value) {
        // One pass from left to right, so the n in an escaped backslash followed by n stays a letter.
        return JSON_ESCAPE.matcher(value).replaceAll(escape -> switch (escape.group(1)) {
            case "n" -> "\n";
            case "r" -> "\r";
            // quoteReplacement stops replaceAll from treating a lone backslash or dollar in the
            // replacement as special, so an escaped backslash becomes one literal backslash.
            default -> Matcher.quoteReplacement(escape.group(1));
        });
    }

    /**
     * Uses only the first value of the first key that matches without case. If that value is
     * blank, the method returns "" at once and checks no other entry.
     */
    private static String firstHeader(Map<String, List<String>> headers, String name) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)
                    && entry.getValue() != null && !entry.getValue().isEmpty()) {
                return cleanCandidate(entry.getValue().getFirst());
            }
        }
        return "";
    }

    /**
     * "  {{user}} " trims to "{{user}}", which matches the placeholder pattern and yields "".
     * "{user} Bob" does not match the pattern and is kept.
     */
    private static String cleanCandidate(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isBlank()) {
            return "";
        }
        if (PLACEHOLDER_LITERAL.matcher(trimmed).matches()) {
            return "";
        }
        return trimmed;
    }

    /**
     * " Nick, ,Donor_Name " gives ["nick", "donor_name"]. Null or blank input returns an immutable
     * empty list, and other input returns a new ArrayList.
     */
    public static List<String> parseFieldList(String csv) {
        if (csv == null || csv.isBlank()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        Arrays.stream(csv.split(","))
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .map(s -> s.toLowerCase(Locale.ROOT))
                .forEach(out::add);
        return out;
    }
}
