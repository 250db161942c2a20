// Stand-in for Minecraft's net.minecraft.server.level.TicketType: only the types better_claim names.
package net.minecraft.server.level;

public class TicketType {
    public static final TicketType PLAYER_SPAWN = new TicketType();
}
