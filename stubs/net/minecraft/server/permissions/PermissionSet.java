// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionSet: what a player or command source may do.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = permission -> false;

    boolean hasPermission(Permission permission);

    /** The permissions of an operator of the given level (0 = none, 4 = owner). */
    static PermissionSet forLevel(int level) { return permission -> level >= permission.level(); }
}
