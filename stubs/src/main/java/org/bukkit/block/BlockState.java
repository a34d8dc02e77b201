// Stand-in for the Paper server API (not the real server): a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Location;

public class BlockState {
    private final Block block;

    BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public Location getLocation() {
        return block.getLocation();
    }
}
