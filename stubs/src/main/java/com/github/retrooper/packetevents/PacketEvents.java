// Stand-in for PacketEvents' entry point: holds the API instance.
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static PacketEventsAPI api;

    private PacketEvents() {}

    public static void setAPI(PacketEventsAPI instance) { api = instance; }

    public static PacketEventsAPI getAPI() { return api; }
}
