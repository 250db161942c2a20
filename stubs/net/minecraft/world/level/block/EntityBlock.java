// Stand-in for Minecraft's net.minecraft.world.level.block.EntityBlock: a block that has a block entity.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
