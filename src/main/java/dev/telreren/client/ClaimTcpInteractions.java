/*
 * Runs a file-driven interaction probe from the client: each tick it looks in a
 * `tcp-interaction-test` directory beside the working directory for the newest unhandled command
 * file for its role, and carries that command out over several ticks. Owner commands claim a chunk
 * and then read or change that area's settings through claim payloads. Visitor commands place,
 * break, attack, toggle operator bypass or watch entry titles, then report what the world shows.
 * Static fields hold the shared progress: `pending` is the current command, `state` its step,
 * `request` the id that replies must carry, and `areaId` passes the claimed area on to later owner
 * commands. `receive` must be fed incoming policy and admin snapshots, and `tick` returns a
 * `Result` only when the run finishes or fails, otherwise null.
 */
package dev.telreren.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.telreren.network.AdminActionPayload;
import dev.telreren.network.AdminSnapshotPayload;
import dev.telreren.network.ClaimActionPayload;
import dev.telreren.network.ClaimAreaActionPayload;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.network.ClaimPolicySnapshotPayload;
import dev.telreren.network.ClaimResultPayload;
import dev.telreren.network.ClaimSnapshotPayload;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

final class ClaimTcpInteractions {
    /**
     * Every completed report in completion order, read back by `summary` and by the finish check.
     */
    private static final List<Map<String, Object>> ACTIONS = new ArrayList<>();
    /**
     * Set once the role's ready file has been written, so it is written only on the first tick.
     */
    private static boolean ready;
    private static int tick;
    /**
     * Id of the last completed command; any command file or body whose id is not greater than this
     * is skipped, so a finished command never runs again.
     */
    private static int lastId;
    /**
     * Tick at which the current command, or a visitor's current step, began; the 100-tick fixture
     * waits, `settle_ticks` and the 400-tick timeout are all measured from it.
     */
    private static int started;
    /**
     * Step within the current command: 0 means nothing has been sent yet, and the owner's claim
     * command goes on to 1 and then 2.
     */
    private static int state;
    private static int request;
    private static JsonObject pending;
    private static ClaimPolicySnapshotPayload policyReply;
    private static AdminSnapshotPayload adminReply;
    /**
     * Id of the area created by the most recent successful claim command; non-claim owner commands
     * fail until it is set.
     */
    private static String areaId = "";
    private static int beforeCount;
    /**
     * Stack size read right after `useItemOn`, before any server correction arrives, so the report
     * can compare it with the final count.
     */
    private static int predictedCount;
    private static BlockPos block;
    private static InteractionHand hand;
    private static int welcomePackets;
    /**
     * Overlay counters taken when a welcome command starts; the report gives the later values
     * minus these.
     */
    private static long welcomeFrames;
    /**
     * Keeps the `telreren admin` command from being sent again on each tick while waiting for the
     * snapshot.
     */
    private static boolean adminRequested;

    private ClaimTcpInteractions() {
    }

    /**
     * Only the latest snapshot of each kind is kept; owner policy commands and visitor bypass
     * commands clear or consume it, so a reply that arrived earlier is not taken as the answer.
     */
    static void receive(CustomPacketPayload packet) {
        if (packet instanceof ClaimPolicySnapshotPayload reply) {
            policyReply = reply;
        }
        if (packet instanceof AdminSnapshotPayload adminPacket) {
            adminReply = adminPacket;
        }
    }

