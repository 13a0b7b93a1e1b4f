// Stand-in for PacketEvents' map data packet: keeps what its constructor and setData are given.
package com.github.retrooper.packetevents.wrapper.play.server;

import java.util.List;

public class WrapperPlayServerMapData {
    private final int mapId;
    private byte[] data;

    public WrapperPlayServerMapData(int mapId, byte scale, boolean trackingPosition, boolean locked, List<?> decorations,
                                    int columns, int rows, int x, int z, byte[] data) {
        this.mapId = mapId;
        this.data = data;
    }

    public int getMapId() { return mapId; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
}
