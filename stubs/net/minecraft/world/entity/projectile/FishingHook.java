// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FishingHook: the hook and what it caught.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;

public class FishingHook extends Projectile {
    private Entity hookedIn;

    public Entity getHookedIn() { return hookedIn; }

    protected void onHitEntity(EntityHitResult hit) { hookedIn = hit.getEntity(); }

    /** Reels in; the damage to the rod. */
    public int retrieve(ItemStack rod) {
        int damage = hookedIn != null ? 5 : 0;
        hookedIn = null;
        discard();
        return damage;
    }
}
