// Stand-in for Minecraft's net.minecraft.world.level.block.AbstractFurnaceBlock: better_claim only checks for the type (it has a block entity).
package net.minecraft.world.level.block;

public abstract class AbstractFurnaceBlock extends Block implements EntityBlock {
}
