// Stand-in for Minecraft's net.minecraft.server.level.Ticket: a chunk ticket of a type; one with a timeout expires.
package net.minecraft.server.level;

public class Ticket {
    private final TicketType type;
    private final int radius;
    private long ticksLeft;

    public Ticket(TicketType type, int radius) {
        this.type = type;
        this.radius = radius;
        this.ticksLeft = type.timeout();
    }

    public TicketType getType() { return type; }

    public int radius() { return radius; }

    public void decreaseTicksLeft() { ticksLeft--; }

    public boolean isTimedOut() { return type.timeout() != 0 && ticksLeft < 0; }
}
