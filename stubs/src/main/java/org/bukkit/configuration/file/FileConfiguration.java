// Stand-in for the Bukkit API.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    /** Only the copyDefaults option is kept. */
    public final class Options {
        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }

        public boolean copyDefaults() {
            return copyDefaults;
        }
    }

    public Options options() {
        return new Options();
    }

    /**
     * Accepts null, which clears the defaults; Bukkit rejects null with IllegalArgumentException.
     */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    public ConfigurationSection getDefaults() {
        return defaults;
    }
}
