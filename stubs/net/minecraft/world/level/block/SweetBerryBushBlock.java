// Stand-in for Minecraft's net.minecraft.world.level.block.SweetBerryBushBlock: better_claim only checks for the type.
package net.minecraft.world.level.block;

public class SweetBerryBushBlock extends Block {
}
