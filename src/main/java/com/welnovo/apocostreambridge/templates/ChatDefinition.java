/*
 * Chat toggle and text; defaults() is off, with a {nickname}/{template} message.
 */
package com.welnovo.apocostreambridge.templates;

public record ChatDefinition(boolean enabled, String message) {
    public static ChatDefinition defaults() {
        return new ChatDefinition(false, "&7{nickname} activó &f{template}");
    }
}
