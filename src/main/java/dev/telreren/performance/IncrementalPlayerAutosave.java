package dev.telreren.performance;

/** Spreads ordinary player autosaves across ticks. */
public interface IncrementalPlayerAutosave {
    void telreRen$queueAutosave();
    /**
     * Runs a share of the queued autosaves, so call it once per tick.
     */
    void telreRen$tickAutosave();
    int telreRen$pendingAutosaves();
}
