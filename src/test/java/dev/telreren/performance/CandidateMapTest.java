/*
 * Checks that RecipeCriterionMap, which maps advancement trigger keys to recipe-unlocked trigger
 * instances, keeps its per-recipe candidate answer in step with each way the map changes. Puts,
 * removes and removals through the entry-set iterator are each followed by a check of the
 * candidates for the bread recipe. An instance built on a HolderSet.Named is kept as a candidate
 * even though its list is empty, while an empty HolderSet.Direct is ruled out. An unchanged map
 * answers with the identical cached object.
 */
package dev.telreren.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Set;
import net.minecraft.advancements.triggers.RecipeUnlockedTrigger;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.PlayerAdvancements;
import org.junit.jupiter.api.Test;

class CandidateMapTest {
    @Test
    void candidatesFollowEveryChangeOfTheMap() {
        var map = new RecipeCriterionMap();
        ResourceKey<net.minecraft.world.item.crafting.Recipe<?>> recipe = ResourceKey.create(
                ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("recipe")), Identifier.withDefaultNamespace("bread"));
        var tagged = new RecipeUnlockedTrigger.TriggerInstance(new HolderSet.Named<>(List.of()));
        var listed = new RecipeUnlockedTrigger.TriggerInstance(new HolderSet.Direct<>(List.of()));
        var first = new PlayerAdvancements.TriggerInstanceKey();
        var second = new PlayerAdvancements.TriggerInstanceKey();
        var third = new PlayerAdvancements.TriggerInstanceKey();

        map.put(first, tagged);
        map.put(second, listed);
        assertEquals(Set.of(first), map.candidates(recipe).keySet(), "a recipe list without the recipe is no candidate");
        // Same instance, not merely equal contents, so the second call did no new work.
        assertSame(map.candidates(recipe), map.candidates(recipe), "unchanged maps answer from the cache");

        map.put(third, tagged);
        assertEquals(Set.of(first, third), map.candidates(recipe).keySet());
        map.remove(first);
        assertEquals(Set.of(third), map.candidates(recipe).keySet());
        // A removal through the entry-set iterator bypasses remove, so the cache must notice it as
        // well.
        var entries = map.entrySet().iterator();
        while (entries.hasNext()) if (entries.next().getKey() == third) entries.remove();
        assertEquals(Set.of(), map.candidates(recipe).keySet());
        // Only the listed instance under the second key is left.
        assertEquals(1, map.size());
    }
}