    static Result tick(Minecraft game, String mode) {
        tick++;
        ClaimEntryTitleOverlay.tick(game);
        // Any mode other than `interactionOwner` is treated as the visitor role.
        String role = mode.equals("interactionOwner") ? "owner" : "visitor";
        if (!ready) {
            write(role + "-ready.json", Map.of("player", game.player.getName().getString(), "ready", true));
            ready = true;
        }
        // Once `finish.json` exists, the run succeeds only if at least one action completed and no
        // command is still in progress.
        if (Files.exists(path("finish.json"))) {
            return new Result(!ACTIONS.isEmpty() && pending == null, "Incomplete interaction probe");
        }
        if (pending == null) {
            String prefix = role + "-command-";
            try {
                Path command;
                // The command file with the greatest name wins; names compare as text, so
                // `owner-command-9.json` beats `owner-command-10.json` unless ids are padded to
                // the same width.
                try (Stream<Path> commands = Files.list(path(""))) {
                    command = commands
                        .filter(p -> p.getFileName().toString().startsWith(prefix)
                            && p.getFileName().toString().endsWith(".json"))
                        .max(Comparator.comparing(p -> p.getFileName().toString()))
                        .orElse(null);
                }
                if (command == null) {
                    return null;
                }
                String filename = command.getFileName().toString();
                // Strips the prefix and the five-character `.json` suffix, so
                // `visitor-command-000007.json` yields 7.
                if (Integer.parseInt(filename.substring(prefix.length(), filename.length() - 5)) <= lastId) {
                    return null;
                }
                JsonObject value = JsonParser.parseString(Files.readString(command)).getAsJsonObject();
                // The id inside the body is checked as well, because the file name and the body
                // are parsed separately.
                if (value.get("id").getAsInt() <= lastId) {
                    return null;
                }
                // Starting a command resets the step, the timeout base and the admin request flag.
                pending = value;
                adminRequested = false;
                started = tick;
                state = 0;
            } catch (AccessDeniedException | NoSuchFileException ex) {
                return null;
            } catch (IOException ex) {
                return new Result(false, "Could not read interaction command: " + ex);
            }
        }
        try {
            if (role.equals("owner")) {
                owner(game);
            } else {
                visitor(game);
            }
        } catch (RuntimeException ex) {
            return new Result(false, ex.toString());
        }
        // `pending` is null here when the command completed during this tick; otherwise more than
        // 400 ticks since `started` fails the run.
        if (pending != null && tick - started > 400) {
            return new Result(false, "Interaction command timed out: " + pending);
        }
        return null;
    }

    /**
     * On step 0 it sends the request for the command type; on later ticks it polls the matching
     * reply and, once one arrives, writes the response.
     */
    private static void owner(Minecraft game) {
        String type = pending.get("type").getAsString();
        int x = pending.get("x").getAsInt();
        int z = pending.get("z").getAsInt();
        String dimension = ClaimClientState.snapshot().dimension();
        if (state == 0) {
            // Each command gets a new request id, and replies carrying any other id are ignored.
            request = ClaimClientState.nextRequestId();
            if (type.equals("claim")) {
                // Clears the previous claim result so a reply to an earlier claim is not read as
                // this one.
                ClaimClientState.clearResult();
                TelreRenClient.send(new ClaimActionPayload(
                    ClaimActionPayload.Action.CLAIM, x, z, List.of(new ClaimActionPayload.Chunk(x, z)), request
                ));
            } else if (type.startsWith("welcome_")) {
                if (areaId.isEmpty()) throw new IllegalStateException("No claimed area ID");
                ClaimAreaActionPayload.Action action = type.equals("welcome_title")
                    ? ClaimAreaActionPayload.Action.SET_ENTRY_TITLE
                    : type.equals("welcome_toggle") ? ClaimAreaActionPayload.Action.TOGGLE_ENTRY_TITLE : null;
                if (action == null) throw new IllegalArgumentException("Unknown welcome action: " + type);
                TelreRenClient.send(new ClaimAreaActionPayload(
                    request, action, dimension, x, z, areaId, 0, string("value")
                ));
            } else {
                if (areaId.isEmpty()) throw new IllegalStateException("No claimed area ID");
                policyReply = null;
                ClaimPolicyActionPayload.Action action = type.equals("get")
                    ? ClaimPolicyActionPayload.Action.GET
                    : type.equals("permission")
                        ? ClaimPolicyActionPayload.Action.BASE_RIGHT
                        : type.equals("rule") ? ClaimPolicyActionPayload.Action.RULE : null;
                if (action == null) throw new IllegalArgumentException("Unknown owner action: " + type);
                ClaimNetwork.sendToServer(new ClaimPolicyActionPayload(
                    request,
                    action,
                    dimension,
                    x,
                    z,
                    areaId,
                    type.equals("permission") ? "visitor" : "",
                    string("key"),
                    string("value")
                ));
            }
            state = 1;
        } else if (type.equals("claim")) {
            if (state == 1) {
                ClaimResultPayload reply = ClaimClientState.result();
                if (reply == null || reply.requestId() != request) return;
                if (!reply.status().equals("claimed")) throw new IllegalStateException("Claim failed: " + reply.status());
                request = ClaimClientState.nextRequestId();
                TelreRenClient.send(new ClaimAreaActionPayload(
                    request, ClaimAreaActionPayload.Action.LIST, dimension, x, z, "", 0, ""
                ));
                state = 2;
            } else {
                ClaimAreaSnapshotPayload areas = ClaimClientState.areas();
                if (areas == null || areas.requestId() != request) return;
                // Picks the area whose claim sits on the claimed chunk; if none does,
                // `orElseThrow` throws, and `tick` reports the exception as a failure.
                ClaimAreaSnapshotPayload.Area area = areas.areas().stream()
                    .filter(a -> a.claim().x() == x && a.claim().z() == z)
                    .findFirst()
                    .orElseThrow();
                areaId = area.id();
                complete("owner", Map.of("status", "claimed", "area_id", areaId));
            }
        } else if (type.startsWith("welcome_")) {
            ClaimAreaSnapshotPayload reply = ClaimClientState.areas();
            if (reply == null || reply.requestId() != request) return;
            // The reply's first area is taken as the one the welcome action changed.
            ClaimSnapshotPayload.ShownClaim claim = reply.areas().getFirst().claim();
            complete("owner", Map.of(
                "status", reply.status(),
                "enabled", claim.entryTitleEnabled(),
                "title", claim.entryTitle()
            ));
        } else {
            if (policyReply == null || policyReply.requestId() != request) return;
            LinkedHashMap<String, Object> report = new LinkedHashMap<>();
            report.put("status", policyReply.status());
            report.put("pvp_seconds", policyReply.pvpSeconds());
            report.put("pvp_target", policyReply.pvpTarget());
            // When the policy has no `pvp` entry, the rule is reported as false.
            report.put("pvp_rule", policyReply.policy().rules().getOrDefault("pvp", false));
            complete("owner", report);
        }
    }

