/*
 * Turns player actions into network changes. Left-clicking an Ender Chest with wool records one
 * colour at a time on the block's persistent data, and the third colour writes a network key and
 * registers the chest with the manager. Left-clicking without wool resets the chest.
 * Right-clicking a coded chest opens the shared network inventory. Block breaks and chunk loads
 * keep the manager and visuals in step. Clicks, drags and closes on a network inventory mark that
 * network as changed, so the periodic save writes it.
 */
package dev.solderio.endernetwork;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.DyeColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.EnderChest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class EnderNetworkListener implements Listener {
    private final EnderNetwork plugin;
    private final NetworkManager networks;
    private final NetworkVisuals visuals;

    public EnderNetworkListener(EnderNetwork plugin, NetworkManager networks, NetworkVisuals visuals) {
        this.plugin = plugin;
        this.networks = networks;
        this.visuals = visuals;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Interactions fire once per hand; only the main-hand event is handled, so a click is not
        // processed twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Block block = event.getClickedBlock();
        // The pattern match yields a block state snapshot; edits to its data only reach the world
        // through chest.update.
        if (block == null || block.getType() != Material.ENDER_CHEST || !(block.getState() instanceof EnderChest chest)) {
            return;
        }
        PersistentDataContainer data = chest.getPersistentDataContainer();
        String existingNetwork = data.get(plugin.networkKey(), PersistentDataType.STRING);
        String pending = data.get(plugin.pendingKey(), PersistentDataType.STRING);
        Player player = event.getPlayer();

        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            handleLeftClick(event, player, block, chest, data, existingNetwork, pending);
        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK && existingNetwork != null) {
            // Cancelling suppresses the vanilla personal Ender Chest screen; right-clicking an
            // uncoded chest falls through to vanilla.
            event.setCancelled(true);
            player.openInventory(networks.inventoryFor(existingNetwork));
        }
    }

    private void handleLeftClick(
            PlayerInteractEvent event,
            Player player,
            Block block,
            EnderChest chest,
            PersistentDataContainer data,
            String existingNetwork,
            String pending
    ) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        DyeColor color = EnderNetwork.woolColor(hand.getType());
        // A plain chest hit without wool returns before cancelling, so ordinary left-clicks are
        // left alone.
        if (existingNetwork == null && pending == null && color == null) {
            return;
        }
        event.setCancelled(true);

        if (color == null) {
            // Left-clicking without wool resets the chest to a plain Ender Chest.
            data.remove(plugin.networkKey());
            data.remove(plugin.pendingKey());
            // update(true, false) forces the snapshot onto the block without triggering physics
            // updates.
            chest.update(true, false);
            networks.unregisterChest(block.getLocation());
            visuals.clear(block);
            return;
        }

        List<DyeColor> colorCycle;
        if (existingNetwork != null) {
            // Reprogramming a coded chest starts a new color sequence.
            networks.unregisterChest(block.getLocation());
            data.remove(plugin.networkKey());
            colorCycle = new ArrayList<>();
        } else {
            colorCycle = EnderNetwork.parsePending(pending);
        }
        // A pending list that already holds three or more colours starts over instead of growing
        // past a full key.
        if (colorCycle.size() >= 3) {
            colorCycle.clear();
        }
        colorCycle.add(color);
        // The wool is spent for every accepted colour, before the key is known to be complete.
        consumeOneWool(player, hand);

        // Example: pending "RED" plus blue wool gives [RED, BLUE], stored as "RED,BLUE"; a later
        // green click then completes "RED|BLUE|GREEN".
        if (colorCycle.size() < 3) {
            data.set(plugin.pendingKey(), PersistentDataType.STRING, EnderNetwork.encodePending(colorCycle));
            data.remove(plugin.networkKey());
            chest.update(true, false);
            visuals.show(block, colorCycle);
            return;
        }

        // The third color completes the network key and registers the chest.
        String key = EnderNetwork.networkKey(colorCycle);
        data.remove(plugin.pendingKey());
        data.set(plugin.networkKey(), PersistentDataType.STRING, key);
        chest.update(true, false);
        networks.registerChest(block.getLocation(), key);
        visuals.show(block, colorCycle);
    }

    /**
     * ignoreCancelled means a break cancelled by another plugin leaves registration and visuals
     * untouched.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (block.getType() != Material.ENDER_CHEST || !(block.getState() instanceof EnderChest chest)) {
            return;
        }
        PersistentDataContainer data = chest.getPersistentDataContainer();
        // Only coded chests are known to the manager, but both coded and half-programmed chests
        // have visuals to clear.
        if (data.has(plugin.networkKey(), PersistentDataType.STRING)) {
            networks.unregisterChest(block.getLocation());
        }
        if (data.has(plugin.networkKey(), PersistentDataType.STRING)
                || data.has(plugin.pendingKey(), PersistentDataType.STRING)) {
            visuals.clear(block);
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Lets the manager and the visuals pick up chests stored in each chunk as it loads.
        networks.syncChunk(event.getChunk());
        visuals.refreshChunk(event.getChunk());
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder(false) instanceof NetworkInventoryHolder holder) {
            // Closing marks the network again, so the final contents are covered even though click
            // events fire before the inventory changes.
            networks.markNetworkDirty(holder.networkKey());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        // The top inventory is checked, so clicks in the player's own inventory while a network is
        // open, such as shift-clicks that move items in, also count.
        if (event.getView().getTopInventory().getHolder(false) instanceof NetworkInventoryHolder holder) {
            networks.markNetworkDirty(holder.networkKey());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder(false) instanceof NetworkInventoryHolder holder) {
            networks.markNetworkDirty(holder.networkKey());
        }
    }

    private void consumeOneWool(Player player, ItemStack hand) {
        // Creative players keep their wool.
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }
        if (hand.getAmount() <= 1) {
            // The last item clears the hand instead of leaving a zero-amount stack.
            player.getInventory().setItemInMainHand(null);
        } else {
            hand.setAmount(hand.getAmount() - 1);
            // The reduced stack is written back, so the change applies even if the hand item was
            // returned as a copy.
            player.getInventory().setItemInMainHand(hand);
        }
    }
}
