/*
 * Filters the block list an explosion is about to affect, dropping every position in a chunk whose
 * claim forbids explosion block damage.
 */
package dev.telreren.mixin;

import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimRule;

import java.util.HashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(ServerExplosion.class)
abstract class ExplosionBlocksMixin {
    @ModifyArg(method = "explode", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/ServerExplosion;interactWithBlocks(Ljava/util/List;)V"), index = 0)
    private List<BlockPos> telreRen$protectBlocks(List<BlockPos> blocks) {
        ServerLevel level = ((ServerExplosion) (Object) this).level();
        ClaimManager manager = ClaimManager.get(level.getServer());
        HashMap<Long, ClaimEntry> claims = new HashMap<>();
        // The list is edited in place and returned, so the caller's list must be mutable.
        blocks.removeIf(pos -> {
            // Packs chunk X into the high 32 bits and chunk Z into the low 32 bits. The mask stops
            // a negative Z from sign-extending over X. Block (35, y, -20) gives chunks (2, -2) and
            // key 0x00000002FFFFFFFE.
            long key = ((long) (pos.getX() >> 4) << 32) ^ ((long) (pos.getZ() >> 4) & 0xFFFFFFFFL);
            // containsKey is used, not a null check, so unclaimed chunks whose lookup returned
            // null are cached too and looked up only once per explosion.
            if (!claims.containsKey(key)) {
                claims.put(key, manager.protectionAt(level, pos.getX() >> 4, pos.getZ() >> 4));
            }
            ClaimEntry claim = claims.get(key);
            return claim != null && !manager.resolvedServerRules().allows(claim, ClaimRule.EXPLOSION_BLOCKS);
        });
        return blocks;
    }
}
