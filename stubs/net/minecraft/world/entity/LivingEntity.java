// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: health, hands and the damage step, which fires
// Fabric's ALLOW_DAMAGE and AFTER_DAMAGE as Fabric API does.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class LivingEntity extends Entity {
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);
    private InteractionHand usedHand;
    private float health = 20.0F;

    public LivingEntity() {}

    public LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    @Override public boolean isAlive() { return super.isAlive() && health > 0; }

    public float getHealth() { return health; }

    public ItemStack getItemInHand(InteractionHand hand) { return hands.getOrDefault(hand, ItemStack.EMPTY); }

    public void setItemInHand(InteractionHand hand, ItemStack stack) { hands.put(hand, stack); }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }

    public void stopUsingItem() { usedHand = null; }

    /** The effect takes hold (the stand-in keeps no effects). */
    public boolean addEffect(MobEffectInstance effect, Entity source) { return true; }

    /** Moves there unless the destination is forbidden; the stand-in has no collision, so it always succeeds. */
    public boolean randomTeleport(double x, double y, double z, boolean particles, TagKey<Block> forbidden) {
        teleportTo(x, y, z);
        return true;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isAlive() || !ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        // Health drops by the raw amount here, while the game first applies armour, resistance and
        // invulnerability ticks.
        health -= amount;
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, amount, false);
        if (health <= 0) die(level, source);
        return true;
    }

    protected void die(ServerLevel level, DamageSource source) {
        dropAllDeathLoot(level, source);
        setRemoved(RemovalReason.KILLED);
    }

    /**
     * Drops nothing here, whereas the game drops the entity's loot and experience.
     */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {}
}
