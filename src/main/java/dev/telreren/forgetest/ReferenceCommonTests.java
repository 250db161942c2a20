/*
 * Drives the shared reference suites inside one GameTest and gives them helpers: player fixtures
 * with a packet-dropping connection, reflective access to the server's player map, and a safety
 * clock that can be advanced to a 20-tick boundary. run saves the current safety settings and the
 * PvP rule before changing them. It then runs either the lifecycle suite or five suites in a fixed
 * order, calling alignClock before each one, and writes a JSON result file on success. Players
 * made by player() go into the static fixtures list, which run's finally block discards and clears
 * while restoring the settings.
 */
package dev.telreren.forgetest;

import com.mojang.authlib.GameProfile;

import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimSafety;
import dev.telreren.claim.ClaimSafetySettings;

import io.netty.channel.ChannelFutureListener;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Runs the reference suites in one GameTest.
 */
public final class ReferenceCommonTests {
    /**
     * Shared across calls until run clears it. Its size also numbers fixture names, so they
     * restart at Reference0 on each run.
     */
    private static final List<ServerPlayer> fixtures = new ArrayList<>();
    /**
     * Builds a player with a random UUID whose permissions follow the live op list: GAMEMASTER
     * when the player is an operator, none otherwise.
     */
    static ServerPlayer player(GameTestHelper h, GameType mode) {
        ServerPlayer player = new ServerPlayer(
                h.getLevel().getServer(),
                h.getLevel(),
                new GameProfile(UUID.randomUUID(), "Reference" + fixtures.size()),
                ClientInformation.createDefault()) {
            @Override
            public PermissionSet permissions() {
                return h.getLevel().getServer().getPlayerList().isOp(nameAndId())
                        ? LevelBasedPermissionSet.GAMEMASTER
                        : PermissionSet.NO_PERMISSIONS;
            }
        };
        // The listener registers itself as the player's connection.
        new Recording(player);
        // The player is recorded in fixtures so that run's finally block discards it.
        player.setGameMode(mode);
        fixtures.add(player);
        return player;
    }

    /**
     * Returns the PlayerList's own UUID-to-player map read by reflection, not a copy, so suites
     * that change it change the server's lookup. A missing field is rethrown as
     * IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    static Map<UUID, ServerPlayer> playerMap(MinecraftServer server) {
        try {
            Field field = PlayerList.class.getDeclaredField("playersByUUID");
            field.setAccessible(true);
            return (Map<UUID, ServerPlayer>) field.get(server.getPlayerList());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }
    /**
     * Reads the private ticks counter and calls tick() until it reaches a multiple of 20. For
     * example, a counter of 47 gives remainder 7, and the loop calls tick() 13 times, which brings
     * it to 60 if each call adds one.
     */
    static void alignClock(GameTestHelper h) {
        ClaimSafety safety = ClaimManager.get(h.getLevel().getServer()).safety();
        try {
            Field f = ClaimSafety.class.getDeclaredField("ticks");
            f.setAccessible(true);
            int remainder = (int) (f.getLong(safety) % 20L);
            if (remainder != 0) {
                for (int i = remainder; i < 20; i++) safety.tick();
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }
    /**
     * A game packet listener on a channel-less serverbound Connection. It silently drops every
     * outgoing packet and reports the client as loaded.
     */
    private static final class Recording extends ServerGamePacketListenerImpl {
        Recording(ServerPlayer p) {
            super(p.level().getServer(), new Connection(PacketFlow.SERVERBOUND), p,
                    new CommonListenerCookie(p.getGameProfile(), 0, ClientInformation.createDefault(), false));
        }
        public boolean hasClientLoaded() { return true; }
        @Override
        public void send(Packet<?> packet) {}
        public void send(Packet<?> packet, ChannelFutureListener listener) {}
    }
    public static void run(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(1, 1, 1));
        int x = pos.getX() >> 4;
        int z = pos.getZ() >> 4;
        // Current settings and the PvP rule are captured before the try so finally can restore
        // them.
        ClaimSafetySettings safety = ClaimSafetySettings.current();
        boolean pvp = h.getLevel().getGameRules().get(GameRules.PVP);
        // The suites run with zeroed safety settings and PvP enabled.
        new ClaimSafetySettings(0, 0, 0).apply();
        h.getLevel().getGameRules().set(GameRules.PVP, true, h.getLevel().getServer());
        try {
            // In lifecycle mode only the lifecycle suite runs and writes its own result file.
            // Otherwise the five common suites run in sequence, and any exception stops the rest.
            if (Boolean.getBoolean("telreren.referenceLifecycleOnly")) {
                alignClock(h);
                ReferenceLifecycle.run(h);
                Files.writeString(Path.of("reference-lifecycle-result.json"),
                        "{\"success\":true,\"original_lifecycle\":true,\"original_suites\":8}");
            } else {
                alignClock(h); ClaimPaymentGameTests.run(h, x, z);
                alignClock(h); ClaimParallelReservationGameTests.run(h, x, z);
                alignClock(h); ClaimReservationMapGameTests.run(h);
                alignClock(h); ClaimSeparateBasesGameTests.run(h, x, z);
                alignClock(h); ClaimInteractionRegressionTests.run(h, x, z);
                Files.writeString(Path.of("reference-common-result.json"),
                        "{\"success\":true,\"original_suites\":5}");
            }
            h.succeed();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (RuntimeException | Error failure) {
            failure.printStackTrace(); throw failure;
        } finally {
            safety.apply();
            h.getLevel().getGameRules().set(GameRules.PVP, pvp, h.getLevel().getServer());
            for (ServerPlayer player : fixtures) player.discard();
            fixtures.clear();
        }
    }
}
