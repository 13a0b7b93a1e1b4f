// Stand-in for PacketEvents' API: its lifecycle and its player manager.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.manager.player.PlayerManager;

public class PacketEventsAPI {
    private final PlayerManager playerManager = new PlayerManager();
    private volatile boolean loaded;
    private volatile boolean initialized;
    private volatile boolean terminated;

    /**
     * Only flags change here; the library's calls also hook into the server's networking.
     */
    public void load() { loaded = true; }

    public void init() {
        if (!loaded) throw new IllegalStateException("PacketEvents must be loaded before init");
        initialized = true;
    }

    public void terminate() {
        initialized = false;
        terminated = true;
    }

    public boolean isInitialized() { return initialized; }
    public boolean isTerminated() { return terminated; }

    public PlayerManager getPlayerManager() { return playerManager; }
}
