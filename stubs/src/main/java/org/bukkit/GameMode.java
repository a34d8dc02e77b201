// Stand-in for the Paper server API (not the real server): a player's game mode.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE
}
