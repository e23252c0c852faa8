/*
 * Checks, without a server, the pieces that read an exec request: CommandParserService splits a
 * command into template id and donor name, DonorNicknameResolver picks the donor name from JSON
 * body, form fields, query, headers or the command, and FormUrlEncodedParser decodes a form body.
 * Each assertion pins one rule with a concrete input, so a change to lookup order, normalisation
 * or error handling fails on a single line.
 */
package com.welnovo.apocostreambridge.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welnovo.apocostreambridge.util.FormUrlEncodedParser;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * How an exec request is read: the command, the donor's name and the form fields.
 */
class RequestParsingTest {
    private final CommandParserService parser = new CommandParserService();

    @Test
    void commandParserFindsTheTemplateAndTheNameAfterIt() {
        // null behaves like an empty command: every text part empty and the last component true.
        assertEquals(new CommandParseResult("", "", "", true), parser.parse(null));
        // A prefix alone is trimmed and kept as the raw text with no template or name, and the
        // last component is true.
        assertEquals(new CommandParseResult("apoco", "", "", true), parser.parse(" apoco "));
        // The template id is lower-cased and runs of spaces inside the name collapse to one, while
        // the raw text is kept exactly as given.
        assertEquals(new CommandParseResult("/apoco ZOMBIE Ana   María", "zombie", "Ana María", false),
                parser.parse("/apoco ZOMBIE Ana   María"));
        // Leading slashes are dropped and apocostream is accepted like apoco.
        assertEquals("tnt", parser.parse("//apocostream tnt").templateId());
        // | and : also split template from name; after |, only the first word, Ana, is taken.
        assertEquals(List.of("zombie", "Ana"), List.of(parser.parse("zombie|Ana Bob").templateId(), parser.parse("zombie|Ana Bob").nicknameFromCommand()));
        assertEquals("Ana", parser.parse("zombie:Ana").nicknameFromCommand());
        // A separator at the very start does not split, so |zombie stays the whole id.
        assertEquals("|zombie", parser.parse("|zombie").templateId());

        // The prefix is dropped and the rest kept with spaces collapsed and trimmed; a prefix
        // alone or blank input gives an empty string.
        assertEquals("/say hi", parser.extractConsoleCommand("/apoco /say hi"));
        assertEquals("/say hi", parser.extractConsoleCommand(" /say   hi "));
        assertEquals("", parser.extractConsoleCommand("apocostream"));
        assertEquals("", parser.extractConsoleCommand(" "));
    }

    private static String resolve(String body, Map<String, String> bodyParams, Map<String, String> query,
                                  Map<String, List<String>> headers, String fromCommand, List<String> fields) {
        return DonorNicknameResolver.resolve(body, bodyParams, query, headers, fromCommand, fields);
    }

    @Test
    void nicknameResolverTakesTheFirstRealNameInItsOrder() {
        Map<String, String> none = Map.of();
        // Field names passed in are tried before the built-in ones, so gifter wins over nick.
        assertEquals("B", resolve("", Map.of("nick", "A", "gifter", "B"), none, null, "", List.of("gifter")));
        // Form body fields are consulted before query parameters.
        assertEquals("Body", resolve("", Map.of("user", "Body"), Map.of("user", "Query"), null, "", List.of()));
        assertEquals("Query", resolve("", none, Map.of("donor", "Query"), null, "", List.of()));
        // An unfilled placeholder such as {nickname} is skipped as if the field were absent.
        assertEquals("U", resolve("", Map.of("nickname", "{nickname}", "user", "U"), none, null, "", List.of()));
        // The x-gift-user header wins over the name taken from the command.
        assertEquals("Hdr", resolve("", none, none, Map.of("x-gift-user", List.of("Hdr")), "Cmd", List.of()));
        // The nested user.nick wins over the top-level name key.
        assertEquals("B", resolve("{\"name\":\"A\",\"user\":{\"nick\":\"B\"}}", none, none, Map.of(), "", List.of()));
        // Escaped quotes inside a JSON string come back unescaped.
        assertEquals("C \"x\"", resolve("{\"donor_name\":\"C \\\"x\\\"\"}", none, none, Map.of(), "", List.of()));
        // With no usable name in the JSON, the command's name is used, trimmed.
        assertEquals("Cmd", resolve("{\"amount\":5}", none, none, Map.of(), " Cmd ", List.of()));
        assertEquals("Cmd", resolve("{\"nickname\":\"{nickname}\"}", none, none, Map.of(), "Cmd", List.of()));
        // When every source is empty or only a placeholder, the result is an empty string, not
        // null.
        assertEquals("", resolve(null, none, none, null, "{{user}}", List.of()));
        // The & colour code and the trailing newline are stripped, leaving Red.
        assertEquals("Red", resolve("", Map.of("nickname", "&cRed\n"), none, null, "", List.of()));
        // Entries are trimmed and lower-cased, and empty ones dropped.
        assertEquals(List.of("nick", "user"), DonorNicknameResolver.parseFieldList(" Nick, ,User "));
    }

    @Test
    void formParserDecodesFieldsAndNeverThrows() {
        assertEquals(Map.of(), FormUrlEncodedParser.parse(null));
        assertEquals(Map.of(), FormUrlEncodedParser.parse("  "));
        // The first value wins for a repeated key (a=1 over a=2), + becomes a space and %21 an
        // exclamation mark, an empty pair is skipped, and a key without = maps to an empty string.
        assertEquals(Map.of("a", "1", "b", "x y!", "c", ""), FormUrlEncodedParser.parse("a=1&b=x+y%21&a=2&&c"));
        // A malformed escape is kept as written instead of throwing.
        assertEquals(Map.of("x", "%zz"), FormUrlEncodedParser.parse("x=%zz"));
        // A JSON body is not form data, so no command field comes out of it.
        assertEquals(null, FormUrlEncodedParser.parse("{\"command\":\"zombie\"}").get("command"));
    }
}
