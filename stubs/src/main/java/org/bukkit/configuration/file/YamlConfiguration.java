// Stand-in for the Bukkit API: a FileConfiguration in YAML, read and written by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /**
     * A missing or unreadable file gives an empty configuration, and the error is printed.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.exists()) {
            return new YamlConfiguration();
        }
        try {
            return loadConfiguration(new StringReader(Files.readString(file.toPath(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            System.err.println("No se pudo leer " + file + ": " + e.getMessage());
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // A top level that is not a map gives an empty configuration with no error, where
            // Bukkit reports the file as invalid.
            if (new Yaml().load(reader) instanceof Map<?, ?> map) {
                map.forEach((key, value) -> config.set(String.valueOf(key), value));
            }
        } catch (RuntimeException e) {
            System.err.println("YAML no válido: " + e.getMessage());
        }
        return config;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options).dump(valuesToSave());
    }
}
