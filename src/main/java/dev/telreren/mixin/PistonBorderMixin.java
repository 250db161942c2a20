/*
 * Cancels a piston move, returning false, when it would carry or break blocks across a claim-area
 * boundary. It first checks the head cell on extension. It then resolves the same block structure
 * the piston would move and compares each destroyed block, pushed block and push destination
 * against the relevant area.
 */
package dev.telreren.mixin;

import dev.telreren.protection.ClaimProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PistonBaseBlock.class)
abstract class PistonBorderMixin {
    @Inject(method = "moveBlocks", at = @At("HEAD"), cancellable = true)
    private void telreRen$border(Level level, BlockPos base, Direction direction, boolean extending, CallbackInfoReturnable<Boolean> cir) {
        if (!(level instanceof ServerLevel server)) return;
        // On extension the head cell itself must share the base's area, even when nothing is
        // pushed.
        if (extending && !ClaimProtection.sameArea(server, base, base.relative(direction))) {
            cir.setReturnValue(false);
            return;
        }
        PistonStructureResolver resolver = new PistonStructureResolver(level, base, direction, extending);
        // An unresolvable structure is not judged here; the original method runs.
        if (!resolver.resolve()) return;
        for (BlockPos pos : resolver.getToDestroy())
            if (!ClaimProtection.sameArea(server, base, pos)) { cir.setReturnValue(false); return; }
        for (BlockPos pos : resolver.getToPush()) {
            // Retracting pulls blocks opposite the facing, so the destination flips. Each pushed
            // block must share the base's area, and its destination must share the pushed block's
            // area.
            BlockPos target = pos.relative(extending ? direction : direction.getOpposite());
            if (!ClaimProtection.sameArea(server, base, pos) || !ClaimProtection.sameArea(server, pos, target)) { cir.setReturnValue(false); return; }
        }
    }
}
