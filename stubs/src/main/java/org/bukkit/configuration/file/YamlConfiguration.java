// Stand-in for the Paper API (stubs/, not part of the plugin): only the members FeaberTeleport calls.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * YAML through SnakeYAML. Locations and item stacks are written as maps tagged with "==".
 */
public class YamlConfiguration extends FileConfiguration {
    private static final String TYPE_KEY = "==";
    private static final String LOCATION_TYPE = "org.bukkit.Location";
    private static final String ITEM_TYPE = "org.bukkit.inventory.ItemStack";
    private static final LegacyComponentSerializer NAMES = LegacyComponentSerializer.legacySection();

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            for (int read; (read = reader.read(buffer)) >= 0; ) {
                text.append(buffer, 0, read);
            }
            configuration.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException exception) {
            // A failed read or parse returns a new empty configuration and logs nothing. Paper
            // logs the error at SEVERE and still returns the configuration it was loading.
            return new YamlConfiguration();
        }
        return configuration;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object document;
        try {
            document = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException("invalid YAML: " + exception.getMessage(), exception);
        }
        if (document != null && !(document instanceof Map<?, ?>)) {
            throw new InvalidConfigurationException("the top level is not a map");
        }
        values.clear();
        if (document != null) {
            try {
                ((Map<?, ?>) document).forEach((key, value) -> set(String.valueOf(key), fromYaml(value)));
            } catch (RuntimeException exception) {
                throw new InvalidConfigurationException("unreadable value: " + exception.getMessage(), exception);
            }
        }
    }

    @Override
    public String saveToString() {
        if (options().copyDefaults() && getDefaults() != null) {
            copyMissing(getDefaults(), "");
        }
        if (values.isEmpty()) {
            return "";
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setWidth(4096);
        dumper.setAllowUnicode(true);
        // Comments in the loaded text are dropped and never written back. Paper's
        // YamlConfiguration keeps comments by default.
        return new Yaml(new Representer(dumper), dumper).dump(toYaml(this));
    }

    private void copyMissing(ConfigurationSection defaults, String prefix) {
        for (String key : defaults.getKeys(false)) {
            String path = prefix + key;
            Object value = defaults.get(key);
            if (value instanceof ConfigurationSection section) {
                copyMissing(section, path + ".");
            } else if (!isSet(path)) {
                set(path, value);
            }
        }
    }

    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> map) {
            Object type = map.get(TYPE_KEY);
            if (LOCATION_TYPE.equals(type)) {
                World world = Bukkit.getWorld(String.valueOf(map.get("world")));
                return new Location(world, number(map, "x"), number(map, "y"), number(map, "z"),
                        (float) number(map, "yaw"), (float) number(map, "pitch"));
            }
            if (ITEM_TYPE.equals(type)) {
                Object amount = map.get("amount");
                ItemStack item = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))),
                        amount instanceof Number count ? count.intValue() : 1);
                if (map.get("name") instanceof String name) {
                    ItemMeta meta = item.getItemMeta();
                    meta.customName(NAMES.deserialize(name));
                    item.setItemMeta(meta);
                }
                return item;
            }
            Map<String, Object> converted = new LinkedHashMap<>();
            map.forEach((key, child) -> converted.put(String.valueOf(key), fromYaml(child)));
            return converted;
        }
        if (value instanceof List<?> list) {
            List<Object> converted = new ArrayList<>();
            list.forEach(element -> converted.add(fromYaml(element)));
            return converted;
        }
        return value;
    }

    private static double number(Map<?, ?> map, String key) {
        if (!(map.get(key) instanceof Number number)) {
            throw new IllegalArgumentException("missing number: " + key);
        }
        return number.doubleValue();
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                map.put(key, toYaml(section.get(key, null)));
            }
            return map;
        }
        if (value instanceof Location location) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(TYPE_KEY, LOCATION_TYPE);
            map.put("world", location.getWorld() == null ? null : location.getWorld().getName());
            map.put("x", location.getX());
            map.put("y", location.getY());
            map.put("z", location.getZ());
            map.put("yaw", (double) location.getYaw());
            map.put("pitch", (double) location.getPitch());
            return map;
        }
        if (value instanceof ItemStack item) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(TYPE_KEY, ITEM_TYPE);
            map.put("type", item.getType().name());
            map.put("amount", item.getAmount());
            // Only the type, amount and custom name are kept, with the name stored as legacy
            // section text under "name". Paper writes the whole item meta as its own tagged map.
            if (item.getItemMeta().hasCustomName()) {
                map.put("name", NAMES.serialize(item.getItemMeta().customName()));
            }
            return map;
        }
        if (value instanceof List<?> list) {
            return list.stream().map(YamlConfiguration::toYaml).toList();
        }
        return value;
    }
}
