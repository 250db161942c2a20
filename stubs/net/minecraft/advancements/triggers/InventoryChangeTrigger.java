// Stand-in for Minecraft's net.minecraft.advancements.triggers.InventoryChangeTrigger: only the members better_claim calls.
package net.minecraft.advancements.triggers;

import java.util.List;

import net.minecraft.advancements.predicates.ItemPredicate;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class InventoryChangeTrigger extends SimpleCriterionTrigger<InventoryChangeTrigger.TriggerInstance> {
    /** A slot changed; a condition holds when each of its predicates accepts the changed stack (or names no items). */
    public void trigger(ServerPlayer player, Inventory inventory, ItemStack changed) {
        // Several predicates must all accept this one stack, unlike the game.
        trigger(player, instance -> instance.items().stream().allMatch(predicate -> predicate.items()
                .map(items -> items.contains(changed.getItem().builtInRegistryHolder())).orElse(true)));
    }

    public record TriggerInstance(List<ItemPredicate> items) {
    }
}
