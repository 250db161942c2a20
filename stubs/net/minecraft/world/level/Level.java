// Stand-in for Minecraft's net.minecraft.world.level.Level: only the members better_claim calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    private final ResourceKey<Level> dimension;

    public Level() { this(OVERWORLD); }

    public Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    public ResourceKey<Level> dimension() { return dimension; }

    /**
     * Fixed at -64 for every dimension; Minecraft's takes it from the dimension type, which gives
     * 0 for the nether and the end.
     */
    public int getMinY() { return -64; }

    // The level holds only the blocks, block entities and entities set into it; every other block is air.
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    @Override
    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (state.isAir()) blocks.remove(pos.immutable()); else blocks.put(pos.immutable(), state);
        return true;
    }

    /** The positions of the blocks set into this level. */
    public Set<BlockPos> blockPositions() { return Collections.unmodifiableSet(blocks.keySet()); }

    /**
     * Always true; Minecraft's is false for a chunk that is not loaded.
     */
    public boolean hasChunkAt(BlockPos pos) { return true; }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void addEntity(Entity entity) {
        entity.setLevel(this);
        if (!entities.contains(entity)) entities.add(entity);
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    /**
     * Tests only each entity's position; Minecraft's matches entities whose bounding box
     * intersects the box.
     */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities)
            if (type.isInstance(entity) && box.contains(entity.position()) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        return found;
    }

    /** Walks the ray in small steps; the first set block (or fluid, when asked for) is the hit. */
    public BlockHitResult clip(ClipContext context) {
        // Treats every non-air block as a full cube and ignores the context's block mode;
        // Minecraft's traces exact block and fluid shapes.
        Vec3 from = context.from(), step = context.to().add(from.scale(-1));
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(step.x * step.x + step.y * step.y + step.z * step.z) * 20));
        BlockPos previous = BlockPos.containing(from);
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(step.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(at);
            BlockState state = getBlockState(pos);
            boolean fluid = context.fluid() != ClipContext.Fluid.NONE && !state.getFluidState().isEmpty();
            if (!state.isAir() && (state.getFluidState().isEmpty() || fluid)) {
                Direction face = Direction.UP;
                for (Direction d : Direction.values())
                    if (pos.relative(d).equals(previous)) face = d;
                return new BlockHitResult(at, face, pos, false);
            }
            previous = pos;
        }
        return BlockHitResult.miss(context.to(), Direction.UP, BlockPos.containing(context.to()));
    }
}
