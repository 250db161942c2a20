// Stand-in for Minecraft's net.minecraft.world.entity.InsideBlockEffectApplier: better_claim only names the type.
package net.minecraft.world.entity;

public interface InsideBlockEffectApplier {
}
