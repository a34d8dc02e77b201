// Stand-in for the Paper server API (not the real server): a world's blocks, loaded chunks and entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.world.ChunkLoadEvent;

public final class World {
    private final UUID id = UUID.randomUUID();
    /** One Block per position ever asked for, so a block keeps its type and tile data. */
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final Set<Chunk> loadedChunks = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();

    public UUID getUID() {
        return id;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), ignored -> new Block(this, x, y, z));
    }

    Collection<Block> blocks() {
        return blocks.values();
    }

    public Chunk[] getLoadedChunks() {
        return loadedChunks.toArray(new Chunk[0]);
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return loadedChunks.contains(new Chunk(this, chunkX, chunkZ));
    }

    /** Loading a chunk that was not loaded fires ChunkLoadEvent, as the server does. */
    public void loadChunk(int chunkX, int chunkZ) {
        Chunk chunk = new Chunk(this, chunkX, chunkZ);
        if (loadedChunks.add(chunk) && Bukkit.getServer() != null) {
            Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(chunk));
        }
    }

    public void unloadChunk(int chunkX, int chunkZ) {
        loadedChunks.remove(new Chunk(this, chunkX, chunkZ));
    }

    public List<Entity> getNearbyEntities(Location center, double dx, double dy, double dz) {
        List<Entity> nearby = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - center.getX()) <= dx && Math.abs(at.getY() - center.getY()) <= dy
                    && Math.abs(at.getZ() - center.getZ()) <= dz) {
                nearby.add(entity);
            }
        }
        return nearby;
    }

    public <T> List<T> getEntitiesByClass(Class<T> type) {
        return getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** A copy of the entities still in the world; removed ones are dropped here. */
    public List<Entity> getEntities() {
        entities.removeIf(entity -> !entity.isValid());
        return new ArrayList<>(entities);
    }

    /** Builds the entity, lets the caller set it up, then adds it to the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        T entity;
        try {
            entity = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), exception);
        }
        entity.teleport(location);
        setup.accept(entity);
        entities.add(entity);
        return entity;
    }
}
