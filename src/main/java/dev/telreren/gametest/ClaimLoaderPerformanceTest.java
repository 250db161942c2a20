/*
 * Benchmarks how many server ticks eight force-loaded server claims in unloaded terrain need
 * before the chunk loader reports all of them active, then exercises a cold loader's start, pause,
 * resume, stop, unclaim and shutdown paths. The constructor stores the claims while server chunk
 * loading is off, then turns it back on. run registers the instance on the NeoForge event bus,
 * where three tick handlers share the timestamp fields to time every tick. Once all claims are
 * active, the last handler unregisters and writes the timing summary. One tick later
 * verifyCancellation writes a second result file and the test succeeds.
 */
package dev.telreren.gametest;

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
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.TicketStorage;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Cold-start server-loader benchmark. Eight server loaders are placed in
 * unloaded terrain and ticks are measured until all of them are active: the
 * hook interval covers the Post event handlers, the full tick time covers the
 * whole server tick. Afterwards the cancellation paths of a cold loader are
 * verified.
 */
public final class ClaimLoaderPerformanceTest {
    private final GameTestHelper h;
    private final ClaimManager manager;
    private final ClaimSavedData data;
    private final List<ClaimEntry> claims = new ArrayList<>();
    private final List<Double> hookMillis = new ArrayList<>();
    private final List<Double> tickMillis = new ArrayList<>();
    private long tickStart;
    private long hookStart;
    private int ticks;
    private int checks;
    private boolean done;
    /**
     * Taken at construction, so wall_seconds also covers claim setup before the first measured
     * tick.
     */
    private final long started = System.nanoTime();

    private ClaimLoaderPerformanceTest(GameTestHelper h) {
        this.h = h;
        this.manager = ClaimManager.get(h.getLevel().getServer());
        this.data = h.getLevel().getServer().overworld().getDataStorage().computeIfAbsent(ClaimSavedData.TYPE);
        // Server loading is switched off and refreshed before any claim is stored, and only
        // switched back on after all eight exist.
        TelreRenConfig.SERVER_CHUNK_LOADING.set(false);
        TelreRenConfig.MAX_SERVER_LOADERS.set(0);
        manager.chunkLoading().refresh();
        for (int index = 0; index < 8; index++) {
            // Chunk X runs 1000, 1032, … up to 1000 + 7 × 32 = 1224, all at chunk Z 1000.
            int chunk = 1000 + index * 32;
            // Fails the test if the chunk is already loaded, because the measurement would then
            // not be a cold start.
            h.assertTrue(h.getLevel().getChunkSource().getChunkNow(chunk, 1000) == null,
                Component.literal("Benchmark starts in unloaded terrain"));
            ClaimEntry claim = new ClaimEntry(h.getLevel().dimension().identifier().toString(),
                chunk, 1000, ClaimEntry.SERVER_OWNER_ID, "Server", "Cold loader", 0, 31,
                "cold-" + index, List.of(), Map.of(), false, "", "");
            data.addClaim(claim);
            data.setForceLoaded(claim, true);
            claims.add(claim);
        }
        TelreRenConfig.SERVER_CHUNK_LOADING.set(true);
        manager.chunkLoading().refresh();
    }

    static void run(GameTestHelper h) {
        NeoForge.EVENT_BUS.register(new ClaimLoaderPerformanceTest(h));
    }

