// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignTextSlot: the side of a sign.
package net.minecraft.world.level.block.entity;

public enum SignTextSlot {}
