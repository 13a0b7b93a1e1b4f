// Stand-in for Paper's PluginManager: event registration and firing, and disabling a plug-in, which
// also unregisters its listeners, as Paper does.
package org.bukkit.plugin;

import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    public void registerEvents(Listener listener, Plugin plugin) { HandlerList.register(listener, plugin); }

    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
        HandlerList.unregisterAll(plugin);
    }

    public void callEvent(Object event) { HandlerList.call(event); }
}
