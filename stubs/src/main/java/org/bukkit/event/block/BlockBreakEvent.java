// Stand-in for the Paper server API (not the real server): a block about to be broken.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

public final class BlockBreakEvent extends CancellableEvent {
    private final Block block;

    public BlockBreakEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
