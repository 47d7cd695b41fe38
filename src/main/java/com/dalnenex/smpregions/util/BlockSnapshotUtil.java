/*
 * Captures block states into BlockSnapshot values, checks live blocks against them and writes them
 * back. At class load it chooses between the BlockData API and the legacy raw-data byte. The
 * BlockData API is reached only through reflection: classOrNull and method resolve each class and
 * method once into static fields, and a field is null when the server lacks that member. Every
 * modern path therefore checks for null and falls back. capture records the material name, either
 * a block-data string or a legacy byte, a Base64 inventory blob and sign lines, and restore and
 * matchesBlockState read those same fields back.
 */
package com.dalnenex.smpregions.util;

import com.dalnenex.smpregions.model.BlockSnapshot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class BlockSnapshotUtil {
    /**
     * Static fields initialise in declaration order. These two lookups must therefore stay above
     * the flag and method fields that read them.
     */
    private static final Class<?> BLOCK_DATA_CLASS = classOrNull("org.bukkit.block.data.BlockData");
    private static final Class<?> WATERLOGGED_CLASS = classOrNull("org.bukkit.block.data.Waterlogged");

    private static final boolean MODERN_BLOCK_DATA_RUNTIME = BLOCK_DATA_CLASS != null;

    /**
     * method returns null when any parameter class is null. BLOCK_SET_BLOCK_DATA therefore stays
     * null whenever BLOCK_DATA_CLASS is missing.
     */
    private static final Method BLOCK_STATE_GET_BLOCK_DATA = MODERN_BLOCK_DATA_RUNTIME ? method(BlockState.class, "getBlockData") : null;
    private static final Method BLOCK_DATA_GET_AS_STRING = MODERN_BLOCK_DATA_RUNTIME ? method(BLOCK_DATA_CLASS, "getAsString") : null;
    private static final Method WATERLOGGED_IS_WATERLOGGED = WATERLOGGED_CLASS == null ? null : method(WATERLOGGED_CLASS, "isWaterlogged");

    private static final Method BUKKIT_CREATE_BLOCK_DATA = MODERN_BLOCK_DATA_RUNTIME
            ? staticMethod(Bukkit.class, "createBlockData", String.class)
            : null;
    private static final Method BLOCK_SET_BLOCK_DATA = MODERN_BLOCK_DATA_RUNTIME
            ? method(Block.class, "setBlockData", BLOCK_DATA_CLASS, boolean.class)
            : null;

    private static final Logger LOGGER = Logger.getLogger(BlockSnapshotUtil.class.getName());
    /**
     * Flipped once with compareAndSet, so the fallback warning is logged at most once across all
     * threads.
     */
    private static final AtomicBoolean MODERN_BLOCK_DATA_FALLBACK_WARNED = new AtomicBoolean(false);

    private BlockSnapshotUtil() {
    }

    /**
     * On the modern path the legacy byte is stored as 0 and the block-data string carries the
     * state. On the legacy path the string is null and the raw byte is kept. Inventory is null for
     * non-holders and an empty string if serialisation fails. Sign lines are null for non-signs.
     */
    public static BlockSnapshot capture(BlockState state) {
        if (state == null) {
            throw new IllegalArgumentException("state");
        }

        String blockData;
        byte legacyData;

        if (MODERN_BLOCK_DATA_RUNTIME) {
            blockData = captureModernBlockData(state);
            legacyData = 0;
        } else {
            blockData = null;
            legacyData = captureLegacyData(state);
        }

        String inventoryBase64 = null;
        if (state instanceof InventoryHolder) {
            inventoryBase64 = serializeItems(((InventoryHolder) state).getInventory().getContents());
        }

        String[] signLines = null;
        if (state instanceof Sign) {
            signLines = ((Sign) state).getLines();
        }

        return new BlockSnapshot(state.getType().name(), legacyData, blockData, inventoryBase64, signLines);
    }

    public static boolean isAirSnapshot(BlockSnapshot snapshot) {
        return snapshot != null && isAirName(snapshot.materialName());
    }

    /**
     * A null block or null type counts as air.
     */
    public static boolean isAirBlock(Block block) {
        return block == null || block.getType() == null || isAirName(block.getType().name());
    }

    /**
     * Returns true only when the block's data implements Waterlogged and reports no water. Missing
     * reflection or any error gives false.
     */
    public static boolean isDryWaterloggable(Block block) {
        if (block == null || WATERLOGGED_CLASS == null || WATERLOGGED_IS_WATERLOGGED == null || BLOCK_STATE_GET_BLOCK_DATA == null) {
            return false;
        }
        try {
            Object blockData = BLOCK_STATE_GET_BLOCK_DATA.invoke(block.getState());
            if (blockData == null || !WATERLOGGED_CLASS.isInstance(blockData)) {
                return false;
            }
            return !(Boolean) WATERLOGGED_IS_WATERLOGGED.invoke(blockData);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * An unrecognised material name resolves to AIR, so such a snapshot only matches air blocks.
     * On a legacy server the raw data bytes must be equal, and an error while reading them counts
     * as a match.
     */
    public static boolean matchesBlockState(Block block, BlockSnapshot snapshot) {
        if (block == null || snapshot == null) {
            return false;
        }

        Material expected = Materials.find(snapshot.materialName()).orElse(Material.AIR);
        if (block.getType() != expected) {
            return false;
        }

        if (MODERN_BLOCK_DATA_RUNTIME) {
            return matchesModernBlockData(block, snapshot.blockData());
        }

        try {
            return block.getState().getRawData() == snapshot.legacyData();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static boolean isAirName(String materialName) {
        if (materialName == null) {
            return false;
        }
        // Trimming and upper-casing with Locale.ROOT makes a name like " cave_air" count as air
        // regardless of the server's locale.
        String normalized = materialName.trim().toUpperCase(Locale.ROOT);
        return "AIR".equals(normalized)
            || "CAVE_AIR".equals(normalized)
            || "VOID_AIR".equals(normalized)
            || normalized.endsWith("_AIR");
    }

    /**
     * The material and data are set first, and the state is re-read afterwards so the inventory
     * and sign lines land on the new block. The inventory is restored only from a non-empty
     * string, and at most four sign lines are written. update(true, applyPhysics) forces the state
     * back even if the type changed.
     */
    public static void restore(Block block, BlockSnapshot snapshot, boolean applyPhysics) {
        Material material = Materials.find(snapshot.materialName()).orElse(Material.AIR);
        if (MODERN_BLOCK_DATA_RUNTIME) {
            restoreModern(block, snapshot, material, applyPhysics);
        } else {
            restoreLegacy(block, material, snapshot.legacyData(), applyPhysics);
        }

        BlockState restoredState = block.getState();
        if (restoredState instanceof InventoryHolder && snapshot.inventoryData() != null && !snapshot.inventoryData().isEmpty()) {
            ((InventoryHolder) restoredState).getInventory().setContents(deserializeItems(snapshot.inventoryData()));
        }
        if (restoredState instanceof Sign && snapshot.signLines().length > 0) {
            Sign sign = (Sign) restoredState;
            String[] lines = snapshot.signLines();
            for (int i = 0; i < lines.length && i < 4; i++) {
                sign.setLine(i, lines[i]);
            }
        }

        restoredState.update(true, applyPhysics);
    }

    /**
     * Returns null when the methods are missing or the call fails, and capture stores that null as
     * the block-data string.
     */
    private static String captureModernBlockData(BlockState state) {
        if (BLOCK_STATE_GET_BLOCK_DATA == null || BLOCK_DATA_GET_AS_STRING == null) {
            return null;
        }
        try {
            Object data = BLOCK_STATE_GET_BLOCK_DATA.invoke(state);
            if (data == null) {
                return null;
            }
            return String.valueOf(BLOCK_DATA_GET_AS_STRING.invoke(data));
        } catch (Exception exception) {
            return null;
        }
    }

    private static byte captureLegacyData(BlockState state) {
        return state.getRawData();
    }

    /**
     * Deliberately lenient: only a successful comparison of two unequal strings returns false.
     * Missing reflection, null data or an exception all count as a match.
     */
    private static boolean matchesModernBlockData(Block block, String expectedBlockData) {
        if (expectedBlockData == null || expectedBlockData.isEmpty()) {
            // Without stored block data only the material can be compared.
            return true;
        }
        if (BLOCK_STATE_GET_BLOCK_DATA == null || BLOCK_DATA_GET_AS_STRING == null) {
            return true;
        }
        try {
            Object data = BLOCK_STATE_GET_BLOCK_DATA.invoke(block.getState());
            if (data == null) {
                return true;
            }
            return expectedBlockData.equals(String.valueOf(BLOCK_DATA_GET_AS_STRING.invoke(data)));
        } catch (Exception exception) {
            warnModernBlockDataFallback("match", exception);
            return true;
        }
    }

    /**
     * The parsed block data sets both the material and its properties in one call. An empty
     * string, missing reflection or a parse failure falls back to setType with the resolved
     * material, which drops those properties.
     */
    private static void restoreModern(Block block, BlockSnapshot snapshot, Material material, boolean applyPhysics) {
        String blockData = snapshot.blockData();
        if (blockData != null && !blockData.isEmpty()
                && BUKKIT_CREATE_BLOCK_DATA != null
                && BLOCK_SET_BLOCK_DATA != null) {
            try {
                Object parsed = BUKKIT_CREATE_BLOCK_DATA.invoke(null, blockData);
                BLOCK_SET_BLOCK_DATA.invoke(block, parsed, applyPhysics);
                return;
            } catch (Exception exception) {
                warnModernBlockDataFallback("restore", exception);
            }
        }
        block.setType(material, applyPhysics);
    }

    private static void warnModernBlockDataFallback(String operation, Throwable failure) {
        if (MODERN_BLOCK_DATA_FALLBACK_WARNED.compareAndSet(false, true)) {
            LOGGER.warning("[SMPRegions] Modern block-data " + operation + " failed ("
                    + failure.getMessage() + "). Using material-only fallback. Legacy data API is intentionally not invoked on this runtime.");
        }
    }

    /**
     * setData errors are swallowed, so the material set just before them stays in place.
     */
    private static void restoreLegacy(Block block, Material material, byte legacyData, boolean applyPhysics) {
        block.setType(material, applyPhysics);
        try {
            block.setData(legacyData, applyPhysics);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Layout is an int count followed by each ItemStack object, with empty slots written as null,
     * all Base64 encoded. Any failure yields an empty string, which restore treats as having no
     * inventory.
     */
    private static String serializeItems(ItemStack[] items) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            dataOutput.writeInt(items == null ? 0 : items.length);
            if (items != null) {
                for (ItemStack item : items) {
                    dataOutput.writeObject(item);
                }
            }
            dataOutput.close();
            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * Reads the count first and then exactly that many objects. Malformed input of any kind yields
     * an empty array.
     */
    private static ItemStack[] deserializeItems(String input) {
        try {
            byte[] data = Base64.getDecoder().decode(input);
            BukkitObjectInputStream stream = new BukkitObjectInputStream(new ByteArrayInputStream(data));
            int length = stream.readInt();
            ItemStack[] items = new ItemStack[length];
            for (int i = 0; i < length; i++) {
                items[i] = (ItemStack) stream.readObject();
            }
            stream.close();
            return items;
        } catch (Exception exception) {
            return new ItemStack[0];
        }
    }

    /**
     * Uses getMethod, so only public methods are found, inherited ones included. Returns null if
     * the owner, any parameter type or the lookup itself is missing.
     */
    private static Method method(Class<?> owner, String name, Class<?>... parameters) {
        if (owner == null || parameters == null) {
            return null;
        }
        for (Class<?> parameter : parameters) {
            if (parameter == null) {
                return null;
            }
        }
        try {
            return owner.getMethod(name, parameters);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Resolves a public no-argument method by class name, and returns null if the class or the
     * method is not found.
     */
    private static Method method(String ownerClassName, String name) {
        Class<?> owner = classOrNull(ownerClassName);
        if (owner == null) {
            return null;
        }
        try {
            return owner.getMethod(name);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Same lookup as method. The result can be invoked with a null receiver, as at the
     * createBlockData call, because the method it finds is static.
     */
    private static Method staticMethod(Class<?> owner, String name, Class<?>... parameters) {
        return method(owner, name, parameters);
    }

    /**
     * Class.forName also initialises the class. Any checked lookup failure yields null, which the
     * callers treat as the feature being absent.
     */
    private static Class<?> classOrNull(String className) {
        try {
            return Class.forName(className);
        } catch (Exception ignored) {
            return null;
        }
    }
}
