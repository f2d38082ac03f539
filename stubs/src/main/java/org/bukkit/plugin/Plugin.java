// Stand-in for Paper's API (stubs/): only the members that are called.
package org.bukkit.plugin;

/** A plug-in, as handed to the plug-in manager and the scheduler. */
public interface Plugin {
}
