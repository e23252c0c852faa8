// Stand-in for the Bukkit API: a configuration that is read from and saved to a file, with
// optional defaults that one-argument getters fall back to.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    private ConfigurationSection defaults;
    private final Options options = new Options();

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    @Override
    protected Object getDefault(String path) {
        return defaults == null ? null : defaults.get(path);
    }

    public Options options() {
        return options;
    }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /**
     * The values to save: with copyDefaults on, every default that is not set is written too.
     */
    protected Map<String, Object> valuesToSave() {
        if (options.copyDefaults && defaults instanceof MemorySection memory) {
            for (String key : memory.getKeys(true)) {
                if (!(memory.get(key) instanceof MemorySection) && !isSet(key)) {
                    set(key, memory.get(key));
                }
            }
        }
        return toMap();
    }

    public static final class Options {
        private boolean copyDefaults;

        public Options copyDefaults(boolean value) {
            this.copyDefaults = value;
            return this;
        }
    }
}
