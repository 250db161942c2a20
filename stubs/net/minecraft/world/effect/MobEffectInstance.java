// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance: an effect applied for a while.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this.effect = effect;
    }

    public Holder<MobEffect> getEffect() { return effect; }
}
