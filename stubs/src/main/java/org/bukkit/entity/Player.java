// Stand-in for Paper's Player: prints what it is sent on the console, records the resource pack it is sent,
// and keeps the colours of the last map packet per map id (standin.StandInServer's "maps" command).
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

public class Player extends Entity implements CommandSender {
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private volatile Block target;
    private volatile String resourcePackUrl;
    private volatile byte[] resourcePackHash;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Map<Integer, byte[]> maps = new ConcurrentHashMap<>();
    private final AtomicInteger mapPackets = new AtomicInteger();

    public Player(String name, InetSocketAddress address, Location location) {
        super(location);
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.address = address;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public InetSocketAddress getAddress() { return address; }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message);
    }

    public void setResourcePack(String url, byte[] hash, boolean force) {
        resourcePackUrl = url;
        resourcePackHash = hash;
        System.out.println("[" + name + "] resource pack " + url + " sha1 " + HexFormat.of().formatHex(hash));
    }

    public void stopSound(String sound, SoundCategory category) {
        System.out.println("[" + name + "] sound " + sound + " stopped");
    }

    public Block getTargetBlockExact(int maxDistance) { return target; }

    // The host's side: what the console commands and the tests use.

    public void setTargetBlock(Block block) { target = block; }

    /** Copies the colours now, as a real send serialises them. */
    public void receiveMap(int mapId, byte[] colours) {
        maps.put(mapId, colours.clone());
        mapPackets.incrementAndGet();
    }

    public List<String> getMessages() { return messages; }
    public Map<Integer, byte[]> getMaps() { return maps; }
    public int getMapPacketCount() { return mapPackets.get(); }
    public String getResourcePackUrl() { return resourcePackUrl; }
    public byte[] getResourcePackHash() { return resourcePackHash; }
}
