package dev.telreren.performance;

import net.minecraft.server.level.ServerLevel;

/** Carries regular-autosave intent into chunk saving. */
public interface WorldAutosaveContext {
    /**
     * Whether chunk saving in this level belongs to a regular autosave.
     */
    boolean telreRen$takeAutomaticChunkSave(ServerLevel level);
}
