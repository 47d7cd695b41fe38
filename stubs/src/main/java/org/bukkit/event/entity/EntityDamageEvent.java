// Stand-in for the Bukkit API.
package org.bukkit.event.entity;

import java.util.Locale;

import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    public enum DamageCause {
        CONTACT, ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE, FIRE_TICK, MELTING, LAVA,
        DROWNING, BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, LIGHTNING, SUICIDE, STARVATION, POISON, MAGIC, WITHER,
        FALLING_BLOCK, THORNS, DRAGON_BREATH, CUSTOM, FLY_INTO_WALL, HOT_FLOOR, CRAMMING, DRYOUT, FREEZE, KILL,
        SONIC_BOOM, WORLD_BORDER
    }

    private final DamageCause cause;
    private final DamageSource source;
    private double damage;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        // Derives the key from the cause, so FALL gives minecraft:fall, where Bukkit uses the
        // generic damage type.
        this(damagee, cause, new DamageSource(new DamageType("minecraft:" + cause.name().toLowerCase(Locale.ROOT)), null, null), damage);
    }

    public EntityDamageEvent(Entity damagee, DamageCause cause, DamageSource source, double damage) {
        super(damagee);
        this.cause = cause;
        this.source = source;
        this.damage = damage;
    }

    public DamageSource getDamageSource() {
        return source;
    }

    public DamageCause getCause() {
        return cause;
    }

    public double getDamage() {
        return damage;
    }
}
