/*
 * Immutable snapshot of one creator; each with-method returns a copy that changes only the token
 * and reset time, the enabled flag, or the preferences. The CreatorPreferences object is mutable
 * and is passed by reference into every copy, so changes to it show through all of them.
 */
package com.welnovo.apocostreambridge.creators;

import java.util.UUID;

public record CreatorProfile(
        String id,
        String minecraftName,
        UUID uuid,
        String token,
        boolean enabled,
        String createdAt,
        String lastTokenResetAt,
        CreatorPreferences preferences
) {
    /**
     * Stamps lastTokenResetAt along with the new token; revocation passes an empty token here.
     */
    public CreatorProfile withToken(String newToken, String resetAt) {
        return new CreatorProfile(id, minecraftName, uuid, newToken, enabled, createdAt, resetAt, preferences);
    }

    public CreatorProfile withEnabled(boolean newValue) {
        return new CreatorProfile(id, minecraftName, uuid, token, newValue, createdAt, lastTokenResetAt, preferences);
    }

    public CreatorProfile withPreferences(CreatorPreferences newPreferences) {
        return new CreatorProfile(id, minecraftName, uuid, token, enabled, createdAt, lastTokenResetAt, newPreferences);
    }
}
