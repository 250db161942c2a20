// Stand-in for Minecraft's net.minecraft.world.level.block.EnderChestBlock: better_claim only checks for the type (it has a block entity).
package net.minecraft.world.level.block;

public class EnderChestBlock extends Block implements EntityBlock {
}
