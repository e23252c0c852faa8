/*
 * Holds one creator's mutable settings: a raw-exec flag and template overrides keyed by lowercased
 * template id. Reads and writes both pass the id through normalize, so "Boom" and "boom" share one
 * entry and a null id maps to "".
 */
package com.welnovo.apocostreambridge.creators;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CreatorPreferences {
    private boolean rawExecEnabled;
    private final Map<String, CreatorTemplateOverride> templateOverrides = new HashMap<>();

    public CreatorPreferences(boolean rawExecEnabled) {
        this.rawExecEnabled = rawExecEnabled;
    }

    public boolean rawExecEnabled() {
        return rawExecEnabled;
    }

    public void setRawExecEnabled(boolean rawExecEnabled) {
        this.rawExecEnabled = rawExecEnabled;
    }

    /**
     * An unknown id yields CreatorTemplateOverride.empty() without adding it to the map.
     */
    public CreatorTemplateOverride templateOverride(String templateId) {
        return templateOverrides.getOrDefault(normalize(templateId), CreatorTemplateOverride.empty());
    }

    public void setTemplateOverride(String templateId, CreatorTemplateOverride override) {
        templateOverrides.put(normalize(templateId), override);
    }

    public Map<String, CreatorTemplateOverride> allTemplateOverrides() {
        return Collections.unmodifiableMap(templateOverrides);
    }

    /**
     * Exposes the backing map directly; keys put through it skip normalize, so they must already
     * be lowercase for templateOverride to find them.
     */
    public Map<String, CreatorTemplateOverride> mutableTemplateOverrides() {
        return templateOverrides;
    }

    private static String normalize(String id) {
        return id == null ? "" : id.toLowerCase();
    }
}
