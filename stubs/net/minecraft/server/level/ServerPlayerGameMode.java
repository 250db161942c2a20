// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: using an item on a block fires Fabric's
// UseBlockCallback (as Fabric API does), then opens the block's menu if it has one.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    public ServerPlayerGameMode(ServerPlayer player) {}

    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
        if (result != InteractionResult.PASS) return result;
        BlockPos pos = hit.getBlockPos();
        MenuProvider menu = player.isSecondaryUseActive() && !stack.isEmpty() ? null : level.getBlockState(pos).getMenuProvider(level, pos);
        if (menu != null) {
            player.openMenu(menu);
            return InteractionResult.SUCCESS;
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(level, player, hand, stack, hit));
    }
}
