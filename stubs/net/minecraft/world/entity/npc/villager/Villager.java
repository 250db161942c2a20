// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.Villager: the pickup step better_claim hooks.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;

public class Villager extends AbstractVillager {
    /**
     * Only defers to Mob here; Minecraft's villager puts the item in its inventory.
     */
    @Override protected void pickUpItem(ServerLevel level, ItemEntity item) { super.pickUpItem(level, item); }
}
