// Stand-in for Minecraft's net.minecraft.world.item.FlintAndSteelItem: the use step better_claim hooks (nothing is lit here).
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(String descriptionId) { super(descriptionId); }

    @Override
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.SUCCESS; }
}
