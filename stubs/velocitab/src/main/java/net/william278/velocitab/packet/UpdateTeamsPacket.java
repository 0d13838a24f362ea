// Stand-in of the Velocitab plugin's team packet (written from QuavonexCore's calls only; not the real product).
package net.william278.velocitab.packet;

import java.util.List;

import com.velocitypowered.proxy.protocol.MinecraftPacket;

/** Puts players (entities) into a scoreboard team: sorts the tab list and colours name tags. */
public record UpdateTeamsPacket(String teamName, List<String> entities) implements MinecraftPacket {
}
