// Stand-in for Minecraft's net.minecraft.advancements.triggers.InventoryChangeTrigger: only the members better_claim calls.
package net.minecraft.advancements.triggers;

import java.util.List;

import net.minecraft.advancements.predicates.ItemPredicate;

public class InventoryChangeTrigger extends SimpleCriterionTrigger<InventoryChangeTrigger.TriggerInstance> {
    public record TriggerInstance(List<ItemPredicate> items) {
    }
}
