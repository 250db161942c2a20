/*
 * Holds players in a server-wide login queue at the end of configuration instead of finishing the
 * join at once. The hook runs just before finishCurrentTask. It offers this listener with a
 * connection check and a resume action, then cancels. When the queue runs that action,
 * handleConfigurationFinished is called again with the resuming flag set, so the hook returns
 * early and vanilla completes the join. Disconnecting removes the listener from the queue.
 */
package dev.telreren.mixin;

import dev.telreren.performance.PlayerJoinSmoothing;
import dev.telreren.performance.QueuedLogins;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerConfigurationPacketListenerImpl.class)
abstract class ConfigurationJoinMixin extends ServerCommonPacketListenerImpl {
    /**
     * Set only during the repeated call, and cleared in finally even if that call throws.
     */
    @Unique private boolean telreRen$resuming;

    protected ConfigurationJoinMixin(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        super(server, connection, cookie);
    }

    @Inject(method = "handleConfigurationFinished", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/network/ServerConfigurationPacketListenerImpl;finishCurrentTask(Lnet/minecraft/server/network/ConfigurationTask$Type;)V"),
            cancellable = true)
    private void telreRen$queueJoin(ServerboundFinishConfigurationPacket packet, CallbackInfo callback) {
        if (telreRen$resuming || !PlayerJoinSmoothing.enabled(server)) return;
        boolean queued = ((QueuedLogins) server).telreRen$logins().offer(this, connection::isConnected, () -> {
            telreRen$resuming = true;
            try {
                ((ServerConfigurationPacketListenerImpl) (Object) this).handleConfigurationFinished(packet);
            } catch (Exception error) {
                LoggerFactory.getLogger("Better Claim login queue")
                        .error("Could not finish queued player login", error);
                // A failed resume ends the connection instead of leaving the player stuck in
                // configuration.
                connection.disconnect(Component.translatable("multiplayer.disconnect.invalid_player_data"));
            } finally {
                telreRen$resuming = false;
            }
        });
        if (!queued) connection.disconnect(Component.translatable("multiplayer.disconnect.server_full"));
        // Runs whether or not the offer succeeded, so a rejected player never goes on to the game.
        callback.cancel();
    }

    @Inject(method = "onDisconnect", at = @At("HEAD"))
    private void telreRen$cancelJoin(DisconnectionDetails details, CallbackInfo callback) {
        ((QueuedLogins) server).telreRen$logins().remove(this);
    }
}
