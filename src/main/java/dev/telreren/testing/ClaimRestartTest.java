/*
 * Runs a restart test across separate processes, one phase per run, chosen by the
 * telreren.restartPhase property. In the "seed" phase it drives the shared Day scenario, leaves
 * paid claim reservations pending, writes the expected state to restart-expected.json and stops.
 * In the later phases it reloads that manifest, recreates the same players from their saved data
 * and compares claims, rules, XP and item refunds against it. restoreTestWorld copies the snapshot
 * back before a verify phase. Each phase ends by writing restart-<phase>-result.json, which the
 * "verify-again" phase reads to prove it runs in yet another process.
 */
package dev.telreren.testing;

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
import dev.telreren.performance.PlayerListDataAccessor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_4516;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Seeds claims in one process and verifies them after a real server restart. */
public final class ClaimRestartTest {
    private static final Logger LOG = LoggerFactory.getLogger(ClaimRestartTest.class);
    /**
     * Written once by seed and read by load in every later phase. It holds the seed pid, the map
     * id, the encoded claims and server rules, and for each player the id, XP and home chunk
     * coordinates.
     */
    private static final Path MANIFEST = Path.of("restart-expected.json");
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    private final class_4516 helper;
    /**
     * In tick, any value other than "seed" or "verify" takes the second-restart branch, and load
     * only adds the extra pid check for "verify-again".
     */
    private final String phase = System.getProperty("telreren.restartPhase");
    private final ClaimMultiplayerStressTest.Day day;
    /**
     * Filled by seed before it is written, or by load from disk; tick reads the per-player
     * expectations from it.
     */
    private JsonObject manifest;
    /**
     * Counts callback runs only in the verify phases; the seed phase counts with day.tick instead.
     */
    private int ticks;
    /**
     * Set by finish or fail; once it is true the registered callback returns at once, so nothing
     * runs after the result file is written.
     */
    private boolean done;
    /**
     * Makes the main verification block run once; verifiedTick records when it ran, so the refund
     * check fires exactly 40 callbacks later.
     */
    private boolean verified;
    private int verifiedTick;

    private ClaimRestartTest(class_4516 helper) {
        this.helper = helper;
        this.day = new ClaimMultiplayerStressTest.Day(helper, 20, 0, false);
    }

