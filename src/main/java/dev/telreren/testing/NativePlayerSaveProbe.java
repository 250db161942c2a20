package dev.telreren.testing;

import java.util.UUID;
import java.util.function.Consumer;

/** Passes player save notifications to the current observer, if any. */
public final class NativePlayerSaveProbe {
    public static Consumer<UUID> observer;

    public static void saved(UUID playerId) {
        Consumer<UUID> current = observer;
        if (current != null) current.accept(playerId);
    }
}
