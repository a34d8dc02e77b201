/*
 * Runs each job end to end through the plug-in. Every test gets a freshly enabled host from
 * PluginHarness and acts as a player by firing interact, inventory, break and chunk events or by
 * advancing server ticks. It then reads back the values stored on the chest block, the strip
 * displays above its lid, the network inventory and the rows in the plug-in's SQLite file. Tests
 * that restart the plug-in call disable and enable on the same host and data folder.
 */
package dev.solderio.endernetwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.EnderChest;
import org.bukkit.block.Hopper;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** One test a job of shared/jobs.md, each through the plug-in as the host enables it. */
class JobsTest extends PluginHarness {
    @Test
    void enableCreatesCheckedDatabaseAndLogs() throws Exception {
        List<String> messages = new ArrayList<>();
        Logger logger = Logger.getLogger("EnderNetwork");
        // The filter records each message and, because List.add returns true, still lets every
        // record through to the log.
        logger.setFilter(logRecord -> messages.add(logRecord.getMessage()));
        try {
            // The harness has already enabled the host, so it is restarted while the filter is in
            // place to catch the enable message.
            host.disable();
            host.enable();
        } finally {
            // Cleared in finally so that later tests using the same named logger are not recorded,
            // even if enable throws.
            logger.setFilter(null);
        }
        assertTrue(host.enabled());
        assertTrue(messages.contains("EnderNetwork 0.2.0-alpha.5 enabled."));
        // Exactly these two tables, sorted by name, make up the schema.
        assertEquals(List.of(List.of("coded_chests"), List.of("network_slots")),
                rows("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name"));
        // SQLite answers with a single row holding ok when the file passes its integrity check.
        assertEquals(List.of(List.of("ok")), rows("PRAGMA integrity_check"));
    }

    @Test
    void threeWoolsCodeAChest() throws Exception {
        // One red wool leaves the chest pending with the code RED and one red strip, but not yet
        // on a network.
        Block chest = codedChest(1, 64, 1, Material.RED_WOOL);
        assertEquals("RED", stored(chest, "pending_colors"));
        assertEquals(List.of(Material.RED_WOOL), strips(chest));

        // With two blue wool in hand the click uses one of them, leaving 1.
        player.getInventory().setItemInMainHand(new ItemStack(Material.BLUE_WOOL, 2));
        assertTrue(click(Action.LEFT_CLICK_BLOCK, chest).isCancelled());
        assertEquals(1, player.getInventory().getItemInMainHand().getAmount());
        assertEquals("RED,BLUE", stored(chest, "pending_colors"));
        assertEquals(2, strips(chest).size());
        // Two colours are still only pending, so there is no row yet.
        assertTrue(rows("SELECT * FROM coded_chests").isEmpty());

        // The third wool completes RED, BLUE, GREEN, which is KEY: the pending value gives way to
        // the network value and the chest gets its row. The single wool in hand is used up,
        // leaving AIR.
        click(Action.LEFT_CLICK_BLOCK, chest, Material.GREEN_WOOL);
        assertEquals(Material.AIR, player.getInventory().getItemInMainHand().getType());
        assertEquals(KEY, stored(chest, "network"));
        assertNull(stored(chest, "pending_colors"));
        assertEquals(List.of(Material.RED_WOOL, Material.BLUE_WOOL, Material.GREEN_WOOL), strips(chest));
        assertEquals(List.of(List.of(world.getUID().toString(), 1, 64, 1, KEY)),
                rows("SELECT world_uuid, x, y, z, network_key FROM coded_chests"));
    }

    @Test
    void resetAndReprogram() throws Exception {
        Block chest = networkChest(1, 64, 1);
        // A left click with an empty hand on a coded chest clears its network value, its strips
        // and its row.
        click(Action.LEFT_CLICK_BLOCK, chest, null);
        assertNull(stored(chest, "network"));
        assertTrue(strips(chest).isEmpty());
        assertTrue(rows("SELECT * FROM coded_chests").isEmpty());

        // Trace: RED, then RED,BLUE, then GREEN codes the chest to KEY. YELLOW on the now coded
        // chest drops that network and its row and starts a new pending code of YELLOW alone, with
        // one strip.
        for (Material wool : List.of(Material.RED_WOOL, Material.BLUE_WOOL, Material.GREEN_WOOL, Material.YELLOW_WOOL)) {
            click(Action.LEFT_CLICK_BLOCK, chest, wool);
        }
        assertNull(stored(chest, "network"));
        assertEquals("YELLOW", stored(chest, "pending_colors"));
        assertEquals(List.of(Material.YELLOW_WOOL), strips(chest));
        assertTrue(rows("SELECT * FROM coded_chests").isEmpty());

        // An empty hand also clears a chest that is only pending.
        click(Action.LEFT_CLICK_BLOCK, chest, null);
        assertNull(stored(chest, "pending_colors"));
        assertTrue(strips(chest).isEmpty());
    }

