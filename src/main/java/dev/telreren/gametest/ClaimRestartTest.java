/*
 * Runs a claim persistence test across separate server processes, with the phase chosen by the
 * telreren.restartPhase system property. The seed phase ticks a 20-player scenario until tick
 * 3100. It then records claims, server rules, the map ID and each player's XP and home in
 * restart-expected.json, and stops with paid reservations, queued autosaves and player file writes
 * still pending. Later phases start with restoreTestWorld copying a snapshot over the test world.
 * load then compares the reloaded data with the manifest and rebuilds the players, and tick checks
 * refunds and access at ticks 100 and 140. Each phase ends by writing restart-<phase>-result.json
 * through finish or fail.
 */
package dev.telreren.gametest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRule;
import dev.telreren.claim.ClaimSavedData;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.claim.ClaimXp;
import dev.telreren.network.ClaimActionPayload;
import dev.telreren.performance.AsyncPlayerStorage;
import dev.telreren.performance.IncrementalPlayerAutosave;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one game test run; its fields carry the phase, manifest and tick state from
 * run into the per-tick callback.
 */
final class ClaimRestartTest {
    private static final Logger LOG = LoggerFactory.getLogger(ClaimRestartTest.class);
    private static final Path MANIFEST = Path.of("restart-expected.json");
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    private final GameTestHelper h;
    /**
     * The property must be set in every phase, because run, tick and load call equals on this
     * value directly.
     */
    private final String phase = System.getProperty("telreren.restartPhase");
    private final ClaimMultiplayerStressTest.Day d;
    private JsonObject manifest;
    /**
     * Used only outside the seed phase; seed relies on the Day helper's own tick counter.
     */
    private int ticks;
    /**
     * Set by finish and fail, so the tick callback does no further work once a result has been
     * written.
     */
    private boolean done;

    private ClaimRestartTest(GameTestHelper helper) {
        this.h = helper;
        this.d = new ClaimMultiplayerStressTest.Day(h, 20, 0, false);
    }

