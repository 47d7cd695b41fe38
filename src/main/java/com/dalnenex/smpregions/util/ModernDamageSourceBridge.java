/*
 * Reaches the damage-source API of EntityDamageEvent through reflection, so the code also loads
 * where getDamageSource does not exist. The static setup looks up getDamageSource, then uses its
 * return type to find the damage-source and damage-type methods, leaving any method it cannot find
 * null. Every public accessor goes through invoke, which returns null when the method or target is
 * null or the reflective call fails. Callers therefore get null or false instead of an exception.
 * The key and entity-type checks are built on these accessors.
 */
package com.dalnenex.smpregions.util;

import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDamageEvent;

public final class ModernDamageSourceBridge {
   /**
    * This field initializer comes first in textual order, so it has run by the time the static
    * block below reads it.
    */
   private static final Method ENTITY_DAMAGE_EVENT_GET_DAMAGE_SOURCE = method(EntityDamageEvent.class, "getDamageSource");
   private static final Class<?> DAMAGE_SOURCE_CLASS;
   private static final Method DAMAGE_SOURCE_GET_DAMAGE_TYPE;
   private static final Method DAMAGE_SOURCE_GET_DIRECT_ENTITY;
   private static final Method DAMAGE_SOURCE_GET_CAUSING_ENTITY;
   private static final Class<?> DAMAGE_TYPE_CLASS;
   private static final Method DAMAGE_TYPE_GET_KEY;
   private static final Method DAMAGE_TYPE_KEY_OR_THROW;
   /**
    * Only reports that getDamageSource was found; the deeper lookups can still be null.
    */
   private static final boolean HAS_DAMAGE_SOURCE_API;

   private ModernDamageSourceBridge() {
   }

   public static boolean hasDamageSourceApi() {
      return HAS_DAMAGE_SOURCE_API;
   }

   public static Object damageSource(EntityDamageEvent event) {
      return invoke(ENTITY_DAMAGE_EVENT_GET_DAMAGE_SOURCE, event);
   }

   public static Object damageType(EntityDamageEvent event) {
      return invoke(DAMAGE_SOURCE_GET_DAMAGE_TYPE, damageSource(event));
   }

   public static String damageTypeKey(EntityDamageEvent event) {
      Object damageType = damageType(event);
      if (damageType == null) {
         return null;
      } else {
         // getKey is tried first; if it gives null because it is missing, fails or returns null,
         // keyOrThrow is tried. Whichever object is found is turned into text with String.valueOf.
         Object key = invoke(DAMAGE_TYPE_GET_KEY, damageType);
         if (key != null) {
            return String.valueOf(key);
         } else {
            Object fallbackKey = invoke(DAMAGE_TYPE_KEY_OR_THROW, damageType);
            return fallbackKey == null ? null : String.valueOf(fallbackKey);
         }
      }
   }

   public static Entity directEntity(EntityDamageEvent event) {
      Object entity = invoke(DAMAGE_SOURCE_GET_DIRECT_ENTITY, damageSource(event));
      return entity instanceof Entity ? (Entity)entity : null;
   }

   public static Entity causingEntity(EntityDamageEvent event) {
      Object entity = invoke(DAMAGE_SOURCE_GET_CAUSING_ENTITY, damageSource(event));
      return entity instanceof Entity ? (Entity)entity : null;
   }

   public static boolean isDamageType(EntityDamageEvent event, String expectedFragmentLowercase) {
      // A null or empty fragment returns false rather than matching every key. The key is
      // lower-cased but the fragment is not, so "fall" can match "minecraft:fall" while "FALL"
      // never matches.
      if (expectedFragmentLowercase != null && !expectedFragmentLowercase.isEmpty()) {
         String key = damageTypeKey(event);
         return key != null && key.toLowerCase(Locale.ROOT).contains(expectedFragmentLowercase);
      } else {
         return false;
      }
   }

   public static boolean isDirectOrCausingEntityType(EntityDamageEvent event, String... entityTypeNames) {
      // A match on either the direct entity or the causing entity is enough, and the direct entity
      // is checked first.
      return matchesEntityType(directEntity(event), entityTypeNames) || matchesEntityType(causingEntity(event), entityTypeNames);
   }

   private static boolean matchesEntityType(Entity entity, String... entityTypeNames) {
      if (entity != null && entityTypeNames != null) {
         String runtimeType = entity.getType().name();
         for (String entityTypeName : entityTypeNames) {
            // This is an exact, case-sensitive comparison with EntityType.name(), so the names
            // must be given in the enum's upper-case form, such as "ZOMBIE".
            if (runtimeType.equals(entityTypeName)) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   private static Method method(Class<?> owner, String name, Class<?>... parameters) {
      if (owner != null && name != null) {
         try {
            // getMethod sees only public methods, including inherited ones. A missing method
            // raises NoSuchMethodException, which becomes null here.
            return owner.getMethod(name, parameters);
         } catch (ReflectiveOperationException ignored) {
            return null;
         }
      } else {
         return null;
      }
   }

   private static Object invoke(Method method, Object target, Object... arguments) {
      if (method != null && target != null) {
         try {
            // An exception thrown by the called method arrives as InvocationTargetException, a
            // ReflectiveOperationException, so it is also turned into null.
            return method.invoke(target, arguments);
         } catch (ReflectiveOperationException ignored) {
            return null;
         }
      } else {
         return null;
      }
   }

   static {
      // Each lookup depends on the previous one. Because method tolerates a null owner, one
      // missing link leaves every lookup after it null instead of failing class initialization.
      DAMAGE_SOURCE_CLASS = ENTITY_DAMAGE_EVENT_GET_DAMAGE_SOURCE == null ? null : ENTITY_DAMAGE_EVENT_GET_DAMAGE_SOURCE.getReturnType();
      DAMAGE_SOURCE_GET_DAMAGE_TYPE = method(DAMAGE_SOURCE_CLASS, "getDamageType");
      DAMAGE_SOURCE_GET_DIRECT_ENTITY = method(DAMAGE_SOURCE_CLASS, "getDirectEntity");
      DAMAGE_SOURCE_GET_CAUSING_ENTITY = method(DAMAGE_SOURCE_CLASS, "getCausingEntity");
      DAMAGE_TYPE_CLASS = DAMAGE_SOURCE_GET_DAMAGE_TYPE == null ? null : DAMAGE_SOURCE_GET_DAMAGE_TYPE.getReturnType();
      DAMAGE_TYPE_GET_KEY = method(DAMAGE_TYPE_CLASS, "getKey");
      DAMAGE_TYPE_KEY_OR_THROW = method(DAMAGE_TYPE_CLASS, "keyOrThrow");
      HAS_DAMAGE_SOURCE_API = ENTITY_DAMAGE_EVENT_GET_DAMAGE_SOURCE != null;
   }
}
