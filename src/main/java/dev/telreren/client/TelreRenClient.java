/*
 * Sets up the client side of the claim mod and routes incoming payloads. init registers the map
 * key, the entry-title overlay, a per-tick callback and a disconnect cleanup, then calls
 * ClaimNetwork.registerClient. receive then sends each payload either to shared ClaimClientState
 * or to whichever claim screen is open. The tick callback shows pending invitations, advances the
 * title overlay, feeds the explored-terrain cache around the player and opens the map on key
 * presses. The send overloads drop outgoing actions when there is no level or no connection, and
 * two development flags read at class load can hand receive and tick over to smoke-test classes.
 */
package dev.telreren.client;

import dev.telreren.network.AdminActionPayload;
import dev.telreren.network.AdminSnapshotPayload;
import dev.telreren.network.ChunkLoaderStatePayload;
import dev.telreren.network.ClaimActionPayload;
import dev.telreren.network.ClaimAddonCatalogPayload;
import dev.telreren.network.ClaimAreaActionPayload;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimEntryTitlePayload;
import dev.telreren.network.ClaimInvitationPayload;
import dev.telreren.network.ClaimInvitationUpdate;
import dev.telreren.network.ClaimMapIdentityPayload;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimOpenMapPayload;
import dev.telreren.network.ClaimPolicySnapshotPayload;
import dev.telreren.network.ClaimPreviewPayload;
import dev.telreren.network.ClaimRentActionPayload;
import dev.telreren.network.ClaimRentSnapshotPayload;
import dev.telreren.network.ClaimReservationPayload;
import dev.telreren.network.ClaimResultPayload;
import dev.telreren.network.ClaimServerRulesPayload;
import dev.telreren.network.ClaimSharingPayload;
import dev.telreren.network.ClaimSnapshotPayload;
import dev.telreren.network.ClaimWelcomeActionPayload;
import dev.telreren.performance.ClaimDevelopmentHooks;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client-only Fabric initialization. */
public final class TelreRenClient {
    /**
     * When set, every payload except invitations and map-open requests also goes to the TCP smoke
     * hook, and tick runs only that hook.
     */
    private static final boolean TCP_TEST =
        ClaimDevelopmentHooks.enabled("telreren.tcpSmoke",
            "dev.telreren.client.ClaimTcpSmoke");
    /**
     * When set and TCP_TEST is not, tick runs a client smoke-test class instead of its normal
     * work; receive is unaffected.
     */
    private static final boolean UI_TEST =
        ClaimDevelopmentHooks.enabled("telreren.clientSmoke",
            "dev.telreren.client.ClaimClientSmokeTest");
    private static final KeyMapping.Category CATEGORY =
        new KeyMapping.Category(Identifier.fromNamespaceAndPath("better_claim", "claims"));

    /**
     * Presses are not handled by a callback; tick drains them and tries to open the map once per
     * queued press.
     */
    private static final KeyMapping OPEN_MAP = new KeyMapping(
        "key.better_claim.map", 24, CATEGORY);

