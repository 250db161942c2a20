// Stand-in for Minecraft's net.minecraft.advancements.predicates.ItemPredicate: only the members better_claim calls.
package net.minecraft.advancements.predicates;

import java.util.Optional;

import net.minecraft.core.HolderSet;
import net.minecraft.world.item.Item;

public record ItemPredicate(Optional<HolderSet<Item>> items) {
}
