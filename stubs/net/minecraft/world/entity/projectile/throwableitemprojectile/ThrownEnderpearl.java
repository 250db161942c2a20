// Stand-in for Minecraft's net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl: teleports its owner.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

public class ThrownEnderpearl extends Projectile {
    protected void onHit(HitResult result) {
        Entity owner = getOwner();
        // No fall damage or endermite here, unlike the game.
        if (owner != null) owner.teleportTo(oldPosition().x, oldPosition().y, oldPosition().z);
        discard();
    }
}
