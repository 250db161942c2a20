/*
 * Hooks the mod's server-side behaviour into Fabric's lifecycle, connection, level-change,
 * respawn, tick and command events. Per-player state held by the console, menu and network helpers
 * is dropped when a player leaves or changes level and carried over on respawn. Per-server claim
 * services from ClaimManager are loaded at startup, ticked at the end of every server tick, and
 * stopped and then cleared at shutdown. Queued logins are drained at the start of each tick.
 */
package dev.telreren;

import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.claim.ClaimChunkLoading;
import dev.telreren.claim.ClaimEntryNotifier;
import dev.telreren.claim.ClaimManager;
import dev.telreren.command.ClaimCommands;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.performance.ClaimDevelopmentHooks;
import dev.telreren.performance.PlayerJoinSmoothing;
import dev.telreren.performance.PlayerListDataAccessor;
import dev.telreren.performance.ServerClassPreparation;
import dev.telreren.protection.ClaimCombatProtection;
import dev.telreren.protection.ClaimEnvironmentProtection;
import dev.telreren.protection.ClaimProtection;
import dev.telreren.server.ClaimConsole;
import dev.telreren.server.ClaimVanillaMenus;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.players.PlayerList;

public final class TelreRen implements ModInitializer {
    public static final String MOD_ID = "better_claim";

    @Override
    public void onInitialize() {
        ClaimNetwork.register();
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ClaimConsole.clear(handler.player);
            ClaimVanillaMenus.clear(handler.player);
            ClaimNetwork.clear(handler.player);
        });
        // After a level change, console and menu state are fully cleared, but the network only
        // cancels the map, so the player's other network state stays.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> {
            ClaimConsole.clear(player);
            ClaimVanillaMenus.clear(player);
            ClaimNetwork.cancelMap(player);
        });
        // Respawn creates a new player object, so the old object's console and menu state is
        // discarded while its network state is moved to the new one.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            ClaimConsole.clear(oldPlayer);
            ClaimVanillaMenus.clear(oldPlayer);
            ClaimNetwork.transferPlayer(oldPlayer, newPlayer);
        });

        ClaimChunkLoading.registerTypes();
        ClaimProtection.register();
        ClaimCombatProtection.register();
        ClaimEnvironmentProtection.register();
        ClaimEntryNotifier.register();
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                ClaimCommands.register(dispatcher)
        );
        // Config is loaded and the addon registry frozen during SERVER_STARTING, so both are done
        // before the SERVER_STARTED handler reads PREPARE_SERVER_CLASSES.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            TelreRenConfig.SPEC.load(server);
            ClaimAddonRegistry.freeze();
        });
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            if (TelreRenConfig.PREPARE_SERVER_CLASSES.get()) ServerClassPreparation.prepare();
            ClaimManager.get(server).chunkLoading().refresh();
            // The rent port probe only runs when ClaimDevelopmentHooks.enabled accepts this
            // property key and class name; its run method then gets the server.
            if (ClaimDevelopmentHooks.enabled("telreren.rentPortTests", "dev.telreren.claim.ClaimRentPortProbe"))
                ClaimDevelopmentHooks.invoke("dev.telreren.claim.ClaimRentPortProbe", "run", server);
        });
        // Network state and pending queued logins are discarded before the safety and
        // chunk-loading services are stopped.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            ClaimNetwork.clear(server);
            ((dev.telreren.performance.QueuedLogins) server).telreRen$logins().clear();
            ClaimManager.get(server).safety().stop();
            ClaimManager.get(server).chunkLoading().stop();
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // The finally block clears this server's ClaimManager entry even if closing the player
            // write queue throws; the null check skips closing when no player list exists.
            try {
                PlayerList players = server.getPlayerList();
                if (players != null) {
                    ((dev.telreren.performance.AsyncPlayerStorage) PlayerListDataAccessor.get(players))
                            .telreRen$closeWrites();
                }
            } finally {
                ClaimManager.clear(server);
            }
        });
        ServerTickEvents.START_SERVER_TICK.register(server ->
                {
                    // With join smoothing, admit at most 2 queued logins within a 5 ms budget per tick.
                    boolean smooth = PlayerJoinSmoothing.enabled(server);
                    ((dev.telreren.performance.QueuedLogins) server).telreRen$logins()
                            .drain(smooth ? 2 : Integer.MAX_VALUE, smooth ? 5_000_000L : Long.MAX_VALUE);
                }
        );
        // Network requests are flushed first, then pending player writes are drained and the
        // incremental autosave advanced, then chunk loading, safety, rent and loader rent tick in
        // that order.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            ClaimNetwork.flushRequests(server);
            ((dev.telreren.performance.AsyncPlayerStorage) PlayerListDataAccessor.get(server.getPlayerList()))
                    .telreRen$drainWrites();
            ((dev.telreren.performance.IncrementalPlayerAutosave) server.getPlayerList()).telreRen$tickAutosave();
            ClaimManager.get(server).chunkLoading().tick();
            ClaimManager.get(server).safety().tick();
            ClaimManager.get(server).rent().tick();
            ClaimManager.get(server).loaderRent().tick();
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            var player = handler.player;
            // Safety payments are recovered before the rent and loader-rent logins, and the client
            // sync messages are sent last.
            ClaimManager.get(server).safety().recoverPayments(player);
            ClaimManager.get(server).rent().login(player);
            ClaimManager.get(server).loaderRent().login(player);
            ClaimManager.get(player.level().getServer()).sharing().login(player);
            ClaimNetwork.syncMapIdentity(player);
            ClaimNetwork.syncAddonCatalog(player);
            ClaimNetwork.syncServerRules(player);
        });
        // This second DISCONNECT listener is registered after the first, so it runs after that
        // listener; it cancels the player's safety reservation with the reason key
        // "reservation_cancel".
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                ClaimManager.get(server).safety().cancel(handler.player, "reservation_cancel"));
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) ->
                ClaimManager.get(destination.getServer()).safety().cancel(player, "reservation_cancel"));
        // Safety state is moved to the new player object first, so the payment recovery that
        // follows acts on the player now in the world.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            ClaimManager.get(newPlayer.level().getServer()).safety().transferPlayer(oldPlayer, newPlayer);
            ClaimManager.get(newPlayer.level().getServer()).safety().recoverPayments(newPlayer);
        });
    }
}
