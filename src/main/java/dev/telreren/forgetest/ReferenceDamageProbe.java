/*
 * Checks whether a living entity takes damage from a source by landing a one-point server hit and
 * comparing health; call apply before isInvulnerable, which reports false until then.
 */
package dev.telreren.forgetest;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

final class ReferenceDamageProbe {
    private final LivingEntity target;
    private final DamageSource source;
    private boolean invulnerable;
    ReferenceDamageProbe(LivingEntity target, DamageSource source, boolean ignored) {
        this.target = target;
        this.source = source;
    }
    void apply() {
        float health = target.getHealth();
        // Clear damage cooldowns so the test hit is not swallowed.
        target.setInvulnerableTime(0);
        target.damageCooldownTime = 0;
        target.hurtServer((ServerLevel) target.level(), source, 1.0F);
        // Health 20.0 before and after the hit means immune.
        invulnerable = target.getHealth() == health;
        // Restores the recorded health.
        target.setHealth(health);
    }
    boolean isInvulnerable() { return invulnerable; }
}
