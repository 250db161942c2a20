// Stand-in for Minecraft's net.minecraft.server.level.TicketType: only the types better_claim names.
package net.minecraft.server.level;

public class TicketType {
    public static final TicketType PLAYER_SPAWN = new TicketType(20L, 0);
    private final long timeout;
    private final int flags;

    public TicketType() { this(0L, 0); }

    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
        this.flags = flags;
    }

    public long timeout() { return timeout; }

    public int flags() { return flags; }
}
