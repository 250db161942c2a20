// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: only the members better_claim calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.PlayerDataStorage;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
    private final PlayerDataStorage playerIo;

    public PlayerList(PlayerDataStorage playerIo) { this.playerIo = playerIo; }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().name().equalsIgnoreCase(name)) return player;
        return null;
    }

    /**
     * This stub only keeps the UUID. The game also records an operator permission level in the ops
     * list, saves that list and sends the player its new command permissions.
     */
    public void op(NameAndId player) { ops.add(player.id()); }

    /**
     * This stub only drops the UUID, and no permission update is sent.
     */
    public void deop(NameAndId player) { ops.remove(player.id()); }

    public boolean isOp(NameAndId player) { return ops.contains(player.id()); }

    /** A player joins: its saved data is read back, it gets a play connection and enters its level, then Fabric's JOIN fires. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        MinecraftServer server = player.level().getServer();
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        playerIo.load(new NameAndId(player.getUUID(), player.getGameProfile().name())).ifPresent(player::load);
        players.add(player);
        player.level().addEntity(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, payload -> ServerPlayNetworking.send(player, payload), server);
    }

    /** A player leaves (after its connection closed). */
    public void remove(ServerPlayer player) {
        save(player);
        players.remove(player);
        player.level().removeEntity(player);
    }

    protected void save(ServerPlayer player) {
        playerIo.save(player);
        player.getStats().save();
        player.getAdvancements().save();
    }

    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }

    /** The server stops: every connection closes. */
    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            if (player.connection != null) player.connection.disconnect(Component.translatable("multiplayer.disconnect.server_shutdown"));
            else remove(player);
        }
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }
}
