// Stand-in for Minecraft's net.minecraft.tags.BlockTags: only the tags better_claim names.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> LEAVES = new TagKey<>(Identifier.withDefaultNamespace("leaves"));
}
