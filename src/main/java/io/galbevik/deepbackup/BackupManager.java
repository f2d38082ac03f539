package io.galbevik.deepbackup;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Core backup logic:
 *  - debouncing of repeated save triggers during autosave,
 *  - asynchronous world directory copy,
 *  - atomic temp directory -> final directory rename,
 *  - retention enforcement (oldest backups deleted first),
 *  - startup cleanup of leftover *.tmp directories from crashed sessions.
 */
public final class BackupManager {

    /** Format of the timestamp suffix: yyyy-MM-dd_HH-mm-ss */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    /** How many ticks to wait and coalesce rapid repeated save events (1 second). */
    private static final long DEBOUNCE_TICKS = 20L;

    private final JavaPlugin plugin;
    private final Logger log;

    private final String worldFolderName;
    private final String backupFolderName;
    private final int maxBackups;

    private final Path worldDir;
    private final Path backupsDir;

    /** Pattern matching a completed backup folder, e.g. world-2026-07-20_18-00-00 */
    private final Pattern backupNamePattern;
    /** Pattern matching a leftover incomplete temp folder, e.g. world-2026-07-20_18-00-00.tmp */
    private final Pattern tempNamePattern;

    /** Prevents overlapping backups if a second save event arrives mid-copy. */
    private final AtomicBoolean backupInProgress = new AtomicBoolean(false);

    /** The currently scheduled (debounce window) task, so we can coalesce saves into one backup. */
    private BukkitTask pendingTrigger;

    /** Timestamp (epoch millis) of the most recent world save event detected. */
    private volatile long lastSaveDetectedMillis = 0L;

    public BackupManager(JavaPlugin plugin, String worldFolderName,
                         String backupFolderName, int maxBackups) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.worldFolderName = worldFolderName;
        this.backupFolderName = backupFolderName;
        this.maxBackups = maxBackups;

        File container = Bukkit.getWorldContainer(); // normally the server root directory
        this.worldDir = new File(container, worldFolderName).toPath();
        this.backupsDir = new File(container, backupFolderName).toPath();

