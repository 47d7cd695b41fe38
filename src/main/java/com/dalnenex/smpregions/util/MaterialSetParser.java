/*
 * Turns a comma-separated list of material names into a ParsedMaterialSet holding the resolved
 * materials, the tokens that failed to resolve, and a canonical comma-joined string of the
 * resolved names. Each token is normalized here, then resolved through Materials.find.
 */
package com.dalnenex.smpregions.util;

import com.dalnenex.smpregions.model.ParsedMaterialSet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Material;

public final class MaterialSetParser {
   private MaterialSetParser() {
   }

   public static ParsedMaterialSet parse(String rawValue) {
      LinkedHashSet<Material> materials = new LinkedHashSet<>();
      ArrayList<String> invalidTokens = new ArrayList<>();
      // Null, empty or all-blank input yields an empty set, no invalid tokens and an empty storage
      // value.
      if (rawValue != null && !rawValue.trim().isEmpty()) {
         // Blank tokens such as the middle of "stone,,dirt" normalize to null and are skipped.
         // "stone, Stone" resolves both tokens to STONE, which the set keeps once.
         for (String rawToken : rawValue.split(",")) {
            String normalized = normalizeToken(rawToken);
            if (normalized != null) {
               Optional<Material> material = Materials.find(normalized);
               if (material.isPresent()) {
                  materials.add(material.get());
               } else {
                  // Unresolved tokens are stored trimmed but not normalized.
                  invalidTokens.add(rawToken == null ? "" : rawToken.trim());
               }
            }
         }

         return new ParsedMaterialSet(materials, invalidTokens, toStorageValue(materials));
      } else {
         return new ParsedMaterialSet(materials, invalidTokens, "");
      }
   }

   private static String normalizeToken(String rawToken) {
      if (rawToken == null) {
         return null;
      } else {
         // Spaces and hyphens become underscores, so " light-blue wool " becomes
         // "LIGHT_BLUE_WOOL".
         String normalized = rawToken.trim().replace(' ', '_').replace('-', '_').toUpperCase(Locale.ROOT);
         return normalized.isEmpty() ? null : normalized;
      }
   }

   /**
    * Names are joined in first-appearance order because the set is insertion-ordered, for example
    * "STONE,DIRT".
    */
   private static String toStorageValue(LinkedHashSet<Material> materials) {
      StringBuilder builder = new StringBuilder();
      for (Material material : materials) {
         if (builder.length() > 0) {
            builder.append(',');
         }

         builder.append(material.name());
      }

      return builder.toString();
   }
}
