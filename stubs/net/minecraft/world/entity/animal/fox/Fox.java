// Stand-in for Minecraft's net.minecraft.world.entity.animal.fox.Fox: the pickup step better_claim hooks.
package net.minecraft.world.entity.animal.fox;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;

public class Fox extends Animal {
    /**
     * Only defers to Mob here; Minecraft's fox takes just one item into its mouth.
     */
    @Override protected void pickUpItem(ServerLevel level, ItemEntity item) { super.pickUpItem(level, item); }
}
