// Stand-in for Minecraft's net.minecraft.world.item.HangingEntityItem: places an item frame or painting on the face.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.context.UseOnContext;

public class HangingEntityItem extends Item {
    public HangingEntityItem(String descriptionId) { super(descriptionId); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        // Always an item frame here; the game picks a frame or a painting by the item.
        HangingEntity entity = new ItemFrame();
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        if (!entity.survives()) return InteractionResult.CONSUME;
        context.getLevel().addEntity(entity);
        context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
