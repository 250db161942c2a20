// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: better_claim only names the type (no members called).
package net.minecraft.resources;

public final class ResourceKey<T> {}
