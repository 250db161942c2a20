/*
 * Declares the hooks an implementing class provides to drain, flush and close queued player-file
 * writes, count them, check or flush one player, checkpoint a player, and queue JSON text for a
 * path.
 */
package dev.telreren.performance;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Ordered queue for player file writes. */
public interface AsyncPlayerStorage {
    void telreRen$drainWrites();
    void telreRen$flushWrites();
    void telreRen$closeWrites();
    int telreRen$pendingWrites();
    boolean telreRen$playerFilesReady(UUID playerId);
    void telreRen$flushPlayer(UUID playerId);
    void telreRen$checkpointPlayer(ServerPlayer player);
    boolean telreRen$queueJson(UUID playerId, Path target, String json);
}
