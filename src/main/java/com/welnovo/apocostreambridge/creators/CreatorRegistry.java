/*
 * Keeps creator profiles in memory, indexed by lowercased name and by token, and stores each one
 * in its own YAML file in the creators folder. loadAll rebuilds both indexes from disk. The update
 * methods build a new profile record, put it in both maps and write it through save, so lookups by
 * name or by token return the same current instance. Preference reading and writing is delegated
 * to CreatorPreferencesService.
 */
package com.welnovo.apocostreambridge.creators;

import com.welnovo.apocostreambridge.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class CreatorRegistry {
    private final JavaPlugin plugin;
    private final TokenService tokenService;
    private final File creatorsFolder;
    /**
     * Keyed by id, the lowercased name; LinkedHashMap keeps insertion order, which all() exposes.
     */
    private final Map<String, CreatorProfile> byName = new LinkedHashMap<>();
    /**
     * Only non-blank tokens are indexed, so a creator with a revoked token is reachable by name
     * only.
     */
    private final Map<String, CreatorProfile> byToken = new LinkedHashMap<>();

    public CreatorRegistry(JavaPlugin plugin, TokenService tokenService) {
        this.plugin = plugin;
        this.tokenService = tokenService;
        this.creatorsFolder = new File(plugin.getDataFolder(), "creators");
    }

    public void ensureFolders() {
        if (!creatorsFolder.exists() && !creatorsFolder.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear carpeta creators");
        }
    }

    public void loadAll() {
        ensureFolders();
        byName.clear();
        byToken.clear();
        // The filter matches .yml in any case; listFiles returns null if the folder cannot be
        // listed, leaving both maps empty.
        File[] files = creatorsFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
        if (files == null) return;
        for (File file : files) {
            try {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
                // The fallback strips ".yml" from the file name: Steve.yml yields Steve.
                String minecraftName = yaml.getString("creator.minecraft-name", file.getName().replace(".yml", ""));
                String id = minecraftName.toLowerCase();
                String token = yaml.getString("creator.token", "");
                String uuidRaw = yaml.getString("creator.uuid", "");
                UUID uuid = null;
                // An invalid UUID is logged and left null, and the profile still loads.
                if (!uuidRaw.isBlank()) {
                    try {
                        uuid = UUID.fromString(uuidRaw);
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("UUID inválido en " + file.getName() + ": " + uuidRaw);
                    }
                }
                CreatorPreferences preferences = CreatorPreferencesService.load(yaml);
                CreatorProfile p = new CreatorProfile(
                        id,
                        minecraftName,
                        uuid,
                        token,
                        yaml.getBoolean("creator.enabled", true),
                        yaml.getString("creator.created-at", TimeUtil.nowIso()),
                        yaml.getString("creator.last-token-reset-at", TimeUtil.nowIso()),
                        preferences
                );
                // If two files lowercase to the same id, the later one replaces the earlier in
                // byName, while the earlier token entry stays in byToken.
                byName.put(id, p);
                if (!token.isBlank()) byToken.put(token, p);
            } catch (Exception e) {
                plugin.getLogger().warning("No se pudo cargar creador " + file.getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Lowercases the query to match the id keys; a null name throws.
     */
    public Optional<CreatorProfile> findByName(String minecraftName) {
        return Optional.ofNullable(byName.get(minecraftName.toLowerCase()));
    }

    public Optional<CreatorProfile> findByToken(String token) {
        return Optional.ofNullable(byToken.get(token));
    }

    public Optional<CreatorProfile> findByPlayer(Player player) {
        return findByName(player.getName());
    }

    public CreatorProfile createCreator(String minecraftName) {
        return createCreator(minecraftName, false);
    }

    public CreatorProfile createCreator(String minecraftName, boolean rawExecEnabled) {
        String ts = TimeUtil.nowIso();
        String token = tokenService.generate(minecraftName);
        // Starts with a null UUID, the enabled flag on, and both timestamps equal. save runs
        // before the maps change, so a failed write leaves the indexes untouched.
        CreatorProfile profile = new CreatorProfile(minecraftName.toLowerCase(), minecraftName, null, token, true, ts, ts, new CreatorPreferences(rawExecEnabled));
        save(profile);
        byName.put(profile.id(), profile);
        byToken.put(profile.token(), profile);
        return profile;
    }

    public void save(CreatorProfile profile) {
        // The file name keeps the case of minecraftName, which loadAll reads back from
        // creator.minecraft-name.
        File out = new File(creatorsFolder, profile.minecraftName() + ".yml");
        // A fresh YAML tree means the file is fully rewritten, and any key not set here is dropped
        // from it.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("creator.minecraft-name", profile.minecraftName());
        yaml.set("creator.enabled", profile.enabled());
        yaml.set("creator.token", profile.token());
        if (profile.uuid() != null) {
            yaml.set("creator.uuid", profile.uuid().toString());
        }
        yaml.set("creator.created-at", profile.createdAt());
        yaml.set("creator.last-token-reset-at", profile.lastTokenResetAt());
        CreatorPreferencesService.save(yaml, profile.preferences());
        try {
            yaml.save(out);
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo guardar creador " + profile.minecraftName(), e);
        }
    }

    public void updatePreferences(String minecraftName, UnaryOperator<CreatorPreferences> updater) {
        // Throws NoSuchElementException for an unknown name. The updater may mutate and return the
        // same preferences object, and a blank token is not indexed.
        CreatorProfile profile = findByName(minecraftName).orElseThrow();
        CreatorPreferences updated = updater.apply(profile.preferences());
        CreatorProfile newProfile = profile.withPreferences(updated);
        byName.put(newProfile.id(), newProfile);
        if (!newProfile.token().isBlank()) {
            byToken.put(newProfile.token(), newProfile);
        }
        save(newProfile);
    }

    public void updateTemplateOverride(String minecraftName, String templateId, UnaryOperator<CreatorTemplateOverride> merger) {
        // Mutates the shared preferences in place and returns them, so the previous profile record
        // sees the change as well.
        updatePreferences(minecraftName, prefs -> {
            CreatorTemplateOverride current = prefs.templateOverride(templateId);
            CreatorTemplateOverride merged = merger.apply(current);
            prefs.setTemplateOverride(templateId, merged);
            return prefs;
        });
    }

    public CreatorProfile regenerateToken(String minecraftName) {
        CreatorProfile p = findByName(minecraftName).orElseThrow();
        CreatorProfile updated = p.withToken(tokenService.generate(minecraftName), TimeUtil.nowIso());
        byName.put(updated.id(), updated);
        // Removes old token entries by creator id, not by token value, so the previous token stops
        // resolving before the new one is added.
        byToken.values().removeIf(existing -> existing.id().equals(updated.id()));
        byToken.put(updated.token(), updated);
        save(updated);
        return updated;
    }

    public CreatorProfile revokeToken(String minecraftName) {
        CreatorProfile p = findByName(minecraftName).orElseThrow();
        // The empty token is saved, and no byToken entry is re-added, so findByToken cannot find
        // this creator until regenerateToken runs.
        CreatorProfile updated = p.withToken("", TimeUtil.nowIso());
        byName.put(updated.id(), updated);
        byToken.values().removeIf(existing -> existing.id().equals(updated.id()));
        save(updated);
        return updated;
    }

    /**
     * Returns a live view of byName, not a copy; later loads or updates show through it.
     */
    public Collection<CreatorProfile> all() {
        return byName.values();
    }
}
