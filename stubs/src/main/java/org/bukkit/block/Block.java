// Stand-in for the Paper server API (not the real server): one block position and what stands there.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private BlockData data = Material.AIR.createBlockData();
    /** Tile data: an ender chest's container, a hopper's five slots. */
    PersistentDataContainer container;
    private Inventory inventory;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return data.getMaterial();
    }

    public void setType(Material type) {
        setBlockData(type.createBlockData());
    }

    public BlockData getBlockData() {
        return data;
    }

    /** A new block type starts with fresh tile data. */
    public void setBlockData(BlockData blockData) {
        data = blockData;
        container = blockData.getMaterial() == Material.ENDER_CHEST ? new PersistentDataContainer() : null;
        inventory = blockData.getMaterial() == Material.HOPPER ? new Inventory(null, 5, null) : null;
    }

    /** A snapshot: an ender chest's container reaches the block again only through update(). */
    public BlockState getState() {
        return switch (getType()) {
            case ENDER_CHEST -> new EnderChest(this, container.copy());
            case HOPPER -> new Hopper(this, inventory);
            default -> new BlockState(this);
        };
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block block && block.world == world && block.x == x && block.y == y && block.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getUID(), x, y, z);
    }
}
