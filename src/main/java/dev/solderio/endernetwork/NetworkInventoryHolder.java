/*
 * Tags a Bukkit inventory with its network key, so event handlers can recognise network
 * inventories by their holder and find the network.
 */
package dev.solderio.endernetwork;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Marks an EnderNetwork-owned inventory and the network key it belongs to. */
public final class NetworkInventoryHolder implements InventoryHolder {
    private final String networkKey;
    private Inventory inventory;

    public NetworkInventoryHolder(String networkKey) {
        this.networkKey = networkKey;
    }

    public String networkKey() {
        return networkKey;
    }

    /**
     * Set after construction because the inventory must be created with this holder first.
     */
    void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
