// Stand-in for the Paper server API (not the real server): a hopper whose inventory is the block's live one.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public final class Hopper extends BlockState {
    private final Inventory inventory;

    Hopper(Block block, Inventory inventory) {
        super(block);
        this.inventory = inventory;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
