// Stand-in for the Paper server API (not the real server): an ender chest's snapshot with its own data container.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.persistence.PersistentDataContainer;

public final class EnderChest extends BlockState {
    private final PersistentDataContainer container;

    EnderChest(Block block, PersistentDataContainer container) {
        super(block);
        this.container = container;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    /** Writes the snapshot's data to the block; unless forced, only while it is still an ender chest. */
    public boolean update(boolean force, boolean applyPhysics) {
        Block block = getBlock();
        if (block.getType() != Material.ENDER_CHEST) {
            if (!force) {
                return false;
            }
            block.setType(Material.ENDER_CHEST);
        }
        block.container = container.copy();
        return true;
    }
}
