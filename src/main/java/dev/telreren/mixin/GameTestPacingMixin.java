package dev.telreren.mixin;

import dev.telreren.gametest.ClaimTestPacing;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.minecraft.gametest.framework.GameTestServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameTestServer.class)
abstract class GameTestPacingMixin {
    private static final long TICK_BUDGET_NANOS = 50_000_000L;

    /** When the current tick's work began; the pacer measures from here against the budget. */
    @Unique
    private long telreRen$tickStarted;

    /** Stamps the tick's start. */
    @Inject(method = "tickServer", at = @At("HEAD"))
    private void telreRen$start(final BooleanSupplier hasTimeLeft, final CallbackInfo ci) {
        this.telreRen$tickStarted = System.nanoTime();
    }

    /**
     * Caps the wall time {@code tickServer} may spend on the tick's work.
     *
     * <p>When pacing is enabled, the {@code hasTimeLeft} parameter is replaced by a check that
     * stays true until {@link #TICK_BUDGET_NANOS} have passed from now; otherwise the original
     * supplier is kept.
     */
    @ModifyVariable(method = "tickServer", at = @At("HEAD"), argsOnly = true)
    private BooleanSupplier telreRen$budget(final BooleanSupplier hasTimeLeft) {
        if (!ClaimTestPacing.enabled) {
            return hasTimeLeft;
        }
        final long deadline = System.nanoTime() + TICK_BUDGET_NANOS;
        return () -> System.nanoTime() < deadline;
    }

    /**
     * Fills out the tick the budget left over: when pacing is enabled, parks until a full
     * {@link #TICK_BUDGET_NANOS} has passed since the tick started.
     */
    @Inject(method = "waitUntilNextTick", at = @At("TAIL"))
    private void telreRen$pace(final CallbackInfo ci) {
        if (!ClaimTestPacing.enabled) {
            return;
        }
        long remaining;
        // parkNanos may return early, so keep parking until the budget has elapsed
        while ((remaining = TICK_BUDGET_NANOS - (System.nanoTime() - this.telreRen$tickStarted)) > 0L) {
            LockSupport.parkNanos(remaining);
        }
    }
}
