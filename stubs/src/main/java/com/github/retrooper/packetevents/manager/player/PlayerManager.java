// Stand-in for PacketEvents' PlayerManager: hands a map packet to the stand-in player.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMapData;

import org.bukkit.entity.Player;

public class PlayerManager {
    public void sendPacket(Object player, WrapperPlayServerMapData packet) {
        ((Player) player).receiveMap(packet.getMapId(), packet.getData());
    }
}
