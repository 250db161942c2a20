// Stand-in for Minecraft's net.minecraft.core.BlockPos: only the members better_claim calls.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** Integer block coordinates; equal when the coordinates are equal (mutable or not). */
public class BlockPos {
    private int x, y, z;

    public BlockPos(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public static BlockPos containing(Vec3 v) { return new BlockPos((int) Math.floor(v.x), (int) Math.floor(v.y), (int) Math.floor(v.z)); }

    public static BlockPos containing(double x, double y, double z) { return containing(new Vec3(x, y, z)); }

    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    public BlockPos relative(Direction direction) { return relative(direction, 1); }
    public BlockPos relative(Direction d, int distance) { return offset(d.getStepX() * distance, d.getStepY() * distance, d.getStepZ() * distance); }
    public BlockPos above() { return relative(Direction.UP); }
    public BlockPos below() { return relative(Direction.DOWN); }
    public BlockPos immutable() { return this instanceof MutableBlockPos ? new BlockPos(x, y, z) : this; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public String toShortString() { return x + ", " + y + ", " + z; }

    @Override public boolean equals(Object o) { return o instanceof BlockPos p && x == p.x && y == p.y && z == p.z; }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }
        public MutableBlockPos set(int x, int y, int z) { ((BlockPos) this).x = x; ((BlockPos) this).y = y; ((BlockPos) this).z = z; return this; }
        public MutableBlockPos setY(int y) { ((BlockPos) this).y = y; return this; }
    }
}
