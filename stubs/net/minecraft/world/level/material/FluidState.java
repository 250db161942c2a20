// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: only the members better_claim calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public record FluidState(Fluid fluid) {
    public static final FluidState EMPTY = new FluidState(null);

    /**
     * Only a null fluid counts, so a state of Fluids.EMPTY is not empty here.
     */
    public boolean isEmpty() { return fluid == null; }

    public boolean is(TagKey<Fluid> tag) { return fluid != null && fluid.tags().contains(tag); }
}
