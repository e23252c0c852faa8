/*
 * Parsed command: raw text, template id, nickname and an emptiness flag.
 */
package com.welnovo.apocostreambridge.http;

public record CommandParseResult(
        String rawCommand,
        String templateId,
        String nicknameFromCommand,
        boolean emptyCommand) {
}
