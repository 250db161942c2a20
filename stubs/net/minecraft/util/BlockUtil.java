// Stand-in for Minecraft's net.minecraft.util.BlockUtil: only the nested type better_claim names.
package net.minecraft.util;

import net.minecraft.core.BlockPos;

public final class BlockUtil {
    public record FoundRectangle(BlockPos minCorner) {}
}
