// Stand-in for Paper's API (stubs/): only the members that are called.
package org.bukkit.command;

/** A command that senders can run. */
public abstract class Command {
}
