// Stand-in for PacketEvents' Spigot builder.
package io.github.retrooper.packetevents.factory.spigot;

import com.github.retrooper.packetevents.PacketEventsAPI;

import org.bukkit.plugin.Plugin;

public final class SpigotPacketEventsBuilder {
    private SpigotPacketEventsBuilder() {}

    /**
     * Ignores plugin, unlike the library.
     */
    public static PacketEventsAPI build(Plugin plugin) { return new PacketEventsAPI(); }
}
