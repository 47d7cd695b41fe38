// Stand-in for the Bukkit API: a damage type named by its key, such as "minecraft:wind_charge".
package org.bukkit.damage;

public class DamageType {
    private final String key;

    public DamageType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }
}
