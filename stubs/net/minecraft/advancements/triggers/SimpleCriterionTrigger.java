// Stand-in for Minecraft's net.minecraft.advancements.triggers.SimpleCriterionTrigger: awards the player's listeners
// of this trigger whose condition holds.
package net.minecraft.advancements.triggers;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

/**
 * Awards on the given condition alone, unlike Minecraft, which also checks each instance's player
 * predicate before awarding.
 */
public abstract class SimpleCriterionTrigger<T> implements CriterionTrigger<T> {
    @SuppressWarnings("unchecked")
    protected void trigger(ServerPlayer player, Predicate<T> condition) {
        PlayerAdvancements advancements = player.getAdvancements();
        Map<?, ?> listeners = advancements.getTriggerMapForType(this);
        if (listeners == null || listeners.isEmpty()) return;
        for (Map.Entry<?, ?> listener : List.copyOf(listeners.entrySet()))
            if (condition.test((T) listener.getValue())) advancements.award((PlayerAdvancements.TriggerInstanceKey) listener.getKey());
    }
}
