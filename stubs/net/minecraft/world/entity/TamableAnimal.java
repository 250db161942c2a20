// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal: its tame state and its owner, who is found while
// online (a player on the server).
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;

public class TamableAnimal extends Animal {
    private boolean tame;
    private EntityReference<LivingEntity> owner;

    public boolean isTame() { return tame; }

    public void setTame(boolean tame, boolean applyTameSideEffects) { this.tame = tame; }

    public void setOwner(LivingEntity owner) { this.owner = owner == null ? null : new EntityReference<>(owner.getUUID()); }

    public EntityReference<LivingEntity> getOwnerReference() { return owner; }

    public LivingEntity getOwner() {
        return owner != null && level() instanceof ServerLevel level ? level.getServer().getPlayerList().getPlayer(owner.uuid()) : null;
    }
}
