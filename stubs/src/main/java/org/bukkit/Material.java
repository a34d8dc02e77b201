// Stand-in for the Paper server API (not the real server): the block and item types the plug-in and tests use.
package org.bukkit;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;

public enum Material {
    AIR, STONE, DIAMOND, ENDER_CHEST, HOPPER,
    WHITE_WOOL, ORANGE_WOOL, MAGENTA_WOOL, LIGHT_BLUE_WOOL, YELLOW_WOOL, LIME_WOOL, PINK_WOOL, GRAY_WOOL,
    LIGHT_GRAY_WOOL, CYAN_WOOL, PURPLE_WOOL, BLUE_WOOL, BROWN_WOOL, GREEN_WOOL, RED_WOOL, BLACK_WOOL;

    public boolean isAir() {
        return this == AIR;
    }

    /** Chests face north and hoppers point down until told otherwise. */
    public BlockData createBlockData() {
        return switch (this) {
            case ENDER_CHEST -> new Directional(this, BlockFace.NORTH);
            case HOPPER -> new Directional(this, BlockFace.DOWN);
            default -> new BlockData(this);
        };
    }
}