    /**
     * For every phase except seed, copies the shutdown snapshot over the game test world; a
     * missing snapshot directory stops startup with an exception.
     */
    static void restoreTestWorld(ServerAboutToStartEvent event) {
        if (System.getProperty("telreren.restartPhase").equals("seed")) return;
        Path snapshot = Path.of("restart-snapshot").toAbsolutePath().normalize();
        Path target = Path.of("gametestserver", "gametestworld").toAbsolutePath().normalize();
        if (!Files.isDirectory(snapshot)) {
            throw new IllegalStateException("Missing shutdown snapshot: " + snapshot);
        }
        try (Stream<Path> files = Files.walk(snapshot)) {
            for (Path source : files.toList()) {
                // session.lock is skipped so the target world's lock file is left as it is.
                if (source.getFileName().toString().equals("session.lock")) {
                    continue;
                }
                Path destination = target.resolve(snapshot.relativize(source)).normalize();
                // Each entry keeps its relative position under target; an entry that normalizes to
                // a path outside target, or any symbolic link, aborts the copy.
                if (!destination.startsWith(target) || Files.isSymbolicLink(source)) {
                    throw new IllegalStateException("Invalid test snapshot path");
                }
                // Files.walk lists a directory before its contents, so directories exist before
                // files are copied into them.
                if (Files.isDirectory(source)) {
                    Files.createDirectories(destination);
                } else {
                    Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Seed insists on an empty claim store before starting the scenario, other phases load saved
     * state first, and both hand every later tick to tick.
     */
    static void run(GameTestHelper h) {
        ClaimRestartTest test = new ClaimRestartTest(h);
        try {
            if (test.phase.equals("seed")) {
                test.d.check(
                    test.d.data.claims().isEmpty(), "Restart seed requires an empty isolated claim store");
                test.d.start();
            } else {
                test.load();
            }
            h.onEachTick(() -> {
                if (test.done) {
                    return;
                }
                try {
                    test.tick();
                } catch (Throwable failure) {
                    test.fail(failure);
                    // The failure is written to the result file before being rethrown, so the game
                    // test framework still sees it.
                    throw failure;
                }
            });
        } catch (Throwable failure) {
            test.fail(failure);
            throw failure;
        }
    }

    private void tick() {
        if (this.phase.equals("seed")) {
            d.tick();
            // seed runs once, on the tick where the helper's counter reaches exactly 3100.
            if (d.tick == 3100) seed();
            return;
        }
        ticks++;
        // The reloaded players are ticked by hand each tick, so their per-tick processing runs
        // between the two checkpoints.
        for (ServerPlayer p : d.players) p.doTick();
        if (ticks == 100) {
            d.verifyLoaders(true);
            for (int i = 0; i < 20; i++) {
                ServerPlayer p = d.players.get(i);
                JsonObject expected =
                    manifest.getAsJsonArray("players").get(i).getAsJsonObject();
                // Manifest XP was recorded before each reservation was paid, so an exact match
                // shows the payment returned once, neither kept nor doubled.
                d.check(
                    ClaimXp.balance(p) == expected.get("xp").getAsLong(),
                    "Refunded XP survives a full process restart exactly once");
                // Each player must own 66 claims, and nothing may be pending, so the reservation
                // left running at shutdown stays cancelled.
                d.check(d.manager.count(p.getUUID()) == 66 && !d.manager.safety().pending(p),
                    "Claims survive, unfinished reservations stay cancelled");
                // spare(i, -4) is the chunk each player reserved in seed, so it must still have no
                // claim.
                ChunkPos spare = d.spare(i, -4);
                d.check(
                    d.manager.at(d.level, spare.x(), spare.z()) == null, "Shutdown reservation was never claimed");
                ClaimEntry mine = d.claims.get(i);
                d.check(
                    d.manager.may(p, d.level, mine.x, mine.z, ClaimPermission.PLACE),
                    "Reloaded owner keeps building access");
                // Player (i + 2) % 20 acts as a non-owner; for i = 19 that is player 1.
                ServerPlayer stranger = d.players.get((i + 2) % 20);
                d.placeAndBreak(stranger, d.floor(i), false);
                // Only players 10 to 19 paid with items in seed, so only they get the item refund
                // checks.
                if (i < 10) continue;
                // In verify, every main slot and the offhand were full of stone at shutdown, so no
                // emeralds may have arrived; clearing slot 9 leaves one free slot for delivery
                // before tick 140.
                if (phase.equals("verify")) {
                    d.check(d.emeralds(p) == 0, "Item refund persists while the loaded inventory remains full");
                    p.getInventory().setItem(9, ItemStack.EMPTY);
                } else {
                    // In the other phase the refund was delivered and saved earlier, so slot 9
                    // must hold it and the count must still be 2, not 4.
                    d.check(
                        ItemStack.matches(p.getInventory().getItem(9), d.refundItems()) && d.emeralds(p) == 2,
                        "Second restart preserves refunded items without delivering them again");
                }
            }
        }
        if (ticks == 140) {
            for (int i = 10; i < 20; i++) {
                ServerPlayer p = d.players.get(i);
                // Forty ticks after slot 9 was freed, every item payer must hold the exact refund
                // stack there.
                d.check(
                    ItemStack.matches(p.getInventory().getItem(9), d.refundItems()) && d.emeralds(p) == 2,
                    "Restarted server delivers the exact saved item components");
                d.manager.safety().recoverPayments(p);
                // A second recoverPayments call must leave the count at 2, so recovery after a
                // restart delivers the refund only once.
                d.manager.safety().recoverPayments(p);
                d.check(d.emeralds(p) == 2, "Repeated post-restart recovery is idempotent");
            }
            // Players and levels are saved before success is reported, so the state checked here
            // is written to disk.
            d.level.getServer().saveEverything(true, true, true);
            finish();
        }
    }

    /**
     * Claims are sorted by their ClaimSavedData key before encoding, so the array order does not
     * depend on map iteration and seed and load arrays compare element by element.
     */
    private JsonArray claims() {
        JsonArray list = new JsonArray();
        d.data.claims().values().stream()
            .sorted(Comparator.comparing(c -> ClaimSavedData.key(c.dimension, c.x, c.z)))
            .forEach(c -> list.add(
            ClaimEntry.CODEC
                .encodeStart(JsonOps.INSTANCE, c)
                .getOrThrow()));
        return list;
    }

    /**
     * Adds a server rule and a welcome title to the saved state, records the manifest, then leaves
     * reservations, autosaves and file writes pending before finishing.
     */
    private void seed() {
        d.check(
            d.manager
                .setServerRule(
                    d.players.get(19),
                    ClaimRule.RAIDS,
                    new ClaimServerRules.Setting(false, ClaimServerRules.Mode.DENY)),
            "Set persistent admin rule");
        ClaimEntry c = d.claims.get(0);
        c.entryTitleEnabled = true;
        c.entryTitle = "Restart base";
        c.entrySubtitle = "Saved welcome";
        // The title fields are changed directly on the entry, so the saved data must be marked
        // dirty to be written.
        d.data.setDirty();
        manifest = new JsonObject();
        // Stored so load can confirm that verification runs in a different process.
        manifest.addProperty("seed_pid", ProcessHandle.current().pid());
        manifest.addProperty("map_id", d.data.mapId().toString());
        manifest.add("claims", claims());
        manifest.add(
            "server_rules",
            ClaimServerRules.CODEC
                .encodeStart(JsonOps.INSTANCE, d.data.serverRules())
                .getOrThrow());
        JsonArray people = new JsonArray();
        // The delay of 600 is set before any claims, so each claim action should answer "reserved"
        // and stay unfinished.
        d.config(TelreRenConfig.CLAIM_DELAY, 600);
        for (int i = 0; i < 20; i++) {
            ServerPlayer p = d.players.get(i);
            d.home(i);
            JsonObject person = new JsonObject();
            person.addProperty("id", p.getUUID().toString());
            person.addProperty("xp", ClaimXp.balance(p));
            person.addProperty("home_x", d.homes.get(i).x());
            person.addProperty("home_z", d.homes.get(i).z());
            // Players 0 to 9 pay in XP; players 10 to 19 start with an empty inventory except for
            // the refund stack in slot 9, and pay with items.
            if (i < 10) {
                d.config(TelreRenConfig.CLAIM_PAYMENT, ClaimPayment.Mode.XP);
            } else {
                d.config(TelreRenConfig.CLAIM_PAYMENT, ClaimPayment.Mode.ITEM);
                p.getInventory().clearContent();
                p.getInventory().setItem(9, d.refundItems());
            }
            d.check(
                d.action(p, ClaimActionPayload.Action.CLAIM, List.of(d.spare(i, -4))).equals("reserved"),
                "Leave a paid reservation running when the server stops");
            // After paying, item payers have all 36 main slots and the offhand filled with 64
            // stone, leaving no room for a refund after restart.
            if (i >= 10) {
                for (int slot = 0; slot < 36; slot++) {
                    p.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
                }
                p.getInventory().setItem(Inventory.SLOT_OFFHAND, new ItemStack(Items.STONE, 64));
            }
            people.add(person);
        }
        manifest.add("players", people);
        write(MANIFEST, manifest);
        d.level.getServer().saveEverything(true, true, true);
        // The player list is cast to the mod's autosave interface; queuing must leave one pending
        // autosave for each of the 20 players.
        IncrementalPlayerAutosave pendingAutosaves = (IncrementalPlayerAutosave)
            d.level.getServer().getPlayerList();
        pendingAutosaves.telreRen$queueAutosave();
        d.check(
            pendingAutosaves.telreRen$pendingAutosaves() == 20,
            "Leave queued autosaves at shutdown; final save must retain refunds");
        // Removing player 0 must drop only its own entry, leaving 19.
        d.level.getServer().getPlayerList().remove(d.players.getFirst());
        d.check(
            pendingAutosaves.telreRen$pendingAutosaves() == 19,
            "Logout removes only its pending autosave");
        // At least one player file write must still be queued in the async storage when seed
        // finishes.
        d.check(
            ((AsyncPlayerStorage) d.level.getServer().getPlayerList().getPlayerIo())
            .telreRen$pendingWrites()
            > 0,
            "Shutdown begins with a queued file for an already disconnected player");
        finish();
    }

    /**
     * Checks process identity and persisted data against the manifest, applies the test
     * configuration, and rebuilds the 20 players from their saved files in manifest order.
     */
    private void load() {
        manifest = read(MANIFEST);
        long pid = ProcessHandle.current().pid();
        d.check(pid != manifest.get("seed_pid").getAsLong(), "Verification runs in a different Java process");
        // verify-again also compares against the PID in the verify result file, so all three
        // phases must run in different processes.
        if (phase.equals("verify-again")) {
            d.check(
                pid != read(Path.of("restart-verify-result.json")).get("pid").getAsLong(),
                "Second verification uses another new process");
        }
        d.check(
            d.data.mapId().toString().equals(manifest.get("map_id").getAsString()),
            "World/map identity survives actual disk load");
        // Both sides come from claims(), so equal arrays mean every encoded claim field survived
        // the disk load.
        d.check(
            claims().equals(manifest.get("claims")),
            "Every claim, area ID, group, right, name, welcome and loader flag survives restart");
        d.check(
            ClaimServerRules.CODEC
                .encodeStart(JsonOps.INSTANCE, d.data.serverRules())
                .getOrThrow()
                .equals(manifest.get("server_rules")),
            "Fixed server rules survive restart");
        d.config(TelreRenConfig.ADMIN_BYPASS, false);
        d.config(TelreRenConfig.CHUNK_LOADING, true);
        d.config(TelreRenConfig.SERVER_CHUNK_LOADING, true);
        d.config(TelreRenConfig.MAX_LOADERS, 2);
        d.config(TelreRenConfig.MAX_SERVER_LOADERS, 0);
        // refresh runs after the loader settings above, so chunk loading follows the new limits.
        d.manager.chunkLoading().refresh();
        try {
            // PlayerList.players is private, so reflection hands the Day helper the live list that
            // the reloaded players join.
            Field field = PlayerList.class.getDeclaredField("players");
            field.setAccessible(true);
            d.online = (List<ServerPlayer>) field.get(d.level.getServer().getPlayerList());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        for (int i = 0; i < 20; i++) {
            ServerPlayer p = d.createPlayer(i);
            JsonObject expected =
                manifest.getAsJsonArray("players").get(i).getAsJsonObject();
            d.check(p.getUUID().toString().equals(expected.get("id").getAsString()), "Recreated player has the stored identity");
            Optional<CompoundTag> saved = d.level
                .getServer()
                .getPlayerList()
                .loadPlayerData(p.nameAndId());
            // A player without saved data on disk fails here, before load is attempted.
            d.check(saved.isPresent(), "Restart finds player data on disk");
            try (ProblemReporter.ScopedCollector reporter =
                     new ProblemReporter.ScopedCollector(p.problemPath(), LOG)) {
                p.load(TagValueInput.create(
                    reporter, p.registryAccess(), saved.orElseThrow()));
            }
            // Each player goes into the helper list, the live list and the UUID map, is added to
            // the level, and then gets a login event.
            d.players.add(p);
            d.online.add(p);
            d.level
                .getServer()
                .getPlayerList()
                .getPlayersByUUID()
                .put(p.getUUID(), p);
            d.level.addNewPlayer(p);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
            ChunkPos home = new ChunkPos(
                expected.get("home_x").getAsInt(),
                expected.get("home_z").getAsInt());
            d.homes.add(home);
            // Looking up the claim at each stored home keeps claims index i paired with player i.
            d.claims.add(d.manager.at(d.level, home.x(), home.z()));
        }
        // load throws if the reloaded data holds no server claim.
        d.serverClaim = d.data.claims().values().stream()
            .filter(ClaimEntry::isServerClaim)
            .findFirst()
            .orElseThrow();
    }

    /**
     * Marks the test done, writes a success result with PID, claim count and assertion count, logs
     * the same values, and then reports success to the helper.
     */
    private void finish() {
        done = true;
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.addProperty("phase", phase);
        result.addProperty("pid", ProcessHandle.current().pid());
        result.addProperty("claims", d.data.claims().size());
        result.addProperty("assertions", d.counts.get("assertions"));
        result.addProperty("players", 20);
        // The name carries the phase; for example, restart-verify-result.json is the file load
        // reads during verify-again.
        write(Path.of("restart-" + phase + "-result.json"), result);
        LOG.info(
            "BETTER_CLAIM_RESTART_PASSED: phase={}, pid={}, claims={}, assertions={}",
            phase,
            ProcessHandle.current().pid(),
            d.data.claims().size(),
            d.counts.get("assertions"));
        h.succeed();
    }

    /**
     * Writes only a failure result; the callers rethrow the failure themselves.
     */
    private void fail(Throwable failure) {
        done = true;
        JsonObject result = new JsonObject();
        result.addProperty("success", false);
        result.addProperty("failure", failure.toString());
        write(Path.of("restart-" + phase + "-result.json"), result);
    }

    /**
     * Parses the whole file as one JSON object; read errors become UncheckedIOException.
     */
    private static JsonObject read(Path path) {
        try {
            return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static void write(Path path, JsonObject value) {
        try {
            // Files.writeString replaces any existing file with the pretty-printed JSON.
            Files.writeString(path, JSON.toJson(value));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
