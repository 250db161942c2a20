// Stand-in for Minecraft's net.minecraft.world.level.block.entity.CrafterBlockEntity: its disabled slots.
package net.minecraft.world.level.block.entity;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class CrafterBlockEntity extends BlockEntity {
    private final Set<Integer> disabled = new HashSet<>();

    public CrafterBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public void setSlotState(int slot, boolean enabled) { if (enabled) disabled.remove(slot); else disabled.add(slot); }

}
