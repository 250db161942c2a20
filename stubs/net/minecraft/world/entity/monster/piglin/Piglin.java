// Stand-in for Minecraft's net.minecraft.world.entity.monster.piglin.Piglin: the pickup step better_claim hooks.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;

public class Piglin extends Mob {
    /**
     * Only defers to Mob here; Minecraft's piglin passes the item to its AI, such as bartering.
     */
    @Override protected void pickUpItem(ServerLevel level, ItemEntity item) { super.pickUpItem(level, item); }
}
