// Stand-in for Minecraft's net.minecraft.world.level.block.StemBlock: better_claim only checks for the type.
package net.minecraft.world.level.block;

public class StemBlock extends Block {
}
