// Stand-in for Minecraft's net.minecraft.util.Prediction: better_claim only names the type.
package net.minecraft.util;

public enum Prediction { NONE }
