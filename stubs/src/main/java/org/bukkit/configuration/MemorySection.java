// Stand-in for the Bukkit API: a configuration section held in memory as an ordered map, where a
// nested section is another MemorySection.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) {
                section.getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    /**
     * Defaults are never consulted here, and an empty path gives the value under the empty key;
     * Bukkit falls back to defaults and returns this section for an empty path.
     */
    @Override
    public Object get(String path) {
        MemorySection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.values.get(parts[i]) instanceof MemorySection child)) {
                return null;
            }
            section = child;
        }
        return section.values.get(parts[parts.length - 1]);
    }

    /**
     * Only the root of a file has defaults; a nested section has none.
     */
    protected Object getDefault(String path) {
        return null;
    }

    @Override
    public boolean isSet(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof MemorySection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof MemorySection section ? section : null;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof MemorySection ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean def && def);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Every non-null element is turned into a string, where Bukkit keeps only strings and
            // primitive wrappers.
            list.stream().filter(Objects::nonNull).map(String::valueOf).forEach(out::add);
        }
        return out;
    }

    /**
     * A null value removes the path. A map becomes a nested section, and missing parents are made.
     */
    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.values.get(parts[i]);
            if (!(child instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                child = new MemorySection();
                section.values.put(parts[i], child);
            }
            section = (MemorySection) child;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.values.remove(key);
        } else if (value instanceof Map<?, ?> map) {
            // A map becomes a section here, where Bukkit's set stores the map itself.
            MemorySection child = new MemorySection();
            map.forEach((k, v) -> child.set(String.valueOf(k), v));
            section.values.put(key, child);
        } else {
            section.values.put(key, value);
        }
    }

    /**
     * Plain maps and lists, as a YAML writer takes them.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((key, value) -> out.put(key, value instanceof MemorySection section ? section.toMap() : value));
        return out;
    }
}
