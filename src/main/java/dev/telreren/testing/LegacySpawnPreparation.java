package dev.telreren.testing;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.class_1923;
import net.minecraft.class_2806;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;

/**
 * Holds a ticket on the player's chunk and waits until that chunk is fully
 * loaded; the ticket is released on close.
 */
final class LegacySpawnPreparation implements AutoCloseable {
    private static final class_3230<UUID> TYPE = class_3230.method_14291(
            "better_claim_reference_home", Comparator.comparing(UUID::toString));

    private final class_3218 level;
    private final UUID id;
    private final class_1923 pos;
    private CompletableFuture<?> ready;

    LegacySpawnPreparation(class_3222 player) {
        this.level = player.method_51469();
        this.id = player.method_5667();
        this.pos = player.method_31476();
    }

    // The callback is not used.
    void start(Consumer<Object> unused) {
        level.method_14178().method_17297(TYPE, pos, 2, id);
        try {
            Method method = class_3215.class.getDeclaredMethod(
                    "getChunkFutureMainThread", int.class, int.class, class_2806.class, boolean.class);
            method.setAccessible(true);
            ready = (CompletableFuture<?>) method.invoke(level.method_14178(),
                    pos.field_9181, pos.field_9180, class_2806.field_12803, true);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    // Ready once the chunk future completed normally and the full chunk is loaded.
    boolean tick() {
        return ready.isDone() && !ready.isCompletedExceptionally()
                && level.method_14178().method_21730(pos.field_9181, pos.field_9180) != null;
    }

    // Nothing to refresh; the ticket stays until close.
    void keepAlive() {}

    @Override
    public void close() {
        level.method_14178().method_17300(TYPE, pos, 2, id);
    }
}
