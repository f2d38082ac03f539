// Stand-in for Paper's API (stubs/): only the members that are called.
package org.bukkit.command;

import java.util.List;

/** Offers completions for the argument being typed. */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
