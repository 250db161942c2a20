// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.VehicleEntity: broken by any damage.
package net.minecraft.world.entity.vehicle;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class VehicleEntity extends Entity {
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Breaks at once here; the game adds up damage first.
        discard();
        return true;
    }
}
