// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData.
package net.minecraft.world.level.storage;

public interface WorldData {
}
