// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType: better_claim only names the type.
package net.minecraft.world.damagesource;

public class DamageType {
}
