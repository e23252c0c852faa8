/*
 * Splits a command string into a template id and an optional nickname, and separately strips the
 * bridge prefix to get a plain console command. Both public methods trim the input, split it on
 * whitespace and skip a leading "apoco" or "apocostream" alias. The alias test ignores case and
 * leading slashes. The class keeps no state.
 */
package com.welnovo.apocostreambridge.http;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

public class CommandParserService {
    /**
     * "/apoco TNT Bob Smith" gives template "tnt" and nickname "Bob Smith", and "zombie|Ann" gives
     * "zombie" and "Ann". The empty flag is set for blank input, a bare alias, or a template token
     * that is only slashes, such as "apoco /".
     */
    public CommandParseResult parse(String rawCommand) {
        String cleaned = rawCommand == null ? "" : rawCommand.trim();
        if (cleaned.isBlank()) {
            return new CommandParseResult("", "", "", true);
        }

        String[] tokens = cleaned.split("\\s+");
        if (tokens.length == 0) {
            return new CommandParseResult(cleaned, "", "", true);
        }

        String first = normalizeToken(tokens[0]);
        int templateIndex = 0;
        if (isBridgeCommandAlias(first)) {
            if (tokens.length < 2) {
                return new CommandParseResult(cleaned, "", "", true);
            }
            templateIndex = 1;
        }

        String templateToken = normalizeToken(tokens[templateIndex]);
        String templateId = templateToken.toLowerCase(Locale.ROOT);
        String nicknameFromCommand = "";

        // A token like "template|nick" carries the nickname inline; otherwise the remaining tokens form it.
        int separatorIndex = indexOfNicknameSeparator(templateToken);
        // Only the first separator splits, so "a|b|c" gives template "a" and nickname "b|c". "tnt|
        // Bob" gives an empty nickname, because the tokens after the first one are not read in
        // this branch.
        if (separatorIndex > 0) {
            templateId = templateToken.substring(0, separatorIndex).toLowerCase(Locale.ROOT);
            nicknameFromCommand = templateToken.substring(separatorIndex + 1).trim();
        } else if (tokens.length > templateIndex + 1) {
            nicknameFromCommand = Arrays.stream(tokens)
                    .skip(templateIndex + 1L)
                    .collect(Collectors.joining(" "));
        }

        return new CommandParseResult(cleaned, templateId, nicknameFromCommand, templateId.isBlank());
    }

    /**
     * Starts at index 1, so a separator in the first position does not split the token. Returns -1
     * when no separator is found.
     */
    private int indexOfNicknameSeparator(String token) {
        for (int i = 1; i < token.length(); i++) {
            char c = token.charAt(i);
            if (c == '|' || c == ':' || c == '/') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps the tokens after the alias as written, including case, and joins them with single
     * spaces, so "apoco say  hi" becomes "say hi". A bare alias gives "". Only the alias test
     * strips slashes, so a non-alias first token such as "/say" keeps its slash.
     */
    public String extractConsoleCommand(String rawCommand) {
        String cleaned = rawCommand == null ? "" : rawCommand.trim();
        if (cleaned.isBlank()) {
            return "";
        }

        String[] tokens = cleaned.split("\\s+");
        if (tokens.length == 0) {
            return cleaned;
        }

        String first = normalizeToken(tokens[0]);
        int startIndex = 0;
        if (isBridgeCommandAlias(first)) {
            if (tokens.length < 2) {
                return "";
            }
            startIndex = 1;
        }

        return String.join(" ", Arrays.copyOfRange(tokens, startIndex, tokens.length)).trim();
    }

    private boolean isBridgeCommandAlias(String token) {
        return token.equalsIgnoreCase("apoco") || token.equalsIgnoreCase("apocostream");
    }

    /**
     * Removes every leading slash, so "//apoco" still counts as the alias.
     */
    private String normalizeToken(String token) {
        if (token == null) {
            return "";
        }

        String trimmed = token.trim();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        return trimmed;
    }
}
