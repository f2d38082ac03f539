/*
 * Routes the /deepbackup command and its Tab completion to the BackupManager given at
 * construction. onCommand reads only the first argument. It either asks the manager to start a
 * backup, passing the sender on so that it gets the reply, or it prints the manager's status lines
 * to the sender. onTabComplete filters the fixed sub-command list by the typed prefix, so
 * completion offers exactly the two words that onCommand accepts.
 */
package io.galbevik.deepbackup;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * The /deepbackup command:
 *  - "now" starts a backup at once,
 *  - "status" shows the backup status lines.
 * No or another argument returns false, so the server shows the usage from plugin.yml.
 */
public final class DeepBackupCommand implements CommandExecutor, TabCompleter {

    private static final List<String> SUBCOMMANDS = List.of("now", "status");

    private final BackupManager backupManager;

    public DeepBackupCommand(BackupManager backupManager) {
        this.backupManager = backupManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            return false;
        }
        // Only args[0] is checked, and the match is case-sensitive: "now extra" still starts a
        // backup, while "NOW" falls through to default and gets the usage.
        switch (args[0]) {
            case "now":
                // Tells the sender that the backup started, or that one is already in progress.
                backupManager.startBackup(sender);
                return true;
            case "status":
                for (String line : backupManager.getStatusLines()) {
                    sender.sendMessage("§a[DeepBackup] " + line);
                }
                return true;
            default:
                return false;
        }
    }

    /** Completes the first argument from the sub-commands that start with what was typed. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label,
                                      String[] args) {
        List<String> result = new ArrayList<>();
        // Only the first argument gets suggestions: "deepbackup now " has two arguments and gets
        // an empty list, while an empty first argument matches both sub-commands.
        if (args.length == 1) {
            for (String sub : SUBCOMMANDS) {
                if (sub.startsWith(args[0])) {
                    result.add(sub);
                }
            }
        }
        return result;
    }
}
