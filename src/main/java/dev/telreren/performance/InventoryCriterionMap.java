/*
 * Supplies the superclass with a test that rules out inventory criteria which cannot match a given
 * item, and builds the lookup context from an item and its holder's tags object. A criterion is
 * excluded only when its item list is a known immutable list with exactly one predicate naming a
 * direct or named item set that lacks the item.
 */
package dev.telreren.performance;

import com.google.common.collect.ImmutableList;

import dev.telreren.mixin.HolderTagsAccessor;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.advancements.predicates.ItemPredicate;
import net.minecraft.advancements.triggers.InventoryChangeTrigger;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.item.Item;

/** Inventory criteria keyed by Item with tag-only criteria retained. */
public final class InventoryCriterionMap extends CandidateMap<PlayerAdvancements.TriggerInstanceKey, InventoryChangeTrigger.TriggerInstance, InventoryCriterionMap.Context> {
    /**
     * Classes of the JDK's List.of results, captured so the filter can recognise those lists by
     * exact class.
     */
    private static final Class<?> JAVA_SMALL_IMMUTABLE_LIST = List.of(1).getClass();
    private static final Class<?> JAVA_IMMUTABLE_LIST = List.of(1, 2, 3).getClass();

    public InventoryCriterionMap() { super(16, InventoryCriterionMap::possible); }

    public Map<PlayerAdvancements.TriggerInstanceKey, InventoryChangeTrigger.TriggerInstance> forItem(Item item) {
        // A null item gives a null tags object, and possible then excludes every criterion it can
        // narrow.
        Object tags = item == null ? null : ((HolderTagsAccessor) item.builtInRegistryHolder()).telreRen$tags();
        return candidates(new Context(item, tags));
    }

    private static boolean possible(InventoryChangeTrigger.TriggerInstance condition, Context context) {
        Item item = context.item();
        List<ItemPredicate> items = condition.items();
        // Lists that are not known to be immutable are always treated as possible matches.
        if (!(items instanceof ImmutableList<?>) && items.getClass() != JAVA_SMALL_IMMUTABLE_LIST && items.getClass() != JAVA_IMMUTABLE_LIST) return true;
        if (items.size() != 1) return true;
        if (item == null) return false;
        Optional<HolderSet<Item>> holders = items.getFirst().items();
        if (holders.isEmpty()) return true;
        HolderSet<Item> set = holders.get();
        // && binds tighter than ||, so any other kind of set is kept. For example, a direct set
        // holding only diamond rules out the criterion when the item is iron.
        return !(set instanceof HolderSet.Direct<Item>) && set.getClass() != HolderSet.Named.class
                || set.contains(item.builtInRegistryHolder());
    }

    /**
     * Equality and hash use the object identity of both fields, so two contexts are equal only for
     * the same item instance with the same tags object.
     */
    public record Context(Item item, Object tags) {
        @Override
        public boolean equals(Object other) {
            return other instanceof Context c && item == c.item && tags == c.tags;
        }
        @Override
        public int hashCode() {
            return 31 * System.identityHashCode(item) + System.identityHashCode(tags);
        }
    }
}