        // Quoting keeps characters such as '.' in the world folder name literal, so only this
        // world's folders match.
        String quotedWorld = Pattern.quote(worldFolderName);
        this.backupNamePattern = Pattern.compile(
                "^" + quotedWorld + "-\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}$");
        // Completed names never end in .tmp and temp names always do, so a half-copied folder is
        // never listed, counted or pruned as a backup.
        this.tempNamePattern = Pattern.compile(
                "^" + quotedWorld + "-\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.tmp$");
    }

    /**
     * Called once on plugin enable: makes sure the backups folder exists and removes any
     * incomplete *.tmp directories left behind by a previous crash/hard stop.
     */
    public void setup() {
        try {
            Files.createDirectories(backupsDir);
        } catch (IOException e) {
            // Failure is only logged; cleanup and listing below then find no folder and do
            // nothing.
            log.severe("Could not create backups folder '" + backupsDir + "': " + e.getMessage());
        }
        cleanupLeftoverTempDirs();
        List<String> existing = listBackupNames();
        log.info("Found " + existing.size() + " existing backup(s) in '" + backupFolderName + "'.");
    }

    /**
     * Called from WorldSaveEvent listener. Records the save time and schedules a single
     * backup run (coalescing any immediate follow-up save events into one copy).
     */
    public void onWorldSaved() {
        lastSaveDetectedMillis = System.currentTimeMillis();

        if (pendingTrigger != null) {
            pendingTrigger.cancel();
        }
        // Each save cancels and restarts the window, so the backup starts 20 ticks after the last
        // save in a burst, e.g. three worlds saving together yield one copy.
        pendingTrigger = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            pendingTrigger = null;
            startBackup(null);
        }, DEBOUNCE_TICKS);
    }

    /** Cancels any scheduled-but-not-yet-started backup (used during shutdown). */
    public void cancelPending() {
        if (pendingTrigger != null) {
            pendingTrigger.cancel();
            pendingTrigger = null;
        }
    }

    /**
     * Starts a backup. The heavy file copy runs asynchronously; its completion or failure is
     * logged to the console after it finishes. Runtime errors during the copy are caught and
     * logged as severe messages so they don't crash the server.
     *
     * @param sender who triggered the backup (notified when the backup starts or is already
     *               running), or null to only log to the console.
     */
    public void startBackup(CommandSender sender) {
        // Claiming the flag here obliges the async task to clear it; copyAndFinish resets it on
        // every path it catches.
        if (!backupInProgress.compareAndSet(false, true)) {
            log.warning("Backup already in progress, skipping.");
            if (sender != null) {
                sender.sendMessage("§c[DeepBackup] A backup is already in progress.");
            }
            return;
        }

        log.info("Backup started...");
        if (sender != null) {
            sender.sendMessage("§a[DeepBackup] Backup started...");
        }

        String timestamp = LocalDateTime.now(ZoneId.systemDefault()).format(TIMESTAMP_FORMAT);
        String finalName = worldFolderName + "-" + timestamp;
        Path finalDir = backupsDir.resolve(finalName);
        Path tempDir = backupsDir.resolve(finalName + ".tmp");

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            copyAndFinish(tempDir, finalDir, finalName);
        });
    }

    /** Performs the file copy synchronously (called from an async task). */
    private void copyAndFinish(Path tempDir, Path finalDir, String finalName) {
        boolean success = false;
        try {
            if (!Files.isDirectory(worldDir)) {
                throw new IOException("world folder not found at '" + worldDir + "'");
            }

            // A temp folder with this exact name may already exist, so it is emptied before
            // copying into it.
            deleteRecursively(tempDir); // clean slate in case a stale temp dir exists
            Files.createDirectories(tempDir);

            copyDirectory(worldDir, tempDir);

            // Atomic rename of the completed temp directory to its final name.
            try {
                // The folder becomes visible under its final, listable name only once its contents
                // are complete.
                Files.move(tempDir, finalDir, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                // Fall back to a non-atomic move.
                Files.move(tempDir, finalDir);
            }

            success = true;
            log.info("Backup completed: " + finalName);
        } catch (Exception e) {
            log.severe("Backup failed: " + e.getMessage());
        }

        if (!success) {
            deleteRecursively(tempDir); // don't leave an incomplete backup behind
        } else {
            // Pruning only after a successful copy means a failed run never reduces the existing
            // backups.
            applyRetention();
        }

        // Released last so retention cannot overlap the next run's listing and deletion.
        backupInProgress.set(false);
    }

    /** Copies the full contents of {@code source} into {@code target}. */
    private void copyDirectory(Path source, Path target) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                    throws IOException {
                Path rel = source.relativize(dir);
                // The first call has an empty relative path and creates the target root itself, so
                // empty directories are reproduced.
                Files.createDirectories(target.resolve(rel.toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                // Skip the live server's session lock file.
                if (file.getFileName().toString().equals("session.lock")) {
                    return FileVisitResult.CONTINUE;
                }
                Path rel = source.relativize(file);
                Path destFile = target.resolve(rel.toString());
                Files.copy(file, destFile,
                        StandardCopyOption.COPY_ATTRIBUTES,
                        StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Deletes the oldest backup folders so that at most {@code maxBackups} remain. */
    private void applyRetention() {
        List<String> names = listBackupNames();
        // zero-padded timestamps sort correctly (oldest first) as plain strings
        names.sort(Comparator.naturalOrder());

        // Negative or zero toDelete skips the loop; with 17 matching backups and maxBackups 15,
        // the two oldest (indices 0 and 1) are deleted.
        int toDelete = names.size() - maxBackups;
        for (int i = 0; i < toDelete; i++) {
            String name = names.get(i);
            Path dir = backupsDir.resolve(name);
            try {
                // Renamed to .tmp first, so a folder that can't be fully deleted no longer counts
                // as a backup and is removed again on the next start.
                if (deleteRecursively(Files.move(dir, backupsDir.resolve(name + ".tmp")))) {
                    log.info("Deleted old backup: " + name);
                }
            } catch (Exception e) {
                log.severe("Could not delete old backup '" + name + "': " + e.getMessage());
            }
        }
    }

    /** Lists completed backup folder names matching the expected naming pattern. */
    private List<String> listBackupNames() {
        List<String> result = new ArrayList<>();
        // Returns a mutable, possibly partial list; callers sort it in place.
        if (!Files.isDirectory(backupsDir)) return result;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(backupsDir)) {
            for (Path p : stream) {
                String name = p.getFileName().toString();
                if (Files.isDirectory(p) && backupNamePattern.matcher(name).matches()) {
                    result.add(name);
                }
            }
        } catch (IOException e) {
            log.severe("Could not list backups folder: " + e.getMessage());
        }
        return result;
    }

    /** Deletes any leftover *.tmp directories from a previous crashed/interrupted session. */
    private void cleanupLeftoverTempDirs() {
        if (!Files.isDirectory(backupsDir)) return;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(backupsDir)) {
            for (Path p : stream) {
                String name = p.getFileName().toString();
                if (Files.isDirectory(p) && tempNamePattern.matcher(name).matches()) {
                    try {
                        if (deleteRecursively(p)) {
                            log.warning("Removed leftover incomplete backup from a previous "
                                    + "session: " + name);
                        }
                    } catch (Exception e) {
                        log.severe("Could not remove leftover folder '" + name + "': "
                                + e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            log.severe("Could not scan backups folder for leftovers: " + e.getMessage());
        }
    }

    /**
     * Recursively deletes a directory tree (best-effort, errors are logged not thrown).
     *
     * @return false if part of the tree could not be deleted
     */
    private boolean deleteRecursively(Path dir) {
        // A null or missing path is a no-op, so callers may pass a temp folder that was never
        // created.
        if (dir == null || !Files.exists(dir)) return true;
        try {
            // Files go in visitFile and each directory in postVisitDirectory after its contents,
            // so directories are empty when deleted.
            Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    Files.deleteIfExists(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path d, IOException exc)
                        throws IOException {
                    Files.deleteIfExists(d);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            log.severe("Could not fully delete '" + dir + "': " + e.getMessage());
            return false;
        }
        return true;
    }

    // -------------------------------------------------------------------------
    // Status / shutdown helpers
    // -------------------------------------------------------------------------

    /** Called on plugin disable. */
    public void onShutdown() {
        // The running async copy is not stopped or awaited; its .tmp folder is removed by setup on
        // the next start.
        cancelPending();
        if (backupInProgress.get()) {
            // The copy may be mid-way; it won't count as a valid backup folder (still has the
            // .tmp suffix) and will be cleaned up on the next startup automatically.
            log.warning("Server is shutting down while a backup copy is still in progress. "
                    + "It will not count as a valid backup and any leftover partial copy "
                    + "will be cleaned up automatically the next time the server starts.");
        }
    }

    /** Returns human-readable status lines. */
    public String[] getStatusLines() {
        List<String> names = listBackupNames();
        names.sort(Comparator.naturalOrder());

        String newest = names.isEmpty() ? "n/a" : timestampPart(names.get(names.size() - 1));
        String oldest = names.isEmpty() ? "n/a" : timestampPart(names.get(0));

        String lastSave;
        // Zero means no save seen since this instance was created.
        if (lastSaveDetectedMillis > 0) {
            LocalDateTime t = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(lastSaveDetectedMillis),
                    ZoneId.systemDefault());
            lastSave = t.format(TIMESTAMP_FORMAT);
        } else {
            lastSave = "none yet";
        }

        return new String[] {
                "Existing backups: " + names.size(),
                "Newest backup: " + newest,
                "Oldest backup: " + oldest,
                "Last world save detected: " + lastSave
                        + " (a backup follows shortly after each save)"
        };
    }

    /** Extracts just the timestamp part from a backup folder name (strips the world prefix). */
    private String timestampPart(String backupDirName) {
        // Safe only for names matched by backupNamePattern; for world folder "world", the first 6
        // characters ("world-") are removed, leaving yyyy-MM-dd_HH-mm-ss.
        return backupDirName.substring(worldFolderName.length() + 1);
    }
}
