/*
 * Checks whether a living entity resists a damage source: apply clears its hurt cooldowns, deals
 * one point of that damage, records whether health stayed unchanged, then restores the old health.
 * isInvulnerable reads that result and is false until apply runs.
 */
package dev.telreren.testing;

import java.lang.reflect.Field;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

final class ReferenceDamageProbe {
    private final LivingEntity target;
    private final DamageSource source;
    private boolean invulnerable;
    ReferenceDamageProbe(LivingEntity target, DamageSource source, boolean ignored) { this.target = target; this.source = source; }
    void apply() {
        float health = target.getHealth();
        // Zeroing the cooldowns first stops a recent hit from blocking this one.
        target.invulnerableTime = 0;
        target.hurtTime = 0;
        // Clear the player's spawn invulnerability so the probe damage is actually applied.
        if (target instanceof ServerPlayer player) {
            try {
                Field f = ServerPlayer.class
                        .getDeclaredField("spawnInvulnerableTime");
                f.setAccessible(true);
                f.setInt(player, 0);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
        target.hurt(source, 1.0F);
        // For example, health 20 before and 20 after sets true; 19 after sets false.
        invulnerable = target.getHealth() == health;
        target.setHealth(health);
    }
    boolean isInvulnerable() { return invulnerable; }
}