    /** Copies the shutdown snapshot over the test world, skipping the session lock. */
    public static void restoreTestWorld() {
        // The seed phase starts from a fresh world, so nothing is copied.
        if (System.getProperty("telreren.restartPhase").equals("seed")) {
            return;
        }
        // Both paths are made absolute and normalized so the startsWith containment check below
        // compares like with like.
        var source = Path.of("restart-snapshot").toAbsolutePath().normalize();
        var target = Path.of(System.getProperty("telreren.restartWorld", "world")).toAbsolutePath().normalize();
        if (!Files.isDirectory(source)) {
            throw new IllegalStateException("Missing shutdown snapshot: " + source);
        }
        try (var paths = Files.walk(source)) {
            for (var path : paths.toList()) {
                if (path.getFileName().toString().equals("session.lock")) {
                    continue;
                }
                // Each entry keeps its path relative to the snapshot, e.g.
                // restart-snapshot/a/b.dat becomes <target>/a/b.dat.
                var out = target.resolve(source.relativize(path)).normalize();
                // Rejects any entry that would land outside the target after normalization, and
                // any symbolic link, so the copy only writes inside the world folder.
                if (!out.startsWith(target) || Files.isSymbolicLink(path)) {
                    throw new IllegalStateException("Invalid test snapshot path");
                }
                // Files.walk lists a directory before its contents, so parent folders exist before
                // files are copied into them.
                if (Files.isDirectory(path)) {
                    Files.createDirectories(out);
                } else {
                    // REPLACE_EXISTING lets the snapshot overwrite any file already present in the
                    // target.
                    Files.copy(path, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Sets up the phase once, then registers a callback with helper.method_36040 that calls tick
     * until done is set. A failure during setup or inside the callback records a failed result
     * file before it is rethrown.
     */
    public static void run(class_4516 helper) {
        var test = new ClaimRestartTest(helper);
        try {
            if (test.phase.equals("seed")) {
                // Seeding into a store that already holds claims would mix them into the manifest,
                // so it must start empty.
                test.day.check(test.day.data.claims().isEmpty(), "Restart seed requires an empty isolated claim store");
                test.day.start();
            } else {
                test.load();
            }
            helper.method_36040(() -> {
                if (test.done) {
                    return;
                }
                try {
                    test.tick();
                } catch (Throwable failure) {
                    test.fail(failure);
                    throw failure;
                }
            });
        } catch (Throwable failure) {
            test.fail(failure);
            throw failure;
        }
    }

    /**
     * In the seed phase the Day scenario advances, and seed runs when day.tick reaches 3100. Later
     * phases count their own ticks and wait at least 100. They then wait for the loaders, verify
     * once, and 40 ticks later check item refunds and finish.
     */
    private void tick() {
        if (phase.equals("seed")) {
            day.tick();
            if (day.tick == 3100) {
                seed();
            }
            return;
        }
        // Sleep 5 ms per tick.
        LockSupport.parkNanos(5_000_000);
        ticks++;
        for (var player : day.players) {
            player.method_14226();
        }
        // Example: if every loader and ticket is back by tick 250, verification runs at 250. If
        // some never return, it still runs at tick 5000, and the checks that follow decide the
        // outcome.
        if (ticks >= 100 && !verified) {
            // Wait up to 5000 ticks for the restored loaders and their tickets.
            var restored = day.claims.stream()
                    .allMatch(claim -> day.manager.chunkLoading().active(claim) && day.ticket(claim))
                    && day.manager.chunkLoading().active(day.serverClaim) && day.ticket(day.serverClaim);
            if (!restored && ticks < 5000) {
                return;
            }
            verified = true;
            verifiedTick = ticks;
            day.verifyLoaders(true);
            for (int i = 0; i < 20; i++) {
                var player = day.players.get(i);
                // The manifest's players array lines up with day.players because load adds players
                // in index order 0 to 19.
                var expected = manifest.getAsJsonArray("players").get(i).getAsJsonObject();
                // The manifest XP was read before the reservation was paid, so equality means the
                // payment came back once: neither lost nor refunded twice.
                day.check(ClaimXp.balance(player) == expected.get("xp").getAsLong(),
                        "Refunded XP survives a full process restart exactly once: player="
                                + i + ", actual=" + ClaimXp.balance(player) + ", expected="
                                + expected.get("xp").getAsLong());
                day.check(day.manager.count(player.method_5667()) == 66 && !day.manager.safety().pending(player),
                        "Claims survive, unfinished reservations stay cancelled");
                // day.spare(i, -4) is the chunk seed reserved for this player, so no claim may
                // exist there now.
                var spare = day.spare(i, -4);
                day.check(day.manager.at(day.level, spare.field_9181, spare.field_9180) == null,
                        "Shutdown reservation was never claimed");
                var claim = day.claims.get(i);
                day.check(day.manager.may(player, day.level, claim.x, claim.z, ClaimPermission.PLACE),
                        "Reloaded owner keeps building access");
                // The guest index wraps around, e.g. player 19 is tested against guest 1.
                var guest = day.players.get((i + 2) % 20);
                day.placeAndBreak(guest, day.floor(i), false);
                // Players 10 to 19 paid with items. Only their refunds are checked here.
                if (i >= 10) {
                    if (phase.equals("verify")) {
                        // On the first restart the refund must still be undelivered, because seed
                        // filled every inventory slot.
                        day.check(day.emeralds(player) == 0,
                                "Item refund persists while the loaded inventory remains full");
                        // Free the slot so the pending refund can be delivered.
                        player.method_31548().method_5447(9, class_1799.field_8037);
                    } else {
                        // On the second restart, slot 9 already received the refund during the
                        // verify phase. It must hold it once, with no second copy added.
                        day.check(class_1799.method_7973(player.method_31548().method_5438(9), day.refundItems())
                                        && day.emeralds(player) == 2,
                                "Second restart preserves refunded items without delivering them again");
                    }
                }
            }
        }
        // Give the freed slots 40 ticks to receive their refunds.
        if (verified && ticks == verifiedTick + 40) {
            // Only the item-paying players 10 to 19 are checked. In verify-again this repeats the
            // check on items delivered before the previous save.
            for (int i = 10; i < 20; i++) {
                var player = day.players.get(i);
                day.check(class_1799.method_7973(player.method_31548().method_5438(9), day.refundItems())
                                && day.emeralds(player) == 2,
                        "Restarted server delivers the exact saved item components");
                // Calling recoverPayments twice must leave the emerald count at 2, so a refund
                // already delivered is not paid out again.
                day.manager.safety().recoverPayments(player);
                day.manager.safety().recoverPayments(player);
                day.check(day.emeralds(player) == 2,
                        "Repeated post-restart recovery is idempotent");
            }
            day.level.method_8503().method_39218(true, true, true);
            finish();
        }
    }

    /**
     * Encodes every stored claim with ClaimEntry.CODEC, sorted by ClaimSavedData.key of dimension,
     * x and z. The array order then does not depend on map iteration, so two processes produce
     * JSON that compares equal.
     */
    private JsonArray claims() {
        var array = new JsonArray();
        day.data.claims().values().stream()
                .sorted(Comparator.comparing(claim -> ClaimSavedData.key(claim.dimension, claim.x, claim.z)))
                .forEach(claim -> array.add(ClaimEntry.CODEC.encodeStart(JsonOps.INSTANCE, claim).getOrThrow()));
        return array;
    }

    /**
     * Runs once, at day.tick 3100. It records the state expected after restart, then leaves
     * reservations, queued autosaves and a pending player write in place and calls finish without
     * clearing them.
     */
    private void seed() {
        // Player 19 sets a server rule so the manifest's server_rules section includes this
        // setting.
        day.check(day.manager.setServerRule(day.players.get(19), ClaimRule.RAIDS,
                new ClaimServerRules.Setting(false, ClaimServerRules.Mode.DENY)),
                "Set persistent admin rule");
        // The welcome title fields are set before claims() runs, so they are part of the encoded
        // claims that load compares.
        var first = day.claims.get(0);
        first.entryTitleEnabled = true;
        first.entryTitle = "Restart base";
        first.entrySubtitle = "Saved welcome";
        day.data.method_80();
        manifest = new JsonObject();
        // The pid lets load prove it runs in another process.
        manifest.addProperty("seed_pid", ProcessHandle.current().pid());
        manifest.addProperty("map_id", day.data.mapId().toString());
        manifest.add("claims", claims());
        manifest.add("server_rules", ClaimServerRules.CODEC.encodeStart(JsonOps.INSTANCE, day.data.serverRules()).getOrThrow());
        var people = new JsonArray();
        // A long claim delay keeps every reservation pending when the server stops.
        day.config(TelreRenConfig.CLAIM_DELAY, 600);
        for (int i = 0; i < 20; i++) {
            var player = day.players.get(i);
            day.home(i);
            var person = new JsonObject();
            person.addProperty("id", player.method_5667().toString());
            // XP is read before the claim action below, so it is the balance to expect once the
            // cancelled reservation is refunded.
            person.addProperty("xp", ClaimXp.balance(player));
            person.addProperty("home_x", day.homes.get(i).field_9181);
            person.addProperty("home_z", day.homes.get(i).field_9180);
            // The payment mode is set before each action, so players 0 to 9 pay in XP and 10 to 19
            // in items.
            if (i < 10) {
                day.config(TelreRenConfig.CLAIM_PAYMENT, ClaimPayment.Mode.XP);
            } else {
                day.config(TelreRenConfig.CLAIM_PAYMENT, ClaimPayment.Mode.ITEM);
                // Before the item-paid action, the inventory is reset so it holds only
                // day.refundItems() in slot 9.
                player.method_31548().method_5448();
                player.method_31548().method_5447(9, day.refundItems());
            }
            // The action must answer "reserved". With the 600 delay set above, it stays a
            // reservation when the server stops.
            day.check(day.action(player, ClaimActionPayload.Action.CLAIM, List.of(day.spare(i, -4)))
                    .equals("reserved"), "Leave a paid reservation running when the server stops");
            if (i >= 10) {
                // Fill the whole inventory so the item refund cannot be delivered.
                for (int slot = 0; slot < 36; slot++) {
                    player.method_31548().method_5447(slot, new class_1799(class_1802.field_20391, 64));
                }
                // Slot 40 is filled as well as slots 0 to 35, so all 37 of these slots hold a full
                // stack.
                player.method_31548().method_5447(40, new class_1799(class_1802.field_20391, 64));
            }
            people.add(person);
        }
        manifest.add("players", people);
        write(MANIFEST, manifest);
        day.level.method_8503().method_39218(true, true, true);
        var playerList = day.level.method_8503().method_3760();
        var queuedSaves = (IncrementalPlayerAutosave) playerList;
        // All 20 players are queued, so the count is 20. Disconnecting player 0 below must drop
        // exactly one.
        queuedSaves.telreRen$queueAutosave();
        day.check(queuedSaves.telreRen$pendingAutosaves() == 20,
                "Leave queued autosaves at shutdown; final save must retain refunds");
        // Player 0 leaves through the disconnect event and then method_14611, after which the
        // queue must hold 19.
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(
                day.players.getFirst().field_13987, day.level.method_8503());
        playerList.method_14611(day.players.getFirst());
        day.check(queuedSaves.telreRen$pendingAutosaves() == 19,
                "Logout removes only its pending autosave");
        var playerIo = (AsyncPlayerStorage) ((PlayerListDataAccessor) playerList).telreRen$getPlayerIo();
        // At least one player file write must still be queued when finish ends the phase.
        day.check(playerIo.telreRen$pendingWrites() > 0,
                "Shutdown begins with a queued file for an already disconnected player");
        finish();
    }

    /**
     * Checks that the reloaded world matches the manifest and sets the loader configuration. It
     * then rebuilds the 20 players and their claims from saved data so tick can verify them.
     */
    private void load() {
        manifest = read(MANIFEST);
        var pid = ProcessHandle.current().pid();
        day.check(pid != manifest.get("seed_pid").getAsLong(), "Verification runs in a different Java process");
        // The verify phase wrote restart-verify-result.json with its pid, so this check shows the
        // phase runs in a third process.
        if (phase.equals("verify-again")) {
            var first = read(Path.of("restart-verify-result.json"));
            day.check(pid != first.get("pid").getAsLong(), "Second verification uses another new process");
        }
        day.check(day.data.mapId().toString().equals(manifest.get("map_id").getAsString()),
                "World/map identity survives actual disk load");
        // Both sides come from claims(), whose sorted encoding makes this a plain JSON equality.
        day.check(claims().equals(manifest.get("claims")),
                "Every claim, area ID, group, right, name, welcome and loader flag survives restart");
        day.check(ClaimServerRules.CODEC.encodeStart(JsonOps.INSTANCE, day.data.serverRules()).getOrThrow()
                        .equals(manifest.get("server_rules")), "Fixed server rules survive restart");
        // Loader limits are set and refreshed before the players are recreated. tick later waits
        // for every claim, and the server claim, to be active.
        day.config(TelreRenConfig.ADMIN_BYPASS, false);
        day.config(TelreRenConfig.CHUNK_LOADING, true);
        day.config(TelreRenConfig.SERVER_CHUNK_LOADING, true);
        day.config(TelreRenConfig.MAX_LOADERS, 2);
        day.config(TelreRenConfig.MAX_SERVER_LOADERS, 0);
        day.manager.chunkLoading().refresh();
        // The players and playersByUUID fields of class_3324 are read by reflection so recreated
        // players can be added to the live collections directly. Both casts are unchecked.
        try {
            var playersField = class_3324.class.getDeclaredField("players");
            playersField.setAccessible(true);
            day.online = (List<class_3222>) playersField.get(day.level.method_8503().method_3760());
            var uuidField = class_3324.class.getDeclaredField("playersByUUID");
            uuidField.setAccessible(true);
            day.onlineByUuid = (Map<UUID, class_3222>)
                    uuidField.get(day.level.method_8503().method_3760());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
        for (int i = 0; i < 20; i++) {
            // day.createPlayer(i) must yield the same UUID that seed stored at index i, or the
            // saved data found below would not match the manifest entry.
            var player = day.createPlayer(i);
            var person = manifest.getAsJsonArray("players").get(i).getAsJsonObject();
            day.check(player.method_5667().toString().equals(person.get("id").getAsString()),
                    "Recreated player has the stored identity");
            Optional<class_2487> saved = day.level.method_8503().method_3760().method_14600(player);
            day.check(saved.isPresent(), "Restart finds and loads native player data on disk");
            day.players.add(player);
            day.online.add(player);
            day.onlineByUuid.put(player.method_5667(), player);
            day.level.method_18213(player);
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987,
                    null, day.level.method_8503());
            var home = new class_1923(
                    person.get("home_x").getAsInt(), person.get("home_z").getAsInt());
            day.homes.add(home);
            // Each player's claim is looked up at its stored home chunk, so day.claims lines up
            // with day.players by index. A chunk with no claim adds null here.
            day.claims.add(day.manager.at(day.level, home.field_9181, home.field_9180));
        }
        // orElseThrow makes load fail if the reloaded store holds no server claim.
        day.serverClaim = day.data.claims().values().stream()
                .filter(ClaimEntry::isServerClaim)
                .findFirst()
                .orElseThrow();
    }

    /**
     * Marks the test done and writes a success result with this phase's claim and assertion
     * counts. It then logs the same figures and calls helper.method_36036.
     */
    private void finish() {
        done = true;
        var result = new JsonObject();
        result.addProperty("success", true);
        result.addProperty("phase", phase);
        result.addProperty("pid", ProcessHandle.current().pid());
        result.addProperty("claims", day.data.claims().size());
        result.addProperty("assertions", day.counts.get("assertions"));
        result.addProperty("players", 20);
        // The file name includes the phase, e.g. restart-verify-result.json, which the
        // verify-again phase reads.
        write(Path.of("restart-" + phase + "-result.json"), result);
        LOG.info("BETTER_CLAIM_RESTART_PASSED: phase={}, pid={}, claims={}, assertions={}",
                phase, ProcessHandle.current().pid(), day.data.claims().size(), day.counts.get("assertions"));
        helper.method_36036();
    }

    /**
     * Records only the failure text; the caller rethrows the throwable afterwards.
     */
    private void fail(Throwable failure) {
        done = true;
        var result = new JsonObject();
        result.addProperty("success", false);
        result.addProperty("failure", failure.toString());
        write(Path.of("restart-" + phase + "-result.json"), result);
    }

    /**
     * Any I/O error, including a missing file, is rethrown as UncheckedIOException.
     */
    private static JsonObject read(Path path) {
        try {
            return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Replaces any existing file with pretty-printed JSON.
     */
    private static void write(Path path, JsonObject value) {
        try {
            Files.writeString(path, JSON.toJson(value));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
