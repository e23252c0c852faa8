/*
 * Reads the plugin configuration once into final fields, with a fallback value for every key,
 * grouped as http, security, title defaults and cleanup defaults. Values are fixed when the
 * instance is built, so a changed config only takes effect through a new instance. The nickname
 * field list is parsed from one string by DonorNicknameResolver.parseFieldList. Title and cleanup
 * settings are packed into TitleDefinition and EntityCleanupDefinition objects that callers use as
 * defaults.
 */
package com.welnovo.apocostreambridge.config;

import com.welnovo.apocostreambridge.http.DonorNicknameResolver;
import com.welnovo.apocostreambridge.templates.EntityCleanupDefinition;
import com.welnovo.apocostreambridge.templates.TitleDefinition;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

public class PluginConfig {
    private final String host;
    private final int port;
    private final int executionTimeoutSeconds;
    private final boolean serverTapCompatible;
    private final boolean requireKey;
    private final boolean allowOnlyTemplates;
    private final boolean bindTokenToCreator;
    private final boolean logIp;
    private final String defaultNickname;
    private final List<String> nicknameFields;
    private final boolean logNicknameDebug;
    private final TitleDefinition titleDefaults;
    private final EntityCleanupDefinition cleanupDefaults;

    public PluginConfig(FileConfiguration config) {
        this.host = config.getString("http.host", "0.0.0.0");
        this.port = config.getInt("http.port", 8317);
        int timeout = config.getInt("http.execution-timeout-seconds", 5);
        // Clamped to the range 1 to 30 seconds: 0 becomes 1, 45 becomes 30, and the default 5 is
        // kept.
        this.executionTimeoutSeconds = Math.max(1, Math.min(timeout, 30));
        this.serverTapCompatible = config.getBoolean("http.server-tap-compatible", true);

        this.requireKey = config.getBoolean("security.require-key", true);
        this.allowOnlyTemplates = config.getBoolean("security.allow-only-templates", true);
        this.bindTokenToCreator = config.getBoolean("security.bind-token-to-creator", true);
        this.logIp = config.getBoolean("security.log-ip", true);
        this.defaultNickname = config.getString("security.default-nickname", "Donante");
        // An absent key hands an empty string to the parser; what that yields is decided by
        // parseFieldList.
        this.nicknameFields = DonorNicknameResolver.parseFieldList(config.getString("security.nickname-fields", ""));
        this.logNicknameDebug = config.getBoolean("security.log-nickname-debug", true);

        // Arguments are positional (enabled, title, subtitle, fade-in, stay, fade-out) and must
        // match TitleDefinition's constructor order. The ticks are passed unclamped, unlike the
        // timeout.
        this.titleDefaults = new TitleDefinition(
                config.getBoolean("title-defaults.enabled", true),
                config.getString("title-defaults.title", "&eEvento"),
                config.getString("title-defaults.subtitle", "&f{nickname}"),
                config.getInt("title-defaults.fade-in", 5),
                config.getInt("title-defaults.stay", 50),
                config.getInt("title-defaults.fade-out", 5)
        );

        // Cleanup is off by default; when-limit-reached goes through as raw text and is not
        // checked here.
        this.cleanupDefaults = new EntityCleanupDefinition(
                config.getBoolean("cleanup-defaults.enabled", false),
                config.getInt("cleanup-defaults.lifetime-seconds", 120),
                config.getInt("cleanup-defaults.max-active-per-creator", 8),
                config.getString("cleanup-defaults.when-limit-reached", "replace_oldest")
        );
    }

    public String host() { return host; }
    public int port() { return port; }
    public int executionTimeoutSeconds() { return executionTimeoutSeconds; }
    public boolean serverTapCompatible() { return serverTapCompatible; }
    public boolean requireKey() { return requireKey; }
    public boolean allowOnlyTemplates() { return allowOnlyTemplates; }
    public boolean bindTokenToCreator() { return bindTokenToCreator; }
    public boolean logIp() { return logIp; }
    public String defaultNickname() { return defaultNickname; }
    /**
     * Returns the parsed list itself, with no copy made here.
     */
    public List<String> nicknameFields() { return nicknameFields; }
    public boolean logNicknameDebug() { return logNicknameDebug; }
    public TitleDefinition titleDefaults() { return titleDefaults; }
    public EntityCleanupDefinition cleanupDefaults() { return cleanupDefaults; }
}
