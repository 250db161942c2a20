/*
 * Each server tick this checks every online player's chunk and dimension against the last one
 * recorded for them, and looks up the protecting claim only when either has changed. The result is
 * cached per player UUID in `previous`, and the entry is dropped on disconnect. When the claim
 * area actually changes, the transition is published with the old and new claim views. If the new
 * claim has an entry title enabled, the greeting goes out as a custom payload to clients that
 * support it, or as vanilla title packets otherwise.
 */
package dev.telreren.claim;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.api.v1.ClaimView;
import dev.telreren.network.ClaimEntryTitlePayload;
import dev.telreren.network.ClaimNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;

/** Publishes area transitions and shows persisted greeting titles. */
public final class ClaimEntryNotifier {
    /**
     * `area` is the key `owner:area`, or "" when unclaimed; `claim` is the snapshot handed over as
     * the previous claim on the next transition.
     */
    private record Location(String dimension, int chunkX, int chunkZ, String area, ClaimView claim) {}
    private final Map<UUID, Location> previous = new HashMap<>();

    public static void register() {
        ClaimEntryNotifier notifier = new ClaimEntryNotifier();
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                notifier.playerTick(player);
            }
        });
        // Removing the entry means a reconnecting player starts with no prior location, so logging
        // in inside a claim publishes an entry again.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> notifier.previous.remove(handler.player.getUUID()));
    }

    private void playerTick(ServerPlayer player) {
        String dim = player.level().dimension().identifier().toString();
        int cx = player.chunkPosition().x(), cz = player.chunkPosition().z();
        Location prior = previous.get(player.getUUID());
        // Staying in the same chunk of the same dimension skips the claim lookup entirely.
        if (prior != null && prior.dimension().equals(dim) && prior.chunkX() == cx && prior.chunkZ() == cz) return;
        ClaimEntry claim = ClaimManager.get(player.level().getServer()).protectionAt(player.level(), cx, cz);
        String area = claim == null ? "" : claim.owner + ":" + claim.area;
        ClaimView current = claim == null ? null : ClaimView.from(claim);
        // The cache is updated before the change test, so moving between two chunks of one area
        // still records the new chunk.
        previous.put(player.getUUID(),
                new Location(dim, cx, cz, area, current));
        // With no prior record, only standing in a claim counts as a change, so a first tick in
        // the wilderness publishes nothing. Otherwise either a dimension change or a different
        // `owner:area` key counts.
        boolean areaChanged = prior == null ? claim != null
                : !prior.dimension().equals(dim) || !prior.area().equals(area);
        if (!areaChanged) return;
        ClaimAccessApi.publishAreaTransition(player, prior == null ? null : prior.claim(), current);

        if (claim == null || !claim.entryTitleEnabled) return;
        // The title falls back from the entry title to the claim name, then to the owner's name.
        String title = claim.entryTitle.isBlank() ? claim.name.isBlank() ? claim.ownerName : claim.name : claim.entryTitle;
        if (ClaimNetwork.supports(player, ClaimEntryTitlePayload.TYPE)) {
            ClaimNetwork.send(player, new ClaimEntryTitlePayload(title, claim.entrySubtitle, claim.welcomeStyle));
        } else {
            // The timings are fade in 10, stay 60 and fade out 15 ticks. The timing and subtitle
            // are sent first because the title text packet is what starts the display.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 15));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(claim.entrySubtitle)
                    .withColor(claim.welcomeStyle.subtitle().color())));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal(title)
                    .withColor(claim.welcomeStyle.title().color())));
        }
    }
}
