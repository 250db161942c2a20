/*
 * Replaces the pressure plate's entity count inside claimed areas so that only entities passing
 * the claim trigger check can press the plate. On client levels, or where the position is
 * unclaimed, the injection does nothing and the vanilla count runs.
 */
package dev.telreren.mixin;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BasePressurePlateBlock.class)
abstract class PressurePlateMixin {
    @Inject(method = "getEntityCount", at = @At("HEAD"), cancellable = true)
    private static void telreRen$count(Level level, AABB box, Class<? extends Entity> type,
                                          CallbackInfoReturnable<Integer> cir) {
        // The claim lookup uses the block containing the centre of the detection box, so that
        // single position stands for the whole plate area.
        BlockPos pos = BlockPos.containing(box.getCenter());
        if (level instanceof ServerLevel server && ClaimAccessApi.isClaimed(server, pos)) {
            // The filter keeps vanilla's exclusion of spectators and of entities ignoring block
            // triggers, then adds the claim trigger check. The size of the resulting list becomes
            // the returned count.
            java.util.List<? extends Entity> entities = level.getEntitiesOfClass(type, box,
                    EntitySelector.NO_SPECTATORS.and(e -> !e.isIgnoringBlockTriggers())
                            .and(e -> ClaimProtectionHooks.trigger(e, level, pos, false)));
            cir.setReturnValue(entities.size());
        }
    }
}
