// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignBlockEntity: who may edit it (its text is not kept).
package net.minecraft.world.level.block.entity;

import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.network.FilteredText;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private UUID playerWhoMayEdit;

    public SignBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public UUID getPlayerWhoMayEdit() { return playerWhoMayEdit; }

    public void setAllowedPlayerEditor(UUID player) { playerWhoMayEdit = player; }

    /**
     * Discards the lines and only clears the editor; Minecraft's stores the filtered text on the
     * given side.
     */
    public void updateSignText(Player player, SignTextSlot slot, List<FilteredText> lines) { setAllowedPlayerEditor(null); }

    public ClientboundBlockEntityDataPacket getUpdatePacket() { return new ClientboundBlockEntityDataPacket(getBlockPos()); }
}
