// Stand-in for Minecraft's net.minecraft.server.level.TicketType: only the types better_claim names.
package net.minecraft.server.level;

public class TicketType {
    public static final TicketType PLAYER_SPAWN = new TicketType(20L, 0);
    private final long timeout;

    public TicketType() { this(0L, 0); }

    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
    }

    public long timeout() { return timeout; }
}
