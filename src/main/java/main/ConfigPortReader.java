/*
 * Reads "datapack-port" from the plugin's config.yml and falls back to 25564 when the key is
 * missing or reading it throws.
 */
package main;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigPortReader {
    public static int getDatapackPort(JavaPlugin plugin) {
        // Writes the bundled config.yml to the data folder if none exists, so getConfig below
        // reads a file that has the default keys.
        plugin.saveDefaultConfig();

        final FileConfiguration config = plugin.getConfig();

        if (!config.contains("datapack-port")) {
            plugin.getLogger().warning("datapack-port not found in config.yml, using default 25564");
            return 25564;
        }

        try {
            return config.getInt("datapack-port");
        } catch (Exception e) {
            plugin.getLogger().warning("Invalid datapack-port in config.yml, using default 25564");
            return 25564;
        }
    }

}
