// Stand-in for Minecraft's net.minecraft.world.item.BoneMealItem: the growth steps better_claim hooks (nothing grows here).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class BoneMealItem extends Item {
    public BoneMealItem(String descriptionId) { super(descriptionId); }

    /**
     * Both always false here, so useOn always passes; Minecraft's grow crops or water plants and
     * use up bone meal.
     */
    public static boolean growCrop(ItemStack stack, Level level, BlockPos pos) { return false; }

    public static boolean growWaterPlant(ItemStack stack, Level level, BlockPos pos, Direction direction) { return false; }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        boolean grown = growCrop(context.getItemInHand(), context.getLevel(), context.getClickedPos())
                || growWaterPlant(context.getItemInHand(), context.getLevel(), context.getClickedPos().relative(context.getClickedFace()), context.getClickedFace());
        return grown ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}
