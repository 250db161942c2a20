/*
 * Stops a lightning bolt at the start of its tick when it has a cause and any nearby chunk forbids
 * player lightning by claim rule. The bolt is then discarded and the rest of the tick is skipped.
 */
package dev.telreren.mixin;

import dev.telreren.claim.ClaimRule;
import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LightningBolt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightningBolt.class)
abstract class LightningMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void telreRen$lightning(CallbackInfo ci) {
        LightningBolt bolt = (LightningBolt) (Object) this;
        // Bolts with no cause are never blocked, and only server levels are checked.
        if (bolt.getCause() == null || !(bolt.level() instanceof ServerLevel level)) return;
        // Example: a strike at x=17 gives (13>>4)=0 to (21>>4)=1, so chunks 0 and 1 are probed,
        // each at its corner block x<<4 and at the strike's height.
        BlockPos pos = bolt.blockPosition();
        // Checks every chunk within 4 blocks of the strike.
        for (int x = pos.getX() - 4 >> 4; x <= pos.getX() + 4 >> 4; x++)
            for (int z = pos.getZ() - 4 >> 4; z <= pos.getZ() + 4 >> 4; z++)
                if (!ClaimProtectionHooks.rule(level, new BlockPos(x << 4, pos.getY(), z << 4), ClaimRule.PLAYER_LIGHTNING)) {
                    // Discarding as well as cancelling removes the bolt, so it cannot strike on a
                    // later tick.
                    bolt.discard(); ci.cancel(); return;
                }
    }
}
