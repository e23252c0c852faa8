package com.welnovo.apocostreambridge.creators;

import java.util.Optional;

/**
 * One creator's changes to one template. An empty field keeps the template's own value.
 */
public record CreatorTemplateOverride(
        Optional<Boolean> enabled,
        Optional<Boolean> titleEnabled,
        Optional<String> title,
        Optional<String> subtitle,
        Optional<Boolean> chatEnabled,
        Optional<String> chatMessage) {
    public static CreatorTemplateOverride empty() {
        return new CreatorTemplateOverride(Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.empty());
    }
}
