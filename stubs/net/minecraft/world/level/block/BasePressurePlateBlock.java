// Stand-in for Minecraft's net.minecraft.world.level.block.BasePressurePlateBlock: counts what stands on a plate.
package net.minecraft.world.level.block;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public abstract class BasePressurePlateBlock extends Block {
    protected static int getEntityCount(Level level, AABB box, Class<? extends Entity> type) {
        return level.getEntitiesOfClass(type, box, EntitySelector.NO_SPECTATORS.and(entity -> !entity.isIgnoringBlockTriggers())).size();
    }
}
