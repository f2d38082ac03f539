package io.galbevik.deepbackup;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldSaveEvent;

/**
 * Triggers backups in response to Bukkit's world save events, so backups happen together with
 * the server's own autosave cycle (or plugins that save the world manually).
 */
public final class WorldSaveListener implements Listener {

    private final BackupManager backupManager;

    public WorldSaveListener(BackupManager backupManager) {
        this.backupManager = backupManager;
    }

    /**
     * The event's world is ignored: any world saving restarts the same debounce window, and the
     * backup always copies only the configured world folder.
     */
    @EventHandler
    public void onWorldSave(WorldSaveEvent event) {
        // Called for every world that saves (world, world_nether, world_the_end, etc).
        // BackupManager coalesces these into a single backup via a short debounce window.
        backupManager.onWorldSaved();
    }
}
