// Stand-in for the Paper server API (not the real server): what a player has open, the top inventory above their own.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public final class InventoryView {
    private final Inventory top;

    public InventoryView(Inventory top) {
        this.top = top;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Component title() {
        return top.title();
    }
}
