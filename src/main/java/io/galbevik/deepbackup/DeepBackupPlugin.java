/*
 * Reads the three settings from the plugin config, clamps the retention count, prints a console
 * banner, then builds one BackupManager that the world-save listener and the deepbackup command
 * executor share. On disable it hands control back to that manager so pending backups are
 * cancelled.
 */
package io.galbevik.deepbackup;

import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main entry point of the DeepBackup plugin.
 *
 * Periodically (via the server's own autosave) creates an asynchronous, timestamped
 * backup of the Minecraft world folder, with a configurable maximum number of retained
 * backups (oldest deleted first).
 */
public final class DeepBackupPlugin extends JavaPlugin {

    /**
     * Stays null until onEnable reaches its construction, which is why onDisable checks it.
     */
    private BackupManager backupManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        Logger log = getLogger();

        // Each default applies only when its key is absent from the config.
        int maxBackups = getConfig().getInt("max-backups", 15);
        String worldFolder = getConfig().getString("world-folder", "world");
        String backupFolder = getConfig().getString("backup-folder", "backups");

        // A value such as 0 or -3 becomes 1, so retention still keeps the newest backup rather
        // than deleting every folder.
        if (maxBackups < 1) {
            log.warning("'max-backups' must be at least 1. Using 1.");
            maxBackups = 1;
        }

        // Startup banner printed directly to the console (not through the log prefix).
        printBanner(worldFolder, backupFolder, maxBackups);

        backupManager = new BackupManager(this, worldFolder, backupFolder, maxBackups);
        // Setup runs before the listener and command are registered, so the backups folder exists
        // and leftover .tmp folders are cleared before any backup can be triggered.
        backupManager.setup();

        getServer().getPluginManager().registerEvents(
                new WorldSaveListener(backupManager), this);

        // The same instance handles both command execution and tab completion.
        DeepBackupCommand executor = new DeepBackupCommand(backupManager);
        getCommand("deepbackup").setExecutor(executor);
        getCommand("deepbackup").setTabCompleter(executor);
    }

    @Override
    public void onDisable() {
        if (backupManager != null) {
            backupManager.onShutdown();
        }
    }

    private void printBanner(String worldFolder, String backupFolder, int maxBackups) {
        ConsoleCommandSender console = getServer().getConsoleSender();
        console.sendMessage(Component.text("+====================+")
                .color(NamedTextColor.BLUE));
        console.sendMessage(Component.text("|     ", NamedTextColor.BLUE)
                .append(Component.text("DeepBackup", NamedTextColor.AQUA))
                .append(Component.text("     |", NamedTextColor.BLUE)));
        console.sendMessage(Component.text("+====================+")
                .color(NamedTextColor.BLUE));
        console.sendMessage(Component.text("[DeepBackup] Enabled"));
        console.sendMessage(Component.text("[DeepBackup] World folder: " + worldFolder, NamedTextColor.WHITE));
        console.sendMessage(Component.text("[DeepBackup] Backup folder: " + backupFolder, NamedTextColor.WHITE));
        console.sendMessage(Component.text("[DeepBackup] Keeping: " + maxBackups + " backup(s)", NamedTextColor.WHITE));
    }
}
