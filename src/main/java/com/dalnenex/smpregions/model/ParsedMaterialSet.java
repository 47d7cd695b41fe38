/*
 * Holds the outcome of parsing a material list: the materials recognised, the tokens that could
 * not be parsed, and the string form to store.
 */
package com.dalnenex.smpregions.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;

public final class ParsedMaterialSet {
    private final LinkedHashSet<Material> materials;
    private final ArrayList<String> invalidTokens;
    private final String storageValue;

    /**
     * Null inputs become an empty set, an empty list, or "". The LinkedHashSet keeps the caller's
     * iteration order and drops duplicate materials.
     */
    public ParsedMaterialSet(final Set<Material> materials, final List<String> invalidTokens, final String storageValue) {
        this.materials = new LinkedHashSet<>();
        if (materials != null) {
            this.materials.addAll(materials);
        }
        this.invalidTokens = new ArrayList<>();
        if (invalidTokens != null) {
            this.invalidTokens.addAll(invalidTokens);
        }
        this.storageValue = storageValue == null ? "" : storageValue;
    }

    public Set<Material> materials() {
        // Each call returns a fresh unmodifiable copy, so callers cannot alter the stored set.
        return Collections.unmodifiableSet(new LinkedHashSet<>(this.materials));
    }

    public List<String> invalidTokens() {
        return Collections.unmodifiableList(new ArrayList<>(this.invalidTokens));
    }

    public boolean hasInvalidTokens() {
        return !this.invalidTokens.isEmpty();
    }

    public boolean isEmpty() {
        // Looks only at materials, so a parse with nothing but invalid tokens still counts as
        // empty.
        return this.materials.isEmpty();
    }

    public String storageValue() {
        return this.storageValue;
    }
}
