// Stand-in for the Paper API (stubs/, not part of the plugin): only the members FeaberTeleport calls.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * A level of a configuration, addressed by dotted paths. Getters without a default fall back to
 * the root's defaults; getters with one give it when this file leaves the path unset.
 */
public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String fullPath;

    protected ConfigurationSection() {
        this.root = (FileConfiguration) this;
        this.fullPath = "";
    }

    protected ConfigurationSection(FileConfiguration root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored, so only this level's own keys come back, where Bukkit with
        // deep true also lists nested paths.
        return new LinkedHashSet<>(values.keySet());
    }

    /** This file's value only, without the defaults. */
    protected Object raw(String path) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.", -1);
        for (int index = 0; index < parts.length - 1; index++) {
            if (!(section.values.get(parts[index]) instanceof ConfigurationSection child)) {
                return null;
            }
            section = child;
        }
        return section.values.get(parts[parts.length - 1]);
    }

    public Object get(String path) {
        Object value = raw(path);
        FileConfiguration defaults = root.getDefaults();
        if (value == null && defaults != null) {
            value = defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
        }
        return value;
    }

    public Object get(String path, Object def) {
        Object value = raw(path);
        return value == null ? def : value;
    }

    public void set(String path, Object value) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.", -1);
        for (int index = 0; index < parts.length - 1; index++) {
            Object child = section.values.get(parts[index]);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                child = new ConfigurationSection(root, section.childPath(parts[index]));
                section.values.put(parts[index], child);
            }
            section = (ConfigurationSection) child;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.values.remove(key);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection child = new ConfigurationSection(root, section.childPath(key));
            map.forEach((childKey, childValue) -> child.set(String.valueOf(childKey), childValue));
            section.values.put(key, child);
        } else {
            section.values.put(key, value);
        }
    }

    private String childPath(String key) {
        return fullPath.isEmpty() ? key : fullPath + "." + key;
    }

    /** Counts only this file. */
    public boolean isSet(String path) {
        // Ignores copyDefaults; Bukkit's isSet counts the defaults too when that option is on.
        return raw(path) != null;
    }

    /** Counts the defaults too. */
    public boolean contains(String path) {
        return get(path) != null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults hold the path, this gives the defaults' own section; Bukkit
        // creates a new section at that path in this file instead.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return scalarText(get(path), null);
    }

    public String getString(String path, String def) {
        return scalarText(raw(path), def);
    }

    public int getInt(String path, int def) {
        return raw(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return raw(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path) {
        return get(path) instanceof Number number ? number.doubleValue() : 0D;
    }

    public double getDouble(String path, double def) {
        return raw(path) instanceof Number number ? number.doubleValue() : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    public Location getLocation(String path) {
        return get(path) instanceof Location location ? location : null;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }

    private static String scalarText(Object value, String def) {
        // Only strings, numbers and booleans give text; Bukkit's getString gives toString() of any
        // non-null value.
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return def;
    }
}
