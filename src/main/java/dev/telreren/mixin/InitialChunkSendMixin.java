/*
 * Delays the first chunk batch sent to a joining player by one server tick when join smoothing is
 * enabled. The state is kept per chunk sender, and once the first batch has gone, the later calls
 * return at once.
 */
package dev.telreren.mixin;

import dev.telreren.performance.PlayerJoinSmoothing;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.PlayerChunkSender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerChunkSender.class)
abstract class InitialChunkSendMixin {
    @Unique
    private boolean telreRen$first = true;

    @Unique
    private boolean telreRen$seen;

    @Unique
    private int telreRen$firstTick;

    @Inject(method = "sendNextChunks", at = @At("HEAD"), cancellable = true)
    private void telreRen$deferInitialBatch(ServerPlayer player, CallbackInfo ci) {
        // Cleared for good once the first batch has gone or smoothing was off, so the server is
        // asked about smoothing only during the join.
        if (!telreRen$first) {
            return;
        }
        if (!PlayerJoinSmoothing.enabled(player.level().getServer())) {
            telreRen$first = false;
            return;
        }

        int tick = player.level().getServer().getTickCount();
        if (!telreRen$seen) {
            telreRen$seen = true;
            telreRen$firstTick = tick;
        }
        // Every call in the tick of the first call is cancelled. The first call on a later tick
        // lets sending go ahead. If the first call came at tick 1200, all calls at 1200 are
        // skipped, and the one at 1201 proceeds.
        if (tick == telreRen$firstTick) {
            ci.cancel();
        } else {
            telreRen$first = false;
        }
    }
}
