/*
 * Builds in-memory pack and template tables from the packs and templates config sections and
 * answers lookups that ignore case. load() clears and refills both maps and fills missing title,
 * cleanup and chat settings from PluginConfig defaults or built-in values. The finders and
 * packPermissionFor lowercase their argument, matching the keys.
 */
package com.welnovo.apocostreambridge.templates;

import com.welnovo.apocostreambridge.config.PluginConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class TemplateRegistry {
    /**
     * Both maps are keyed by lowercased id, so ids that differ only in case collapse into one
     * entry, and the one read last wins.
     */
    private final Map<String, TemplatePack> packs = new HashMap<>();
    private final Map<String, TemplateDefinition> templates = new HashMap<>();

    public void load(FileConfiguration config, PluginConfig pluginConfig) {
        // Clearing first means a reload drops packs and templates that were removed from the file,
        // so no old entries are kept.
        packs.clear();
        templates.clear();

        ConfigurationSection packSec = config.getConfigurationSection("packs");
        if (packSec != null) {
            for (String id : packSec.getKeys(false)) {
                String base = "packs." + id;
                // A pack without a permission key gets apococreator.pack.<id>, the same node that
                // packPermissionFor falls back to.
                packs.put(id.toLowerCase(), new TemplatePack(
                        id.toLowerCase(),
                        config.getString(base + ".permission", "apococreator.pack." + id.toLowerCase()),
                        config.getString(base + ".description", "")));
            }
        }

        ConfigurationSection tmplSec = config.getConfigurationSection("templates");
        if (tmplSec != null) {
            for (String id : tmplSec.getKeys(false)) {
                String base = "templates." + id;
                // A template without a pack key belongs to pack "default", and the pack id is not
                // checked against the loaded packs.
                String packId = config.getString(base + ".pack", "default").toLowerCase();
                boolean enabled = config.getBoolean(base + ".enabled", true);
                TitleDefinition title = loadTitle(config, base, pluginConfig);
                EntityCleanupDefinition cleanup = loadCleanup(config, base, pluginConfig);
                ChatDefinition chat = loadChat(config, base);
                List<String> commands = config.getStringList(base + ".commands");
                // allowOnlyTemplates is the same global flag for every template, not a
                // per-template setting.
                templates.put(id.toLowerCase(), new TemplateDefinition(
                        id.toLowerCase(),
                        enabled,
                        packId,
                        title,
                        commands,
                        cleanup,
                        chat,
                        pluginConfig.allowOnlyTemplates()));
            }
        }
    }

    /**
     * Accepts a title section, a plain string or nothing. In a section, each missing key takes the
     * matching plugin default.
     */
    private TitleDefinition loadTitle(FileConfiguration config, String base, PluginConfig pluginConfig) {
        if (config.isConfigurationSection(base + ".title")) {
            return new TitleDefinition(
                    config.getBoolean(base + ".title.enabled", pluginConfig.titleDefaults().enabled()),
                    config.getString(base + ".title.title", pluginConfig.titleDefaults().title()),
                    config.getString(base + ".title.subtitle", pluginConfig.titleDefaults().subtitle()),
                    config.getInt(base + ".title.fade-in", pluginConfig.titleDefaults().fadeIn()),
                    config.getInt(base + ".title.stay", pluginConfig.titleDefaults().stay()),
                    config.getInt(base + ".title.fade-out", pluginConfig.titleDefaults().fadeOut()));
        }

        // The string form always turns the title on and reads the subtitle from a sibling subtitle
        // key. For example, title '&6Boom' with subtitle 'wow' gives an enabled title with the
        // default timings.
        if (config.isString(base + ".title")) {
            String titleText = config.getString(base + ".title", pluginConfig.titleDefaults().title());
            String subtitleText = config.isString(base + ".subtitle")
                    ? config.getString(base + ".subtitle")
                    : pluginConfig.titleDefaults().subtitle();
            return new TitleDefinition(
                    true,
                    titleText,
                    subtitleText,
                    pluginConfig.titleDefaults().fadeIn(),
                    pluginConfig.titleDefaults().stay(),
                    pluginConfig.titleDefaults().fadeOut());
        }

        // Otherwise fall back to the configured title defaults
        return new TitleDefinition(
                pluginConfig.titleDefaults().enabled(),
                pluginConfig.titleDefaults().title(),
                pluginConfig.titleDefaults().subtitle(),
                pluginConfig.titleDefaults().fadeIn(),
                pluginConfig.titleDefaults().stay(),
                pluginConfig.titleDefaults().fadeOut());
    }

    /**
     * A plain string turns chat on with that text. Otherwise enabled defaults to false and the
     * message to the text that ChatDefinition.defaults() uses, so a template with no chat entry
     * has chat off.
     */
    private ChatDefinition loadChat(FileConfiguration config, String base) {
        if (config.isString(base + ".chat")) {
            return new ChatDefinition(true, config.getString(base + ".chat"));
        }
        return new ChatDefinition(
                config.getBoolean(base + ".chat.enabled", false),
                config.getString(base + ".chat.message", "&7{nickname} activó &f{template}"));
    }

    /**
     * Cleanup is on only when the template itself sets enabled to true. The plugin defaults supply
     * the lifetime, the per-creator cap and the limit action, but not the enabled flag.
     */
    private EntityCleanupDefinition loadCleanup(FileConfiguration config, String base, PluginConfig pluginConfig) {
        boolean cleanupEnabledExplicit = config.isSet(base + ".entity-cleanup.enabled")
                && config.getBoolean(base + ".entity-cleanup.enabled", false);

        return new EntityCleanupDefinition(
                cleanupEnabledExplicit,
                config.getInt(base + ".entity-cleanup.lifetime-seconds", pluginConfig.cleanupDefaults().lifetimeSeconds()),
                config.getInt(base + ".entity-cleanup.max-active-per-creator",
                        pluginConfig.cleanupDefaults().maxActivePerCreator()),
                config.getString(base + ".entity-cleanup.when-limit-reached", pluginConfig.cleanupDefaults().whenLimitReached()));
    }

    /**
     * The lookup ignores case, and a null id is looked up as the empty string.
     */
    public Optional<TemplateDefinition> findTemplate(String id) {
        return Optional.ofNullable(templates.get(id == null ? "" : id.toLowerCase()));
    }

    public boolean existsAndEnabled(String id) {
        return findTemplate(id).map(TemplateDefinition::enabled).orElse(false);
    }

    public Optional<TemplatePack> findPack(String id) {
        return Optional.ofNullable(packs.get(id == null ? "" : id.toLowerCase()));
    }

    /**
     * A read-only view over the live map, so a later load() changes what any holder of it sees.
     */
    public Map<String, TemplateDefinition> templates() {
        return Collections.unmodifiableMap(templates);
    }

    /**
     * Falls back to apococreator.pack.<lowercased id> when the pack is unknown or its permission
     * is blank. For example, "Weather" with no such pack gives apococreator.pack.weather.
     */
    public String packPermissionFor(String packId) {
        TemplatePack pack = packs.get(packId == null ? "" : packId.toLowerCase());
        if (pack == null || pack.permission() == null || pack.permission().isBlank()) {
            return "apococreator.pack." + (packId == null ? "" : packId.toLowerCase());
        }
        return pack.permission();
    }
}
