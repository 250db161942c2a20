// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem: the spawn steps better_claim hooks (nothing spawns here).
package net.minecraft.world.item;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

public class SpawnEggItem extends Item {
    public SpawnEggItem(String descriptionId) { super(descriptionId); }

    public static InteractionResult spawnMob(EntityType<?> type, LivingEntity user, ItemStack stack, ServerLevel level, BlockPos pos,
            boolean moveToFloor, boolean creativeMode) {
        // Reports success though nothing spawns, where Minecraft's egg creates the mob.
        return InteractionResult.SUCCESS;
    }

    public static Optional<Mob> spawnOffspringFromSpawnEgg(Player player, Mob parent, EntityType<? extends Mob> type, ServerLevel level,
            Vec3 pos, ItemStack stack) {
        return Optional.empty();
    }

    /**
     * Always passes; Minecraft's egg spawns on the clicked block.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
}
