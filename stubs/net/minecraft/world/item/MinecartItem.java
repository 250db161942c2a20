// Stand-in for Minecraft's net.minecraft.world.item.MinecartItem: better_claim only checks for the type.
package net.minecraft.world.item;

public class MinecartItem extends Item {
    public MinecartItem(String descriptionId) { super(descriptionId); }
}
