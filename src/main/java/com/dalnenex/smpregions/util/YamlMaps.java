/*
 * Copies a Bukkit configuration section into plain nested HashMaps, turning subsections into maps
 * and lists into new ArrayLists; a null section gives an empty map.
 */
package com.dalnenex.smpregions.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public final class YamlMaps {
    private YamlMaps() {
    }

    public static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> values = new HashMap<String, Object>();
        if (section == null) {
            return values;
        }

        // getKeys(false) returns only direct children, and recursion handles deeper levels.
        for (String key : section.getKeys(false)) {
            Object raw = section.get(key);
            if (raw instanceof ConfigurationSection) {
                values.put(key, toMap((ConfigurationSection) raw));
            } else if (raw instanceof List) {
                // Copying gives the caller its own list, but its elements are not converted.
                values.put(key, new ArrayList<Object>((List<?>) raw));
            } else {
                values.put(key, raw);
            }
        }

        return values;
    }
}
