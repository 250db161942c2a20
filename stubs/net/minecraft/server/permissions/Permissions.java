// Stand-in for Minecraft's net.minecraft.server.permissions.Permissions: only the permission better_claim checks.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission(2);
}
