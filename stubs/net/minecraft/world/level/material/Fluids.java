// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: only the fluid better_claim names.
package net.minecraft.world.level.material;

import java.util.Set;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(Set.of());
}
