// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ItemFrame: broken by any damage.
package net.minecraft.world.entity.decoration;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;

public class ItemFrame extends HangingEntity {
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        discard();
        return true;
    }
}
