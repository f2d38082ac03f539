// Stand-in for the Paper server (stubs/): a small console server that loads plug-ins as Paper does.
package io.galbevik.standin;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.world.WorldSaveEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.jline.reader.Candidate;
import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;

/**
 * Runs in a server folder, which is also the world container: loads plugins/*.jar, ticks 20 times
 * a second on the main thread, and runs the console's save-all, stop and the plug-ins' commands.
 */
public final class ConsoleServer implements Server {

    private final File root;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private boolean running = true;

    /** Prints messages as plain text, with § colour codes and Component styles left out. */
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(message.replaceAll("§.", ""));
        }

        @Override
        public void sendMessage(Component message) {
            sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
        }
    };

    public ConsoleServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(jar.toURI().toURL());
        }
        System.out.println("Done! Type save-all, stop or a plug-in's command.");

        LineReader reader = LineReaderBuilder.builder()
                .completer((r, line, candidates) -> server.complete(line.line().substring(0, line.cursor()))
                        .forEach(s -> candidates.add(new Candidate(s))))
                .build();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try {
                while (true) {
                    lines.add(reader.readLine());
                }
            } catch (EndOfFileException | UserInterruptException e) {
                lines.add("stop"); // the end of the console's input stops the server
            }
        });
        input.setDaemon(true);
        input.start();

        while (server.running) {
            long next = System.currentTimeMillis() + 50;
            for (String line; server.running && (line = lines.poll()) != null; ) {
                server.dispatch(line);
            }
            server.scheduler.tick();
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    /** Creates the plug-in of a jar or classes folder from its plugin.yml, and enables it. */
    public void load(URL location) throws Exception {
        JavaPlugin plugin = JavaPluginLoader.load(this, location, new File(root, "plugins"));
        plugins.add(plugin);
        plugin.onEnable();
    }

    /** Runs one console line on the calling (main) thread. */
    public void dispatch(String line) {
        String[] words = line.trim().split(" +");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = command(words[0]);
        if (words[0].equals("save-all")) {
            File[] worlds = root.listFiles(dir -> new File(dir, "level.dat").isFile());
            for (int i = 0; i < worlds.length; i++) {
                // Fires one WorldSaveEvent per folder that holds level.dat, with no world
                // attached; Paper's WorldSaveEvent carries the saved World.
                pluginManager.callEvent(new WorldSaveEvent());
            }
            System.out.println("Saved the game");
        } else if (words[0].equals("stop")) {
            // Only calls each plug-in's onDisable, and later ticks still run the queued tasks;
            // Paper also cancels a plug-in's scheduled tasks when it disables the plug-in.
            plugins.forEach(JavaPlugin::onDisable);
            running = false;
        } else if (command != null) {
            command.execute(console, words[0], args);
        } else if (!words[0].isEmpty()) {
            System.out.println("Unknown command: " + words[0]);
        }
    }

    /** Completions of a command's last argument, as the Tab key asks for them. */
    public List<String> complete(String line) {
        String[] words = line.stripLeading().split(" +", -1);
        PluginCommand command = command(words[0]);
        // A single word gets nothing here, whereas Paper offers command names while the first word
        // is typed.
        return command == null || words.length == 1 ? List.of()
                : command.tabComplete(console, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public File getWorldContainer() {
        return root;
    }
}
