// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command and with which permissions.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final Entity entity;
    private final PermissionSet permissions;

    public CommandSourceStack(Entity entity, PermissionSet permissions) {
        this.entity = entity;
        this.permissions = permissions;
    }

    public Entity getEntity() { return entity; }

    public PermissionSet permissions() { return permissions; }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public void sendFailure(Component message) {
        // Only player sources see the failure here; Minecraft's source also reports it to the
        // console or other command sources.
        if (entity instanceof ServerPlayer player) player.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
