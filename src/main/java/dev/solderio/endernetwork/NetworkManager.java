/*
 * Keeps one shared 27-slot inventory per network key and a map from coded ender chest positions to
 * keys, both backed by a database. load() must run first: it opens the database, imports legacy
 * YAML only when the database is empty, and reads all rows into memory. Chest registration and
 * removal write to the database at once, but inventory contents are written only for keys marked
 * dirty, through saveIfDirty, saveAll or close. processHoppers walks the registered chests in
 * loaded chunks, drops entries whose block lost its chest or valid key, and moves one item per
 * adjacent hopper into or out of the network inventory.
 */
package dev.solderio.endernetwork;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.EnderChest;
import org.bukkit.block.Hopper;
import org.bukkit.block.data.Directional;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class NetworkManager {
    private final EnderNetwork plugin;
    private final DatabaseStore database;
    /**
     * One holder per network key, created lazily by holderFor; every chest on the same key gets
     * the same Inventory, so a change made through one chest is seen through all of them.
     */
    private final Map<String, NetworkInventoryHolder> networks = new HashMap<>();
    /**
     * Block position to network key; processHoppers iterates this map and removes stale entries
     * through its iterator.
     */
    private final Map<ChestLocation, String> codedChests = new HashMap<>();
    /**
     * Keys whose inventory may differ from the database; a key stays here until its replaceNetwork
     * call succeeds, so a failed save is retried on the next call.
     */
    private final Set<String> dirtyNetworks = new HashSet<>();

    public NetworkManager(EnderNetwork plugin) {
        this.plugin = plugin;
        this.database = new DatabaseStore(plugin);
    }

    public void load() {
        try {
            database.open();
            if (database.isEmpty()) {
                migrateLegacyYamlIfPresent();
            }
            // Runs after migration so rows imported from YAML are loaded in the same pass.
            loadDatabase();
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not initialize EnderNetwork database", exception);
        }
    }

    public Inventory inventoryFor(String key) {
        return holderFor(key).getInventory();
    }

    public void registerChest(Location location, String key) {
        ChestLocation chestLocation = ChestLocation.from(location);
        // Memory is updated before the database; if the write throws, the chest stays registered
        // in memory only and the error is logged.
        codedChests.put(chestLocation, key);
        // Creates the network's inventory even when nothing has been stored for it yet.
        holderFor(key);
        try {
            database.upsertChest(chestLocation.toRow(key));
        } catch (SQLException exception) {
            plugin.getLogger().severe("Could not save coded chest: " + exception.getMessage());
        }
    }

    public void unregisterChest(Location location) {
        ChestLocation chestLocation = ChestLocation.from(location);
        // An unknown position returns without touching the database.
        if (codedChests.remove(chestLocation) == null) {
            return;
        }
        try {
            database.deleteChest(chestLocation.worldId(), chestLocation.x(), chestLocation.y(), chestLocation.z());
        } catch (SQLException exception) {
            plugin.getLogger().severe("Could not remove coded chest from database: " + exception.getMessage());
        }
    }

    public void markNetworkDirty(String key) {
        dirtyNetworks.add(key);
    }

    public void saveIfDirty() {
        if (dirtyNetworks.isEmpty()) {
            return;
        }

        // Iterates a copy because successful saves remove keys from dirtyNetworks inside the loop.
        for (String key : new ArrayList<>(dirtyNetworks)) {
            NetworkInventoryHolder holder = networks.get(key);
            // A dirty key with no holder has nothing to write, so it is dropped rather than
            // retried.
            if (holder == null) {
                dirtyNetworks.remove(key);
                continue;
            }
            try {
                database.replaceNetwork(key, holder.getInventory().getContents());
                dirtyNetworks.remove(key);
            } catch (SQLException exception) {
                plugin.getLogger().severe("Could not save network " + key + ": " + exception.getMessage());
            }
        }
    }

    public void saveAll() {
        // Marks every loaded network, so all are rewritten whether or not they changed.
        dirtyNetworks.addAll(networks.keySet());
        saveIfDirty();
    }

    public void close() {
        // Saving comes before closing so the writes still have an open connection.
        saveAll();
        try {
            database.close();
        } catch (SQLException exception) {
            plugin.getLogger().severe("Could not close EnderNetwork database cleanly: " + exception.getMessage());
        }
    }

    public void syncChunk(Chunk chunk) {
        for (BlockState state : chunk.getTileEntities()) {
            if (!(state instanceof EnderChest chest)) {
                continue;
            }
            String key = chest.getPersistentDataContainer().get(plugin.networkKey(), PersistentDataType.STRING);
            if (!isValidNetworkKey(key)) {
                continue;
            }
            ChestLocation chestLocation = ChestLocation.from(chest.getLocation());
            // Writes only when the map has no entry or a different key for this position, so
            // reloading a known chunk costs no database write.
            if (!key.equals(codedChests.get(chestLocation))) {
                codedChests.put(chestLocation, key);
                holderFor(key);
                try {
                    database.upsertChest(chestLocation.toRow(key));
                } catch (SQLException exception) {
                    plugin.getLogger().severe("Could not self-register coded chest: " + exception.getMessage());
                }
            }
        }
    }

    public void processHoppers() {
        Iterator<Map.Entry<ChestLocation, String>> iterator = codedChests.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ChestLocation, String> entry = iterator.next();
            ChestLocation location = entry.getKey();
            World world = Bukkit.getWorld(location.worldId());
            // Shifting right by 4 turns a block coordinate into a chunk coordinate, rounding down:
            // x = -17 gives chunk -2. Chests in missing worlds or unloaded chunks are skipped, not
            // treated as stale, so their entries survive.
            if (world == null || !world.isChunkLoaded(location.x() >> 4, location.z() >> 4)) {
                continue;
            }

            Block block = world.getBlockAt(location.x(), location.y(), location.z());
            if (block.getType() != Material.ENDER_CHEST) {
                // Removal goes through the iterator because the map is being iterated; removing
                // from codedChests directly would break the loop.
                removeStaleChest(iterator, location);
                continue;
            }

            if (!(block.getState() instanceof EnderChest chest)) {
                removeStaleChest(iterator, location);
                continue;
            }
            String key = chest.getPersistentDataContainer().get(plugin.networkKey(), PersistentDataType.STRING);
            if (!isValidNetworkKey(key)) {
                removeStaleChest(iterator, location);
                continue;
            }
            // The key stored on the chest wins over the map value; setValue on the current entry
            // is allowed during iteration.
            if (!key.equals(entry.getValue())) {
                entry.setValue(key);
                try {
                    database.upsertChest(location.toRow(key));
                } catch (SQLException exception) {
                    plugin.getLogger().severe("Could not update coded chest network: " + exception.getMessage());
                }
            }

            Inventory inventory = inventoryFor(key);

            // Inputs run before the output, so an item pushed in during this call can be pulled
            // out by the hopper below in the same call.
            processInputHoppers(block, inventory, key);
            processOutputHopper(block, inventory, key);
        }
    }

    private void removeStaleChest(Iterator<Map.Entry<ChestLocation, String>> iterator, ChestLocation location) {
        iterator.remove();
        try {
            database.deleteChest(location.worldId(), location.x(), location.y(), location.z());
        } catch (SQLException exception) {
            plugin.getLogger().severe("Could not remove stale coded chest: " + exception.getMessage());
        }
    }

    private void processInputHoppers(Block chestBlock, Inventory inventory, String key) {
        // DOWN is left out because the hopper below is treated as the output side.
        for (BlockFace face : List.of(BlockFace.UP, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
            Block hopperBlock = chestBlock.getRelative(face);
            if (hopperBlock.getType() != Material.HOPPER) {
                continue;
            }
            // A side or top hopper only feeds the chest when its facing points back at the chest
            // block; hoppers facing elsewhere are ignored.
            if (!(hopperBlock.getBlockData() instanceof Directional directional)
                    || !hopperBlock.getRelative(directional.getFacing()).equals(chestBlock)) {
                continue;
            }
            if (!(hopperBlock.getState() instanceof Hopper hopper)) {
                continue;
            }
            // At most one item per hopper per call.
            if (moveOne(hopper.getInventory(), inventory)) {
                markNetworkDirty(key);
            }
        }
    }

    /**
     * The hopper below receives items whatever direction it faces.
     */
    private void processOutputHopper(Block chestBlock, Inventory inventory, String key) {
        Block sourceBlock = chestBlock.getRelative(BlockFace.DOWN);
        if (sourceBlock.getType() != Material.HOPPER) {
            return;
        }

        if (!(sourceBlock.getState() instanceof Hopper hopper)) {
            return;
        }
        if (moveOne(inventory, hopper.getInventory())) {
            markNetworkDirty(key);
        }
    }

    /**
     * Scans source slots in order and moves a single item from the first stack that target
     * accepts; stacks that do not fit are skipped and the next slot is tried. Returns true only
     * when one item moved.
     */
    private boolean moveOne(Inventory source, Inventory target) {
        for (int slot = 0; slot < source.getSize(); slot++) {
            ItemStack item = source.getItem(slot);
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
                continue;
            }

            // A one-item clone is offered so addItem never touches the source stack; an empty
            // leftover map means the item was fully added.
            ItemStack moved = item.clone();
            moved.setAmount(1);
            if (target.addItem(moved).isEmpty()) {
                // A stack of 1 empties the slot; otherwise the amount drops by one, e.g. 5 becomes
                // 4, and the stack is written back.
                if (item.getAmount() == 1) {
                    source.setItem(slot, null);
                } else {
                    item.setAmount(item.getAmount() - 1);
                    source.setItem(slot, item);
                }
                return true;
            }
        }
        return false;
    }

    private NetworkInventoryHolder holderFor(String key) {
        return networks.computeIfAbsent(key, ignored -> {
            NetworkInventoryHolder holder = new NetworkInventoryHolder(key);
            // The holder is passed to createInventory and then given the resulting inventory, so
            // each refers to the other; the size of 27 matches the slot bounds checked when
            // loading and migrating.
            Inventory inventory = Bukkit.createInventory(holder, 27, Component.text("Ender Network"));
            holder.setInventory(inventory);
            return holder;
        });
    }

    private void loadDatabase() throws SQLException {
        for (DatabaseStore.SlotRow row : database.loadSlots()) {
            // Slots outside 0 to 26 would not fit the 27-slot inventory, so they are logged and
            // skipped.
            if (!isValidNetworkKey(row.networkKey()) || row.slot() < 0 || row.slot() >= 27) {
                plugin.getLogger().warning("Skipping invalid network slot row for " + row.networkKey());
                continue;
            }
            holderFor(row.networkKey()).getInventory().setItem(row.slot(), row.item());
        }

        for (DatabaseStore.ChestRow row : database.loadChests()) {
            if (!isValidNetworkKey(row.networkKey())) {
                plugin.getLogger().warning("Skipping invalid coded chest network: " + row.networkKey());
                continue;
            }
            codedChests.put(new ChestLocation(row.worldId(), row.x(), row.y(), row.z()), row.networkKey());
            // Creates the holder even for networks that have chests but no stored slots.
            holderFor(row.networkKey());
        }
    }

    private boolean isValidNetworkKey(String key) {
        // A key is valid only if it parses into exactly three entries and turns back into the same
        // string through networkKey, so non-canonical spellings are rejected.
        return key != null
                && EnderNetwork.parseNetwork(key).size() == 3
                && key.equals(EnderNetwork.networkKey(EnderNetwork.parseNetwork(key)));
    }

    private void migrateLegacyYamlIfPresent() throws SQLException {
        File networksFile = new File(plugin.getDataFolder(), "networks.yml");
        File chestsFile = new File(plugin.getDataFolder(), "chests.yml");
        if (!networksFile.isFile() && !chestsFile.isFile()) {
            return;
        }

        List<DatabaseStore.ChestRow> chestRows = new ArrayList<>();
        List<DatabaseStore.SlotRow> slotRows = new ArrayList<>();

        if (chestsFile.isFile()) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(chestsFile);
            // A missing field becomes the string "null", which then fails key validation or UUID
            // and integer parsing; parse failures are RuntimeExceptions, logged and skipped.
            for (Map<?, ?> map : config.getMapList("chests")) {
                try {
                    String key = String.valueOf(map.get("network"));
                    if (!isValidNetworkKey(key)) {
                        continue;
                    }
                    chestRows.add(new DatabaseStore.ChestRow(UUID.fromString(String.valueOf(map.get("world"))),
                            Integer.parseInt(String.valueOf(map.get("x"))),
                            Integer.parseInt(String.valueOf(map.get("y"))),
                            Integer.parseInt(String.valueOf(map.get("z"))),
                            key));
                } catch (RuntimeException exception) {
                    plugin.getLogger().warning("Skipping malformed legacy chest row: " + map);
                }
            }
        }

        if (networksFile.isFile()) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(networksFile);
            ConfigurationSection networksSection = config.getConfigurationSection("networks");
            if (networksSection != null) {
                for (String key : networksSection.getKeys(false)) {
                    if (!isValidNetworkKey(key)) {
                        continue;
                    }
                    // Each network's items sit under "<key>.slots", with slot numbers as the child
                    // keys.
                    ConfigurationSection slots = networksSection.getConfigurationSection(key + ".slots");
                    if (slots == null) {
                        continue;
                    }
                    for (String slotKey : slots.getKeys(false)) {
                        try {
                            int slot = Integer.parseInt(slotKey);
                            ItemStack item = slots.getItemStack(slotKey);
                            // Out-of-range slots, null items and air are not imported.
                            if (slot >= 0 && slot < 27 && item != null && !item.getType().isAir()) {
                                slotRows.add(new DatabaseStore.SlotRow(key, slot, item));
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
        }

        // Files are moved only after importLegacy returns; if it throws, the exception leaves this
        // method and the YAML files stay where they are.
        database.importLegacy(chestRows, slotRows);
        archiveLegacyFile(chestsFile);
        archiveLegacyFile(networksFile);
        plugin.getLogger().info("Migrated legacy EnderNetwork YAML data into endernetwork.db.");
    }

    private void archiveLegacyFile(File file) {
        if (!file.isFile()) {
            return;
        }

        // chests.yml becomes chests.yml.migrated in the same folder, overwriting any earlier
        // archive.
        File archived = new File(file.getParentFile(), file.getName() + ".migrated");
        try {
            Files.move(file.toPath(), archived.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            plugin.getLogger().warning("Database migration succeeded, but could not archive "
                    + file.getName() + ": " + exception.getMessage());
        }
    }

    /**
     * Record equality covers world UID and block coordinates, which lets it act as the key of
     * codedChests.
     */
    private record ChestLocation(UUID worldId, int x, int y, int z) {
        static ChestLocation from(Location location) {
            // Block coordinates round down, so x = -0.5 maps to block -1.
            return new ChestLocation(location.getWorld().getUID(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
        }

        DatabaseStore.ChestRow toRow(String networkKey) {
            return new DatabaseStore.ChestRow(worldId, x, y, z, networkKey);
        }
    }
}
