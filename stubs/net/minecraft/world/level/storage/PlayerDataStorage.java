// Stand-in for Minecraft's net.minecraft.world.level.storage.PlayerDataStorage.
package net.minecraft.world.level.storage;

public class PlayerDataStorage {
}
