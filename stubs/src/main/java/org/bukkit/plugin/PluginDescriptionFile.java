// Stand-in for the Bukkit API: the parts of plugin.yml the stand-in server reads.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.commands = Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> yaml = new Yaml().load(stream);
        // A missing key becomes the text "null" here; Bukkit rejects a plugin.yml without name,
        // main or version.
        name = String.valueOf(yaml.get("name"));
        main = String.valueOf(yaml.get("main"));
        version = String.valueOf(yaml.get("version"));
        Object declared = yaml.get("commands");
        commands = declared instanceof Map ? (Map<String, Map<String, Object>>) declared : Collections.emptyMap();
        Object permissions = yaml.get("permissions");
        if (permissions instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) permissions).entrySet()) {
                Object def = entry.getValue() instanceof Map ? ((Map<String, Object>) entry.getValue()).get("default") : null;
                permissionDefaults.put(entry.getKey().toLowerCase(), def == null ? "op" : String.valueOf(def));
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** Stand-in only: node to its declared default (true, false, op, not op). */
    public Map<String, String> permissionDefaults() {
        return permissionDefaults;
    }
}
