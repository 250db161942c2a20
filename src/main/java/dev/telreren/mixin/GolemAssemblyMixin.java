/*
 * Wraps the pattern search in CarvedPumpkinBlock.trySpawnGolem so a finished golem build is
 * checked against claims before any golem spawns.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.telreren.protection.ClaimBlockActionContext;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.CarvedPumpkinBlock;
import net.minecraft.world.level.block.state.pattern.BlockPattern;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A golem whose blocks lie where its builder may not break, or across claim areas, does not form. */
@Mixin(CarvedPumpkinBlock.class)
abstract class GolemAssemblyMixin {
    @WrapOperation(method = "trySpawnGolem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/state/pattern/BlockPattern;find("
                    + "Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/BlockPos;)"
                    + "Lnet/minecraft/world/level/block/state/pattern/BlockPattern$BlockPatternMatch;"))
    private BlockPattern.BlockPatternMatch telreRen$assemble(BlockPattern pattern, LevelReader reader, BlockPos pos,
            Operation<BlockPattern.BlockPatternMatch> original, @Local(argsOnly = true) Level level) {
        // The usual search runs first. A null match passes through, and a match that mayAssemble
        // rejects becomes null, so trySpawnGolem behaves as if the shape were incomplete. The
        // level comes from the method's own Level parameter, since the reader argument is only a
        // LevelReader.
        BlockPattern.BlockPatternMatch match = original.call(pattern, reader, pos);
        return match == null || ClaimBlockActionContext.mayAssemble(level, pos, match) ? match : null;
    }
}
