// Stand-in for Minecraft's net.minecraft.server.level.ChunkHolder: only the members better_claim calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class ChunkHolder {
    private final ChunkPos pos;

    public ChunkHolder(ChunkPos pos) { this.pos = pos; }

    public ChunkPos getPos() { return pos; }

    // A loaded chunk is in use.
    public boolean wasAccessibleSinceLastSave() { return true; }
}
