// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements: better_claim only names the types.
package net.minecraft.server;

public class PlayerAdvancements {
    public static final class TriggerInstanceKey {
    }
}
