// Stand-in for the Paper server API (not the real server): a 16 by 16 column of a world.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public record Chunk(World world, int x, int z) {
    /** States of the blocks with tile data (ender chests, hoppers) inside this chunk. */
    public BlockState[] getTileEntities() {
        return world.blocks().stream()
                .filter(block -> block.getX() >> 4 == x && block.getZ() >> 4 == z)
                .filter(block -> block.getType() == Material.ENDER_CHEST || block.getType() == Material.HOPPER)
                .map(Block::getState)
                .toArray(BlockState[]::new);
    }
}
