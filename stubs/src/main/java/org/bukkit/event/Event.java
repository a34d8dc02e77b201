// Stand-in for the Paper server API (not the real server): something that happened, handed to listeners.
package org.bukkit.event;

public abstract class Event {
}
