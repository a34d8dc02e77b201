// Stand-in for the Paper server API (not the real server): something placed in a world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final PersistentDataContainer container = new PersistentDataContainer();
    private Location location;
    private boolean valid = true;
    private boolean persistent = true;

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location target) {
        location = target;
    }

    /** A removed entity leaves its world. */
    public void remove() {
        valid = false;
    }

    public boolean isValid() {
        return valid;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }
}
