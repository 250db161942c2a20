// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueOutput: writes into a compound tag.
package net.minecraft.world.level.storage;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput {
    private final CompoundTag output = new CompoundTag();

    /**
     * Ignores both arguments, which Minecraft's uses for errors and registry encoding.
     */
    public static TagValueOutput createWithContext(ProblemReporter reporter, RegistryAccess registries) { return new TagValueOutput(); }

    public CompoundTag buildResult() { return output; }
}
