/*
 * Fills {name} placeholders in text from a variable map; applyCommands first puts in a
 * command-specific nickname.
 */
package com.welnovo.apocostreambridge.placeholders;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class PlaceholderService {
    /**
     * Null input becomes empty. {donor} is fixed to the nickname, and {player} is turned into
     * {creator} before the loop, so the creator entry fills it. For example, "{player} thanks
     * {donor}" with nickname Ana and creator Bob gives "Bob thanks Ana".
     */
    public String apply(String input, Map<String, String> vars) {
        String output = input == null ? "" : input;
        output = output.replace("{donor}", Objects.requireNonNullElse(vars.get("nickname"), ""));
        output = output.replace("{donor_json}", Objects.requireNonNullElse(vars.get("nickname_json"), ""));
        output = output.replace("{player}", "{creator}");
        for (Map.Entry<String, String> e : vars.entrySet()) {
            output = output.replace("{" + e.getKey() + "}", e.getValue() == null ? "" : e.getValue());
        }
        return output;
    }

    public String applyCommands(String input, Map<String, String> vars) {
        // In command context, {nickname} and {donor} use the command-safe nickname when available.
        Map<String, String> cmdVars = new LinkedHashMap<>(vars);
        // Uses nickname_cmd, then nickname, then empty; a key mapped to null stays null and is
        // rendered empty.
        String cmdNick = vars.getOrDefault("nickname_cmd", vars.getOrDefault("nickname", ""));
        cmdVars.put("nickname", cmdNick);
        cmdVars.put("donor", cmdNick);
        return apply(input, cmdVars);
    }
}
