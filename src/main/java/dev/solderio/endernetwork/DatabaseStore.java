/*
 * Stores which Ender Chest blocks carry which network key, and each network's 27 item slots, in a
 * SQLite file under the plugin's data folder. open() must run before any other query method,
 * because it assigns the single shared connection, applies connection settings, creates both
 * tables and checks integrity. Loads return plain rows and skip any that fail to parse. Writes go
 * straight to disk per call, while replaceNetwork and importLegacy group their statements into one
 * transaction each. Those two save and restore the connection's auto-commit flag, so they do not
 * change the mode seen by later calls.
 */
package dev.solderio.endernetwork;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * SQLite-backed system of record for coded Ender Chest ownership and network inventories.
 */
final class DatabaseStore implements AutoCloseable {
    /**
     * Written to SQLite's user_version on every open, overwriting any value already stored there.
     */
    private static final int SCHEMA_VERSION = 1;

    private final EnderNetwork plugin;
    private final File databaseFile;
    /**
     * Null until open() succeeds; every query method dereferences it, so calling them earlier
     * throws.
     */
    private Connection connection;

    DatabaseStore(EnderNetwork plugin) {
        this.plugin = plugin;
        this.databaseFile = new File(plugin.getDataFolder(), "endernetwork.db");
    }

    /**
     * Only meaningful before open(), since connecting creates the file; callers use it to tell a
     * fresh database from an existing one.
     */
    boolean existedBeforeOpen() {
        return databaseFile.isFile();
    }

    File databaseFile() {
        return databaseFile;
    }

