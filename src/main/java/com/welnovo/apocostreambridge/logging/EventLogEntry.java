/*
 * One logged bridge request: sender, template or raw command, outcome, number of commands run and
 * duration.
 */
package com.welnovo.apocostreambridge.logging;

public record EventLogEntry(
        String timestamp,
        String requestId,
        String remoteAddress,
        String creator,
        String nickname,
        String template,
        String rawCommand,
        boolean result,
        String reason,
        int commandsExecuted,
        long durationMs) {
}
