/*
 * Measures how many ticks and how much time eight server-owned cold chunk loaders need to become
 * active, then checks how a preloading loader behaves when it is cancelled. The constructor seeds
 * the claims while server loading is off and then turns loading back on, so all eight queue
 * together. Once the instance is on the NeoForge event bus, three tick handlers, ordered by
 * priority, time every server tick until every claim is active. The instance then unregisters,
 * writes a timing summary as JSON and, one tick later, runs the cancellation routine, which counts
 * its assertions and writes a second JSON result before the test succeeds.
 */
package dev.telreren.testing;

import com.google.gson.GsonBuilder;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimChunkLoading;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimSavedData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ClaimLoaderPerformanceTest {
    private final GameTestHelper h;
    private final ClaimManager manager;
    private final ClaimSavedData data;
    private final List<ClaimEntry> claims = new ArrayList<>();
    /**
     * Milliseconds per tick from the first Post handler to the last one.
     */
    private final List<Double> hookMillis = new ArrayList<>();
    /**
     * Milliseconds per tick from the start of the Pre event to the end of the last Post handler.
     */
    private final List<Double> tickMillis = new ArrayList<>();
    /**
     * Stays 0 until the first Pre event is seen, which tells the last Post handler whether a
     * full-tick sample is valid.
     */
    private long tickStart;
    private long hookStart;
    private int ticks;
    private int checks;
    private boolean done;
    /**
     * Start of wall-clock time, taken when the instance is built, so the reported seconds include
     * seeding.
     */
    private final long started = System.nanoTime();

    private ClaimLoaderPerformanceTest(GameTestHelper helper) {
        h = helper;
        manager = ClaimManager.get(h.getLevel().getServer());
        data = h.getLevel().getServer().overworld().getDataStorage().computeIfAbsent(
                ClaimSavedData.FACTORY,
                "better_claim_claims");
        // Loading is switched off and refreshed while the claims are added, so no claim is
        // processed before all eight exist.
        TelreRenConfig.SERVER_CHUNK_LOADING.set(false);
        TelreRenConfig.MAX_SERVER_LOADERS.set(0);
        manager.chunkLoading().refresh();
        for (int index = 0; index < 8; index++) {
            // The claims sit 32 chunks apart along one row: index 0 gives x 1000 and index 7 gives
            // x 1224. Each chunk must be unloaded at the start so that the timing includes cold
            // generation.
            int x = 1_000 + index * 32;
            int z = 1_000;
            h.assertTrue(h.getLevel().getChunkSource().getChunkNow(x, z) == null,
                    "Benchmark starts in unloaded terrain");
            ClaimEntry claim = new ClaimEntry(
                    h.getLevel().dimension().location().toString(),
                    x,
                    z,
                    ClaimEntry.SERVER_OWNER_ID,
                    "Server",
                    "Cold loader",
                    0,
                    31,
                    "cold-" + index,
                    List.of(),
                    Map.of(),
                    false,
                    "",
                    "");
            data.addClaim(claim);
            // Each claim is marked purchased and kept in the list, which the active check and the
            // later removal both iterate.
            data.setForceLoaded(claim, true);
            claims.add(claim);
        }
        // Re-enabling and refreshing after the loop queues all eight loaders at once.
        TelreRenConfig.SERVER_CHUNK_LOADING.set(true);
        manager.chunkLoading().refresh();
    }

    /**
     * Only registers the instance. From here the tick handlers drive the test and decide when it
     * succeeds.
     */
    public static void run(GameTestHelper helper) {
        NeoForge.EVENT_BUS.register(new ClaimLoaderPerformanceTest(helper));
    }

    /**
     * Highest priority on Pre, so the full-tick interval starts before other Pre listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void before(ServerTickEvent.Pre event) {
        if (!done) {
            tickStart = System.nanoTime();
        }
    }

    /**
     * Highest priority on Post, and the closing handler runs at lowest priority in the same event.
     * The hook interval therefore spans every Post listener between them, including the loader's.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void beforeHooks(ServerTickEvent.Post event) {
        if (!done) {
            hookStart = System.nanoTime();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void after(ServerTickEvent.Post event) {
        if (done) {
            return;
        }
        long end = System.nanoTime();
        hookMillis.add((end - hookStart) / 1_000_000.0D);
        // The first Post after registration can arrive before any Pre has been seen, so that tick
        // adds a hook sample but no full-tick sample.
        if (tickStart != 0L) {
            tickMillis.add((end - tickStart) / 1_000_000.0D);
        }
        ticks++;
        // Keeps sampling until every claim reports active. The tick count includes this final
        // tick.
        if (!claims.stream().allMatch(manager.chunkLoading()::active)) {
            return;
        }

        // The flag is set before unregistering, so any handler still called in this tick returns
        // at once.
        done = true;
        NeoForge.EVENT_BUS.unregister(this);
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("cold_loaders", claims.size());
        result.put("ticks", ticks);
        result.put("wall_seconds", (System.nanoTime() - started) / 1_000_000_000.0D);
        result.put("loader_hook_ms", summary(hookMillis));
        result.put("full_tick_ms", summary(tickMillis));
        result.put("scope", "8 cold server loaders, no players; hook interval covers Post event handlers, "
                + "full ticks include world generation. No JFR.");
        try {
            Files.writeString(
                    Path.of("loader-performance-result.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(result));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }

        // The cancellation routine runs one tick later, outside this Post handler, and the test
        // only succeeds if that routine passes.
        h.runAfterDelay(1L, () -> {
            verifyCancellation();
            h.succeed();
        });
    }

    /**
     * First disables loading and removes the eight benchmark claims, so only the new claim at
     * chunk 9000, 9000 holds loader tickets. Then it makes an op player and runs 100 start, pause,
     * resume and stop cycles, followed by unclaim and shutdown cases.
     */
    private void verifyCancellation() {
        TelreRenConfig.SERVER_CHUNK_LOADING.set(false);
        manager.chunkLoading().refresh();
        for (ClaimEntry claim : claims) {
            data.removeClaim(claim);
        }
        TelreRenConfig.SERVER_CHUNK_LOADING.set(true);
        manager.chunkLoading().refresh();

        ServerPlayer admin = ReferenceShortTests.player(h, GameType.SURVIVAL);
        h.getLevel().getServer().getPlayerList().op(admin.getGameProfile());
        int x = 9_000;
        int z = 9_000;
        ChunkPos pos = new ChunkPos(x, z);
        // The player stands at the middle of the target chunk: 9000 × 16 + 8 = 144008 on both
        // axes.
        admin.setPos(x * 16.0D + 8.0D, 90.0D, z * 16.0D + 8.0D);
        ClaimEntry claim = new ClaimEntry(
                h.getLevel().dimension().location().toString(),
                x,
                z,
                ClaimEntry.SERVER_OWNER_ID,
                "Server",
                "Cancel cold loader",
                0,
                31,
                "cancel-cold",
                List.of(),
                Map.of(),
                false,
                "",
                "");
        data.addClaim(claim);
        ClaimChunkLoading loading = manager.chunkLoading();
        for (int cycle = 0; cycle < 100; cycle++) {
            check(manager.setLoading(admin, List.of(pos), true, true).equals("loading_started"),
                    "Cold start is accepted");
            loading.tick();
            // A single loader tick must create the preload ticket without yet marking the claim
            // active.
            check(!loading.active(claim) && preloadAt(pos), "Cold loader is preparing, not prematurely active");
            var ticket = LegacyNativeTickets.at(h.getLevel(), pos.x, pos.z).stream().filter(ClaimLoaderPerformanceTest::isPreload)
                    .findFirst().orElseThrow();
            // In vanilla's level scheme, 33 loads a chunk without ticking it. The forced-chunk
            // saved data, serialized, must not contain the preload ticket type, so the ticket is
            // never written out.
            check(ticket.getTicketLevel() == 33
                    && !((ForcedChunksSavedData) (Object) h.getLevel().getDataStorage().computeIfAbsent(
                    ForcedChunksSavedData.factory(),
                            "chunks")).save(new CompoundTag(), h.getLevel().registryAccess()).toString().contains(
                                    "better_claim_loader_preload"), "Temporary ticket cannot persist or simulate");

            // The optional player-loader setting must not cancel server prefetch.
            TelreRenConfig.CHUNK_LOADING.set(false);
            loading.refresh();
            check(preloadAt(pos), "Pausing player loaders must preserve server preload");
            // Turning the server setting off must drop the temporary ticket but leave the claim's
            // purchased flag set.
            TelreRenConfig.SERVER_CHUNK_LOADING.set(false);
            loading.refresh();
            check(!preloadAt(pos) && claim.forceLoaded(), "Pausing releases temporary ticket but preserves purchase");
            TelreRenConfig.SERVER_CHUNK_LOADING.set(true);
            loading.refresh();
            // Turning loading back on only schedules the loader, so one tick is needed before the
            // ticket reappears.
            loading.tick();
            check(preloadAt(pos), "Resuming schedules the cold loader again");

            // Stopping through the normal action must answer with its stop status and leave
            // neither a ticket nor an active state.
            check(manager.setLoading(admin, List.of(pos), false, true).equals("loading_stopped")
                    && !preloadAt(pos) && !loading.active(claim), "Disabling during preload releases all of our tickets");
        }

        // Unclaim while a prepared ticket exists.
        manager.setLoading(admin, List.of(pos), true, true);
        loading.tick();
        // A vanilla forced ticket is added only if none exists and is removed afterwards. This
        // makes the check below meaningful without changing the chunk's earlier state.
        boolean existingVanilla = LegacyNativeTickets.vanilla(h.getLevel(), pos.x, pos.z);
        if (!existingVanilla) {
            h.getLevel().setChunkForced(pos.x, pos.z, true);
        }
        check(manager.unclaimBatchStatus(admin, List.of(pos)).equals("removed")
                && !preloadAt(pos), "Unclaim releases preload");
        check(LegacyNativeTickets.at(h.getLevel(), pos.x, pos.z).stream().anyMatch(ticket -> ticket.getType()
                == TicketType.FORCED), "Unclaim must preserve unrelated vanilla tickets");
        if (!existingVanilla) {
            h.getLevel().setChunkForced(pos.x, pos.z, false);
        }
        // Unclaiming deleted the claim, so it is added again with the purchase cleared before the
        // shutdown case buys it anew.
        data.addClaim(claim);
        data.setForceLoaded(claim, false);

        // Stopping the loader service removes the preload ticket without deleting
        // the user's purchase.
        manager.setLoading(admin, List.of(pos), true, true);
        loading.tick();
        loading.stop();
        check(!preloadAt(pos) && claim.forceLoaded(), "Shutdown releases preload and preserves requested state");
        data.removeClaim(claim);
        h.getLevel().getServer().getPlayerList().deop(admin.getGameProfile());
        ((ClaimMultiplayerStressTest.RecordingConnection) admin.connection).closeRecording();
        admin.discard();
        try {
            Files.writeString(
                    Path.of("loader-cancellation-result.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
                            "success", true,
                            "cold_start_cancel_cycles", 100,
                            "checks", checks)));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * True if any ticket on the chunk is a preload ticket. Vanilla tickets on the chunk are
     * ignored.
     */
    private boolean preloadAt(ChunkPos pos) {
        return LegacyNativeTickets.at(h.getLevel(), pos.x, pos.z).stream()
                .anyMatch(ClaimLoaderPerformanceTest::isPreload);
    }

    /**
     * Matches by the ticket type's string form, not by comparing the type object.
     */
    private static boolean isPreload(Ticket<?> ticket) {
        return ticket.getType().toString().equals("better_claim_loader_preload");
    }

    /**
     * Every assertion goes through here so that the count in the result is exact.
     */
    private void check(boolean value, String message) {
        h.assertTrue(value, message);
        checks++;
    }

    /**
     * Sorting puts the largest sample last for max. An empty list gives 0 for both mean and max.
     * For example, 12, 60 and 5 sort to 5, 12, 60, giving a mean of about 25.67, a max of 60 and
     * one sample over 50.
     */
    private static Map<String, Object> summary(List<Double> values) {
        List<Double> sorted = values.stream().sorted().toList();
        return Map.of(
                "samples", sorted.size(),
                "mean", sorted.stream().mapToDouble(Double::doubleValue).average().orElse(0.0D),
                "max", sorted.isEmpty() ? 0.0D : sorted.getLast(),
                "over_50ms", sorted.stream().filter(value -> value > 50.0D).count());
    }
}
