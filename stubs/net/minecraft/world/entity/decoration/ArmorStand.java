// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ArmorStand: broken by any damage, without Fabric's
// damage events (as in the game).
package net.minecraft.world.entity.decoration;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class ArmorStand extends LivingEntity {
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        discard();
        return true;
    }
}
