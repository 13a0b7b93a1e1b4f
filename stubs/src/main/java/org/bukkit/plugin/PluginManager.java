// Stand-in for Paper's PluginManager: event registration and firing, and disabling a plug-in.
package org.bukkit.plugin;

import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    public void registerEvents(Listener listener, Plugin plugin) { HandlerList.register(listener); }

    public void disablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(false); }

    public void callEvent(Object event) { HandlerList.call(event); }
}
