package dev.telreren.performance;

/** Exposes the queue of pending logins. */
public interface QueuedLogins {
    /**
     * Returns the queue that holds logins still waiting to be handled.
     */
    TickWorkQueue telreRen$logins();
}
