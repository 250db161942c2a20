// Stand-in for Minecraft's net.minecraft.world.InteractionResult: the outcomes better_claim names.
package net.minecraft.world;

public enum InteractionResult { SUCCESS, CONSUME, FAIL, PASS }
