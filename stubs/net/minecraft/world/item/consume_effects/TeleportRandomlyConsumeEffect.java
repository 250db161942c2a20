// Stand-in for Minecraft's net.minecraft.world.item.consume_effects.TeleportRandomlyConsumeEffect: chorus fruit's hop.
package net.minecraft.world.item.consume_effects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public record TeleportRandomlyConsumeEffect(float diameter) {
    /** Tries one random spot within the diameter around the user. */
    public boolean apply(Level level, ItemStack stack, LivingEntity user) {
        double x = user.position().x + (Math.random() - 0.5) * diameter;
        double y = user.position().y;
        double z = user.position().z + (Math.random() - 0.5) * diameter;
        return user.randomTeleport(x, y, z, true, null);
    }
}
