// Stand-in for a third-party plugin (packetevents, DecentHolograms, FancyHolograms): only its
// name and enabled state, which the plugin under test looks up.
package standin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class StandInPlugin implements Plugin {
    private final String name;
    private final Server server;

    public StandInPlugin(String name, Server server) {
        this.name = name;
        this.server = server;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return new PluginDescriptionFile(name, "stand-in", name);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    @Override
    public File getDataFolder() {
        return new File(name);
    }
}
