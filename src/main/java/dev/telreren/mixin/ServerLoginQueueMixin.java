/*
 * Adds one TickWorkQueue, built with 256, to each MinecraftServer and exposes it through the
 * QueuedLogins interface, so code holding the server can reach it by casting.
 */
package dev.telreren.mixin;

import dev.telreren.performance.QueuedLogins;
import dev.telreren.performance.TickWorkQueue;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(MinecraftServer.class)
abstract class ServerLoginQueueMixin implements QueuedLogins {
    @Unique private final TickWorkQueue telreRen$logins = new TickWorkQueue(256);

    @Override public TickWorkQueue telreRen$logins() {
        return telreRen$logins;
    }
}
