// Stand-in for Minecraft's net.minecraft.world.level.block.DispenserBlock: its facing and the dispense step that better_claim wraps.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;

public class DispenserBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);

    // Drops the first stack of its container in front (Minecraft picks a random slot and the item's behaviour).
    protected void dispenseFrom(ServerLevel level, BlockState state, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof Container container)) return;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.removeItemNoUpdate(slot);
            if (stack.isEmpty()) continue;
            Vec3 front = Vec3.atCenterOf(pos.relative(state.getValue(FACING)));
            level.addEntity(new ItemEntity(level, front.x, front.y, front.z, stack));
            return;
        }
    }
}
