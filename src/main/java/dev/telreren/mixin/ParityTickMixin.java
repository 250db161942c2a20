/*
 * Mixes into the server so the callbacks installed in ClaimTestTickHooks wrap each tickServer
 * call, once at its start and once when it returns.
 */
package dev.telreren.mixin;

import dev.telreren.testing.ClaimTestTickHooks;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs the active complete-tick test hooks before and after each server tick. */
@Mixin(MinecraftServer.class)
abstract class ParityTickMixin {
    @Inject(method = "tickServer", at = @At("HEAD"))
    private void telreRen$testBefore(BooleanSupplier haveTime, CallbackInfo callback) {
        // The double cast lets the mixin pass itself as the server, and the hook ignores any
        // server other than the installed one.
        ClaimTestTickHooks.before((MinecraftServer) (Object) this);
    }

    @Inject(method = "tickServer", at = @At("RETURN"))
    private void telreRen$testAfter(BooleanSupplier haveTime, CallbackInfo callback) {
        // RETURN runs only when the tick completes normally, so an exception thrown mid-tick skips
        // the after hook.
        ClaimTestTickHooks.after((MinecraftServer) (Object) this);
    }
}
