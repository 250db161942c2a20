// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's play connection.
package net.minecraft.server.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerSlotStateChangedPacket;
import net.minecraft.network.protocol.game.ServerboundPlaceRecipePacket;
import net.minecraft.network.protocol.game.ServerboundSetBeaconPacket;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.CrafterMenu;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerPlayer player;
    public final PlayerChunkSender chunkSender = new PlayerChunkSender();

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
                                        CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.player = player;
        player.connection = this;
    }

    /** The connection's part of a server tick: its player ticks, and the next chunk batch goes out. */
    public void tick() {
        player.tickCount++;
        chunkSender.sendNextChunks(player);
    }

    /** Fabric's DISCONNECT fires, then the player leaves the server. */
    @Override
    public void onDisconnect(DisconnectionDetails details) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
        server.getPlayerList().remove(player);
    }

    /**
     * None of these handlers first moves the packet onto the server thread, as the game's handlers
     * do.
     */
    public void handleSetBeaconPacket(ServerboundSetBeaconPacket packet) {
        if (player.containerMenu instanceof BeaconMenu menu && player.containerMenu.stillValid(player))
            menu.updateEffects(packet.primary(), packet.secondary());
    }

    public void handleContainerSlotStateChanged(ServerboundContainerSlotStateChangedPacket packet) {
        // There is no spectator check here, unlike the game, which ignores this packet from
        // spectators.
        if (packet.containerId() == player.containerMenu.containerId && player.containerMenu instanceof CrafterMenu menu)
            menu.getContainer().setSlotState(packet.slotId(), packet.newState());
    }

    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        // There is no spectator check here; the game ignores button clicks from spectators.
        if (player.containerMenu.containerId == packet.containerId() && player.containerMenu.stillValid(player)
                && player.containerMenu.clickMenuButton(player, packet.buttonId())) player.containerMenu.broadcastChanges();
    }

    // The stand-in has no recipes; only the menu check runs.
    public void handlePlaceRecipe(ServerboundPlaceRecipePacket packet) {
        if (player.containerMenu.containerId == packet.containerId() && player.containerMenu.stillValid(player))
            player.containerMenu.broadcastChanges();
    }
}
