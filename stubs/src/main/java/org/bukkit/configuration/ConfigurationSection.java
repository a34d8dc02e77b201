// Stand-in for the Paper server API (not the real server): a map of values read by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {
    private final Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values;
    }

    /** Only this section's own keys; YAML keys that are numbers read as their text. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.keySet().forEach(key -> keys.add(String.valueOf(key)));
        return keys;
    }

    /** Null when the path is missing or holds no section. */
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }

    /** The maps in the list at {@code path}; other entries are left out. */
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> maps = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object entry : list) {
                if (entry instanceof Map<?, ?> map) {
                    maps.add(map);
                }
            }
        }
        return maps;
    }

    /** An item is a map with {@code type} (a Material name) and {@code amount} (1 if left out); else null. */
    public ItemStack getItemStack(String path) {
        if (!(get(path) instanceof Map<?, ?> map)) {
            return null;
        }
        try {
            Object amount = map.containsKey("amount") ? map.get("amount") : 1;
            return new ItemStack(Material.valueOf(String.valueOf(map.get("type"))), Integer.parseInt(String.valueOf(amount)));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private Object get(String path) {
        Object current = values;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = null;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (String.valueOf(entry.getKey()).equals(part)) {
                    current = entry.getValue();
                }
            }
        }
        return current;
    }
}
