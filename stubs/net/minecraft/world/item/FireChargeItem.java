// Stand-in for Minecraft's net.minecraft.world.item.FireChargeItem: the use step better_claim hooks (nothing is lit here).
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

public class FireChargeItem extends Item {
    public FireChargeItem(String descriptionId) { super(descriptionId); }

    @Override
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.SUCCESS; }
}