    @Test
    void chestsWithTheSameKeyOpenOneInventory() {
        Block first = networkChest(1, 64, 1);
        Block second = networkChest(5, 64, 5);
        // The same three colours in another order: order is part of the key, so this chest belongs
        // to a different network.
        Block other = codedChest(9, 64, 9, Material.GREEN_WOOL, Material.BLUE_WOOL, Material.RED_WOOL);

        // The right click is cancelled and the network's 27-slot inventory is opened instead.
        assertTrue(click(Action.RIGHT_CLICK_BLOCK, first, null).isCancelled());
        Inventory opened = player.getOpenInventory().getTopInventory();
        assertEquals(27, opened.getSize());
        assertEquals(Component.text("Ender Network"), player.getOpenInventory().title());
        click(Action.RIGHT_CLICK_BLOCK, second, null);
        // The second KEY chest shows the very same Inventory object, so both chests share their
        // contents.
        assertSame(opened, player.getOpenInventory().getTopInventory());
        click(Action.RIGHT_CLICK_BLOCK, other, null);
        assertNotSame(opened, player.getOpenInventory().getTopInventory());
    }

    @Test
    void changedNetworkIsSavedByTheTimer() throws Exception {
        // Setting the item fires no event; the click event below is what marks the network as
        // changed.
        InventoryView view = openNetworkWith(3, new ItemStack(Material.DIAMOND, 5));
        call(new InventoryClickEvent(view));
        // Nothing is written after 99 ticks. One more tick makes 100, and the save runs, writing a
        // row only for the filled slot 3.
        host.tick(99);
        assertTrue(rows("SELECT * FROM network_slots").isEmpty());
        host.tick(1);
        assertEquals(List.of(List.of(KEY, 3)), rows("SELECT network_key, slot FROM network_slots"));

        // A write that fails on an item leaves the stored contents as they were.
        view.getTopInventory().setItem(4, new ItemStack(Material.STONE, 0));
        call(new InventoryClickEvent(view));
        // The failing item makes host.tick throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> host.tick(100));
        assertEquals(List.of(List.of(KEY, 3)), rows("SELECT network_key, slot FROM network_slots"));
        // Emptying slot 4 lets the disable in stopHost save without meeting the same bad item.
        view.getTopInventory().setItem(4, null);
    }

    @Test
    void restartBringsChestsAndContentsBack() {
        InventoryView view = openNetworkWith(0, new ItemStack(Material.DIAMOND, 5));
        Block chest = world.getBlockAt(1, 64, 1);
        call(new InventoryCloseEvent(view));
        host.disable();
        host.enable();
        host.tick(1);

        // After the restart the three strips are redrawn from the chest's stored code.
        assertEquals(3, strips(chest).size());
        click(Action.RIGHT_CLICK_BLOCK, chest, null);
        ItemStack restored = player.getOpenInventory().getTopInventory().getItem(0);
        assertEquals(Material.DIAMOND, restored.getType());
        assertEquals(5, restored.getAmount());
    }

    @Test
    void breakingRemovesRegistrationAndStrips() throws Exception {
        Block coded = networkChest(1, 64, 1);
        Block pending = codedChest(3, 64, 1, Material.RED_WOOL);
        // Breaking a coded chest and a pending chest removes the coded chest's row and the strips
        // of both.
        call(new BlockBreakEvent(coded));
        call(new BlockBreakEvent(pending));
        assertTrue(rows("SELECT * FROM coded_chests").isEmpty());
        assertTrue(strips(coded).isEmpty());
        assertTrue(strips(pending).isEmpty());
    }

    @Test
    void codedChestsMissingFromTheDatabaseRegisterThemselves() throws Exception {
        Block early = networkChest(1, 64, 1);
        host.disable();
        // The row is deleted while the plug-in is off, but the chest block still holds its network
        // value.
        sql("DELETE FROM coded_chests");
        host.enable();
        // After the enable and one tick, the chest is registered again from that stored value and
        // its strips are back.
        host.tick(1);
        assertEquals(1, rows("SELECT * FROM coded_chests").size());
        assertEquals(3, strips(early).size());

        // Block 40,40 lies in chunk 2,2, since 40 >> 4 = 2; that chunk is loaded below.
        Block late = place(Material.ENDER_CHEST, 40, 64, 40);
        EnderChest state = (EnderChest) late.getState();
        state.getPersistentDataContainer().set(key("network"), PersistentDataType.STRING, KEY);
        // getState gives a copy, so update is what writes the network value back to the block.
        state.update(true, false);
        // Loading the chunk fires ChunkLoadEvent, and the plug-in registers the coded chest found
        // in it and draws its strips without any tick.
        world.loadChunk(2, 2);
        assertEquals(List.of(List.of(40)), rows("SELECT x FROM coded_chests WHERE x = 40"));
        assertEquals(List.of(Material.RED_WOOL, Material.BLUE_WOOL, Material.GREEN_WOOL), strips(late));
    }

