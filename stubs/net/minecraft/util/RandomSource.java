// Stand-in for Minecraft's net.minecraft.util.RandomSource: better_claim only names the type.
package net.minecraft.util;

public interface RandomSource {
}
