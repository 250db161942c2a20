// Stand-in for Minecraft's net.minecraft.world.level.block.CropBlock: better_claim only checks for the type.
package net.minecraft.world.level.block;

public class CropBlock extends Block {
}
