// Stand-in for Paper's API (stubs/): only the members that are called.
package org.bukkit.command;

/** The server console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {
}
