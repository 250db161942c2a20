// Stand-in for Minecraft's net.minecraft.commands.Commands: builds the dispatcher (firing Fabric's
// CommandRegistrationCallback, as Fabric API does) and runs command lines.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.Permissions;

public class Commands {
    public static final Permission LEVEL_GAMEMASTERS = Permissions.COMMANDS_GAMEMASTER;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public enum CommandSelection { DEDICATED }

    public Commands(CommandSelection selection, CommandBuildContext context) {
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, selection);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a command line (a leading '/' is dropped); a syntax error goes to the source as a failure message. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        // Only syntax errors are caught here, so an exception thrown while a command runs
        // propagates to the caller; the game's Commands reports such an exception to the source as
        // a failed command.
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(Permission permission) {
        return source -> source.permissions().hasPermission(permission);
    }
}
