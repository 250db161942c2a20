// Stand-in for Minecraft's net.minecraft.world.entity.decoration.HangingEntity.
package net.minecraft.world.entity.decoration;

public class HangingEntity extends BlockAttachedEntity {
    // The stand-in has no walls to check.
    public boolean survives() { return true; }
}
