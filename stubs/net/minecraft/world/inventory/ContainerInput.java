// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerInput: the kinds of menu clicks.
package net.minecraft.world.inventory;

public enum ContainerInput { PICKUP, SWAP, THROW }
