/*
 * Provides the player-only "rent" subtree. Bare "rent" and "rent status" report claim rent, the
 * "loader" branch does the same for loader rent, and "deposit <amount>" pays into either one.
 * Every route ends in report, which reads an amount of 0 as view-only. Otherwise it deposits first
 * and then renders a fresh snapshot, so the numbers shown include the payment.
 */
package dev.telreren.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.telreren.claim.ClaimDuration;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimRent;
import dev.telreren.claim.ClaimRentType;
import dev.telreren.network.ClaimRentSnapshotPayload;
import dev.telreren.server.ClaimMessages;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ClaimRentCommands {
    private ClaimRentCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Sources whose entity is not a ServerPlayer cannot see or run this subtree, so
        // getPlayerOrException below does not fail for them.
        return Commands.literal("rent")
            .requires(source -> source.getEntity() instanceof ServerPlayer)
            .executes(context -> report(
                context.getSource().getPlayerOrException(),
                ClaimRentType.CLAIMS,
                0
            ))
            .then(Commands.literal("status").executes(context -> report(
                context.getSource().getPlayerOrException(),
                ClaimRentType.CLAIMS,
                0
            )))
            .then(deposit(ClaimRentType.CLAIMS))
            .then(Commands.literal("loader")
                .executes(context -> report(
                    context.getSource().getPlayerOrException(),
                    ClaimRentType.LOADERS,
                    0
                ))
                .then(Commands.literal("status").executes(context -> report(
                    context.getSource().getPlayerOrException(),
                    ClaimRentType.LOADERS,
                    0
                )))
                .then(deposit(ClaimRentType.LOADERS)));
    }

    /**
     * Brigadier enforces the 1 to 100000 range before report runs, so a deposit never reaches
     * report with amount 0.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> deposit(ClaimRentType type) {
        return Commands.literal("deposit")
            .then(Commands.argument("amount", IntegerArgumentType.integer(1, 100_000)).executes(context ->
                report(
                    context.getSource().getPlayerOrException(),
                    type,
                    IntegerArgumentType.getInteger(context, "amount")
                )
            ));
    }

    /**
     * Amount 0 yields status "ok" without touching the balance. A nonzero amount calls deposit and
     * sends its status message before the report.
     */
    public static int report(ServerPlayer player, ClaimRentType type, int amount) {
        ClaimRent rent = ClaimManager.get(player.level().getServer()).rent(type);
        String status = amount == 0 ? "ok" : rent.deposit(player, amount);
        if (amount != 0) {
            ClaimMessages.status(player, status);
        }
        // The snapshot is taken after the deposit, so balance and debt already reflect it.
        ClaimRentSnapshotPayload state = rent.snapshot(player, 0, status);
        // The translation arguments, in order, are: balance, debt, claimed chunks, cost per
        // interval, time to the next charge (or the no-claims text when nextSeconds is negative),
        // grace time, currency and interval length. The cost is widened to long so that, for
        // example, 50000 chunks at cost 50000 does not overflow int.
        ClaimMessages.send(
            player,
            Component.translatable(
                type.text("command"),
                state.balance(),
                state.debt(),
                state.chunks(),
                (long) state.chunks() * state.settings().cost(),
                state.nextSeconds() < 0 ? Component.translatable(type.text("no_claims"))
                    : ClaimDuration.format(state.nextSeconds()),
                ClaimDuration.format(state.graceSeconds() < 0
                    ? state.settings().graceSeconds() : state.graceSeconds()),
                state.settings().mode() == ClaimPayment.Mode.XP ? "XP" : state.settings().item(),
                ClaimDuration.format(state.settings().intervalSeconds())
            )
        );
        // A disabled rent takes precedence, so at most one of the two warnings is sent.
        if (!state.enabled()) {
            ClaimMessages.status(player, type.loaders() ? "loader_rent_disabled" : "rent_disabled");
        } else if (!state.usable()) {
            ClaimMessages.status(player, type.loaders() ? "loader_rent_invalid" : "rent_invalid");
        }
        // Returns 1 for a plain view or a successful deposit and 0 for any other deposit status.
        return status.equals("ok") || status.equals("rent_deposited") ? 1 : 0;
    }
}
