// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal: tame state and the owner (a player, found while online).
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;

public class TamableAnimal extends Animal {
    private EntityReference<LivingEntity> owner;

    public boolean isTame() { return owner != null; }

    public void tame(Player player) { owner = new EntityReference<>(player.getUUID()); }

    public EntityReference<LivingEntity> getOwnerReference() { return owner; }

    public LivingEntity getOwner() {
        return owner != null && level() instanceof ServerLevel level ? level.getServer().getPlayerList().getPlayer(owner.getUUID()) : null;
    }
}
