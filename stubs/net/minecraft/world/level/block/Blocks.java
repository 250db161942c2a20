// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: only the blocks better_claim names.
package net.minecraft.world.level.block;

import java.util.Set;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = new Block(MapColor.NONE, Set.of(), FluidState.EMPTY);
    public static final Block OBSIDIAN = new Block(new MapColor(0x191919), Set.of(), FluidState.EMPTY);
    public static final Block STONE = new Block(new MapColor(0x707070), Set.of(), FluidState.EMPTY);
    public static final Block COBBLESTONE = new Block(new MapColor(0x707070), Set.of(), FluidState.EMPTY);
    public static final Block GRASS_BLOCK = new Block(new MapColor(0x7FB238), Set.of(), FluidState.EMPTY);
    public static final Block SHORT_GRASS = new Block(new MapColor(0x007C00), Set.of(), FluidState.EMPTY);
    public static final Block TALL_GRASS = new Block(new MapColor(0x007C00), Set.of(), FluidState.EMPTY);
}