    /**
     * HIGHEST on the Pre event stamps the start of the whole server tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void before(ServerTickEvent.Pre event) {
        if (!done) tickStart = System.nanoTime();
    }

    /**
     * HIGHEST on Post stamps the moment before the other Post handlers run. The LOWEST handler
     * below closes both intervals with the same end time.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void beforeHooks(ServerTickEvent.Post event) {
        if (!done) hookStart = System.nanoTime();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void after(ServerTickEvent.Post event) {
        // After completion the handlers stay no-ops even if they are still invoked.
        if (done) return;
        long end = System.nanoTime();
        hookMillis.add((end - hookStart) / 1_000_000.0);
        // tickStart is still 0 if a Post arrives before any Pre after registration; that tick gets
        // a hook sample but no full-tick sample.
        if (tickStart != 0L) tickMillis.add((end - tickStart) / 1_000_000.0);
        ticks++;
        // Keeps sampling until every claim is active, so the tick that activates the last one is
        // included in the counts.
        if (!claims.stream().allMatch(manager.chunkLoading()::active)) return;
        done = true;
        NeoForge.EVENT_BUS.unregister(this);
        var result = new LinkedHashMap<String, Object>();
        result.put("success", true);
        result.put("cold_loaders", claims.size());
        result.put("ticks", ticks);
        result.put("wall_seconds", (System.nanoTime() - started) / 1_000_000_000.0);
        result.put("loader_hook_ms", summary(hookMillis));
        result.put("full_tick_ms", summary(tickMillis));
        result.put("scope", "8 cold server loaders, no players; hook interval covers Post event handlers, full ticks include world generation. No JFR.");
        try {
            // Relative path, so the file lands in the server's working directory.
            Files.writeString(Path.of("loader-performance-result.json"),
                new GsonBuilder().setPrettyPrinting().create().toJson(result));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        // Deferred by one tick so the cancellation checks start after this tick's handlers have
        // finished.
        h.runAfterDelay(1, () -> {
            verifyCancellation();
            h.succeed();
        });
    }

    /**
     * Repeatedly starts, pauses, resumes and stops a cold server loader and
     * checks that only our temporary preload ticket is added and released,
     * then covers unclaiming and shutdown.
     */
    private void verifyCancellation() {
        // The benchmark claims are removed while loading is off, and loading is then refreshed
        // back on, so only the claim created below is loaded during the cycles.
        TelreRenConfig.SERVER_CHUNK_LOADING.set(false);
        manager.chunkLoading().refresh();
        for (ClaimEntry claim : claims) data.removeClaim(claim);
        TelreRenConfig.SERVER_CHUNK_LOADING.set(true);
        manager.chunkLoading().refresh();

        ServerPlayer admin = h.makeMockServerPlayer(GameType.SURVIVAL);
        // setLoading and unclaimBatchStatus are called as this player, who is given
        // gamemaster-level operator status here and deopped at the end.
        h.getLevel().getServer().getPlayerList().op(admin.nameAndId(),
            Optional.of(LevelBasedPermissionSet.GAMEMASTER),
            Optional.empty());
        int chunkX = 9000;
        int chunkZ = 9000;
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        // Centre of chunk 9000: 9000 × 16 + 8 = 144008 on both X and Z.
        admin.setPos(chunkX * 16.0 + 8.0, 90.0, chunkZ * 16.0 + 8.0);
        ClaimEntry claim = new ClaimEntry(h.getLevel().dimension().identifier().toString(),
            chunkX, chunkZ, ClaimEntry.SERVER_OWNER_ID, "Server", "Cancel cold loader", 0, 31,
            "cancel-cold", List.of(), Map.of(), false, "", "");
        data.addClaim(claim);
        ClaimChunkLoading loading = manager.chunkLoading();
        TicketStorage storage = h.getLevel().getDataStorage().computeIfAbsent(TicketStorage.TYPE);
        // 100 cycles of seven checks each, counted into checks.
        for (int cycle = 0; cycle < 100; cycle++) {
            check(manager.setLoading(admin, List.of(pos), true, true).equals("loading_started"),
                "Cold start is accepted");
            // One loader tick is needed before the preload ticket appears.
            loading.tick();
            check(!loading.active(claim) && preloadAt(pos),
                "Cold loader is preparing, not prematurely active");
            var ticket = storage.getTickets(pos.pack()).stream().filter(ClaimLoaderPerformanceTest::isPreload)
                .findFirst().orElseThrow();
            // The ticket found must be neither persistent nor simulating.
            check(!ticket.getType().persist() && !ticket.getType().doesSimulate(),
                "Temporary ticket cannot persist or simulate");

            // Disabling only player chunk loading must leave the server claim's preload ticket in
            // place.
            TelreRenConfig.CHUNK_LOADING.set(false);
            loading.refresh();
            check(preloadAt(pos), "Pausing player loaders must preserve server preload");
            TelreRenConfig.SERVER_CHUNK_LOADING.set(false);
            loading.refresh();
            // Disabling server loading drops the ticket while the claim's forceLoaded flag stays
            // true.
            check(!preloadAt(pos) && claim.forceLoaded(), "Pausing releases temporary ticket but preserves purchase");
            TelreRenConfig.SERVER_CHUNK_LOADING.set(true);
            loading.refresh();
            // After re-enabling, a tick is again needed before the preload ticket returns.
            loading.tick();
            check(preloadAt(pos), "Resuming schedules the cold loader again");
            check(manager.setLoading(admin, List.of(pos), false, true).equals("loading_stopped")
                    && !preloadAt(pos) && !loading.active(claim),
                "Disabling during preload releases all of our tickets");
        }
        // Unclaiming during preload must leave foreign tickets on the chunk alone.
        manager.setLoading(admin, List.of(pos), true, true);
        loading.tick();
        // A vanilla FORCED ticket stands in as a foreign ticket on the same chunk. It is removed
        // again once the check has passed.
        Ticket vanilla = new Ticket(TicketType.FORCED, 31);
        storage.addTicket(pos.pack(), vanilla);
        check(manager.unclaimBatchStatus(admin, List.of(pos)).equals("removed") && !preloadAt(pos),
            "Unclaim releases preload");
        check(storage.getTickets(pos.pack()).stream().anyMatch(t -> t.getType() == TicketType.FORCED),
            "Unclaim must preserve unrelated vanilla tickets");
        storage.removeTicket(pos.pack(), vanilla);
        // Shutdown during preload.
        data.addClaim(claim);
        data.setForceLoaded(claim, false);
        manager.setLoading(admin, List.of(pos), true, true);
        loading.tick();
        loading.stop();
        check(!preloadAt(pos) && claim.forceLoaded(), "Shutdown releases preload and preserves requested state");
        data.removeClaim(claim);
        h.getLevel().getServer().getPlayerList().deop(admin.nameAndId());
        try {
            // checks holds the number of assertions that passed, since a failed one throws before
            // it is counted.
            Files.writeString(Path.of("loader-cancellation-result.json"),
                new GsonBuilder().setPrettyPrinting().create().toJson(Map.of("success", true,
                    "cold_start_cancel_cycles", 100, "checks", checks)));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    private boolean preloadAt(ChunkPos pos) {
        // Tickets are looked up by the chunk's packed long key.
        TicketStorage storage = h.getLevel().getDataStorage().computeIfAbsent(TicketStorage.TYPE);
        return storage.getTickets(pos.pack()).stream().anyMatch(ClaimLoaderPerformanceTest::isPreload);
    }

    private static boolean isPreload(Ticket ticket) {
        // A preload ticket is recognised by its registry key better_claim:loader_preload rather
        // than by object identity.
        return BuiltInRegistries.TICKET_TYPE.getKey(ticket.getType())
            .equals(Identifier.fromNamespaceAndPath("better_claim", "loader_preload"));
    }

    private void check(boolean value, String message) {
        h.assertTrue(value, Component.literal(message));
        checks++;
    }

    /**
     * Sorting puts the maximum last. For [10, 60, 30] the result is samples 3, mean 33.3, max 60
     * and over_50ms 1. An empty list gives mean and max 0.0.
     */
    private static Map<String, Object> summary(List<Double> values) {
        List<Double> sorted = values.stream().sorted().toList();
        return Map.of("samples", sorted.size(),
            "mean", sorted.stream().mapToDouble(Double::doubleValue).average().orElse(0.0),
            "max", sorted.isEmpty() ? 0.0 : sorted.getLast(),
            "over_50ms", sorted.stream().filter(value -> value > 50.0).count());
    }
}
