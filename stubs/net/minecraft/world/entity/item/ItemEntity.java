// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: a dropped stack, picked up on touch.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        setLevel(level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() { return item; }

    public void playerTouch(Player player) {
        // No pickup delay is checked here, unlike the game.
        if (player.getInventory().add(item)) {
            item = ItemStack.EMPTY;
            discard();
        }
    }
}
