// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: only the members better_claim calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;

public class Player extends Entity {
    private final Inventory inventory = new Inventory();

    public Inventory getInventory() { return inventory; }
}
