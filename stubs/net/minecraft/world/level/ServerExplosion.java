// Stand-in for Minecraft's net.minecraft.world.level.ServerExplosion: removes every set block within the radius.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class ServerExplosion {
    private final ServerLevel level;
    private final Vec3 center;
    private final float radius;

    public ServerExplosion(ServerLevel level, Entity source, Vec3 center, float radius) {
        this.level = level;
        this.center = center;
        this.radius = radius;
    }

    public ServerLevel level() { return level; }

    public void explode() { interactWithBlocks(calculateExplodedPositions()); }

    private List<BlockPos> calculateExplodedPositions() {
        List<BlockPos> blocks = new ArrayList<>();
        for (BlockPos pos : level.blockPositions()) {
            double dx = pos.getX() + 0.5 - center.x, dy = pos.getY() + 0.5 - center.y, dz = pos.getZ() + 0.5 - center.z;
            // Every set block whose centre lies within the radius goes; Minecraft casts rays
            // weighed by blast resistance, hurts entities and drops items.
            if (dx * dx + dy * dy + dz * dz <= radius * radius) blocks.add(pos);
        }
        return blocks;
    }

    private void interactWithBlocks(List<BlockPos> blocks) {
        for (BlockPos pos : blocks) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }
}
