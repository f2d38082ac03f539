// Stand-in for Paper's API (stubs/): only the members that are called.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener {
}
