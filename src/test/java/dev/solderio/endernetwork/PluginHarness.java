/*
 * Base class for the tests. Before each test it starts a host in a new temporary folder with one
 * world and the plug-in enabled, and it disables the host afterwards. Its helpers play the
 * player's part by firing interact events with a chosen item in the main hand and by coding chests
 * with wool clicks. They also read back what the plug-in left: values on the chest block, strip
 * displays on the lid, and rows read straight from its SQLite file through JDBC.
 */
package dev.solderio.endernetwork;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.EnderChest;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.host.StandInHost;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the plug-in the way the host does and plays a player's part against it. */
abstract class PluginHarness {
    /**
     * The network key that red, blue and then green wool give a chest, as stored on the block and
     * in both tables.
     */
    static final String KEY = "RED|BLUE|GREEN";

    /**
     * A new folder for each test, so every test starts with no database or YAML files.
     */
    @TempDir
    File root;
    StandInHost host;
    World world;
    final Player player = new Player();

    @BeforeEach
    void startHost() throws IOException {
        host = StandInHost.start(root);
        world = host.world();
    }

    @AfterEach
    void stopHost() {
        // Runs after every test, so each one ends with the plug-in disabled.
        host.disable();
    }

    File dataFile(String name) {
        return new File(host.plugin().getDataFolder(), name);
    }

    Block place(Material type, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(type);
        return block;
    }

    void call(Event event) {
        host.server().getPluginManager().callEvent(event);
    }

    PlayerInteractEvent click(Action action, Block block, Material inHand) {
        // A null material empties the hand; any other gives a stack of exactly one.
        player.getInventory().setItemInMainHand(inHand == null ? null : new ItemStack(inHand, 1));
        return click(action, block);
    }

    /** Clicks with whatever the player holds. */
    PlayerInteractEvent click(Action action, Block block) {
        // Always the main hand, the only hand the plug-in acts on.
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, block, EquipmentSlot.HAND);
        call(event);
        return event;
    }

    Block codedChest(int x, int y, int z, Material... wools) {
        Block chest = place(Material.ENDER_CHEST, x, y, z);
        for (Material wool : wools) {
            // One left click per wool: three wools code the chest, fewer leave it pending.
            click(Action.LEFT_CLICK_BLOCK, chest, wool);
        }
        return chest;
    }

    Block networkChest(int x, int y, int z) {
        return codedChest(x, y, z, Material.RED_WOOL, Material.BLUE_WOOL, Material.GREEN_WOOL);
    }

    /** Codes the chest at 1,64,1 for KEY, opens its network and puts the item in the slot. */
    InventoryView openNetworkWith(int slot, ItemStack item) {
        Block chest = networkChest(1, 64, 1);
        click(Action.RIGHT_CLICK_BLOCK, chest, null);
        InventoryView view = player.getOpenInventory();
        // The item is set directly, with no event, so the network is not yet marked as changed;
        // tests fire the click, drag or close event themselves.
        view.getTopInventory().setItem(slot, item);
        return view;
    }

    /** The plug-in's key for a value on a chest block, e.g. "network" or "pending_colors". */
    NamespacedKey key(String name) {
        return new NamespacedKey(host.plugin(), name);
    }

    String stored(Block chest, String name) {
        // Reads a snapshot of the chest's data, giving null when the value is absent.
        return ((EnderChest) chest.getState()).getPersistentDataContainer().get(key(name), PersistentDataType.STRING);
    }

    /** The wool of each strip drawn on the chest's lid, in the order drawn. */
    List<Material> strips(Block chest) {
        // Only entities within 0.01 of the point above the block count, and each one is cast to
        // BlockDisplay.
        return world.getNearbyEntities(chest.getLocation().add(0.0, 0.885, 0.0), 0.01, 0.01, 0.01).stream()
                .map(entity -> ((BlockDisplay) entity).getBlock().getMaterial()).toList();
    }

    List<List<Object>> rows(String query) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        // A new connection per call, closed at once, so each read sees what the plug-in has
        // written to the file by then.
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(query);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                List<Object> row = new ArrayList<>();
                for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
                    // getObject keeps the stored type, so tests compare against numbers and
                    // strings.
                    row.add(result.getObject(column));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    void sql(String statementText, Object... values) throws SQLException {
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(statementText)) {
            for (int index = 0; index < values.length; index++) {
                // JDBC parameters count from 1.
                statement.setObject(index + 1, values[index]);
            }
            statement.execute();
        }
    }

    private Connection connect() throws SQLException {
        // The same endernetwork.db in the data folder whose tables the enable creates.
        return DriverManager.getConnection("jdbc:sqlite:" + dataFile("endernetwork.db").getAbsolutePath());
    }
}
