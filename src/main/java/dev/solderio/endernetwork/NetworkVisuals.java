/*
 * Draws up to three thin wool-colored BlockDisplay strips on top of an ender chest to show its
 * network colors. Each strip carries a marker string built from the block's world and coordinates,
 * which clear uses to find and remove only that chest's strips. show always clears first;
 * refreshChunk redraws every ender chest in a chunk from its stored key, or from its pending value
 * when no key is set. Strips are not saved with the chunk, and removeAllLoadedDisplays deletes
 * every marked display in loaded worlds.
 */
package dev.solderio.endernetwork;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.EnderChest;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class NetworkVisuals {
    /**
     * Vertical scale of each strip, making it a thin slab.
     */
    private static final float STRIP_THICKNESS = 0.025F;

    private final EnderNetwork plugin;

    public NetworkVisuals(EnderNetwork plugin) {
        this.plugin = plugin;
    }

    public void show(Block block, List<DyeColor> network) {
        // Clearing first keeps repeated show calls from stacking strips.
        clear(block);
        if (network.isEmpty()) {
            return;
        }

        // SOUTH is used when the block data has no facing.
        BlockFace facing = BlockFace.SOUTH;
        if (block.getBlockData() instanceof Directional directional) {
            facing = directional.getFacing();
        }

        // Networks with more than three colors show only the first three.
        for (int index = 0; index < Math.min(3, network.size()); index++) {
            spawnStrip(block, network.get(index), index, facing);
        }
    }

    public void clear(Block block) {
        Location center = block.getLocation().add(0.5, 0.9, 0.5);
        String prefix = markerPrefix(block);
        // The search box is centered just above the chest at y + 0.9 and reaches 0.5 up and down,
        // covering strips spawned at y + 0.885.
        for (Entity entity : block.getWorld().getNearbyEntities(center, 1.0, 0.5, 1.0)) {
            if (!(entity instanceof BlockDisplay)) {
                continue;
            }
            String marker = entity.getPersistentDataContainer().get(plugin.displayMarkerKey(), PersistentDataType.STRING);
            if (marker != null && marker.startsWith(prefix)) {
                entity.remove();
            }
        }
    }

    public void refreshChunk(Chunk chunk) {
        for (BlockState state : chunk.getTileEntities()) {
            if (!(state instanceof EnderChest chest)) {
                continue;
            }
            String key = chest.getPersistentDataContainer().get(plugin.networkKey(), PersistentDataType.STRING);
            String pending = chest.getPersistentDataContainer().get(plugin.pendingKey(), PersistentDataType.STRING);
            if (key != null) {
                show(chest.getBlock(), EnderNetwork.parseNetwork(key));
            } else if (pending != null) {
                show(chest.getBlock(), EnderNetwork.parsePending(pending));
            }
        }
    }

    public void removeAllLoadedDisplays() {
        for (World world : plugin.getServer().getWorlds()) {
            for (BlockDisplay display : world.getEntitiesByClass(BlockDisplay.class)) {
                if (display.getPersistentDataContainer().has(plugin.displayMarkerKey(), PersistentDataType.STRING)) {
                    display.remove();
                }
            }
        }
    }

    private void spawnStrip(Block block, DyeColor color, int stripIndex, BlockFace facing) {
        BlockDisplay display = block.getWorld().spawn(block.getLocation().add(0.0, 0.885, 0.0), BlockDisplay.class, spawned -> {
            spawned.setBlock(EnderNetwork.woolMaterial(color).createBlockData());
            // Not saved with the chunk, so refreshChunk has to rebuild strips after loading.
            spawned.setPersistent(false);
            spawned.getPersistentDataContainer().set(plugin.displayMarkerKey(), PersistentDataType.STRING, markerFor(block, stripIndex));
            spawned.setViewRange(1.0F);
            spawned.setShadowRadius(0.0F);
            spawned.setShadowStrength(0.0F);
        });

        // For NORTH and EAST the order is reversed: strip 0 takes position 2 and strip 2 takes
        // position 0.
        int displayIndex = switch (facing) {
            case NORTH, EAST -> 2 - stripIndex;
            default -> stripIndex;
        };
        // Positions are 0.12, 0.385 and 0.65; with a width of 0.23 the strips span 0.12–0.35,
        // 0.385–0.615 and 0.65–0.88, leaving small gaps.
        float position = 0.12F + (displayIndex * 0.265F);
        Transformation transformation;
        // For east or west facing the strips lie side by side along z and run 0.21–0.79 along x;
        // otherwise the axes are swapped.
        if (facing == BlockFace.EAST || facing == BlockFace.WEST) {
            transformation = new Transformation(
                    new Vector3f(0.21F, 0.0F, position),
                    new Quaternionf(),
                    new Vector3f(0.58F, STRIP_THICKNESS, 0.23F),
                    new Quaternionf()
            );
        } else {
            transformation = new Transformation(
                    new Vector3f(position, 0.0F, 0.21F),
                    new Quaternionf(),
                    new Vector3f(0.23F, STRIP_THICKNESS, 0.58F),
                    new Quaternionf()
            );
        }
        display.setTransformation(transformation);
    }

    private String markerFor(Block block, int stripIndex) {
        return markerPrefix(block) + stripIndex;
    }

    private String markerPrefix(Block block) {
        // The trailing colon keeps prefixes distinct, e.g. z = 2 gives "...:2:", which does not
        // prefix the marker of a chest at z = 23.
        return block.getWorld().getUID() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ() + ":";
    }
}
