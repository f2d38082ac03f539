// Stand-in for Paper's API (stubs/): only the members that are called.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.Yaml;

/** Creates a plug-in from the plugin.yml of a jar or classes folder, as the server does. */
public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    @SuppressWarnings("unchecked")
    public static JavaPlugin load(Server server, URL location, File pluginsFolder) throws Exception {
        URLClassLoader classLoader = new URLClassLoader(new URL[] {location}, JavaPlugin.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = classLoader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) classLoader.loadClass((String) description.get("main"))
                .getConstructor().newInstance();
        plugin.server = server;
        plugin.dataFolder = new File(pluginsFolder, name);
        plugin.classLoader = classLoader;
        // Lines as Paper prints them: [time LEVEL]: [Name] message
        plugin.logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                // Prints only the raw message: {0} parameters stay unfilled and an attached
                // exception is not printed, unlike Paper's logger.
                System.out.printf("[%tT %s]: [%s] %s%n",
                        record.getMillis(), record.getLevel(), name, record.getMessage());
            }
        };
        plugin.commands = new HashMap<>();
        Map<String, Map<String, Object>> commands =
                (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        // Only each command's usage is read; the aliases and permission that Paper registers are
        // ignored.
        commands.forEach((command, properties) -> plugin.commands.put(command,
                new PluginCommand((String) properties.getOrDefault("usage", "/<command>"))));
        return plugin;
    }
}
