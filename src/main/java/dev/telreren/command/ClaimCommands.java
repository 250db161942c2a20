/*
 * Builds the Brigadier tree under /telreren and hands most input to ClaimConsole. Each root word
 * in ClaimConsole.ROOTS becomes a literal that forwards its raw text to ClaimConsole.execute, and
 * tab completion asks ClaimConsole.suggestions. The rent subtree comes from ClaimRentCommands.
 * accept and decline take an invitation UUID and pass the answer to the claim sharing service,
 * offering a clickable retry for some failures. The whole tree is registered on the dispatcher
 * only at the end of register, after every child has been attached.
 */
package dev.telreren.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimSharing;
import dev.telreren.server.ClaimConsole;
import dev.telreren.server.ClaimMessages;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class ClaimCommands {
    private ClaimCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // With no further words, the console runs with an empty request.
        var root = Commands.literal("telreren").executes(context ->
            ClaimConsole.execute(context.getSource().getPlayerOrException(), "")
        );
        for (String command : ClaimConsole.ROOTS) {
            // A node has two routes. The bare literal sends only the root word. The greedy
            // "arguments" child sends the root, one space and the rest of the line, so "/telreren
            // x a b" reaches the console as "x a b".
            var node = Commands.literal(command)
                .executes(context -> ClaimConsole.execute(context.getSource().getPlayerOrException(), command))
                .then(Commands.argument("arguments", StringArgumentType.greedyString())
                    .suggests((context, builder) -> suggest(context, builder, command + " "))
                    .executes(context -> ClaimConsole.execute(
                        context.getSource().getPlayerOrException(),
                        command + " " + StringArgumentType.getString(context, "arguments")
                    )));
            // Brigadier's then() builds the child when it is attached, so this requirement has to
            // be set before root.then(node) or it would not take effect.
            if (command.equals("admin") || command.equals("server")) {
                node.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
            }
            root.then(node);
        }
        root.then(ClaimRentCommands.node());
        // accept and decline share one handler, and the action word alone decides the boolean
        // passed to answer.
        for (String action : List.of("accept", "decline")) {
            root.then(Commands.literal(action)
                .then(Commands.argument("invitation", UuidArgument.uuid()).executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    ClaimSharing sharing = ClaimManager.get(player.level().getServer()).sharing();
                    UUID token = UuidArgument.getUuid(ctx, "invitation");
                    String status = sharing.answer(player, token, action.equals("accept"));
                    // For these three statuses the failure message is followed by an underlined
                    // link that runs the accept command again with the same token, so the player
                    // can retry once the condition changes.
                    if (status.equals("invite_admin_offline")
                        || status.equals("sharing_limit")
                        || status.equals("policy_too_large")) {
                        String acceptCommand = "/telreren accept " + token;
                        MutableComponent retry = ClaimMessages.text(player, "better_claim.sharing.accept")
                            .copy()
                            .withStyle(style -> style.withUnderlined(true)
                                .withClickEvent(new ClickEvent.RunCommand(acceptCommand)));
                        player.sendSystemMessage(ClaimMessages.text(player, "better_claim.message." + status)
                            .copy()
                            .append(" ")
                            .append(retry));
                    } else {
                        ClaimMessages.status(player, status);
                    }
                    // The command reports success (1) only when the invitation was actually
                    // accepted or declined.
                    return status.equals("invite_accepted") || status.equals("invite_declined") ? 1 : 0;
                })));
        }
        dispatcher.register(root);
    }

    /**
     * command is the root plus a trailing space. The full request is rebuilt to query the console,
     * but only the last word is completed. Example: command "x " and remaining "add fo" give
     * request "x add fo" with its last space at 5. The offset is start + 5 + 1 - 2 = start + 4,
     * which points at "fo", and the prefix is "fo".
     */
    private static CompletableFuture<Suggestions> suggest(
        CommandContext<CommandSourceStack> context,
        SuggestionsBuilder builder,
        String command
    ) {
        ServerPlayer player = context.getSource().getPlayer();
        String request = command + builder.getRemaining();
        int space = request.lastIndexOf(' ');
        SuggestionsBuilder offset = builder.createOffset(builder.getStart() + space + 1 - command.length());
        String prefix = request.substring(space + 1).toLowerCase(Locale.ROOT);
        // A source without a player gets an empty suggestion list rather than an error.
        if (player != null) {
            for (String option : ClaimConsole.suggestions(player, request)) {
                if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    offset.suggest(option);
                }
            }
        }
        return offset.buildFuture();
    }
}
