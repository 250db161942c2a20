// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: better_claim only checks for the type.
package net.minecraft.world.item;

public class BlockItem extends Item {
    public BlockItem(String descriptionId) { super(descriptionId); }
}
