/*
 * Overrides the mob-griefing game rule to false when the current griefing source entity stands
 * where its claim forbids mob griefing. The source comes from the mob-griefing context, so the
 * override applies only while that context has an entity set.
 */
package dev.telreren.mixin;

import dev.telreren.claim.ClaimRule;
import dev.telreren.protection.ClaimMobGriefContext;
import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRules.class)
abstract class MobGriefGameRuleMixin {
    @Inject(method = "get", at = @At("RETURN"), cancellable = true)
    private <T> void telreRen$mobGrief(GameRule<T> rule, CallbackInfoReturnable<T> cir) {
        // Only a true mob-griefing result is examined; other rules and an already false value pass
        // through unchanged.
        if (rule != GameRules.MOB_GRIEFING || !Boolean.TRUE.equals(cir.getReturnValue())) return;
        Entity source = ClaimMobGriefContext.source();
        // The unchecked cast holds because the rule here is the boolean mob-griefing rule.
        if (source != null && !ClaimProtectionHooks.rule(source.level(), source.blockPosition(), ClaimRule.MOB_GRIEFING)) cir.setReturnValue((T) Boolean.FALSE);
    }
}
