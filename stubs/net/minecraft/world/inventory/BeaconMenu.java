// Stand-in for Minecraft's net.minecraft.world.inventory.BeaconMenu: the payment slot (the chosen effects are not kept).
package net.minecraft.world.inventory;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class BeaconMenu extends AbstractContainerMenu {
    public BeaconMenu(int containerId) {
        super(containerId);
        slots.add(new Slot());
    }

    /** Takes the payment; false without a payment. */
    public boolean updateEffects(Optional<Holder<MobEffect>> primary, Optional<Holder<MobEffect>> secondary) {
        if (getSlot(0).getItem().isEmpty()) return false;
        getSlot(0).getItem().shrink(1);
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (!getSlot(0).getItem().isEmpty() && !player.getInventory().add(getSlot(0).getItem())) player.drop(getSlot(0).getItem(), false);
        getSlot(0).set(ItemStack.EMPTY);
    }
}