    @Test
    void hoppersFeedAndDrainTheNetwork() {
        Block chest = networkChest(1, 64, 1);
        // This hopper above the chest points down into it. The one at x=2 faces west toward x=1,
        // so it feeds the chest too. The one at z=2 faces south, away to z=3. The one at y=63 sits
        // below the chest to receive from it.
        Inventory above = hopper(1, 65, 1, BlockFace.DOWN, new ItemStack(Material.DIAMOND, 2));
        Inventory beside = hopper(2, 64, 1, BlockFace.WEST, new ItemStack(Material.STONE, 1));
        Inventory facingAway = hopper(1, 64, 2, BlockFace.SOUTH, new ItemStack(Material.STONE, 1));
        Inventory below = hopper(1, 63, 1, BlockFace.DOWN, null);

        // Seven ticks move nothing. The eighth runs the hopper pass, which takes one item from
        // each feeding hopper.
        host.tick(7);
        assertEquals(2, above.getItem(0).getAmount());
        host.tick(1);
        assertEquals(1, above.getItem(0).getAmount());
        assertNull(beside.getItem(0));
        assertEquals(1, facingAway.getItem(0).getAmount());
        // The diamond fed in has already passed on to the hopper below, leaving network slot 0
        // empty while the stone sits in slot 1.
        assertEquals(Material.DIAMOND, below.getItem(0).getType());
        click(Action.RIGHT_CLICK_BLOCK, chest, null);
        Inventory network = player.getOpenInventory().getTopInventory();
        assertNull(network.getItem(0));
        assertEquals(Material.STONE, network.getItem(1).getType());
    }

    @Test
    void legacyYamlIsImportedOnce() throws Exception {
        host.disable();
        // Of the three chest entries, only the first has a real world UUID and the upper-case key
        // equal to KEY.
        Files.writeString(dataFile("chests.yml").toPath(), "chests:\n"
                + "  - {world: " + world.getUID() + ", x: 1, y: 64, z: 1, network: 'RED|BLUE|GREEN'}\n"
                + "  - {world: not-a-uuid, x: 2, y: 64, z: 1, network: 'RED|BLUE|GREEN'}\n"
                + "  - {world: " + world.getUID() + ", x: 3, y: 64, z: 1, network: 'red|blue|green'}\n");
        // Slot 27 is past the 27 slots numbered 0 to 26, and RED|BLUE has no chest entry.
        String networks = "networks:\n"
                + "  'RED|BLUE|GREEN':\n    slots:\n"
                + "      0: {type: DIAMOND, amount: 4}\n      27: {type: STONE, amount: 1}\n"
                + "  'RED|BLUE':\n    slots:\n      0: {type: STONE, amount: 1}\n";
        // An item that cannot be written rolls the whole import back, so the next enable tries again.
        Files.writeString(dataFile("networks.yml").toPath(),
                networks.replace("amount: 4}", "amount: 4}\n      1: {type: STONE, amount: 0}"));
        host.enable();
        // After the failed import the plug-in stays disabled and the database has no chest rows.
        assertFalse(host.enabled());
        assertTrue(rows("SELECT * FROM coded_chests").isEmpty());
        Files.writeString(dataFile("networks.yml").toPath(), networks);
        host.enable();

        // Only the valid chest is imported, and only slot 0 of KEY.
        assertEquals(List.of(List.of(1, KEY)), rows("SELECT x, network_key FROM coded_chests"));
        assertEquals(List.of(List.of(KEY, 0)), rows("SELECT network_key, slot FROM network_slots"));
        // Once imported, both source files are renamed with a .migrated suffix.
        assertTrue(dataFile("chests.yml.migrated").isFile());
        assertTrue(dataFile("networks.yml.migrated").isFile());
        assertFalse(dataFile("chests.yml").exists());
    }

    @Test
    void disableSavesEverythingAndRemovesStrips() throws Exception {
        openNetworkWith(0, new ItemStack(Material.DIAMOND, 1));
        Block chest = world.getBlockAt(1, 64, 1);
        // A display spawned at the exact point the strips use, but not by the plug-in.
        BlockDisplay foreign = world.spawn(chest.getLocation().add(0.0, 0.885, 0.0), BlockDisplay.class,
                display -> display.setBlock(Material.STONE.createBlockData()));
        host.disable();

        assertEquals(List.of(List.of(KEY, 0)), rows("SELECT network_key, slot FROM network_slots"));
        // Disable writes slot 0 without any timer tick and removes the plug-in's strips, leaving
        // only the foreign display.
        assertEquals(List.of(foreign), world.getEntities());
    }

    private Inventory hopper(int x, int y, int z, BlockFace facing, ItemStack item) {
        Directional data = (Directional) Material.HOPPER.createBlockData();
        data.setFacing(facing);
        Block block = world.getBlockAt(x, y, z);
        block.setBlockData(data);
        // Returns the block's own inventory, so the checks later see the items the plug-in moved
        // in or out.
        Inventory inventory = ((Hopper) block.getState()).getInventory();
        inventory.setItem(0, item);
        return inventory;
    }
}
