/*
 * Merges a template with one creator's override into the settings actually used: each override
 * value that is present wins, and each absent one falls back to the template.
 */
package com.welnovo.apocostreambridge.templates;

import com.welnovo.apocostreambridge.creators.CreatorTemplateOverride;

import java.util.List;

public record ResolvedTemplateSettings(
        String id,
        boolean enabled,
        String pack,
        TitleDefinition title,
        List<String> commands,
        EntityCleanupDefinition cleanup,
        ChatDefinition chat) {
    /**
     * Only enabled, the title flag, the title text, the subtitle and the chat flag and message can
     * be overridden; title timings, pack, commands and cleanup always come from the template. For
     * example, an override with title "Hi" and no subtitle gives "Hi" with the template's
     * subtitle.
     */
    public static ResolvedTemplateSettings from(TemplateDefinition template, CreatorTemplateOverride override) {
        boolean enabled = override.enabled().orElse(template.enabled());
        boolean titleEnabled = override.titleEnabled().orElse(template.title().enabled());
        String title = override.title().orElse(template.title().title());
        String subtitle = override.subtitle().orElse(template.title().subtitle());

        TitleDefinition resolvedTitle = new TitleDefinition(
                titleEnabled,
                title,
                subtitle,
                template.title().fadeIn(),
                template.title().stay(),
                template.title().fadeOut());

        // ---- Chat ----
        boolean chatEnabled = override.chatEnabled().orElse(template.chat().enabled());
        String chatMessage = override.chatMessage().orElse(template.chat().message());
        ChatDefinition resolvedChat = new ChatDefinition(chatEnabled, chatMessage);

        return new ResolvedTemplateSettings(
                template.id(),
                enabled,
                template.pack(),
                resolvedTitle,
                template.commands(),
                template.cleanup(),
                resolvedChat);
    }
}
