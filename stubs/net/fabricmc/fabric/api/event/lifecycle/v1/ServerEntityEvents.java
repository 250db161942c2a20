// Stand-in for Fabric API's ServerEntityEvents: an entity about to be added to a level (any false keeps it out), and added.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;

public final class ServerEntityEvents {
    public static final Event<AllowLoad> ALLOW_LOAD = EventFactory.createArrayBacked(AllowLoad.class,
            ls -> (entity, level, reason, loadedFromDisk) -> {
                for (AllowLoad l : ls) if (!l.allowLoad(entity, level, reason, loadedFromDisk)) return false;
                return true;
            });
    public static final Event<Load> ENTITY_LOAD = EventFactory.createArrayBacked(Load.class,
            ls -> (entity, level) -> { for (Load l : ls) l.onLoad(entity, level); });

    @FunctionalInterface public interface AllowLoad {
        boolean allowLoad(Entity entity, ServerLevel level, EntitySpawnReason reason, boolean loadedFromDisk);
    }

    @FunctionalInterface public interface Load { void onLoad(Entity entity, ServerLevel level); }
}
