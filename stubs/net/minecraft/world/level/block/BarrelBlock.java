// Stand-in for Minecraft's net.minecraft.world.level.block.BarrelBlock: better_claim only checks for the type (it has a block entity).
package net.minecraft.world.level.block;

public class BarrelBlock extends Block implements EntityBlock {
}
