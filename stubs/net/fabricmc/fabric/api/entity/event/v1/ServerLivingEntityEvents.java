// Stand-in for Fabric API's ServerLivingEntityEvents: damage is allowed unless a listener says false; after-damage notices.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    public static final Event<AllowDamage> ALLOW_DAMAGE = EventFactory.createArrayBacked(AllowDamage.class,
            ls -> (entity, source, amount) -> {
                for (AllowDamage l : ls) if (!l.allowDamage(entity, source, amount)) return false;
                return true;
            });
    public static final Event<AfterDamage> AFTER_DAMAGE = EventFactory.createArrayBacked(AfterDamage.class,
            ls -> (entity, source, base, taken, blocked) -> { for (AfterDamage l : ls) l.afterDamage(entity, source, base, taken, blocked); });

    @FunctionalInterface public interface AllowDamage { boolean allowDamage(LivingEntity entity, DamageSource source, float amount); }

    @FunctionalInterface public interface AfterDamage {
        void afterDamage(LivingEntity entity, DamageSource source, float baseDamageTaken, float damageTaken, boolean blocked);
    }
}
