// Stand-in for the Paper server API (not the real server): a player with an inventory and an open view.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public final class Player {
    private final PlayerInventory inventory = new PlayerInventory();
    private GameMode gameMode = GameMode.SURVIVAL;
    private InventoryView openView;

    public PlayerInventory getInventory() {
        return inventory;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public InventoryView openInventory(Inventory top) {
        openView = new InventoryView(top);
        return openView;
    }

    /** Null while nothing is open. */
    public InventoryView getOpenInventory() {
        return openView;
    }
}
