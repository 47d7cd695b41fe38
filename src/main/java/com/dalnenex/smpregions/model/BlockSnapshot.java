/*
 * Immutable capture of a block's state: material name, legacy data byte, serialized block data,
 * inventory data, and sign text lines.
 */
package com.dalnenex.smpregions.model;

public final class BlockSnapshot {
    private final String materialName;
    private final byte legacyData;
    private final String blockData;
    private final String inventoryData;
    private final String[] signLines;

    public BlockSnapshot(final String materialName, final byte legacyData, final String blockData, final String inventoryData, final String[] signLines) {
        this.materialName = materialName;
        this.legacyData = legacyData;
        this.blockData = blockData;
        this.inventoryData = inventoryData;
        // A null array becomes an empty one. The array is cloned here and again in the getter, so
        // neither the caller's nor a reader's array can change the stored lines.
        this.signLines = signLines == null ? new String[0] : signLines.clone();
    }

    public String materialName() { return materialName; }
    public byte legacyData() { return legacyData; }
    public String blockData() { return blockData; }
    public String inventoryData() { return inventoryData; }
    public String[] signLines() { return signLines.clone(); }
}
