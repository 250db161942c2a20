package dev.telreren.performance;

import java.util.UUID;

import net.minecraft.world.level.storage.WorldData;

/** Queue for automatic world metadata saves. */
public interface AsyncWorldStorage {
    /**
     * Queues one automatic metadata save of levelData for the given singleplayer UUID.
     */
    void telreRen$saveAutomatic(WorldData levelData, UUID singleplayer);
    void telreRen$drainWorldWrites();
}
