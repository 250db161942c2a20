// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignBlockEntity: its editor and text (as plain lines).
package net.minecraft.world.level.block.entity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.network.FilteredText;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private final Map<SignTextSlot, List<String>> text = new EnumMap<>(SignTextSlot.class);
    private UUID playerWhoMayEdit;

    public SignBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public UUID getPlayerWhoMayEdit() { return playerWhoMayEdit; }

    public void setAllowedPlayerEditor(UUID player) { playerWhoMayEdit = player; }

    public List<String> getText(SignTextSlot slot) { return text.getOrDefault(slot, List.of()); }

    public void updateSignText(Player player, SignTextSlot slot, List<FilteredText> lines) {
        text.put(slot, lines.stream().map(FilteredText::raw).toList());
        setAllowedPlayerEditor(null);
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() { return new ClientboundBlockEntityDataPacket(getBlockPos()); }
}
