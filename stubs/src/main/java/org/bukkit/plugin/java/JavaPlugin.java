// Stand-in for the Paper server API (not the real server): the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public abstract class JavaPlugin {
    private String name;
    private Server server;
    private File dataFolder;
    private Logger logger;

    /** The host's part: what the server hands a plug-in before enabling it. */
    public final void init(String pluginName, Server running, File folder) {
        name = pluginName;
        server = running;
        dataFolder = folder;
        logger = Logger.getLogger(pluginName);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final String getName() {
        return name;
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }
}
