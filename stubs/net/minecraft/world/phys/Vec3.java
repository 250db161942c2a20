// Stand-in for Minecraft's net.minecraft.world.phys.Vec3: only the members better_claim calls.
package net.minecraft.world.phys;

public final class Vec3 {
    public final double x, y, z;

    public Vec3(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
}
