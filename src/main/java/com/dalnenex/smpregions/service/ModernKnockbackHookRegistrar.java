/*
 * Blocks or cancels knockback that wind charges deal to players when the "use-wind-charge" flag
 * resolves to DENY at the player's location. It reaches the server's knockback events only by
 * reflection, so the plugin still runs where those events are absent. registerIfAvailable looks up
 * a by-entity event and a generic knockback event, then registers one executor for each against a
 * single empty bridge listener; unregisterIfNeeded removes both through that listener. The
 * by-entity executor needs the knockback source to be a wind charge. The generic executor instead
 * needs an active shield state from WindChargeImpactShieldService, with the player inside a box
 * around its impact origin. Both end in applyZeroKnockback, which neutralises the event and
 * restores the velocity and fall distance the shield recorded.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.SMPRegions;
import com.dalnenex.smpregions.model.FlagState;

import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.util.Vector;

public final class ModernKnockbackHookRegistrar {
    /**
     * Half-widths of an axis-aligned box around the impact origin, with the edge included: a
     * player exactly 7.0 blocks away on X still counts, but one 7.01 blocks away does not.
     */
    private static final double IMPACT_RADIUS_XZ = 7.0D;
    private static final double IMPACT_RADIUS_Y = 7.0D;

    private final SMPRegions plugin;
    /**
     * Has no handlers of its own; it only serves as the owner key for the executors, so
     * HandlerList.unregisterAll on it removes every hook this class added.
     */
    private final Listener bridgeListener;

    /**
     * True once at least one event hook has been registered and not yet removed.
     */
    private boolean registered;

    private Class<?> entityKnockbackEventClass;
    private Class<?> entityKnockbackByEntityEventClass;

    /**
     * The executors get their Methods as captured arguments, not from these fields. When both
     * event classes exist, the generic event's lookups overwrite the by-entity ones here, while
     * getSourceEntityMethod keeps the by-entity value.
     */
    private Method getEntityMethod;
    private Method getCauseMethod;
    private Method setCancelledMethod;
    private Method setFinalKnockbackMethod;
    private Method getSourceEntityMethod;

    public ModernKnockbackHookRegistrar(SMPRegions plugin) {
        this.plugin = plugin;
        this.bridgeListener = new Listener() {
        };
    }

    public boolean registerIfAvailable() {
        // Returns false on Folia without registering anything, so neither hook runs there.
        if (plugin.foliaAPI().isFolia()) {
            return false;
        }

        // Stops a repeated call from registering the same executors a second time.
        if (registered) {
            return true;
        }

        boolean hookRegistered = false;
        entityKnockbackByEntityEventClass = loadClass("org.bukkit.event.entity.EntityKnockbackByEntityEvent");
        if (entityKnockbackByEntityEventClass != null) {
            Method byEntityGetEntityMethod = method(entityKnockbackByEntityEventClass, "getEntity");
            Method byEntitySetCancelledMethod = method(entityKnockbackByEntityEventClass, "setCancelled", boolean.class);
            Method byEntitySetFinalKnockbackMethod = method(entityKnockbackByEntityEventClass, "setFinalKnockback", Vector.class);
            Method byEntityGetSourceEntityMethod = method(entityKnockbackByEntityEventClass, "getSourceEntity");
            // A hook needs getEntity plus at least one way to neutralise the event. If
            // getSourceEntity is missing, the source stays null and isWindChargeEntity rejects
            // every event, so this hook never acts.
            if (byEntityGetEntityMethod != null && (byEntitySetCancelledMethod != null || byEntitySetFinalKnockbackMethod != null)) {
                this.getEntityMethod = byEntityGetEntityMethod;
                this.setCancelledMethod = byEntitySetCancelledMethod;
                this.setFinalKnockbackMethod = byEntitySetFinalKnockbackMethod;
                this.getSourceEntityMethod = byEntityGetSourceEntityMethod;
                // The "|| hookRegistered" comes after the call so that registerEvent always runs,
                // even if an earlier hook already succeeded.
                hookRegistered = registerEvent(entityKnockbackByEntityEventClass, executorForByEntity(
                    byEntityGetEntityMethod,
                    byEntityGetSourceEntityMethod,
                    byEntitySetCancelledMethod,
                    byEntitySetFinalKnockbackMethod)) || hookRegistered;
            }
        }

        this.entityKnockbackEventClass = loadClass("org.bukkit.event.entity.EntityKnockbackEvent");
        if (entityKnockbackEventClass != null) {
            Method genericGetEntityMethod = method(entityKnockbackEventClass, "getEntity");
            Method genericGetCauseMethod = method(entityKnockbackEventClass, "getCause");
            Method genericSetCancelledMethod = method(entityKnockbackEventClass, "setCancelled", boolean.class);
            Method genericSetFinalKnockbackMethod = method(entityKnockbackEventClass, "setFinalKnockback", Vector.class);
            // getCause is optional here; without it the executor skips its cause filter.
            if (genericGetEntityMethod != null && (genericSetCancelledMethod != null || genericSetFinalKnockbackMethod != null)) {
                this.getEntityMethod = genericGetEntityMethod;
                this.getCauseMethod = genericGetCauseMethod;
                this.setCancelledMethod = genericSetCancelledMethod;
                this.setFinalKnockbackMethod = genericSetFinalKnockbackMethod;
                hookRegistered = registerEvent(entityKnockbackEventClass, executorForGeneric(
                    genericGetEntityMethod,
                    genericGetCauseMethod,
                    genericSetCancelledMethod,
                    genericSetFinalKnockbackMethod)) || hookRegistered;
            }
        }

        // True if either hook registered. If both failed it stays false, so a later call tries
        // again.
        this.registered = hookRegistered;
        return this.registered;
    }

    public void unregisterIfNeeded() {
        if (!registered) {
            return;
        }
        // One call removes both executors, because both share bridgeListener.
        HandlerList.unregisterAll(bridgeListener);
        registered = false;
    }

    public boolean isRegistered() {
        return registered;
    }

    /**
     * An absent class yields null instead of an exception, so a server without this event is
     * simply skipped.
     */
    private Class<?> loadClass(String className) {
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included, such as getEntity declared on
     * an event superclass.
     */
    private Method method(Class<?> owner, String name, Class<?>... parameters) {
        if (owner == null || name == null) {
            return null;
        }
        try {
            return owner.getMethod(name, parameters);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * A null method (absent on this server) makes the call a no-op, which is how a missing
     * setCancelled or setFinalKnockback is tolerated. Reflection failures, including exceptions
     * thrown inside the target, come back as null.
     */
    private Object invoke(Method method, Object target, Object... arguments) {
        if (method == null || target == null) {
            return null;
        }
        try {
            return method.invoke(target, arguments);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private boolean isWindChargeEntity(Object entity) {
        if (!(entity instanceof Entity)) {
            return false;
        }
        // Compares the enum constant's name instead of referencing constants, so this also works
        // on APIs that lack these entity types.
        String entityTypeName = ((Entity) entity).getType().name();
        return entityTypeName.equals("WIND_CHARGE") || entityTypeName.equals("BREEZE_WIND_CHARGE");
    }

    private boolean shouldBlockForPlayer(Player player) {
        // Players with bypass are never blocked, whatever the flag says.
        if (player == null || plugin.hasBypass(player)) {
            return false;
        }
        // The flag is resolved at the player's current location, not where the charge came from.
        FlagState state = plugin.regionManager().resolveState(player.getLocation(), "use-wind-charge");
        return state == FlagState.DENY;
    }

    private boolean isWithinImpactWindow(Player player, WindChargeImpactShieldService.ShieldState active) {
        if (player == null || active == null) {
            return false;
        }
        Location impactOrigin = active.impactOrigin();
        Location playerLocation = player.getLocation();
        if (impactOrigin == null || playerLocation == null || impactOrigin.getWorld() == null || playerLocation.getWorld() == null) {
            return false;
        }
        // Locations in different worlds never count as inside the window.
        if (!impactOrigin.getWorld().equals(playerLocation.getWorld())) {
            return false;
        }

        return Math.abs(playerLocation.getX() - impactOrigin.getX()) <= IMPACT_RADIUS_XZ
            && Math.abs(playerLocation.getY() - impactOrigin.getY()) <= IMPACT_RADIUS_Y
            && Math.abs(playerLocation.getZ() - impactOrigin.getZ()) <= IMPACT_RADIUS_XZ;
    }

    /**
     * The generic executor passes a null sourceOrNull, which skips the source-match check.
     */
    private void applyZeroKnockback(Object event, Player player, Entity sourceOrNull, Method cancelledMethod, Method finalKnockbackMethod) {
        if (event == null || player == null) {
            return;
        }

        // Without the shield service nothing is cancelled, even when the flag denies.
        if (plugin.windChargeImpactShieldService() == null) {
            return;
        }

        WindChargeImpactShieldService.ShieldState active = plugin.windChargeImpactShieldService().getActive(player);
        // If an active shield belongs to a different wind charge, the event is left alone. With no
        // active shield, the by-entity path still cancels.
        if (active != null && sourceOrNull != null && !active.matchesSource(sourceOrNull)) {
            return;
        }

        // Both are attempted; whichever Method is null is skipped by invoke.
        invoke(cancelledMethod, event, Boolean.TRUE);
        invoke(finalKnockbackMethod, event, new Vector(0.0D, 0.0D, 0.0D));
        if (active != null) {
            // Restores the motion recorded before impact, undoing any velocity change the
            // explosion already applied.
            player.setVelocity(active.originalVelocity());
            player.setFallDistance(active.originalFallDistance());
            active.markKnockbackCancelled();
            // The state is cleared here only off Folia and only when canClearNow allows it;
            // otherwise it stays active.
            if (!plugin.foliaAPI().isFolia() && active.canClearNow()) {
                plugin.windChargeImpactShieldService().clear(player);
            }
        }
    }

    private EventExecutor executorForByEntity(
        Method getEntityMethod,
        Method getSourceEntityMethod,
        Method setCancelledMethod,
        Method setFinalKnockbackMethod
    ) {
        return new EventExecutor() {
            @Override
            public void execute(Listener listener, Event event) throws EventException {
                if (event == null) {
                    return;
                }
                // The by-entity event shares its parent's handler list, so plain knockback events
                // arrive here too and have no source entity to read.
                if (!entityKnockbackByEntityEventClass.isInstance(event)) {
                    return;
                }

                // Knockback against any entity other than a player is ignored.
                Object target = invoke(getEntityMethod, event);
                if (!(target instanceof Player)) {
                    return;
                }

                Object sourceValue = invoke(getSourceEntityMethod, event);
                // A non-Entity result becomes null, and isWindChargeEntity then returns false.
                Entity source = sourceValue instanceof Entity ? (Entity) sourceValue : null;
                if (!isWindChargeEntity(source)) {
                    return;
                }

                Player player = (Player) target;
                if (!shouldBlockForPlayer(player)) {
                    return;
                }

                applyZeroKnockback(event, player, source, setCancelledMethod, setFinalKnockbackMethod);
            }
        };
    }

    private EventExecutor executorForGeneric(
        Method getEntityMethod,
        Method getCauseMethod,
        Method setCancelledMethod,
        Method setFinalKnockbackMethod
    ) {
        return new EventExecutor() {
            @Override
            public void execute(Listener listener, Event event) throws EventException {
                if (event == null) {
                    return;
                }

                Object target = invoke(getEntityMethod, event);
                if (!(target instanceof Player)) {
                    return;
                }

                Player player = (Player) target;
                if (!shouldBlockForPlayer(player)) {
                    return;
                }

                // Generic knockback is only acted on while a shield state is active for this
                // player.
                WindChargeImpactShieldService.ShieldState active = plugin.windChargeImpactShieldService().getActive(player);
                if (active == null) {
                    return;
                }
                if (!isWithinImpactWindow(player, active)) {
                    return;
                }

                // When getCause is absent, every knockback inside the impact window qualifies.
                if (getCauseMethod != null) {
                    Object cause = invoke(getCauseMethod, event);
                    if (cause == null) {
                        return;
                    }
                    // The cause is matched by substrings of its upper-cased name. For example,
                    // "ENTITY_ATTACK" contains none of the three words and returns early, while
                    // "EXPLOSION" passes.
                    String causeName = cause.toString().toUpperCase();
                    if (!causeName.contains("EXPLOSION") && !causeName.contains("WIND") && !causeName.contains("PROJECTILE")) {
                        return;
                    }
                }

                // No source is known here, so the shield's source check is skipped.
                applyZeroKnockback(event, player, null, setCancelledMethod, setFinalKnockbackMethod);
            }
        };
    }

    private boolean registerEvent(Class<?> eventClass, EventExecutor executor) {
        // The assignability check keeps asSubclass from throwing.
        if (eventClass == null || executor == null || !Event.class.isAssignableFrom(eventClass)) {
            return false;
        }

        try {
            // HIGHEST runs after the lower priorities. The final true means events already
            // cancelled never reach the executor.
            plugin.getServer().getPluginManager().registerEvent(
                eventClass.asSubclass(Event.class),
                bridgeListener,
                EventPriority.HIGHEST,
                executor,
                plugin,
                true
            );
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
