/*
 * A template as loaded by TemplateRegistry; allowOnlyTemplates copies the global config flag into
 * each template.
 */
package com.welnovo.apocostreambridge.templates;

import java.util.List;

public record TemplateDefinition(
        String id,
        boolean enabled,
        String pack,
        TitleDefinition title,
        List<String> commands,
        EntityCleanupDefinition cleanup,
        ChatDefinition chat,
        boolean allowOnlyTemplates) {
}
