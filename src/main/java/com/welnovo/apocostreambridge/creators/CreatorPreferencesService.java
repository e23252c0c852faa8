/*
 * Converts CreatorPreferences to and from the preferences section of a creator's YAML, and builds
 * patched copies of CreatorTemplateOverride. An override has six optional fields. A missing YAML
 * key reads as Optional.empty, and an empty Optional is written as a removed key, so unset fields
 * round-trip as absent instead of false or blank. CreatorRegistry calls load when reading a
 * creator file and save when writing one.
 */
package com.welnovo.apocostreambridge.creators;

import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class CreatorPreferencesService {
    private CreatorPreferencesService() {
    }

    public static CreatorPreferences load(YamlConfiguration yaml) {
        boolean rawExec = yaml.getBoolean("preferences.raw-exec-enabled", false);
        CreatorPreferences prefs = new CreatorPreferences(rawExec);

        ConfigurationSection templatesSec = yaml.getConfigurationSection("preferences.templates");
        if (templatesSec != null) {
            // getKeys(false) lists only direct children, one per template id. setTemplateOverride
            // lowercases ids, so ids differing only in case collapse into one entry, and the last
            // one read wins.
            for (String templateId : templatesSec.getKeys(false)) {
                String base = "preferences.templates." + templateId;
                prefs.setTemplateOverride(templateId, readOverride(yaml, base));
            }
        }
        return prefs;
    }

    public static void save(YamlConfiguration yaml, CreatorPreferences prefs) {
        yaml.set("preferences.raw-exec-enabled", prefs.rawExecEnabled());

        // Removes every existing template entry before writing, so overrides dropped from prefs
        // leave the file too; without this, stale entries would survive. With a fresh
        // YamlConfiguration, as CreatorRegistry.save passes, the section is null and nothing is
        // cleared.
        ConfigurationSection existing = yaml.getConfigurationSection("preferences.templates");
        if (existing != null) {
            for (String key : existing.getKeys(false)) {
                yaml.set("preferences.templates." + key, null);
            }
        }
        for (Map.Entry<String, CreatorTemplateOverride> entry : prefs.allTemplateOverrides().entrySet()) {
            writeOverride(yaml, "preferences.templates." + entry.getKey(), entry.getValue());
        }
    }

    /**
     * Just applies the patch to current; no field-by-field merging happens here.
     */
    public static CreatorTemplateOverride merge(CreatorTemplateOverride current, UnaryOperator<CreatorTemplateOverride> patch) {
        return patch.apply(current);
    }

    /**
     * Each patch helper copies all six fields and replaces one with Optional.of, which throws on
     * null, so the title and subtitle arguments must be non-null.
     */
    public static CreatorTemplateOverride patchEnabled(CreatorTemplateOverride current, boolean enabled) {
        return new CreatorTemplateOverride(Optional.of(enabled), current.titleEnabled(), current.title(), current.subtitle(), current.chatEnabled(), current.chatMessage());
    }

    public static CreatorTemplateOverride patchTitleEnabled(CreatorTemplateOverride current, boolean enabled) {
        return new CreatorTemplateOverride(current.enabled(), Optional.of(enabled), current.title(), current.subtitle(), current.chatEnabled(), current.chatMessage());
    }

    public static CreatorTemplateOverride patchTitle(CreatorTemplateOverride current, String title) {
        return new CreatorTemplateOverride(current.enabled(), current.titleEnabled(), Optional.of(title), current.subtitle(), current.chatEnabled(), current.chatMessage());
    }

    public static CreatorTemplateOverride patchSubtitle(CreatorTemplateOverride current, String subtitle) {
        return new CreatorTemplateOverride(current.enabled(), current.titleEnabled(), current.title(), Optional.of(subtitle), current.chatEnabled(), current.chatMessage());
    }

    public static CreatorTemplateOverride patchChatEnabled(CreatorTemplateOverride current, boolean enabled) {
        return new CreatorTemplateOverride(current.enabled(), current.titleEnabled(), current.title(), current.subtitle(), Optional.of(enabled), current.chatMessage());
    }

    private static CreatorTemplateOverride readOverride(YamlConfiguration yaml, String base) {
        return new CreatorTemplateOverride(
                readOptionalBoolean(yaml, base + ".enabled"),
                readOptionalBoolean(yaml, base + ".title-enabled"),
                readOptionalString(yaml, base + ".title"),
                readOptionalString(yaml, base + ".subtitle"),
                readOptionalBoolean(yaml, base + ".chat-enabled"),
                readOptionalString(yaml, base + ".chat-message")
        );
    }

    private static void writeOverride(YamlConfiguration yaml, String base, CreatorTemplateOverride override) {
        writeOptionalBoolean(yaml, base + ".enabled", override.enabled());
        writeOptionalBoolean(yaml, base + ".title-enabled", override.titleEnabled());
        writeOptionalString(yaml, base + ".title", override.title());
        writeOptionalString(yaml, base + ".subtitle", override.subtitle());
        writeOptionalBoolean(yaml, base + ".chat-enabled", override.chatEnabled());
        writeOptionalString(yaml, base + ".chat-message", override.chatMessage());
    }

    /**
     * A key that is set but not a boolean reads as getBoolean's default, false, not as empty.
     */
    private static Optional<Boolean> readOptionalBoolean(YamlConfiguration yaml, String path) {
        if (!yaml.isSet(path)) {
            return Optional.empty();
        }
        return Optional.of(yaml.getBoolean(path));
    }

    private static Optional<String> readOptionalString(YamlConfiguration yaml, String path) {
        if (!yaml.isSet(path)) {
            return Optional.empty();
        }
        // ofNullable turns a null from getString into empty, so a set but unreadable value behaves
        // like an unset one.
        return Optional.ofNullable(yaml.getString(path));
    }

    /**
     * Setting a path to null removes the key from the YAML tree, which is how an empty Optional
     * becomes an absent field.
     */
    private static void writeOptionalBoolean(YamlConfiguration yaml, String path, Optional<Boolean> value) {
        if (value.isEmpty()) {
            yaml.set(path, null);
        } else {
            yaml.set(path, value.get());
        }
    }

    private static void writeOptionalString(YamlConfiguration yaml, String path, Optional<String> value) {
        if (value.isEmpty()) {
            yaml.set(path, null);
        } else {
            yaml.set(path, value.get());
        }
    }
}
