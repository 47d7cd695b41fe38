/*
 * Resolves material names to Bukkit Material values by trying each alias in turn and memoizing
 * every lookup, misses included, in a cache shared by all callers. The other methods build on
 * find, either throwing when nothing resolves or comparing an item or material against the first
 * alias that resolves.
 */
package com.dalnenex.smpregions.util;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class Materials {
   /**
    * Keyed by the trimmed, upper-cased alias. An empty Optional records a name that
    * Material.getMaterial did not know, so repeated misses skip the lookup.
    */
   private static final ConcurrentHashMap<String, Optional<Material>> MATERIAL_CACHE = new ConcurrentHashMap<>();

   private Materials() {
   }

   public static Optional<Material> find(String... names) {
      if (names == null) {
         return Optional.empty();
      } else {
         // The first alias that resolves wins and later aliases are not looked up; null or blank
         // entries are skipped.
         for (String raw : names) {
            if (raw != null && !raw.trim().isEmpty()) {
               String normalizedAlias = raw.trim().toUpperCase(Locale.ROOT);
               Optional<Material> material = MATERIAL_CACHE.computeIfAbsent(normalizedAlias, new Function<String, Optional<Material>>() {
                  @Override
                  public Optional<Material> apply(String alias) {
                     return Optional.ofNullable(Material.getMaterial(alias));
                  }
               });
               if (material.isPresent()) {
                  return material;
               }
            }
         }

         return Optional.empty();
      }
   }

   public static Material require(String... names) {
      Optional<Material> found = find(names);
      if (!found.isPresent()) {
         throw new IllegalStateException("Unsupported material aliases");
      } else {
         return found.get();
      }
   }

   public static boolean isType(ItemStack itemStack, String... names) {
      if (itemStack != null && itemStack.getType() != null) {
         Optional<Material> found = find(names);
         // Only the first resolving alias is compared, so the result is false when an earlier
         // alias resolves to a different material, even if a later alias would match the item.
         return found.isPresent() && found.get() == itemStack.getType();
      } else {
         return false;
      }
   }

   public static boolean isMaterial(Material material, String... names) {
      if (material == null) {
         return false;
      } else {
         Material found = find(names).orElse(null);
         return found != null && found == material;
      }
   }
}
