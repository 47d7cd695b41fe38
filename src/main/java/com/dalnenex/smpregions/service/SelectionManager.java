/*
 * Tracks a two-corner block selection per player UUID. setPos1 and setPos2 each update one corner
 * through ConcurrentHashMap.compute, replacing the immutable SelectionState with a copy that
 * changes only that corner, so concurrent updates to a player's two corners do not overwrite each
 * other. Locations are turned into BlockPosition on write and back into Location on read. Once
 * both corners are set, getFullSelection exposes them as a Selection, which yields RegionBounds
 * only when both corners share a world.
 */
package com.dalnenex.smpregions.service;

import com.dalnenex.smpregions.model.BlockPosition;
import com.dalnenex.smpregions.model.RegionBounds;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

public final class SelectionManager {
    private final Map<UUID, SelectionState> selections = new ConcurrentHashMap<UUID, SelectionState>();

    public void setPos1(UUID uuid, Location location) {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(location, "location");
        // Conversion happens before compute so the remapping function stays short, since
        // ConcurrentHashMap may hold back other updates to the same key while it runs.
        BlockPosition position = BlockPosition.fromLocation(location);
        selections.compute(uuid, (k, existing) -> {
            // A player's first corner starts from an empty state; for an existing state the other
            // corner is carried over unchanged.
            SelectionState base = existing == null ? SelectionState.empty() : existing;
            return base.withPos1(position);
        });
    }

    public void setPos2(UUID uuid, Location location) {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(location, "location");
        BlockPosition position = BlockPosition.fromLocation(location);
        selections.compute(uuid, (k, existing) -> {
            SelectionState base = existing == null ? SelectionState.empty() : existing;
            return base.withPos2(position);
        });
    }

    /**
     * Returns null when the player has no selection or this corner is unset; the uuid is not
     * checked explicitly, but a null still throws from ConcurrentHashMap.get.
     */
    public Location getPos1(UUID uuid) {
        SelectionState state = selections.get(uuid);
        if (state == null) {
            return null;
        }
        if (!state.pos1.isPresent()) {
            return null;
        }
        return state.pos1.get().toLocation();
    }

    public Location getPos2(UUID uuid) {
        SelectionState state = selections.get(uuid);
        if (state == null) {
            return null;
        }
        if (!state.pos2.isPresent()) {
            return null;
        }
        return state.pos2.get().toLocation();
    }

    /**
     * Delegates to getFullSelection, so a null uuid throws here too.
     */
    public boolean hasFullSelection(UUID uuid) {
        return getFullSelection(uuid).isPresent();
    }

    public Optional<Selection> getFullSelection(UUID uuid) {
        Objects.requireNonNull(uuid, "uuid");
        SelectionState state = selections.get(uuid);
        if (state == null || !state.isFull()) {
            return Optional.empty();
        }
        // isFull guarantees both Optionals are present, so these get calls cannot throw.
        return Optional.of(new Selection(state.pos1.get(), state.pos2.get()));
    }

    /**
     * Removes both corners together; a single corner cannot be unset on its own.
     */
    public void clear(UUID uuid) {
        Objects.requireNonNull(uuid, "uuid");
        selections.remove(uuid);
    }

    /**
     * Immutable pair of optional corners; each with method returns a new instance, so the map
     * value is replaced inside compute and never mutated.
     */
    private static final class SelectionState {

        private final Optional<BlockPosition> pos1;
        private final Optional<BlockPosition> pos2;

        private SelectionState(Optional<BlockPosition> pos1, Optional<BlockPosition> pos2) {
            // A missing corner is Optional.empty, never a null Optional.
            this.pos1 = Objects.requireNonNull(pos1, "pos1");
            this.pos2 = Objects.requireNonNull(pos2, "pos2");
        }

        static SelectionState empty() {
            return new SelectionState(Optional.empty(), Optional.empty());
        }

        SelectionState withPos1(BlockPosition position) {
            Objects.requireNonNull(position, "position");
            return new SelectionState(Optional.of(position), pos2);
        }

        SelectionState withPos2(BlockPosition position) {
            Objects.requireNonNull(position, "position");
            return new SelectionState(pos1, Optional.of(position));
        }

        boolean isFull() {
            return pos1.isPresent() && pos2.isPresent();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof SelectionState)) return false;
            SelectionState that = (SelectionState) other;
            return pos1.equals(that.pos1) && pos2.equals(that.pos2);
        }

        @Override
        public int hashCode() {
            int result = pos1.hashCode();
            result = 31 * result + pos2.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "SelectionState{pos1=" + pos1 + ", pos2=" + pos2 + "}";
        }
    }

    /**
     * Immutable snapshot of two set corners; only getFullSelection creates one, so both corners
     * are non-null.
     */
    public static final class Selection {

        private final BlockPosition pos1;
        private final BlockPosition pos2;

        private Selection(BlockPosition pos1, BlockPosition pos2) {
            this.pos1 = Objects.requireNonNull(pos1, "pos1");
            this.pos2 = Objects.requireNonNull(pos2, "pos2");
        }

        public BlockPosition pos1() {
            return pos1;
        }

        public BlockPosition pos2() {
            return pos2;
        }

        public boolean sameWorld() {
            return pos1.world().equals(pos2.world());
        }

        /**
         * Corners are passed in order, pos1 then pos2, with the world taken from pos1, which is
         * valid only because sameWorld was checked first.
         */
        public RegionBounds bounds() {
            if (!sameWorld()) {
                // Example: pos1 set in one world and pos2 in another makes this throw, so callers
                // should test sameWorld before calling bounds.
                throw new IllegalStateException("selection world mismatch");
            }
            return new RegionBounds(
                pos1.world(),
                pos1.x(), pos1.y(), pos1.z(),
                pos2.x(), pos2.y(), pos2.z()
            );
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Selection)) return false;
            Selection that = (Selection) other;
            return pos1.equals(that.pos1) && pos2.equals(that.pos2);
        }

        @Override
        public int hashCode() {
            // Value-based over both corners in order, so swapping pos1 and pos2 gives a different,
            // unequal Selection.
            int result = pos1.hashCode();
            result = 31 * result + pos2.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Selection{pos1=" + pos1 + ", pos2=" + pos2 + "}";
        }
    }
}
