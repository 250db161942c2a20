// Stand-in for Minecraft's net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion: water
// puts out fire.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FireBlock;

public class AbstractThrownPotion extends Projectile {
    /**
     * Nothing calls this here; the game runs it when a water potion lands.
     */
    private void douseFire(BlockPos pos) {
        if (level().getBlockState(pos).getBlock() instanceof FireBlock) level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }
}
