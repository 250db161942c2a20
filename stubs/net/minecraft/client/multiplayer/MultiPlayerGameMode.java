// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: there is no world simulation, so actions do nothing.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    /**
     * This always gives PASS here, while Minecraft sends the use packet and returns its result.
     */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }

    public boolean startDestroyBlock(BlockPos pos, Direction face) { return false; }

    public boolean continueDestroyBlock(BlockPos pos, Direction face) { return false; }

    public void stopDestroyBlock() {}

    public void attack(Player player, Entity target) {}
}
