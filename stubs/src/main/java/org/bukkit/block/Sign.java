// Stand-in for the Bukkit API: sign block state with four lines.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * One side only here; current Bukkit signs also have a back, reached through getSide.
 */
public class Sign extends BlockState {
    private final String[] lines = {"", "", "", ""};

    public Sign(Block block) {
        super(block);
        World.Cell cell = block.getWorld().cell(block.getX(), block.getY(), block.getZ(), false);
        if (cell != null && cell.lines != null) {
            System.arraycopy(cell.lines, 0, lines, 0, Math.min(4, cell.lines.length));
        }
    }

    static boolean isSign(Material type) {
        return type.name().endsWith("_SIGN");
    }

    public String[] getLines() {
        return lines.clone();
    }

    public String getLine(int index) {
        return lines[index];
    }

    public void setLine(int index, String line) {
        lines[index] = line == null ? "" : line;
    }

    @Override
    protected void writeExtra(World.Cell cell) {
        cell.lines = lines.clone();
    }
}
