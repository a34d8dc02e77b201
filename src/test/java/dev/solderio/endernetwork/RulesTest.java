/*
 * Checks the edges of the jobs. It covers clicks the plug-in must ignore, creative players, rows
 * it cannot use, a database file it cannot open and the case where the YAML import is skipped. It
 * also covers how the hopper run prunes registrations and how drag and close events feed the save
 * timer, with retries after a failed write.
 */
package dev.solderio.endernetwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.EnderChest;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The rules and error paths that the jobs rest on. */
class RulesTest extends PluginHarness {
    @Test
    void clicksThatAreLeftAlone() {
        Block chest = place(Material.ENDER_CHEST, 1, 64, 1);
        player.getInventory().setItemInMainHand(new ItemStack(Material.RED_WOOL, 1));
        // An off-hand click and a click already cancelled are both ignored: no pending code is set
        // and no wool is taken.
        PlayerInteractEvent offHand = new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, chest, EquipmentSlot.OFF_HAND);
        call(offHand);
        PlayerInteractEvent cancelled = new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, chest, EquipmentSlot.HAND);
        cancelled.setCancelled(true);
        call(cancelled);
        assertFalse(offHand.isCancelled());
        assertNull(stored(chest, "pending_colors"));
        assertEquals(1, player.getInventory().getItemInMainHand().getAmount());

        // Non-wool items and right clicks on an uncoded chest are not cancelled, and no network
        // opens.
        assertFalse(click(Action.LEFT_CLICK_BLOCK, chest, Material.DIAMOND).isCancelled());
        assertFalse(click(Action.RIGHT_CLICK_BLOCK, chest, null).isCancelled());
        assertNull(player.getOpenInventory());
        assertTrue(strips(chest).isEmpty());
    }

    @Test
    void creativePlayersKeepTheirWool() {
        // In creative mode a full code is set, while the single wool in hand is never used up.
        player.setGameMode(GameMode.CREATIVE);
        Block chest = networkChest(1, 64, 1);
        assertEquals(KEY, stored(chest, "network"));
        assertEquals(1, player.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void unusableRowsAreSkippedAtLoad() throws Exception {
        Block chest = networkChest(1, 64, 1);
        host.disable();
        // A table made before the slot range was checked can hold any slot number.
        sql("DROP TABLE network_slots");
        sql("CREATE TABLE network_slots (network_key TEXT NOT NULL, slot INTEGER NOT NULL, item_blob BLOB NOT NULL, "
                + "PRIMARY KEY (network_key, slot))");
        // Three unusable chest rows: a lower-case key, a two-colour key and a world that is not a
        // UUID, each with y 64 and z 1.
        String insertChest = "INSERT INTO coded_chests VALUES (?, ?, 64, 1, ?)";
        sql(insertChest, world.getUID().toString(), 3, "red|blue|green");
        sql(insertChest, world.getUID().toString(), 4, "RED|BLUE");
        sql(insertChest, "not-a-uuid", 5, KEY);
        // Only the slot 2 row is expected to load: slot 30 is past the 27 slots, the slot 1 blob
        // is expected to be skipped, and RED|BLUE belongs only to a skipped chest row.
        String insertSlot = "INSERT INTO network_slots VALUES (?, ?, ?)";
        byte[] diamond = new ItemStack(Material.DIAMOND, 1).serializeAsBytes();
        sql(insertSlot, KEY, 2, diamond);
        sql(insertSlot, KEY, 30, diamond);
        sql(insertSlot, KEY, 1, new byte[] {1, 2, 3});
        sql(insertSlot, "RED|BLUE", 0, diamond);
        host.enable();
        // Eight ticks reach the first hopper run.
        host.tick(8);

        assertTrue(host.enabled());
        // Skipped rows never reach the hopper run, which would drop them for lack of a chest.
        assertEquals(4, rows("SELECT * FROM coded_chests").size());
        click(Action.RIGHT_CLICK_BLOCK, chest, null);
        Inventory network = player.getOpenInventory().getTopInventory();
        assertEquals(Material.DIAMOND, network.getItem(2).getType());
        assertNull(network.getItem(1));
    }

    @Test
    void databaseThatCannotOpenStopsTheEnable() throws Exception {
        host.disable();
        // Text 2600 characters long takes the place of the database file.
        Files.writeString(dataFile("endernetwork.db").toPath(), "not a database, just text ".repeat(100));
        host.enable();
        assertFalse(host.enabled());
        Block chest = codedChest(1, 64, 1, Material.RED_WOOL);
        // With the enable failed, a wool click leaves nothing on the chest.
        assertNull(stored(chest, "pending_colors"));
    }

    @Test
    void legacyYamlIsNotImportedIntoADatabaseWithRows() throws Exception {
        networkChest(1, 64, 1);
        host.disable();
        Files.writeString(dataFile("chests.yml").toPath(),
                "chests:\n  - {world: " + world.getUID() + ", x: 9, y: 64, z: 9, network: 'RED|BLUE|GREEN'}\n");
        host.enable();
        // The database already holds the x=1 chest, so the YAML is left alone: the file stays
        // where it is and is not renamed.
        assertEquals(List.of(List.of(1)), rows("SELECT x FROM coded_chests"));
        assertTrue(dataFile("chests.yml").isFile());
        assertFalse(dataFile("chests.yml.migrated").exists());
    }

    @Test
    void hopperRunDropsStaleRegistrationsButSkipsUnloadedChunks() throws Exception {
        Block replaced = networkChest(1, 64, 1);
        Block uncoded = networkChest(3, 64, 1);
        // Block 40 lies in chunk 2,0, since 40 >> 4 = 2. The chest is coded while that chunk is
        // loaded, and the chunk is unloaded before the chest is removed.
        world.loadChunk(2, 0);
        Block unloaded = networkChest(40, 64, 1);
        world.unloadChunk(2, 0);
        unloaded.setType(Material.AIR);
        replaced.setType(Material.STONE);
        // Writing the snapshot back with update is what removes the network value from the block
        // itself.
        EnderChest state = (EnderChest) uncoded.getState();
        state.getPersistentDataContainer().remove(key("network"));
        state.update(true, false);

        // The hopper run drops the rows of the replaced chest and the uncoded chest, but keeps
        // x=40 because that chunk is unloaded.
        host.tick(8);
        assertEquals(List.of(List.of(40)), rows("SELECT x FROM coded_chests"));
    }

    @Test
    void dragAndCloseMarkDirtyAndFailedWritesAreRetried() throws Exception {
        InventoryView view = openNetworkWith(0, new ItemStack(Material.DIAMOND, 1));
        // The trigger makes every insert into network_slots fail.
        sql("CREATE TRIGGER refuse BEFORE INSERT ON network_slots BEGIN SELECT RAISE(ABORT, 'refused'); END");
        // A drag marks the network as changed, but the save at tick 100 fails and writes nothing.
        call(new InventoryDragEvent(view));
        host.tick(100);
        assertTrue(rows("SELECT * FROM network_slots").isEmpty());

        sql("DROP TRIGGER refuse");
        // With the trigger gone, the next timer run writes slot 0 with no new event, so a failed
        // save leaves the network still marked as changed.
        host.tick(100);
        assertEquals(List.of(List.of(0)), rows("SELECT slot FROM network_slots"));

        view.getTopInventory().setItem(5, new ItemStack(Material.STONE, 1));
        // A close also marks it as changed, so the stone in slot 5 is saved on the next run.
        call(new InventoryCloseEvent(view));
        host.tick(100);
        assertEquals(List.of(List.of(0), List.of(5)), rows("SELECT slot FROM network_slots ORDER BY slot"));
    }
}
