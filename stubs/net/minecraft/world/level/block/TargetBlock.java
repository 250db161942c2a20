// Stand-in for Minecraft's net.minecraft.world.level.block.TargetBlock: the projectile hit better_claim checks.
package net.minecraft.world.level.block;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class TargetBlock extends Block {
    /**
     * Does nothing here; Minecraft's emits a redstone signal.
     */
    protected void onProjectileHit(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {}
}
