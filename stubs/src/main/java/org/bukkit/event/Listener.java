// Stand-in for the Paper server API (not the real server): marks a class whose @EventHandler methods take events.
package org.bukkit.event;

public interface Listener {
}
