// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a fluid and the tags it is in.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

public record Fluid(Set<TagKey<Fluid>> tags) {
}
