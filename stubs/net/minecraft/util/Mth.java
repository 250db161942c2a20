// Stand-in for Minecraft's net.minecraft.util.Mth: only the members better_claim calls.
package net.minecraft.util;

public final class Mth {
    public static int floor(double value) { return (int) Math.floor(value); }
}
