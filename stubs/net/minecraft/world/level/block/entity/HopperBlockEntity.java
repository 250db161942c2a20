// Stand-in for Minecraft's net.minecraft.world.level.block.entity.HopperBlockEntity: the transfer steps better_claim
// hooks; it keeps no items.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class HopperBlockEntity extends BlockEntity implements Hopper {
    public HopperBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    /**
     * Always false; Minecraft pushes an item into the container the hopper faces.
     */
    private static boolean ejectItems(Level level, BlockPos pos, HopperBlockEntity hopper) { return false; }

    /**
     * Always false; Minecraft pulls items from above.
     */
    public static boolean suckInItems(Level level, Hopper hopper) { return false; }

    // Takes the item entity's stack whole (the stand-in's hoppers keep nothing).
    public static boolean addItem(Container container, ItemEntity item) {
        item.discard();
        return true;
    }

    /** What is left of the stack after moving it into the destination. */
    public static ItemStack addItem(Container source, Container destination, ItemStack stack, Direction side) { return stack; }

    @Override public double getLevelX() { return getBlockPos().getX() + 0.5; }
    @Override public double getLevelY() { return getBlockPos().getY() + 0.5; }
    @Override public double getLevelZ() { return getBlockPos().getZ() + 0.5; }
    @Override public int getContainerSize() { return 0; }
    @Override public ItemStack getItem(int slot) { return ItemStack.EMPTY; }
    @Override public ItemStack removeItemNoUpdate(int slot) { return ItemStack.EMPTY; }
}
