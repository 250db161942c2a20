// Stand-in for Minecraft's net.minecraft.world.level.block.ButtonBlock: better_claim only checks for the type.
package net.minecraft.world.level.block;

public class ButtonBlock extends Block {
}
