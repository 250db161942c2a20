// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: only the members better_claim calls.
package net.minecraft.server.players;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    public ServerPlayer getPlayer(UUID id) { return null; }
}
