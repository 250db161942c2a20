// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EndCrystal: broken by any damage.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class EndCrystal extends Entity {
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Removed without the explosion the game causes.
        discard();
        return true;
    }
}