    private static void visitor(Minecraft game) {
        String type = pending.get("type").getAsString();
        if (state == 0) {
            // Closes any open screen before acting in the world.
            game.gui.setScreen(null);
            if (type.equals("place")) {
                // A `hand` value of `off` selects the off hand; any other value, or none, selects
                // the main hand.
                hand = string("hand").equals("off") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                beforeCount = game.player.getItemInHand(hand).getCount();
                int expected = pending.get("count").getAsInt();
                // Waits up to 100 ticks from the command's start for the inventory to match the
                // fixture, e.g. 64 cobblestone, and then fails.
                if (!game.player.getItemInHand(hand).is(Items.COBBLESTONE) || beforeCount != expected) {
                    if (tick - started < 100) return;
                    throw new IllegalStateException("Expected " + expected + " cobblestone in " + hand + ", got " + game.player.getItemInHand(hand));
                }
                block = new BlockPos(pending.get("x").getAsInt(), pending.get("y").getAsInt(), pending.get("z").getAsInt());
                if (!game.level.getBlockState(block.above()).isAir()) {
                    if (tick - started < 100) return;
                    throw new IllegalStateException("Placement fixture update not received");
                }
                // Clicks the centre of the target block's top face, so the item lands in the block
                // above, which was just checked to be air.
                game.gameMode.useItemOn(
                    game.player, hand,
                    new BlockHitResult(Vec3.atCenterOf(block).add(0, 0.5, 0), Direction.UP, block, false)
                );
                predictedCount = game.player.getItemInHand(hand).getCount();
            } else if (type.equals("break")) {
                block = new BlockPos(pending.get("x").getAsInt(), pending.get("y").getAsInt(), pending.get("z").getAsInt());
                if (!game.level.getBlockState(block).is(Blocks.STONE)) {
                    if (tick - started < 100) return;
                    throw new IllegalStateException("Break fixture update not received");
                }
                // Breaking starts here and is kept going by `continueDestroyBlock` on each
                // settling tick.
                game.gameMode.startDestroyBlock(block, Direction.UP);
            } else if (type.equals("welcome")) {
                welcomePackets = ClaimEntryTitleOverlay.probeTitles();
                welcomeFrames = ClaimEntryTitleOverlay.probeFrames();
            } else if (type.equals("bypass")) {
                if (adminReply == null) {
                    if (!adminRequested) {
                        game.getConnection().sendCommand("telreren admin");
                        adminRequested = true;
                    }
                    if (tick - started < 100) return;
                    throw new IllegalStateException("No native admin snapshot received");
                }
                // The snapshot is consumed, so step 1 waits for the snapshot the server sends
                // after this update.
                AdminSnapshotPayload snapshot = adminReply;
                adminReply = null;
                // Resend the current admin settings with only the operator bypass flag replaced
                ClaimNetwork.sendToServer(new AdminActionPayload(
                    snapshot.limit(), snapshot.claimPayment(), snapshot.radius(), snapshot.adjacent(), snapshot.explosions(),
                    pending.get("value").getAsBoolean(), snapshot.chunkLoading(), snapshot.loaderLimit(),
                    snapshot.loaderPayment(), snapshot.serverLoaderLimit(), snapshot.serverChunkLoading(), snapshot.safety()
                ));
            } else if (type.equals("attack")) {
                Player target = null;
                for (Entity entity : game.level.entitiesForRendering()) {
                    if (entity instanceof Player candidate
                        && candidate.getName().getString().equals(string("target"))) {
                        target = candidate;
                        break;
                    }
                }
                // The target must be visible and within 3 blocks; the search repeats each tick
                // until 100 ticks have passed.
                if (target == null || game.player.distanceTo(target) > 3.0f) {
                    if (tick - started < 100) return;
                    throw new IllegalStateException("PvP target missing or out of reach");
                }
                game.gameMode.attack(game.player, target);
            } else {
                throw new IllegalArgumentException("Unknown visitor action: " + type);
            }
            // Restarts the clock so `settle_ticks` and the timeout count from the moment the
            // action was sent.
            started = tick;
            state = 1;
        } else if (type.equals("bypass")) {
            // Waits for an admin snapshot whose `open` flag is false and reports whether the
            // update was accepted.
            if (adminReply == null || adminReply.open()) return;
            complete("visitor", Map.of(
                "status", adminReply.accepted() ? "updated" : "rejected",
                "bypass", adminReply.operatorBypass()
            ));
        } else {
            // Commands without a `settle_ticks` field fail here, because every non-bypass visitor
            // action reads it.
            if (tick - started < pending.get("settle_ticks").getAsInt()) {
                if (type.equals("break")) game.gameMode.continueDestroyBlock(block, Direction.UP);
                return;
            }
            LinkedHashMap<String, Object> report = new LinkedHashMap<>();
            report.put("status", "performed");
            report.put("type", type);
            if (type.equals("place")) {
                report.put("hand", string("hand"));
                report.put("before_count", beforeCount);
                report.put("predicted_count", predictedCount);
                report.put("final_count", game.player.getItemInHand(hand).getCount());
                report.put("block_is_air", game.level.getBlockState(block.above()).isAir());
                report.put("block_is_cobblestone", game.level.getBlockState(block.above()).is(Blocks.COBBLESTONE));
            } else if (type.equals("break")) {
                report.put("block_is_air", game.level.getBlockState(block).isAir());
                report.put("block_is_stone", game.level.getBlockState(block).is(Blocks.STONE));
                // Breaking is stopped only after the block state has been read, so mining
                // continues through the whole settling period.
                game.gameMode.stopDestroyBlock();
            } else if (type.equals("welcome")) {
                report.put("received_titles", ClaimEntryTitleOverlay.probeTitles() - welcomePackets);
                report.put("rendered_frames", ClaimEntryTitleOverlay.probeFrames() - welcomeFrames);
                report.put("title", ClaimEntryTitleOverlay.probeTitle());
                report.put("remaining_ticks", ClaimEntryTitleOverlay.probeRemaining());
            }
            complete("visitor", report);
        }
    }

