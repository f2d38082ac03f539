// Stand-in for Paper's API (stubs/): only the members that are called.
package org.bukkit;

import java.io.File;

import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server. */
public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        // Replaces any earlier server, unlike Bukkit, which throws once a server is set.
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static File getWorldContainer() {
        return server.getWorldContainer();
    }
}
