// Stand-in for Minecraft's net.minecraft.server.level.ClientInformation: only the members better_claim calls.
package net.minecraft.server.level;

public record ClientInformation(String language) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us"); }
}
