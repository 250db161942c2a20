// Stand-in for Minecraft's net.minecraft.world.phys.HitResult: only the kinds of hit better_claim names.
package net.minecraft.world.phys;

public abstract class HitResult {
    public enum Type { MISS, BLOCK }
}