    public static void init() {
        KeyMappingHelper.registerKeyMapping(OPEN_MAP);
        ClaimEntryTitleOverlay.register();
        ClientTickEvents.END_CLIENT_TICK.register(TelreRenClient::tick);
        // Clears cached claim data as soon as the connection drops; tick also clears it when it
        // finds neither a player nor a connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            ClaimClientState.clear();
        });
        ClaimNetwork.registerClient();
    }

    public static void receive(CustomPacketPayload payload) {
        // Invitation and open-map payloads are handled first and return early, so they skip both
        // the TCP smoke hook and the dispatch chain below.
        if (payload instanceof ClaimInvitationPayload invitation) {
            ClaimInvitationScreen.receive(invitation);
            return;
        }
        if (payload instanceof ClaimInvitationUpdate update) {
            ClaimInvitationScreen.receive(update);
            return;
        }
        if (payload instanceof ClaimOpenMapPayload) {
            Minecraft.getInstance().gui.setScreen(new ClaimMapScreen());
            return;
        }
        // Passes the payload to the smoke hook without returning, so normal dispatch still runs
        // afterwards.
        if (TCP_TEST) {
            ClaimDevelopmentHooks.invoke("dev.telreren.client.ClaimTcpSmoke", "receive", payload);
        }
        // Sharing snapshots update only an open settings, sharing or policy screen; if none of
        // those is open, the snapshot is dropped.
        if (payload instanceof ClaimSharingPayload.Snapshot sharing) {
            var screen = Minecraft.getInstance().gui.screen();
            if (screen instanceof ClaimSettingsScreen settings) settings.sharing(sharing);
            else if (screen instanceof ClaimSharingScreen sharingScreen)
                sharingScreen.apply(sharing);
            else if (screen instanceof ClaimPolicyScreen policyScreen)
                policyScreen.applyFocus(sharing);
        } else if (payload instanceof ClaimRentSnapshotPayload rent) {
            ClaimClientState.applyRent(rent);
        } else if (payload instanceof ClaimReservationPayload reservations) {
            ClaimClientState.applyReservations(reservations);
        } else if (payload instanceof ClaimAddonCatalogPayload addons) {
            ClaimClientState.applyAddonCatalog(addons);
            // Notifies an open policy screen only after the shared catalog has been replaced.
            if (Minecraft.getInstance().gui.screen() instanceof ClaimPolicyScreen open) open.catalogChanged();
        } else if (payload instanceof ClaimMapIdentityPayload identity) {
                TerrainDiskCache.identify(identity.worldId());
        } else if (payload instanceof ClaimServerRulesPayload rules) {
            ClaimClientState.applyServerRules(rules.rules());
            if (Minecraft.getInstance().gui.screen() instanceof ClaimPolicyScreen open)
                open.applyServerRules(rules.rules());
        } else if (payload instanceof ClaimPolicySnapshotPayload policy) {
            // Policy snapshots go to the first matching open screen, checked in this order, and
            // are never stored in ClaimClientState.
            if (Minecraft.getInstance().gui.screen() instanceof ClaimPolicyScreen open)
                open.apply(policy);
            else if (Minecraft.getInstance().gui.screen() instanceof ClaimPolicyResetScreen reset)
                reset.apply(policy);
            else if (Minecraft.getInstance().gui.screen() instanceof ClaimSharingScreen sharing)
                sharing.created(policy);
        } else if (payload instanceof ClaimEntryTitlePayload title) {
            ClaimEntryTitleOverlay.show(title);
        } else if (payload instanceof ClaimAreaSnapshotPayload areas) {
            ClaimClientState.applyAreas(areas);
        } else if (payload instanceof ClaimSnapshotPayload snapshot) {
            ClaimClientState.apply(snapshot);
        } else if (payload instanceof ClaimPreviewPayload preview) {
            ClaimClientState.applyPreview(preview);
        } else if (payload instanceof ClaimResultPayload result) {
            ClaimClientState.applyResult(result);
        } else if (payload instanceof ChunkLoaderStatePayload loading) {
            ClaimClientState.applyLoading(loading);
        } else if (payload instanceof AdminSnapshotPayload snapshot) {
            Minecraft game = Minecraft.getInstance();
            // Admin snapshots are applied inside execute. An open admin screen is refreshed;
            // otherwise a new one opens only when the snapshot's open flag is true.
            game.execute(() -> {
                var screen = game.gui.screen();
                if (screen instanceof ClaimAdminScreen open) open.applySnapshot(snapshot);
                else if (snapshot.open()) game.gui.setScreen(new ClaimAdminScreen(snapshot));
            });
        }
    }

    private static void tick(Minecraft ignored) {
        Minecraft game = Minecraft.getInstance();
        // In TCP test mode the hook replaces the whole tick, including invitations, the overlay,
        // terrain capture and key handling.
        if (TCP_TEST) {
            ClaimDevelopmentHooks.invoke("dev.telreren.client.ClaimTcpSmoke", "tick", game);
            return;
        }
        if (UI_TEST) {
            // If both system properties are set, rentUiTest wins over rentAdminUiTest; if neither
            // is set, the general client smoke test runs.
            if (Boolean.getBoolean("telreren.rentUiTest")) {
                ClaimDevelopmentHooks.invoke("dev.telreren.client.ClaimRentClientSmokeTest", "tick", game);
            } else if (Boolean.getBoolean("telreren.rentAdminUiTest")) {
                ClaimDevelopmentHooks.invoke("dev.telreren.client.ClaimRentAdminClientSmokeTest", "tick", game);
            } else {
                ClaimDevelopmentHooks.invoke("dev.telreren.client.ClaimClientSmokeTest", "tick", game);
            }
            return;
        }
        // These two run every tick, even when there is no player.
        ClaimInvitationScreen.showNext(game);
        ClaimEntryTitleOverlay.tick(game);
        // Without a player the explored cache is emptied, but claim state and the terrain disk
        // cache are reset only once the connection is also gone.
        if (game.player == null) {
            ExploredTerrainCache.clear();
            if (game.getConnection() == null) {
                ClaimClientState.clear();
                TerrainDiskCache.disconnect();
            }
            return;
        }
        // Records terrain around the player's current chunk on every tick that has a level.
        if (game.level != null) {
            ExploredTerrainCache.captureNearby(
                game.level, game.player.chunkPosition().x(), game.player.chunkPosition().z());
        }
        while (OPEN_MAP.consumeClick()) openMap();
    }

    private static void openMap() {
        Minecraft game = Minecraft.getInstance();
        // Opens the map only when the server supports the mod's network and no screen is open.
        // Extra presses queued in the same tick therefore do nothing once the first one has opened
        // it.
        if (ClaimNetwork.supportsServer()
            && game.gui.screen() == null) {
            game.gui.setScreen(new ClaimMapScreen());
        }
    }

    public static void send(ClaimActionPayload packet) {
        // Stamps the action with the current dimension's identifier before sending; with no level
        // loaded, the packet is dropped silently.
        if (Minecraft.getInstance().level != null) {
            ClaimNetwork.sendToServer(packet.inDimension(
                Minecraft.getInstance().level.dimension().identifier().toString()));
        }
    }

    public static void send(ClaimRentActionPayload packet) {
        // Rent actions need a connection but not a loaded level.
        if (Minecraft.getInstance().getConnection() != null) ClaimNetwork.sendToServer(packet);
    }

    public static void send(AdminActionPayload packet) {
        // Sent with no client-side check.
        ClaimNetwork.sendToServer(packet);
    }

    public static void send(ClaimAreaActionPayload packet) {
        // Area actions are dropped when no level is loaded.
        if (Minecraft.getInstance().level != null) ClaimNetwork.sendToServer(packet);
    }

    public static void send(ClaimWelcomeActionPayload packet) {
        // Uses the same level check as area actions.
        if (Minecraft.getInstance().level != null) ClaimNetwork.sendToServer(packet);
    }
}
