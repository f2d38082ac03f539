// Stand-in for Paper's API (stubs/): only the members that are called.
package org.bukkit.event;

/** Base of all events. */
public abstract class Event {
}
