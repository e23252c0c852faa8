/*
 * Per-template entity cleanup: lifetime, per-creator cap and the action when the cap is reached.
 */
package com.welnovo.apocostreambridge.templates;

public record EntityCleanupDefinition(
        boolean enabled,
        int lifetimeSeconds,
        int maxActivePerCreator,
        String whenLimitReached) {
}
