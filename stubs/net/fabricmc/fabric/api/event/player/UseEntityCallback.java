// Stand-in for Fabric API's UseEntityCallback: the first listener answering other than PASS decides.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

@FunctionalInterface
public interface UseEntityCallback {
    Event<UseEntityCallback> EVENT = EventFactory.createArrayBacked(UseEntityCallback.class, ls -> (player, level, hand, entity, hit) -> {
        for (UseEntityCallback l : ls) {
            InteractionResult result = l.interact(player, level, hand, entity, hit);
            if (result != InteractionResult.PASS) return result;
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level level, InteractionHand hand, Entity entity, EntityHitResult hit);
}
