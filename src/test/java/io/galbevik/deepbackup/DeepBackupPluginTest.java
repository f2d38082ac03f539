package io.galbevik.deepbackup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Stream;

import io.galbevik.standin.ConsoleServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the plug-in as the server joins it: the stand-in server on a temporary folder, the
 * plug-in created from plugin.yml in target/classes, console commands, ticks and async copies.
 */
class DeepBackupPluginTest {

    /**
     * Name of a completed backup of the default world. matches() needs the whole name, so a
     * leftover with a .tmp suffix or another world's prefix fails it.
     */
    private static final String BACKUP_NAME = "world-\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}";

    @TempDir
    Path root;

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private ConsoleServer server;

    @BeforeEach
    void createWorld() throws Exception {
        // Replaced before start() so that the lines printed while the plug-in enables are captured
        // too.
        System.setOut(new PrintStream(console, true));
        Files.createDirectories(root.resolve("world/region"));
        Files.createDirectories(root.resolve("world/empty"));
        Files.writeString(root.resolve("world/level.dat"), "level");
        Files.writeString(root.resolve("world/region/r.0.0.mca"), "region");
        // session.lock is written so the backup test can check that it is left out of the copy;
        // the empty folder checks that empty directories are kept.
        Files.writeString(root.resolve("world/session.lock"), "lock");
    }

    @AfterEach
    void restoreOut() {
        System.setOut(stdout);
    }