    /**
     * Opens the database, creates the schema if needed and runs an integrity check.
     */
    void open() throws SQLException {
        // Creates the data folder if absent, since SQLite creates the database file but not its
        // parent directories.
        plugin.getDataFolder().mkdirs();
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException exception) {
            throw new SQLException("SQLite JDBC driver is not available.", exception);
        }
        connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA foreign_keys = ON");
            statement.execute("PRAGMA journal_mode = DELETE");
            statement.execute("PRAGMA synchronous = FULL");
            statement.execute("PRAGMA busy_timeout = 5000");
            // One row per coded chest, keyed by world and block position, so a block can belong to
            // at most one network.
            statement.execute("CREATE TABLE IF NOT EXISTS coded_chests (world_uuid TEXT NOT NULL, x INTEGER NOT NULL, "
                    + "y INTEGER NOT NULL, z INTEGER NOT NULL, network_key TEXT NOT NULL, "
                    + "PRIMARY KEY (world_uuid, x, y, z))");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_coded_chests_network ON coded_chests(network_key)");
            // Slot numbers are limited to 0..26 by the CHECK, matching the 27-slot cap applied in
            // replaceNetwork.
            statement.execute("CREATE TABLE IF NOT EXISTS network_slots (network_key TEXT NOT NULL, "
                    + "slot INTEGER NOT NULL CHECK(slot >= 0 AND slot < 27), item_blob BLOB NOT NULL, "
                    + "PRIMARY KEY (network_key, slot))");
            statement.execute("PRAGMA user_version = " + SCHEMA_VERSION);
        }
        verifyIntegrity();
    }

    private void verifyIntegrity() throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("PRAGMA integrity_check")) {
            // integrity_check returns the single row "ok" when healthy and one or more error rows
            // otherwise, so anything but a first row of "ok" aborts the open.
            if (!result.next() || !"ok".equalsIgnoreCase(result.getString(1))) {
                throw new SQLException("SQLite integrity check failed for " + databaseFile.getName());
            }
        }
    }

    /**
     * Sums both table counts in one query; it returns false, not true, if the query somehow yields
     * no row.
     */
    boolean isEmpty() throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(
                     "SELECT (SELECT COUNT(*) FROM coded_chests) + (SELECT COUNT(*) FROM network_slots)")) {
            return result.next() && result.getLong(1) == 0;
        }
    }

    List<ChestRow> loadChests() throws SQLException {
        List<ChestRow> rows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT world_uuid, x, y, z, network_key FROM coded_chests");
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                try {
                    // UUID.fromString throws on a malformed world id; the catch logs and drops
                    // just that row, so one bad row cannot stop the rest from loading.
                    rows.add(new ChestRow(UUID.fromString(result.getString(1)), result.getInt(2), result.getInt(3),
                            result.getInt(4), result.getString(5)));
                } catch (RuntimeException exception) {
                    plugin.getLogger().warning("Skipping malformed coded_chests row: " + exception.getMessage());
                }
            }
        }
        return rows;
    }

    List<SlotRow> loadSlots() throws SQLException {
        List<SlotRow> rows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT network_key, slot, item_blob FROM network_slots ORDER BY network_key, slot");
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                String networkKey = result.getString(1);
                int slot = result.getInt(2);
                byte[] blob = result.getBytes(3);
                try {
                    // A blob that no longer deserializes, for example after an incompatible item
                    // format change, is logged and skipped instead of failing the whole load.
                    ItemStack item = ItemStack.deserializeBytes(blob);
                    rows.add(new SlotRow(networkKey, slot, item));
                } catch (RuntimeException exception) {
                    plugin.getLogger().warning("Skipping unreadable network item for " + networkKey + " slot " + slot
                            + ": " + exception.getMessage());
                }
            }
        }
        return rows;
    }

    void upsertChest(ChestRow row) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO coded_chests(world_uuid,x,y,z,network_key) VALUES(?,?,?,?,?) "
                        + "ON CONFLICT(world_uuid,x,y,z) DO UPDATE SET network_key=excluded.network_key")) {
            statement.setString(1, row.worldId().toString());
            statement.setInt(2, row.x());
            statement.setInt(3, row.y());
            statement.setInt(4, row.z());
            statement.setString(5, row.networkKey());
            statement.executeUpdate();
        }
    }

    /**
     * Deleting a position that has no row changes nothing and raises no error.
     */
    void deleteChest(UUID worldId, int x, int y, int z) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM coded_chests WHERE world_uuid=? AND x=? AND y=? AND z=?")) {
            statement.setString(1, worldId.toString());
            statement.setInt(2, x);
            statement.setInt(3, y);
            statement.setInt(4, z);
            statement.executeUpdate();
        }
    }

    /**
     * Atomically replaces every slot of {@code networkKey} with the contents of {@code items}. Cleared/empty entries
     * are simply not persisted; an all-empty network therefore leaves zero rows for its key.
     */
    void replaceNetwork(String networkKey, ItemStack[] items) throws SQLException {
        // Example: a 27-entry array with items only in slots 0 and 5 deletes every old row for the
        // key and inserts two rows, all committed together.
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            try (PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM network_slots WHERE network_key=?")) {
                statement.setString(1, networkKey);
                statement.executeUpdate();
            }
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO network_slots(network_key,slot,item_blob) VALUES(?,?,?)")) {
                // Entries past index 26 are ignored, so a longer array never trips the slot CHECK
                // constraint.
                for (int slot = 0; slot < Math.min(27, items.length); slot++) {
                    ItemStack item = items[slot];
                    if (item == null || item.getType().isAir()) {
                        continue;
                    }
                    statement.setString(1, networkKey);
                    statement.setInt(2, slot);
                    statement.setBytes(3, item.serializeAsBytes());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            connection.commit();
        } catch (SQLException | RuntimeException exception) {
            // Undoes the delete too, so a failed insert or item write never leaves the network
            // emptied.
            connection.rollback();
            throw exception;
        } finally {
            // Runs after both commit and rollback, restoring whatever mode the connection had
            // before the call.
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    /**
     * Imports a parsed legacy snapshot in a single transaction. Rows for slots outside 0..26 are rejected by the
     * schema's CHECK constraint rather than silently normalized.
     */
    void importLegacy(List<ChestRow> chests, List<SlotRow> slots) throws SQLException {
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT OR REPLACE INTO coded_chests(world_uuid,x,y,z,network_key) VALUES(?,?,?,?,?)")) {
                for (ChestRow row : chests) {
                    statement.setString(1, row.worldId().toString());
                    statement.setInt(2, row.x());
                    statement.setInt(3, row.y());
                    statement.setInt(4, row.z());
                    statement.setString(5, row.networkKey());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT OR REPLACE INTO network_slots(network_key,slot,item_blob) VALUES(?,?,?)")) {
                for (SlotRow row : slots) {
                    statement.setString(1, row.networkKey());
                    statement.setInt(2, row.slot());
                    // Every item is serialized inside the transaction, so a serialization failure
                    // rolls back chests and slots alike.
                    statement.setBytes(3, row.item().serializeAsBytes());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            connection.commit();
        } catch (SQLException | RuntimeException exception) {
            // Rolls back the chest inserts as well, so a failed import leaves no partial snapshot
            // behind.
            connection.rollback();
            throw exception;
        } finally {
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    @Override
    public void close() throws SQLException {
        // Skips a connection that was never opened or is already closed, so close() can be called
        // repeatedly or after a failed open.
        if (connection != null && !connection.isClosed()) {
            connection.close();
        }
    }

    /**
     * One coded_chests row: world id plus block coordinates, and the network key stored at that
     * position.
     */
    record ChestRow(UUID worldId, int x, int y, int z, String networkKey) {
    }

    /**
     * One network_slots row with its item already deserialized; importLegacy serializes it back to
     * bytes.
     */
    record SlotRow(String networkKey, int slot, ItemStack item) {
    }
}
