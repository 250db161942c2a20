// Stand-in for Minecraft's net.minecraft.world.entity.Mob: the pickup step better_claim hooks.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;

public class Mob extends LivingEntity {
    // Takes the whole stack into the main hand.
    protected void pickUpItem(ServerLevel level, ItemEntity item) {
        setItemInHand(InteractionHand.MAIN_HAND, item.getItem());
        item.discard();
    }
}
