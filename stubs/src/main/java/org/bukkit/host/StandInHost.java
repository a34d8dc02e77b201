// Stand-in host (not the real server): does the server's part for one plug-in. It reads plugin.yml from the
// class path, creates a server with one world whose chunk 0,0 is loaded, gives the plug-in its data folder
// (plugins/<name> under the root folder), enables it, advances ticks and disables it.
package org.bukkit.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInHost {
    private final Server server = new Server();
    private final World world = new World();
    private final String name;
    private final String mainClass;
    private final File dataFolder;
    private JavaPlugin plugin;
    private boolean enabled;

    private StandInHost(File root) throws IOException {
        try (InputStream in = StandInHost.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml is not on the class path");
            }
            Map<String, Object> description = new Yaml().load(in);
            name = String.valueOf(description.get("name"));
            mainClass = String.valueOf(description.get("main"));
        }
        dataFolder = new File(root, "plugins/" + name);
        server.getWorlds().add(world);
        world.loadChunk(0, 0);
    }

    /** Creates the server and enables the plug-in in it. */
    public static StandInHost start(File root) throws IOException {
        StandInHost host = new StandInHost(root);
        host.enable();
        return host;
    }

    /** Creates a new instance of the main class and enables it; one that throws is disabled again. */
    public void enable() {
        Bukkit.setServer(server);
        try {
            plugin = Class.forName(mainClass).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot load main class " + mainClass, exception);
        }
        plugin.init(name, server, dataFolder);
        enabled = true;
        try {
            plugin.onEnable();
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name, exception);
            disable();
        }
    }

    /** Calls onDisable, then drops the plug-in's listeners and tasks. */
    public void disable() {
        if (!enabled) {
            return;
        }
        enabled = false;
        plugin.onDisable();
        server.getPluginManager().unregisterAll(plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    public void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            server.getScheduler().tick();
        }
    }

    public Server server() {
        return server;
    }

    public World world() {
        return world;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    public boolean enabled() {
        return enabled;
    }

    /** Arguments: the root folder (default "run") and how many ticks to run (default 200). */
    public static void main(String[] args) throws IOException {
        StandInHost host = start(new File(args.length > 0 ? args[0] : "run"));
        host.tick(args.length > 1 ? Integer.parseInt(args[1]) : 200);
        host.disable();
    }
}