    /** Writes the given config lines (when any), then starts the server with the plug-in. */
    private void start(String... config) throws Exception {
        // Written before the server starts because saveDefaultConfig copies the jar's default only
        // when no config.yml exists yet; with no lines the default is copied instead.
        if (config.length > 0) {
            Files.createDirectories(root.resolve("plugins/DeepBackup"));
            Files.write(root.resolve("plugins/DeepBackup/config.yml"), List.of(config));
        }
        server = new ConsoleServer(root.toFile());
        // Loads the compiled plug-in from target/classes relative to the working directory, so the
        // tests need a build with plugin.yml and the classes there.
        server.load(Path.of("target/classes").toUri().toURL());
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            // Ticks happen only here, so a task scheduled n ticks ahead runs inside the n-th call
            // and never on its own.
            server.getScheduler().tick();
        }
    }

    /** Waits up to 10 seconds for the async copies, without running one on this thread. */
    private void awaitCopies() throws InterruptedException {
        for (int i = 0; i < 1000 && !ForkJoinPool.commonPool().isQuiescent(); i++) {
            Thread.sleep(10);
        }
    }

    private List<String> list(String folder) throws Exception {
        try (Stream<Path> files = Files.list(root.resolve(folder))) {
            // Names are sorted so assertions can compare whole lists and use fixed subList
            // indices; the stream is closed because Files.list holds the directory open.
            return files.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    private void mkdirs(String... folders) throws Exception {
        for (String folder : folders) {
            Files.createDirectories(root.resolve(folder));
        }
    }

    @Test
    void startWritesTheConfigAndRemovesOnlyThisWorldsLeftovers() throws Exception {
        // A completed backup and a .tmp of this world, plus a .tmp of world_nether, which shares
        // the "world" prefix but not "world-" and must survive the cleanup.
        mkdirs("backups/world-2020-01-01_00-00-00", "backups/world-2020-01-01_00-00-00.tmp",
                "backups/world_nether-2020-01-01_00-00-00.tmp");
        start();

        // With no config given, the file the plug-in wrote must equal the resource in the source
        // tree, read relative to the working directory.
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")),
                Files.readString(root.resolve("plugins/DeepBackup/config.yml")));
        assertTrue(console.toString().contains("DeepBackup     |"));
        assertTrue(console.toString().contains("Keeping: 15 backup(s)"));
        assertTrue(console.toString().contains("[DeepBackup] Removed leftover incomplete backup from a "
                + "previous session: world-2020-01-01_00-00-00.tmp"));
        assertTrue(console.toString().contains("Found 1 existing backup(s) in 'backups'."));
        assertEquals(List.of("world-2020-01-01_00-00-00", "world_nether-2020-01-01_00-00-00.tmp"),
                list("backups"));
    }

    @Test
    void savesWithinTheWindowGiveOneBackupWithoutSessionLock() throws Exception {
        // A second folder with level.dat makes each save-all fire two WorldSaveEvents, yet only
        // one backup may come of them.
        Files.createDirectories(root.resolve("world_nether"));
        Files.writeString(root.resolve("world_nether/level.dat"), "nether");
        start();

        server.dispatch("save-all");
        ticks(19);
        server.dispatch("save-all");
        // The second save came 19 ticks after the first, and 38 ticks pass with no start, so it
        // must have restarted the wait; the start comes on the 20th tick after it.
        ticks(19);
        assertFalse(console.toString().contains("Backup started"));
        ticks(1);
        awaitCopies();

        List<String> backups = list("backups");
        assertEquals(1, backups.size());
        assertTrue(backups.get(0).matches(BACKUP_NAME));
        Path backup = root.resolve("backups").resolve(backups.get(0));
        assertEquals(List.of("empty", "level.dat", "region"), list("backups/" + backups.get(0)));
        assertEquals("region", Files.readString(backup.resolve("region/r.0.0.mca")));
    }

    @Test
    void nowRefusesASecondBackupWhileTheCopyRuns() throws Exception {
        // A named pipe holds the copy until the test writes to it.
        File pipe = root.resolve("world/pipe").toFile();
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        start();

        server.dispatch("deepbackup now");
        server.dispatch("deepbackup now");
        // stop is dispatched while the copy is still held, so onDisable runs with the backup in
        // progress.
        server.dispatch("stop");
        // Opening the pipe for writing blocks until the copy opens it for reading; closing it at
        // once gives the copy an empty end of file, so the copy can only finish after stop.
        new FileOutputStream(pipe).close();
        awaitCopies();

        String out = console.toString();
        // The leading newline shows that the line came through the console sender, whose messages
        // start a line, and not through the plug-in logger, which puts a time and level before
        // [DeepBackup].
        assertTrue(out.contains("\n[DeepBackup] Backup started..."));
        assertTrue(out.contains("\n[DeepBackup] A backup is already in progress."));
        assertTrue(out.contains("shutting down while a backup copy is still in progress"));
        assertEquals(1, list("backups").size());
    }

    @Test
    void statusShowsTheBackupsAndOtherArgumentsShowTheUsage() throws Exception {
        // The newer backup is created first, so the status must order backups by the timestamp in
        // the name and not by creation order.
        mkdirs("backups/world-2021-01-01_00-00-00", "backups/world-2020-01-01_00-00-00");
        start();

        server.dispatch("deepbackup status");
        server.dispatch("deepbackup");
        server.dispatch("deepbackup foo");

        String out = console.toString();
        assertTrue(out.contains("[DeepBackup] Existing backups: 2\n[DeepBackup] Newest backup: "
                + "2021-01-01_00-00-00\n[DeepBackup] Oldest backup: 2020-01-01_00-00-00\n"
                + "[DeepBackup] Last world save detected: none yet"));
        // Both the bare command and an unknown argument make onCommand return false, so
        // PluginCommand prints the plugin.yml usage with <command> replaced by the label; endsWith
        // also proves that nothing is printed after them.
        assertTrue(out.endsWith("/deepbackup <now|status>\n/deepbackup <now|status>\n"));
    }

    @Test
    void tabCompletesOnlyTheFirstArgument() throws Exception {
        start();

        // complete splits with limit -1 and keeps an empty last word: "deepbackup " passes one
        // empty argument and gets both words, while "deepbackup now " passes two arguments and
        // gets none.
        assertEquals(List.of("status"), server.complete("deepbackup s"));
        assertEquals(List.of("now", "status"), server.complete("deepbackup "));
        assertEquals(List.of(), server.complete("deepbackup now "));
    }

    @Test
    void stopCancelsThePendingBackup() throws Exception {
        start();

        server.dispatch("save-all");
        server.dispatch("stop");
        ticks(40);

        assertFalse(console.toString().contains("Backup started"));
    }

    @Test
    void retentionDeletesOnlyTheOldestOfThisWorldsBackups() throws Exception {
        // The dot in the world name makes myXworld-… a trap for a name used unescaped as a regex,
        // and world-… belongs to another world; neither may be deleted.
        Files.createDirectories(root.resolve("my.world"));
        Files.writeString(root.resolve("my.world/level.dat"), "level");
        mkdirs("backups/my.world-2020-01-01_00-00-00", "backups/my.world-2021-01-01_00-00-00",
                "backups/myXworld-2019-01-01_00-00-00", "backups/world-2019-01-01_00-00-00");
        start("max-backups: 2", "world-folder: my.world");
        // Made after start so the startup cleanup leaves it; retention must leave it alone too.
        mkdirs("backups/my.world-2019-01-01_00-00-00.tmp");

        server.dispatch("deepbackup now");
        awaitCopies();

        // Sorted, '.' comes before 'X' and 'm' before 'w', so the my.world names come first. Of
        // this world's three completed backups, the oldest is deleted. The new one sits at index
        // 2, which the assertions skip.
        List<String> backups = list("backups");
        assertEquals(5, backups.size());
        assertEquals(List.of("my.world-2019-01-01_00-00-00.tmp", "my.world-2021-01-01_00-00-00"),
                backups.subList(0, 2));
        assertEquals(List.of("myXworld-2019-01-01_00-00-00", "world-2019-01-01_00-00-00"),
                backups.subList(3, 5));
    }

    @Test
    void anOldBackupThatCannotBeDeletedIsNeitherReportedDeletedNorCounted() throws Exception {
        mkdirs("backups/world-2020-01-01_00-00-00");
        Path locked = root.resolve("backups/world-2020-01-01_00-00-00/level.dat");
        Files.writeString(locked, "level");
        // An immutable file can't be deleted, even by root; skipped where chattr is refused.
        assumeTrue(new ProcessBuilder("chattr", "+i", locked.toString()).start().waitFor() == 0);
        try {
            start("max-backups: 1");
            server.dispatch("deepbackup now");
            awaitCopies();
            server.dispatch("deepbackup status");
        } finally {
            // Clears the immutable flag again even when start or a command fails, so the temporary
            // folder can be deleted after the test.
            new ProcessBuilder("chattr", "-R", "-i", root.resolve("backups").toString()).start()
                    .waitFor();
        }

        assertFalse(console.toString().contains("Deleted old backup"));
        assertTrue(console.toString().contains("[DeepBackup] Existing backups: 1\n"));
    }

    @Test
    void missingWorldFailsWithoutLeftoversAndALaterBackupRuns() throws Exception {
        start("world-folder: lost");

        server.dispatch("deepbackup now");
        awaitCopies();
        assertTrue(console.toString().contains("Backup failed: world folder not found"));
        // The failed attempt leaves no .tmp or other folder behind.
        assertEquals(List.of(), list("backups"));

        // An empty world folder is enough for the second attempt, which also shows that the
        // failure left no backup marked as in progress.
        Files.createDirectories(root.resolve("lost"));
        server.dispatch("deepbackup now");
        awaitCopies();
        assertEquals(1, list("backups").size());
    }

    @Test
    void maxBackupsZeroKeepsOneInTheConfiguredFolder() throws Exception {
        // An older backup of this world in the configured folder: with max-backups forced to 1,
        // the new backup makes it surplus, so it is deleted.
        mkdirs("other/world-2020-01-01_00-00-00");
        start("max-backups: 0", "backup-folder: other");

        server.dispatch("deepbackup now");
        awaitCopies();

        assertTrue(console.toString().contains("'max-backups' must be at least 1. Using 1."));
        assertTrue(console.toString().contains("Keeping: 1 backup(s)"));
        List<String> backups = list("other");
        assertEquals(1, backups.size());
        assertTrue(backups.get(0).matches(BACKUP_NAME) && !backups.get(0).startsWith("world-2020"));
    }
}
