/*
 * Holds back a joining player's spawn preparation while PlayerJoinSmoothing is enabled and hands
 * it to the server's login queue. start stores the packet sender and cancels, and tryQueue offers
 * the task with a pending check, a readiness check on the player's files and a resume action. The
 * resume action calls start again with telreRen$resuming set so the defer hook lets it through.
 * tick retries a rejected offer and rethrows a captured failure, and close withdraws the task.
 */
package dev.telreren.mixin;

import dev.telreren.performance.AsyncPlayerStorage;
import dev.telreren.performance.PlayerJoinSmoothing;
import dev.telreren.performance.PlayerListDataAccessor;
import dev.telreren.performance.QueuedLogins;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.config.PrepareSpawnTask;
import net.minecraft.server.players.NameAndId;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PrepareSpawnTask.class)
abstract class SpawnPreparationQueueMixin {
    @Shadow @Final private MinecraftServer server;
    @Shadow @Final private NameAndId nameAndId;
    @Unique private Consumer<Packet<?>> telreRen$deferred;
    /**
     * True only while the resume action is calling start, so that call runs the vanilla body.
     */
    @Unique private boolean telreRen$resuming;
    /**
     * Set once the queue accepts the offer, preventing tick from offering the same task again.
     */
    @Unique private boolean telreRen$queued;
    @Unique private RuntimeException telreRen$failure;

    @Inject(method = "start", at = @At("HEAD"), cancellable = true)
    private void telreRen$defer(
            Consumer<Packet<?>> connection,
            CallbackInfo callback) {
        if (telreRen$resuming || !PlayerJoinSmoothing.enabled(server)) return;
        telreRen$deferred = connection;
        telreRen$tryQueue();
        callback.cancel();
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void telreRen$retry(CallbackInfoReturnable<Boolean> callback) {
        // Rethrow a failure from the deferred start on the task's own tick.
        if (telreRen$failure != null) throw telreRen$failure;
        telreRen$tryQueue();
    }

    @Unique
    private void telreRen$tryQueue() {
        // If offer returns false, telreRen$queued stays false and the next tick offers again.
        if (telreRen$deferred == null || telreRen$queued) return;
        telreRen$queued = ((QueuedLogins) server).telreRen$logins().offer(this,
                () -> telreRen$deferred != null,
                () -> ((AsyncPlayerStorage) PlayerListDataAccessor.get(
                        server.getPlayerList())).telreRen$playerFilesReady(nameAndId.id()),
                () -> {
                    // State is cleared before start so the pending check reports false and a later
                    // tick does not queue the task again.
                    Consumer<Packet<?>> sender = telreRen$deferred;
                    telreRen$deferred = null;
                    telreRen$queued = false;
                    telreRen$resuming = true;
                    try {
                        ((PrepareSpawnTask) (Object) this).start(sender);
                    } catch (RuntimeException failure) {
                        // Kept rather than propagated into whatever runs the queue.
                        telreRen$failure = failure;
                    } finally {
                        telreRen$resuming = false;
                    }
                });
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void telreRen$cancel(CallbackInfo callback) {
        telreRen$deferred = null;
        telreRen$queued = false;
        ((QueuedLogins) server).telreRen$logins().remove(this);
    }
}
