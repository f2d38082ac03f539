// Stand-in for Paper's API (stubs/): only the members that are called.
package org.bukkit.command;

import java.util.List;

/** A command declared in a plugin.yml, run by the executor that the plug-in sets. */
public final class PluginCommand extends Command {

    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String usage) {
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the command; shows its usage when the executor returns false. */
    public void execute(CommandSender sender, String label, String[] args) {
        // Calls the executor without the enabled-plug-in and permission checks and the exception
        // wrapping that Bukkit's PluginCommand adds.
        if (!executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(usage.replace("<command>", label));
        }
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, label, args);
    }
}
