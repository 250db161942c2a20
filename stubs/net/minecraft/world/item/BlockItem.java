// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: used on a block, it places its own block.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, String descriptionId) {
        super(descriptionId);
        this.block = block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }

    public InteractionResult place(BlockPlaceContext context) {
        // Unlike the game, no placement check is made and the stack is not shrunk.
        return placeBlock(context, block.defaultBlockState()) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        return context.getLevel().setBlockAndUpdate(context.getClickedPos(), state);
    }
}
