// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: only the blocks better_claim names, registered by id.
package net.minecraft.world.level.block;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", new Block(MapColor.NONE, Set.of(), FluidState.EMPTY));
    public static final Block OBSIDIAN = register("obsidian", new Block(new MapColor(0x191919), Set.of(), FluidState.EMPTY));
    public static final Block STONE = register("stone", new Block(new MapColor(0x707070), Set.of(), FluidState.EMPTY));
    public static final Block COBBLESTONE = register("cobblestone", new Block(new MapColor(0x707070), Set.of(), FluidState.EMPTY));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(new MapColor(0x7FB238), Set.of(), FluidState.EMPTY));
    public static final Block SHORT_GRASS = register("short_grass", new Block(new MapColor(0x007C00), Set.of(), FluidState.EMPTY));
    public static final Block TALL_GRASS = register("tall_grass", new Block(new MapColor(0x007C00), Set.of(), FluidState.EMPTY));

    private static Block register(String path, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(path), block);
    }
}
