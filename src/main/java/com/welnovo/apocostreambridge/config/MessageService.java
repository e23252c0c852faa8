/*
 * Loads messages.yml from the plugin data folder, first copying the bundled copy there if the file
 * is absent, and sets the bundled copy as defaults. Every lookup goes through raw(), which tries
 * the disk value, then the jar value, then the key itself. get adds the configured prefix and
 * colorizes, gui only colorizes, and the format variants then substitute {name} placeholders.
 * reload must run before any lookup, because config stays null until then.
 */
package com.welnovo.apocostreambridge.config;

import com.welnovo.apocostreambridge.util.ColorUtil;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class MessageService {
    private final JavaPlugin plugin;
    private YamlConfiguration config;
    private YamlConfiguration jarDefaults;

    public MessageService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) plugin.saveResource("messages.yml", false);
        this.config = YamlConfiguration.loadConfiguration(file);
        InputStream defaultsStream = plugin.getResource("messages.yml");
        if (defaultsStream != null) {
            jarDefaults = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultsStream, StandardCharsets.UTF_8));
            // With defaults set, getString falls back to the jar value for keys missing on disk;
            // copyDefaults only changes the in-memory tree, since no save follows here.
            config.setDefaults(jarDefaults);
            config.options().copyDefaults(true);
        }
    }

    public String get(String key) {
        String prefix = config.getString("prefix", "");
        return ColorUtil.colorize(prefix + raw(key));
    }

    public String gui(String key) {
        return ColorUtil.colorize(raw(key));
    }

    public String format(String key, Map<String, String> placeholders) {
        return applyPlaceholders(get(key), placeholders);
    }

    public String guiFormat(String key, Map<String, String> placeholders) {
        return applyPlaceholders(gui(key), placeholders);
    }

    public void send(CommandSender sender, String key) {
        sender.sendMessage(get(key));
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(format(key, placeholders));
    }

    /**
     * For a key present on disk, setDefaults alone would return the disk value even if it is
     * blank, so the jar is checked explicitly as well. If both are unusable, the key itself is
     * returned, so a message missing everywhere shows as its key text.
     */
    private String raw(String key) {
        String fromDisk = config.getString(key);
        if (isUsable(fromDisk, key)) return fromDisk;
        if (jarDefaults != null && jarDefaults.isSet(key)) {
            String fromJar = jarDefaults.getString(key);
            if (isUsable(fromJar, key)) return fromJar;
        }
        return key;
    }

    /**
     * Rejects null, whitespace-only text and text equal to its own key, so a placeholder entry
     * like "foo: foo" counts as missing.
     */
    private boolean isUsable(String value, String key) {
        if (value == null || value.isBlank()) return false;
        return !value.equals(key);
    }

    /**
     * Runs after colorizing, so replacement values are inserted as-is, without colorizing; a null
     * value becomes an empty string, and every occurrence of {key} is replaced.
     */
    private String applyPlaceholders(String msg, Map<String, String> placeholders) {
        String output = msg;
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            output = output.replace("{" + e.getKey() + "}", e.getValue() == null ? "" : e.getValue());
        }
        return output;
    }
}
