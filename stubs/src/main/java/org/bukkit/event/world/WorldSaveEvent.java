// Stand-in for Paper's API (stubs/): only the members that are called.
package org.bukkit.event.world;

import org.bukkit.event.Event;

/** Fired when a world is saved. */
public class WorldSaveEvent extends Event {
}
