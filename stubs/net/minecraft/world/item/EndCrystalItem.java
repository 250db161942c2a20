// Stand-in for Minecraft's net.minecraft.world.item.EndCrystalItem: better_claim only checks for the type.
package net.minecraft.world.item;

public class EndCrystalItem extends Item {
    public EndCrystalItem(String descriptionId) { super(descriptionId); }
}
