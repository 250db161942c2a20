package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.telreren.protection.ClaimMobGriefContext;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/** While a mob (or a mob's projectile) ticks, the mob griefing game rule answers for the claim it is in. */
@Mixin(ServerLevel.class)
abstract class MobGriefTickMixin {
    @WrapMethod(method = "tickNonPassenger")
    private void telreRen$tick(Entity entity, Operation<Void> original) {
        Entity previous = ClaimMobGriefContext.enter(entity);
        try {
            original.call(entity);
        } finally {
            ClaimMobGriefContext.exit(previous);
        }
    }
}
