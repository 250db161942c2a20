// Stand-in for Minecraft's net.minecraft.server.level.Ticket: a chunk ticket of a type.
package net.minecraft.server.level;

public class Ticket {
    private final TicketType type;

    public Ticket(TicketType type) { this.type = type; }

    public TicketType getType() { return type; }
}
