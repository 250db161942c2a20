// Stand-in for Minecraft's net.minecraft.world.level.block.CaveVines: better_claim only checks for the type.
package net.minecraft.world.level.block;

public interface CaveVines {
}
