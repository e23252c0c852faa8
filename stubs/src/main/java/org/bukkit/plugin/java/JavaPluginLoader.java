// Stand-in for the Bukkit API and the server's plug-in loader: reads plugin.yml from a plug-in jar
// (or classes folder), makes its main class with a data folder under plugins/, and enables and
// disables it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.HandlerList;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    public static JavaPlugin loadPlugin(Server server, File source, File pluginsFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, JavaPluginLoader.class.getClassLoader());
        URL descriptionUrl = loader.findResource("plugin.yml");
        if (descriptionUrl == null) {
            throw new IllegalArgumentException("No hay plugin.yml en " + source);
        }
        YamlConfiguration description;
        try (InputStream in = descriptionUrl.openStream()) {
            description = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        // A missing name or main is not checked here; Bukkit rejects such a plugin.yml as invalid.
        String name = description.getString("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(pluginsFolder, name), loader);
        ConfigurationSection commands = description.getConfigurationSection("commands");
        if (commands != null) {
            for (String command : commands.getKeys(false)) {
                plugin.commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand(command));
            }
        }
        return plugin;
    }

    /**
     * An exception from onEnable is logged and the plug-in is disabled, as a server does.
     */
    public static void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getName());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error al habilitar " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    public static void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName());
        plugin.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error al deshabilitar " + plugin.getName(), e);
        }
        // Only event handlers are dropped; a server also cancels the plug-in's tasks and
        // unregisters its services.
        HandlerList.unregisterAll(plugin);
    }
}
