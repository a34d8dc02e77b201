/*
 * Plugin entry point that wires the network manager, visuals and event listener together and
 * schedules their recurring work. It also holds the static helpers for converting between wool
 * blocks and dye colours, and for building, encoding and parsing the colour strings stored on
 * chests. A network key is three colour names joined by "|", while an in-progress choice is
 * comma-joined, so the two formats stay distinct.
 */
package dev.solderio.endernetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public final class EnderNetwork extends JavaPlugin {
    private NamespacedKey networkKey;
    private NamespacedKey pendingKey;
    private NamespacedKey displayMarkerKey;
    private NetworkManager networkManager;
    private NetworkVisuals visuals;

    @Override
    public void onEnable() {
        // The data keys are created first so every object constructed below can read them through
        // the getters.
        networkKey = new NamespacedKey(this, "network");
        pendingKey = new NamespacedKey(this, "pending_colors");
        displayMarkerKey = new NamespacedKey(this, "network_strip");
        networkManager = new NetworkManager(this);
        networkManager.load();
        visuals = new NetworkVisuals(this);
        getServer().getPluginManager().registerEvents(new EnderNetworkListener(this, networkManager, visuals), this);
        // At 20 ticks per second, hoppers are processed every 0.4 s and a save of changed networks
        // is attempted every 5 s.
        getServer().getScheduler().runTaskTimer(this, networkManager::processHoppers, 8L, 8L);
        getServer().getScheduler().runTaskTimer(this, networkManager::saveIfDirty, 100L, 100L);
        // The listener only sees chunks loaded from now on, so chunks already loaded at enable are
        // synced once on the next tick.
        Bukkit.getScheduler().runTask(this, () -> {
            for (World world : Bukkit.getWorlds()) {
                for (Chunk chunk : world.getLoadedChunks()) {
                    networkManager.syncChunk(chunk);
                    visuals.refreshChunk(chunk);
                }
            }
        });
        getLogger().info("EnderNetwork 0.2.0-alpha.5 enabled.");
    }

    @Override
    public void onDisable() {
        // Null checks cover an enable that failed before these fields were assigned.
        if (networkManager != null) {
            networkManager.close();
        }
        if (visuals != null) {
            visuals.removeAllLoadedDisplays();
        }
    }

    NamespacedKey networkKey() {
        return networkKey;
    }

    NamespacedKey pendingKey() {
        return pendingKey;
    }

    NamespacedKey displayMarkerKey() {
        return displayMarkerKey;
    }

    /**
     * Returns null for any material that is not one of the sixteen wool blocks; callers treat null
     * as "no wool in hand".
     */
    static DyeColor woolColor(Material material) {
        return switch (material) {
            case WHITE_WOOL -> DyeColor.WHITE;
            case ORANGE_WOOL -> DyeColor.ORANGE;
            case MAGENTA_WOOL -> DyeColor.MAGENTA;
            case LIGHT_BLUE_WOOL -> DyeColor.LIGHT_BLUE;
            case YELLOW_WOOL -> DyeColor.YELLOW;
            case LIME_WOOL -> DyeColor.LIME;
            case PINK_WOOL -> DyeColor.PINK;
            case GRAY_WOOL -> DyeColor.GRAY;
            case LIGHT_GRAY_WOOL -> DyeColor.LIGHT_GRAY;
            case CYAN_WOOL -> DyeColor.CYAN;
            case PURPLE_WOOL -> DyeColor.PURPLE;
            case BLUE_WOOL -> DyeColor.BLUE;
            case BROWN_WOOL -> DyeColor.BROWN;
            case GREEN_WOOL -> DyeColor.GREEN;
            case RED_WOOL -> DyeColor.RED;
            case BLACK_WOOL -> DyeColor.BLACK;
            default -> null;
        };
    }

    /**
     * Inverse of woolColor, with one branch for each listed dye colour.
     */
    static Material woolMaterial(DyeColor color) {
        return switch (color) {
            case WHITE -> Material.WHITE_WOOL;
            case ORANGE -> Material.ORANGE_WOOL;
            case MAGENTA -> Material.MAGENTA_WOOL;
            case LIGHT_BLUE -> Material.LIGHT_BLUE_WOOL;
            case YELLOW -> Material.YELLOW_WOOL;
            case LIME -> Material.LIME_WOOL;
            case PINK -> Material.PINK_WOOL;
            case GRAY -> Material.GRAY_WOOL;
            case LIGHT_GRAY -> Material.LIGHT_GRAY_WOOL;
            case CYAN -> Material.CYAN_WOOL;
            case PURPLE -> Material.PURPLE_WOOL;
            case BLUE -> Material.BLUE_WOOL;
            case BROWN -> Material.BROWN_WOOL;
            case GREEN -> Material.GREEN_WOOL;
            case RED -> Material.RED_WOOL;
            case BLACK -> Material.BLACK_WOOL;
        };
    }

    /** Three-color key; the order in which the colors were chosen is part of the key. */
    static String networkKey(List<DyeColor> colours) {
        if (colours.size() != 3) {
            throw new IllegalArgumentException("A network requires exactly three colors.");
        }
        // Example: [RED, BLUE, RED] gives "RED|BLUE|RED", which is a different network from
        // "BLUE|RED|RED".
        return String.join("|", colours.stream().map(Enum::name).toList());
    }

    /**
     * Example: [RED, BLUE] gives "RED,BLUE"; parsePending reverses it.
     */
    static String encodePending(List<DyeColor> colours) {
        return String.join(",", colours.stream().map(Enum::name).toList());
    }

    static List<DyeColor> parsePending(String encoded) {
        List<DyeColor> colours = new ArrayList<>();
        // A missing or blank value means no colours have been chosen yet.
        if (encoded == null || encoded.isBlank()) {
            return colours;
        }
        for (String value : encoded.split(",")) {
            try {
                colours.add(DyeColor.valueOf(value));
            } catch (IllegalArgumentException ignored) {
                // Unknown color names in the pending state are skipped.
            }
        }
        return colours;
    }

    static List<DyeColor> parseNetwork(String key) {
        List<DyeColor> colours = new ArrayList<>();
        if (key == null || key.isBlank()) {
            return colours;
        }
        // The bar is escaped because split takes a regular expression, where a bare "|" means
        // alternation.
        for (String value : key.split("\\|")) {
            try {
                colours.add(DyeColor.valueOf(value));
            } catch (IllegalArgumentException ignored) {
                // Unknown color names in the network key are skipped.
            }
        }
        return colours;
    }

    /**
     * Example: "RED|LIGHT_BLUE|BLACK" is shown as "Red / Light Blue / Black".
     */
    static String displayNetwork(String key) {
        List<String> names = new ArrayList<>();
        for (DyeColor color : parseNetwork(key)) {
            names.add(prettyColor(color));
        }
        return String.join(" / ", names);
    }

    /**
     * Title-cases each underscore-separated word, so LIGHT_GRAY becomes "Light Gray".
     */
    static String prettyColor(DyeColor color) {
        String[] parts = color.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder display = new StringBuilder();
        for (String part : parts) {
            if (!display.isEmpty()) {
                display.append(' ');
            }
            display.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return display.toString();
    }
}