    /**
     * A missing key gives an empty string rather than an exception.
     */
    private static String string(String key) {
        return pending.has(key) ? pending.get(key).getAsString() : "";
    }

    /**
     * Records the id, appends the report, writes `<role>-response-<id>.json` with a six-digit id
     * (7 becomes `000007`) and clears `pending`, so the next tick looks for a new command.
     */
    private static void complete(String role, Map<String, Object> values) {
        LinkedHashMap<String, Object> report = new LinkedHashMap<>(values);
        lastId = pending.get("id").getAsInt();
        report.put("id", lastId);
        report.put("tick", tick);
        ACTIONS.add(report);
        write(role + "-response-" + String.format(Locale.ROOT, "%06d", lastId) + ".json", report);
        pending = null;
    }

    static Map<String, Object> summary() {
        // The list is copied so the returned summary does not change as later actions complete.
        return Map.of("completed_actions", ACTIONS.size(), "actions", List.copyOf(ACTIONS));
    }

    private static Path path(String filename) {
        // Resolves against the parent of the working directory, e.g. `/a/b/run` gives
        // `/a/b/tcp-interaction-test/<filename>`; an empty name gives the directory itself.
        return Path.of(System.getProperty("user.dir"))
            .toAbsolutePath()
            .normalize()
            .getParent()
            .resolve("tcp-interaction-test")
            .resolve(filename);
    }

    // Writes to a temporary file first so readers never see a partial file
    private static void write(String filename, Map<String, Object> value) {
        try {
            Path destination = path(filename);
            Path temp = path(filename + ".tmp");
            Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(value));
            Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            // Called from `complete`, the exception is caught in `tick` and becomes a failed
            // Result; the ready-file write sits outside that try, so there it propagates.
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * `failure` is the message shown when `success` is false; a successful finish still carries
     * the incomplete-probe text.
     */
    record Result(boolean success, String failure) {
    }
}
