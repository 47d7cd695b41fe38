/*
 * Declares the names and value types of the built-in region flags and registers all of them in one
 * pass. Each public constant holds a flag name that other code can refer to without retyping the
 * string. registerAll passes those constants, along with further names written only as literals,
 * to RegionFlagRegistry.register, together with a RegionFlagType and a short description. The
 * class keeps no state of its own, so what a second call with the same registry does is up to
 * RegionFlagRegistry.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.model.RegionFlagType;

public final class BuiltinRegionFlags {
    /**
     * Each of these constants is passed to register below. Changing a constant's text therefore
     * changes both the name that is registered and the name that every caller using the constant
     * looks up. Flags without a constant can only be reached by their literal name.
     */
    public static final String BUILD = "build";
    public static final String BLOCK_BREAK = "block-break";
    public static final String BLOCK_PLACE = "block-place";
    public static final String ENTITY_PLACE = "entity-place";
    public static final String PVP = "pvp";
    public static final String INTERACT = "interact";
    public static final String INTERACT_ENTITY = "interact-entity";
    public static final String PISTONS = "pistons";
    public static final String ENDERPEARL = "enderpearl";
    public static final String CHORUS_FRUIT_TELEPORT = "chorus-fruit-teleport";
    public static final String HEALTH_DECAY = "health-decay";
    public static final String HUNGER_DECAY = "hunger-decay";
    public static final String TRIDENT = "trident";
    public static final String DROP = "drop";
    public static final String TEMPORAL_BLOCK_PLACE = "temporal-block-place";
    public static final String TEMPORAL_BLOCK_BREAK = "temporal-block-break";
    public static final String USE_WIND_CHARGE = "use-wind-charge";
    public static final String USE_ELYTRA = "use-elytra";
    public static final String BLOCK_PLACE_BLACKLIST = "block-place-blacklist";
    public static final String LIGHTER = "lighter";
    public static final String FIRE_SPREAD = "fire-spread";
    public static final String LAVA_FIRE = "lava-fire";
    public static final String WATER_FLOW = "water-flow";
    public static final String LAVA_FLOW = "lava-flow";
    public static final String PORTAL = "portal";
    public static final String INVINCIBLE = "invincible";
    public static final String NATURAL_HEALTH_REGEN = "natural-health-regen";
    public static final String NATURAL_HUNGER_DRAIN = "natural-hunger-drain";
    public static final String HEAL_DELAY = "heal-delay";
    public static final String HEAL_AMOUNT = "heal-amount";
    public static final String HEAL_MIN_HEALTH = "heal-min-health";
    public static final String HEAL_MAX_HEALTH = "heal-max-health";
    public static final String FEED_DELAY = "feed-delay";
    public static final String FEED_AMOUNT = "feed-amount";
    public static final String FEED_MIN_HUNGER = "feed-min-hunger";
    public static final String FEED_MAX_HUNGER = "feed-max-hunger";
    public static final String TIME_LOCK = "time-lock";
    public static final String CHUNK_UNLOAD = "chunk-unload";

    /**
     * The private constructor keeps the class from being instantiated, since it exposes only
     * static members.
     */
    private BuiltinRegionFlags() {
    }

    /**
     * Registers every built-in flag, one call per name, each with null as the last argument. The
     * type given for each flag names the kind of value it carries. STATE is used for most of the
     * on/off protections. Set, text, number, location, game mode and weather types are used for
     * flags that carry data.
     */
    public static void registerAll(RegionFlagRegistry registry) {
        // The first two flags are registered by literal name only. passthrough is a STATE flag,
        // while nonplayer-protection-domains takes a set of strings rather than a STATE.
        registry.register("passthrough", RegionFlagType.STATE, "Passthrough flag", null);
        registry.register("nonplayer-protection-domains", RegionFlagType.STRING_SET, "Non-player protection domains", null);
        // Build, interact and the block flags use their constants, so code elsewhere can check
        // them by the same names registered here.
        registry.register(BUILD, RegionFlagType.STATE, "Build protection", null);
        registry.register(INTERACT, RegionFlagType.STATE, "Interact protection", null);
        registry.register(INTERACT_ENTITY, RegionFlagType.STATE, "Entity interaction protection", null);
        registry.register(BLOCK_BREAK, RegionFlagType.STATE, "Block break", null);
        registry.register(BLOCK_PLACE, RegionFlagType.STATE, "Block place", null);
        registry.register(ENTITY_PLACE, RegionFlagType.STATE, "Place block-like entities", null);
        registry.register("use", RegionFlagType.STATE, "Use protection", null);
        registry.register("damage-animals", RegionFlagType.STATE, "Animal damage", null);
        registry.register("chest-access", RegionFlagType.STATE, "Chest access", null);
        registry.register("ride", RegionFlagType.STATE, "Ride entities", null);
        registry.register(PVP, RegionFlagType.STATE, "PvP combat", null);
        registry.register("sleep", RegionFlagType.STATE, "Sleep in beds", null);
        registry.register("respawn-anchors", RegionFlagType.STATE, "Respawn anchor use", null);
        registry.register("tnt", RegionFlagType.STATE, "TNT explosion", null);
        registry.register("vehicle-place", RegionFlagType.STATE, "Place vehicles", null);
        registry.register("vehicle-destroy", RegionFlagType.STATE, "Destroy vehicles", null);
        registry.register(LIGHTER, RegionFlagType.STATE, "Fire lighter", null);
        registry.register(PORTAL, RegionFlagType.STATE, "Portal creation", null);
        // Unlike the STATE flags around it, the place blacklist is a MATERIAL_SET, so its value is
        // a set of materials rather than a single state.
        registry.register(BLOCK_PLACE_BLACKLIST, RegionFlagType.MATERIAL_SET, "Block place material blacklist", null);
        registry.register("block-trampling", RegionFlagType.STATE, "Block trampling", null);
        registry.register("frosted-ice-form", RegionFlagType.STATE, "Frosted ice formation", null);
        registry.register("item-frame-rotation", RegionFlagType.STATE, "Item frame rotation", null);
        registry.register("firework-damage", RegionFlagType.STATE, "Firework damage", null);
        registry.register("use-anvil", RegionFlagType.STATE, "Anvil use", null);
        registry.register("use-dripleaf", RegionFlagType.STATE, "Dripleaf use", null);
        registry.register("creeper-explosion", RegionFlagType.STATE, "Creeper explosions", null);
        registry.register("enddragon-block-damage", RegionFlagType.STATE, "Ender dragon block damage", null);
        registry.register("ghast-fireball", RegionFlagType.STATE, "Ghast fireballs", null);
        registry.register("other-explosion", RegionFlagType.STATE, "Other explosions", null);
        registry.register(FIRE_SPREAD, RegionFlagType.STATE, "Fire spread", null);
        registry.register("enderman-grief", RegionFlagType.STATE, "Enderman grief", null);
        registry.register("snowman-trails", RegionFlagType.STATE, "Snowman trails", null);
        registry.register("ravager-grief", RegionFlagType.STATE, "Ravager grief", null);
        registry.register("mob-damage", RegionFlagType.STATE, "Mob damage", null);
        registry.register("mob-spawning", RegionFlagType.STATE, "Mob spawning", null);
        // deny-spawn carries a set of entity types and is the only ENTITY_TYPE_SET flag in this
        // list.
        registry.register("deny-spawn", RegionFlagType.ENTITY_TYPE_SET, "Deny spawns", null);
        registry.register("entity-painting-destroy", RegionFlagType.STATE, "Paintings destroyed", null);
        registry.register("entity-item-frame-destroy", RegionFlagType.STATE, "Item frames destroyed", null);
        registry.register("wither-damage", RegionFlagType.STATE, "Wither damage", null);
        registry.register(LAVA_FIRE, RegionFlagType.STATE, "Lava fire", null);
        registry.register("lightning", RegionFlagType.STATE, "Lightning", null);
        registry.register(WATER_FLOW, RegionFlagType.STATE, "Water flow", null);
        registry.register(LAVA_FLOW, RegionFlagType.STATE, "Lava flow", null);
        registry.register("snow-fall", RegionFlagType.STATE, "Snow fall", null);
        registry.register("snow-melt", RegionFlagType.STATE, "Snow melt", null);
        registry.register("ice-form", RegionFlagType.STATE, "Ice formation", null);
        registry.register("ice-melt", RegionFlagType.STATE, "Ice melt", null);
        registry.register("frosted-ice-melt", RegionFlagType.STATE, "Frosted ice melt", null);
        registry.register("mushroom-growth", RegionFlagType.STATE, "Mushroom growth", null);
        registry.register("leaf-decay", RegionFlagType.STATE, "Leaf decay", null);
        registry.register("grass-growth", RegionFlagType.STATE, "Grass growth", null);
        registry.register("mycelium-spread", RegionFlagType.STATE, "Mycelium spread", null);
        registry.register("vine-growth", RegionFlagType.STATE, "Vine growth", null);
        registry.register("rock-growth", RegionFlagType.STATE, "Rock growth", null);
        registry.register("sculk-growth", RegionFlagType.STATE, "Sculk growth", null);
        registry.register("crop-growth", RegionFlagType.STATE, "Crop growth", null);
        registry.register("soil-dry", RegionFlagType.STATE, "Soil drying", null);
        registry.register("coral-fade", RegionFlagType.STATE, "Coral fade", null);
        registry.register("copper-fade", RegionFlagType.STATE, "Copper fade", null);
        // Entry and exit are STATE flags, but exit-override and the notify flags are BOOLEAN, and
        // the deny, greeting and farewell texts are STRING. A region can therefore hold a rule and
        // its message under separate names.
        registry.register("entry", RegionFlagType.STATE, "Entry", null);
        registry.register("exit", RegionFlagType.STATE, "Exit", null);
        registry.register("exit-via-teleport", RegionFlagType.STATE, "Exit via teleport", null);
        registry.register("exit-override", RegionFlagType.BOOLEAN, "Exit override", null);
        registry.register("entry-deny-message", RegionFlagType.STRING, "Entry deny message", null);
        registry.register("exit-deny-message", RegionFlagType.STRING, "Exit deny message", null);
        registry.register("notify-enter", RegionFlagType.BOOLEAN, "Notify enter", null);
        registry.register("notify-leave", RegionFlagType.BOOLEAN, "Notify leave", null);
        registry.register("greeting", RegionFlagType.STRING, "Greeting message", null);
        registry.register("greeting-title", RegionFlagType.STRING, "Greeting title", null);
        registry.register("farewell", RegionFlagType.STRING, "Farewell message", null);
        registry.register("farewell-title", RegionFlagType.STRING, "Farewell title", null);
        registry.register(ENDERPEARL, RegionFlagType.STATE, "Ender pearl teleportation", null);
        registry.register(CHORUS_FRUIT_TELEPORT, RegionFlagType.STATE, "Chorus fruit teleportation", null);
        // teleport and spawn are the only LOCATION flags registered here.
        registry.register("teleport", RegionFlagType.LOCATION, "Teleport destination", null);
        registry.register("spawn", RegionFlagType.LOCATION, "Spawn point", null);
        registry.register("teleport-message", RegionFlagType.STRING, "Teleport message", null);
        // item-drop and drop (the DROP constant) are two separate names registered with the same
        // description, "Item drop". Only drop has a constant.
        registry.register("item-pickup", RegionFlagType.STATE, "Item pickup", null);
        registry.register("item-drop", RegionFlagType.STATE, "Item drop", null);
        registry.register(DROP, RegionFlagType.STATE, "Item drop", null);
        registry.register("exp-drops", RegionFlagType.STATE, "Experience drops", null);
        registry.register("deny-message", RegionFlagType.STRING, "Deny message", null);
        registry.register(INVINCIBLE, RegionFlagType.STATE, "Invincibility", null);
        registry.register("fall-damage", RegionFlagType.STATE, "Fall damage", null);
        // game-mode is the only GAMEMODE flag and weather-lock is the only WEATHER flag.
        // time-lock, registered between them, is a plain INTEGER.
        registry.register("game-mode", RegionFlagType.GAMEMODE, "Game mode", null);
        registry.register(TIME_LOCK, RegionFlagType.INTEGER, "Time lock", null);
        registry.register("weather-lock", RegionFlagType.WEATHER, "Weather lock", null);
        // The natural regen and drain flags and the two decay flags are STATE flags, while the
        // heal and feed settings that follow are numeric.
        registry.register(NATURAL_HEALTH_REGEN, RegionFlagType.STATE, "Natural health regen", null);
        registry.register(NATURAL_HUNGER_DRAIN, RegionFlagType.STATE, "Natural hunger drain", null);
        registry.register(HEALTH_DECAY, RegionFlagType.STATE, "Health decay", null);
        registry.register(HUNGER_DECAY, RegionFlagType.STATE, "Hunger decay", null);
        // heal-delay and heal-amount are INTEGER, but the two heal health bounds below are DOUBLE.
        // All four feed settings, including the hunger bounds, are INTEGER.
        registry.register(HEAL_DELAY, RegionFlagType.INTEGER, "Heal delay", null);
        registry.register(HEAL_AMOUNT, RegionFlagType.INTEGER, "Heal amount", null);
        registry.register(HEAL_MIN_HEALTH, RegionFlagType.DOUBLE, "Minimum health", null);
        registry.register(HEAL_MAX_HEALTH, RegionFlagType.DOUBLE, "Maximum health", null);
        registry.register(FEED_DELAY, RegionFlagType.INTEGER, "Feed delay", null);
        registry.register(FEED_AMOUNT, RegionFlagType.INTEGER, "Feed amount", null);
        registry.register(FEED_MIN_HUNGER, RegionFlagType.INTEGER, "Minimum hunger", null);
        registry.register(FEED_MAX_HUNGER, RegionFlagType.INTEGER, "Maximum hunger", null);
        // Blocked and allowed commands are both STRING_SET flags, each holding a set of strings.
        registry.register("blocked-cmds", RegionFlagType.STRING_SET, "Blocked commands", null);
        registry.register("allowed-cmds", RegionFlagType.STRING_SET, "Allowed commands", null);
        // pistons, trident and use-elytra use constants, whereas send-chat, receive-chat and
        // potion-splash are registered by literal name only.
        registry.register(PISTONS, RegionFlagType.STATE, "Piston movement", null);
        registry.register("send-chat", RegionFlagType.STATE, "Send chat", null);
        registry.register("receive-chat", RegionFlagType.STATE, "Receive chat", null);
        registry.register("potion-splash", RegionFlagType.STATE, "Potion splash", null);
        registry.register(TRIDENT, RegionFlagType.STATE, "Use trident", null);
        registry.register(USE_ELYTRA, RegionFlagType.STATE, "Use elytra", null);
        // The temporal place and break flags are STATE flags with their own constants, kept apart
        // from block-place and block-break.
        registry.register(TEMPORAL_BLOCK_PLACE, RegionFlagType.STATE, "Temporal block place", null);
        registry.register(TEMPORAL_BLOCK_BREAK, RegionFlagType.STATE, "Temporal block break", null);
        registry.register(USE_WIND_CHARGE, RegionFlagType.STATE, "Use wind charge", null);
        // chunk-unload is registered last and is a STATE like most flags here. Its description is
        // the only one phrased as what the flag prevents.
        registry.register(CHUNK_UNLOAD, RegionFlagType.STATE, "Prevent region chunks from unloading", null);
    }
}
