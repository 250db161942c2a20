// Stand-in for Fabric API's PlayerBlockBreakEvents: a break goes ahead unless a BEFORE listener says false; AFTER hears
// of each break.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Has no CANCELED event, unlike Fabric's class, which fires CANCELED when a BEFORE listener stops
 * a break.
 */
public final class PlayerBlockBreakEvents {
    public static final Event<Before> BEFORE = EventFactory.createArrayBacked(Before.class,
            ls -> (level, player, pos, state, blockEntity) -> {
                for (Before l : ls) if (!l.beforeBlockBreak(level, player, pos, state, blockEntity)) return false;
                return true;
            });

    public static final Event<After> AFTER = EventFactory.createArrayBacked(After.class,
            ls -> (level, player, pos, state, blockEntity) -> {
                for (After l : ls) l.afterBlockBreak(level, player, pos, state, blockEntity);
            });

    @FunctionalInterface public interface Before {
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }

    @FunctionalInterface public interface After {
        void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
