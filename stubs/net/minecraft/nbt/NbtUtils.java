// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils: only the members better_claim calls.
package net.minecraft.nbt;

public final class NbtUtils {
    /** The stand-in's own data version number. */
    private static final int DATA_VERSION = 4800;

    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        tag.put("DataVersion", new IntTag(DATA_VERSION));
        return tag;
    }
}
