/*
 * Queues a chest block event at a block whose chunk is not loaded, then reads ServerLevel's
 * private queue by reflection. It checks that the event stays queued without generating terrain.
 * Once the chunk is force-loaded and the chest is placed, it checks that the queued event is
 * removed. The forced flag is cleared in a finally block.
 */
package dev.telreren.forgetest;

import java.lang.reflect.Field;
import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockEventData;
import net.minecraft.world.level.block.Blocks;

/** A deferred block event must be dropped only after its location becomes valid. */
final class ClaimBlockEventTest {
    static void run(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // Block 16000 lies in chunk 16000 / 16 = 1000 on both axes, which is the chunk every
        // getChunkNow and setChunkForced call here uses.
        BlockPos pos = new BlockPos(16000, 100, 16000);
        h.assertTrue(level.getChunkSource().getChunkNow(1000, 1000) == null,
                Component.literal("Block event fixture starts unloaded"));
        level.blockEvent(pos, Blocks.CHEST, 1, 0);
        h.runAfterDelay(2L, () -> {
            h.assertTrue(contains(h, pos), Component.literal("An unloaded block event stays queued"));
            h.assertTrue(level.getChunkSource().getChunkNow(1000, 1000) == null,
                    Component.literal("An event alone does not generate terrain"));
            // Force-loading makes the chunk present. Placing the chest gives the queued event a
            // block of the same type at its position.
            level.setChunkForced(1000, 1000, true);
            level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
            h.runAfterDelay(4L, () -> {
                try {
                    h.assertTrue(level.getChunkSource().getChunkNow(1000, 1000) != null,
                            Component.literal("Fixture terrain ready"));
                    h.assertTrue(!contains(h, pos), Component.literal(
                            "A deferred block event is consumed once its chunk is ready"));
                    // Success is reported only after both checks in this callback pass.
                    ReferenceSystemResults.succeed(h, "blockEvents");
                } finally { level.setChunkForced(1000, 1000, false); }
            });
        });
    }

    private static boolean contains(GameTestHelper h, BlockPos pos) {
        try {
            // Reads the private blockEvents field. Any reflection failure becomes an
            // IllegalStateException, which fails the test.
            Field field = ServerLevel.class.getDeclaredField("blockEvents");
            field.setAccessible(true);
            Collection<?> events = (Collection<?>) field.get(h.getLevel());
            return events.stream().anyMatch(e -> ((BlockEventData) e).pos().equals(pos));
        } catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
    }
}
