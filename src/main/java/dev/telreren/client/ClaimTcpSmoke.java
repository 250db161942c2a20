/*
 * Runs an opt-in client smoke test over a real TCP connection, driven one tick at a time, and does
 * nothing unless the telreren.tcpSmoke system property is true. receive records which claim
 * payloads have arrived. tick connects to the server, opens the claim map once the identity,
 * catalog and rules payloads are in, and, after a snapshot arrives, hands each tick to the step
 * method for MODE. The step methods advance the shared stage counter. Two-client modes coordinate
 * through small text files in a shared directory. finish writes a JSON report and stops the game,
 * after which tick does no further work.
 */
package dev.telreren.client;

import com.google.gson.GsonBuilder;

import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRole;
import dev.telreren.network.ClaimActionPayload;
import dev.telreren.network.ClaimAddonCatalogPayload;
import dev.telreren.network.ClaimMapIdentityPayload;
import dev.telreren.network.ClaimResultPayload;
import dev.telreren.network.ClaimServerRulesPayload;
import dev.telreren.network.ClaimSnapshotPayload;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.state.BlockState;

/** Opt-in TCP smoke coordinator. */
public final class ClaimTcpSmoke {
  /**
   * Read once when the class loads; when false, receive ignores packets and tick returns false
   * without doing anything.
   */
  private static final boolean ENABLED = Boolean.getBoolean("telreren.tcpSmoke");
  /**
   * Picks the scenario, the timeout and the signal directory; defaults to observe.
   */
  private static final String MODE = System.getProperty("telreren.tcpSmokeMode", "observe");
  /**
   * Set by receive and never reset, so they record whether the payload arrived at any time during
   * the run.
   */
  private static boolean identity;
  private static boolean catalog;
  private static boolean rules;
  private static boolean snapshot;
  private static boolean mapOpened;
  private static boolean connectionStarted;
  private static boolean finished;
  private static boolean ownerStarted;
  private static int ticks;
  /**
   * Step index within the current mode; concurrentOwner parks it at -1 while it waits for the
   * visitor, and claim sets it to 3 to hand control back to concurrentOwner.
   */
  private static int stage;
  /**
   * Chunk coordinates of the target claim, which shown() looks up in the current snapshot.
   */
  private static int x;
  private static int z;
  /**
   * Compared with the result's requestId so that a result for an earlier request is ignored.
   */
  private static int claimRequest;
  private static int snapshotCount;
  private static int manualRequests;
  /**
   * Tick at which a break was started; the following stage waits 50 ticks from it before checking
   * the block.
   */
  private static int actionTick;
  private static BlockPos actionBlock;
  private static BlockState originalBlock;
  private static boolean deniedBreakUnchanged;
  private static boolean allowedBreakRemoved;
  /**
   * Stays empty until a claim result is read and is reported as is.
   */
  private static String claimStatus = "";
  private static String rightStatus = "";

  private ClaimTcpSmoke() {
  }

  /**
   * In interaction modes every packet is first forwarded to ClaimTcpInteractions. The flags are
   * then set by payload type, and snapshots are also counted for the report.
   */
  static void receive(CustomPacketPayload packet) {
    if (!ENABLED) {
      return;
    }
    if (MODE.startsWith("interaction")) {
      ClaimTcpInteractions.receive(packet);
    }
    if (packet instanceof ClaimMapIdentityPayload) {
      identity = true;
    }
    if (packet instanceof ClaimAddonCatalogPayload) {
      catalog = true;
    }
    if (packet instanceof ClaimServerRulesPayload) {
      rules = true;
    }
    if (packet instanceof ClaimSnapshotPayload) {
      snapshot = true;
      snapshotCount++;
    }
  }

  /**
   * Returns false only when disabled; otherwise returns true, including on every tick after
   * finish.
   */
  static boolean tick(Minecraft game) {
    if (!ENABLED) {
      return false;
    }
    if (finished) {
      return true;
    }
    ticks++;
    // Connects once, after at least 200 ticks, and only when no player, connection or connect
    // screen is present; connectionStarted keeps this from running again.
    if (!connectionStarted
        && ticks >= 200
        && game.player == null
        && game.getConnection() == null
        && !(game.gui.screen() instanceof ConnectScreen)) {
      connectionStarted = true;
      String address = System.getProperty("telreren.tcpSmokeServer", "127.0.0.1:25580");
      ServerData serverData = new ServerData("Better Claim TCP probe", address, ServerData.Type.OTHER);
      // The new TitleScreen is passed as the parent screen for the connect screen.
      ConnectScreen.startConnecting(new TitleScreen(), game, ServerAddress.parseString(address),
          serverData, true, null);
    }
    // Opens the map screen only once, and only after joining and receiving the identity, catalog
    // and rules payloads.
    if (game.player != null && game.level != null && game.getConnection() != null
        && identity && catalog && rules && !mapOpened) {
      mapOpened = true;
      game.gui.setScreen(new ClaimMapScreen());
    }
    // Mode steps run only after the map is open and at least one snapshot has arrived. Auto
    // variants share their step methods; they differ only in the signal directory and in whether
    // the visitor sends manual map requests.
    if (mapOpened && snapshot) {
      switch (MODE) {
        case "observe" -> finish(game, true, "");
        case "claim" -> claim(game);
        case "verify" -> verify(game);
        // Keeps the client connected until tick 1800 and then succeeds, which is before the
        // 2400-tick timeout.
        case "hold" -> {
          if (ticks >= 1800) {
            finish(game, true, "");
          }
        }
        case "concurrentOwner" -> concurrentOwner(game);
        case "concurrentVisitor" -> concurrentVisitor(game);
        case "concurrentOwnerAuto" -> concurrentOwner(game);
        case "concurrentVisitorAuto" -> concurrentVisitor(game);
        case "actionOwner" -> actionOwner(game);
        case "actionVisitor" -> actionVisitor(game);
        case "interactionOwner", "interactionVisitor" -> {
          // A null outcome means the interaction run is still in progress.
          ClaimTcpInteractions.Result outcome = ClaimTcpInteractions.tick(game, MODE);
          if (outcome != null) {
            finish(game, outcome.success(), outcome.success() ? "" : outcome.failure());
          }
        }
        default -> finish(game, false, "Unknown TCP probe mode: " + MODE);
      }
    }
    // The timeout counts from the first tick, not from joining: 12000 ticks for interaction modes
    // and 2400 for the rest. The finished check prevents a second report when a mode step finished
    // earlier in this tick.
    if (!finished && ticks >= (MODE.startsWith("interaction") ? 12_000 : 2400)) {
      finish(game, false, "TCP probe timed out in " + MODE + " stage " + stage);
    }
    return true;
  }

  /**
   * Three-stage claim flow. Stage 0 takes the player's chunk, refuses a chunk that is already
   * claimed and sends CLAIM with a fresh request id. Stage 1 waits for the matching result,
   * requires "claimed", and then waits until the claim shows in the snapshot before sending
   * SET_RIGHT for visitor BREAK. Stage 2 requires "updated" and then waits for the snapshot to
   * show the BREAK bit.
   */
  private static void claim(Minecraft game) {
    if (stage == 0) {
      x = game.player.chunkPosition().x();
      z = game.player.chunkPosition().z();
      if (shown() != null) {
        finish(game, false, "Mutation test chunk is already claimed");
        return;
      }
      claimRequest = ClaimClientState.nextRequestId();
      // Clearing before sending keeps stage 1 from reading a result left over from an earlier
      // action.
      ClaimClientState.clearResult();
      TelreRenClient.send(new ClaimActionPayload(ClaimActionPayload.Action.CLAIM, x, z,
          List.of(new ClaimActionPayload.Chunk(x, z)), claimRequest));
      stage = 1;
    } else if (stage == 1) {
      ClaimResultPayload result = ClaimClientState.result();
      if (result == null || result.requestId() != claimRequest) {
        return;
      }
      claimStatus = result.status();
      if (!claimStatus.equals("claimed")) {
        finish(game, false, "Claim action returned " + claimStatus);
        return;
      }
      // Polls again on later ticks; the stored result stays available because nothing clears it
      // until the next send.
      if (shown() == null) {
        return;
      }
      ClaimClientState.clearResult();
      TelreRenClient.send(new ClaimActionPayload(ClaimActionPayload.Action.SET_RIGHT, x, z,
          List.of(new ClaimActionPayload.Chunk(x, z)), ClaimPermission.BREAK.ordinal(), "true"));
      stage = 2;
    } else if (stage == 2) {
      ClaimResultPayload result = ClaimClientState.result();
      // The SET_RIGHT call passes no request id, so any stored result is taken as its answer.
      if (result == null) {
        return;
      }
      rightStatus = result.status();
      if (!rightStatus.equals("updated")) {
        finish(game, false, "Visitor right action returned " + rightStatus);
        return;
      }
      if (visitorBreakAllowed()) {
        // Concurrent owner modes stop at stage 3, where concurrentOwner waits for the visitor's
        // observed signal.
        if (MODE.startsWith("concurrentOwner")) {
          stage = 3;
        } else {
          finish(game, true, "");
        }
      }
    }
  }

  /**
   * Publishes the target chunk and parks stage at -1 until the visitor writes ready, then resets
   * stage to 0 and runs claim. claim re-reads the chunk from chunkPosition. The shift floors, so
   * block x -17 becomes chunk -2.
   */
  private static void concurrentOwner(Minecraft game) {
    if (!ownerStarted) {
      if (stage == 0) {
        x = game.player.blockPosition().getX() >> 4;
        z = game.player.blockPosition().getZ() >> 4;
        if (shown() != null) {
          finish(game, false, "Concurrent test chunk is already claimed");
          return;
        }
        writeSignal("target", x + "," + z);
        // Moving off stage 0 stops the target from being rewritten on later ticks while the owner
        // waits for ready.
        stage = -1;
      }
      if (!Files.exists(signal("ready"))) {
        return;
      }
      ownerStarted = true;
      stage = 0;
    }
    if (stage == 3) {
      if (Files.exists(signal("observed"))) {
        finish(game, true, "");
      }
      return;
    }
    claim(game);
  }

  /**
   * Stage 0 waits for the owner's target file, parses "x,z" and answers with ready. From then on
   * it checks every tick whether the chunk shows as a visitor claim with BREAK allowed. Non-Auto
   * modes re-request the map every 20 ticks, while Auto modes send no requests and wait for the
   * snapshot to change.
   */
  private static void concurrentVisitor(Minecraft game) {
    if (stage == 0) {
      if (!Files.exists(signal("target"))) {
        return;
      }
      try {
        // The -1 limit keeps trailing empty fields, so "3," yields two entries and then a
        // NumberFormatException, while "3" yields one and the IllegalArgumentException. Neither is
        // caught here.
        String[] coords = Files.readString(signal("target")).trim().split(",", -1);
        if (coords.length != 2) {
          throw new IllegalArgumentException("Invalid concurrent target");
        }
        x = Integer.parseInt(coords[0]);
        z = Integer.parseInt(coords[1]);
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
      if (!MODE.endsWith("Auto")) {
        requestTarget();
      }
      writeSignal("ready", "ready");
      stage = 1;
    }
    // The VISITOR role confirms that the chunk was claimed by the other client and not by this
    // one.
    if (shown() != null && shown().role() == ClaimRole.VISITOR && visitorBreakAllowed()) {
      writeSignal("observed", "observed");
      finish(game, true, "");
    } else if (!MODE.endsWith("Auto") && ticks % 20 == 0) {
      requestTarget();
    }
  }

  /**
   * Sends REQUEST for the target chunk in the dimension of the current snapshot and counts it for
   * the report.
   */
  private static void requestTarget() {
    manualRequests++;
    TelreRenClient.send(new ClaimActionPayload(ClaimActionPayload.Action.REQUEST,
        x, z, List.of()).inDimension(ClaimClientState.snapshot().dimension()));
  }

  /**
   * Signal files live in a subdirectory of the working directory's parent: action modes use
   * tcp-action-test, Auto modes tcp-auto-refresh-test, and others tcp-concurrent-test. For
   * example, a working directory of /run/owner gives /run/tcp-concurrent-test/ready.txt. Both
   * clients must share that parent, and the subdirectory must already exist for writes to succeed.
   */
  private static Path signal(String name) {
    return Path.of(System.getProperty("user.dir")).toAbsolutePath().normalize().getParent()
        .resolve(MODE.startsWith("action") ? "tcp-action-test"
            : MODE.endsWith("Auto") ? "tcp-auto-refresh-test" : "tcp-concurrent-test")
        .resolve(name + ".txt");
  }

  /**
   * Overwrites any existing file; an IOException is rethrown unchecked.
   */
  private static void writeSignal(String name, String value) {
    try {
      Files.writeString(signal(name), value);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * Owner side of the break test. It reads the visitor's target, claims it, and signals claimed.
   * After the visitor signals denied, it grants visitor BREAK and succeeds once the right is
   * "updated" and the visitor signals allowed.
   */
  private static void actionOwner(Minecraft game) {
    if (stage == 0) {
      if (!Files.exists(signal("target"))) {
        return;
      }
      try {
        String[] coords = Files.readString(signal("target")).trim().split(",", -1);
        if (coords.length != 2) {
          throw new IllegalArgumentException("Invalid action target");
        }
        x = Integer.parseInt(coords[0]);
        z = Integer.parseInt(coords[1]);
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
      if (shown() != null) {
        finish(game, false, "Action target already claimed");
        return;
      }
      claimRequest = ClaimClientState.nextRequestId();
      ClaimClientState.clearResult();
      TelreRenClient.send(new ClaimActionPayload(ClaimActionPayload.Action.CLAIM, x, z,
          List.of(new ClaimActionPayload.Chunk(x, z)), claimRequest));
      stage = 1;
    } else if (stage == 1) {
      ClaimResultPayload result = ClaimClientState.result();
      if (result == null || result.requestId() != claimRequest) {
        return;
      }
      claimStatus = result.status();
      if (!claimStatus.equals("claimed")) {
        finish(game, false, "Claim returned " + claimStatus);
        return;
      }
      writeSignal("claimed", "claimed");
      stage = 2;
    } else if (stage == 2) {
      if (!Files.exists(signal("denied"))) {
        return;
      }
      ClaimClientState.clearResult();
      TelreRenClient.send(new ClaimActionPayload(ClaimActionPayload.Action.SET_RIGHT,
          x, z, List.of(new ClaimActionPayload.Chunk(x, z)), ClaimPermission.BREAK.ordinal(), "true"));
      stage = 3;
    } else if (stage == 3) {
      ClaimResultPayload result = ClaimClientState.result();
      if (result == null) {
        return;
      }
      rightStatus = result.status();
      if (!rightStatus.equals("updated")) {
        finish(game, false, "Right returned " + rightStatus);
        return;
      }
      // Polls on later ticks; the result is kept because nothing clears it in the meantime.
      if (Files.exists(signal("allowed"))) {
        finish(game, true, "");
      }
    }
  }

  /**
   * Visitor side of the break test. It records the chunk and the block under the player and
   * publishes the target. It waits until the chunk shows as a visitor claim, then checks that a
   * break without the right leaves the block unchanged. Next it signals denied, waits for the
   * BREAK right, and checks that a second break turns the block into air.
   */
  private static void actionVisitor(Minecraft game) {
    if (stage == 0) {
      x = game.player.chunkPosition().x();
      z = game.player.chunkPosition().z();
      actionBlock = game.player.blockPosition().below();
      originalBlock = game.level.getBlockState(actionBlock);
      // An air block could not show whether a break was denied or allowed, so the test fails
      // early.
      if (originalBlock.isAir()) {
        finish(game, false, "Block under visitor is air");
        return;
      }
      writeSignal("target", x + "," + z);
      stage = 1;
    } else if (stage == 1) {
      if (!Files.exists(signal("claimed")) || shown() == null
          || shown().role() != dev.telreren.claim.ClaimRole.VISITOR) {
        return;
      }
      // Ensures the first break actually runs without the right.
      if (visitorBreakAllowed()) {
        finish(game, false, "Visitor BREAK unexpectedly allowed before test");
        return;
      }
      if (!game.gameMode.startDestroyBlock(actionBlock, Direction.UP)) {
        finish(game, false, "Client did not start denied break");
        return;
      }
      actionTick = ticks;
      stage = 2;
    } else if (stage == 2) {
      // At 20 ticks a second, 50 ticks gives the server about 2.5 seconds to answer the break.
      if (ticks - actionTick < 50) {
        return;
      }
      // Compares the full block state, so a changed property also counts as a change.
      deniedBreakUnchanged = game.level.getBlockState(actionBlock).equals(originalBlock);
      if (!deniedBreakUnchanged) {
        finish(game, false, "Denied break changed client block");
        return;
      }
      writeSignal("denied", "denied");
      stage = 3;
    } else if (stage == 3) {
      if (!visitorBreakAllowed()) {
        return;
      }
      if (!game.gameMode.startDestroyBlock(actionBlock, Direction.UP)) {
        finish(game, false, "Client did not start allowed break");
        return;
      }
      actionTick = ticks;
      stage = 4;
    } else if (stage == 4) {
      if (ticks - actionTick < 50) {
        return;
      }
      allowedBreakRemoved = game.level.getBlockState(actionBlock).isAir();
      if (!allowedBreakRemoved) {
        finish(game, false, "Allowed break did not remove client block");
        return;
      }
      writeSignal("allowed", "allowed");
      finish(game, true, "");
    }
  }

  /**
   * Re-reads the player's chunk every tick and succeeds once that chunk is owned by this player
   * with visitor BREAK set.
   */
  private static void verify(Minecraft game) {
    x = game.player.chunkPosition().x();
    z = game.player.chunkPosition().z();
    if (shown() != null && shown().role() == ClaimRole.OWNER && visitorBreakAllowed()) {
      finish(game, true, "");
    }
  }

  /**
   * Null when there is no snapshot yet or no claim at x, z.
   */
  private static ClaimSnapshotPayload.ShownClaim shown() {
    ClaimSnapshotPayload current = ClaimClientState.snapshot();
    return current == null ? null : ClaimClientState.claimAt(current.dimension(), x, z);
  }

  private static boolean visitorBreakAllowed() {
    ClaimSnapshotPayload.ShownClaim claim = shown();
    // BREAK is one bit of the visitorRights mask, so it is allowed when that bit is set.
    return claim != null && (claim.visitorRights() & ClaimPermission.BREAK.bit()) != 0;
  }

  private static void finish(Minecraft game, boolean success, String failure) {
    // Set first so that any later tick returns before doing more work.
    finished = true;
    // LinkedHashMap keeps the keys in insertion order in the JSON output.
    LinkedHashMap<String, Object> report = new LinkedHashMap<>();
    report.put("success", success);
    report.put("failure", failure);
    report.put("mode", MODE);
    report.put("ticks", ticks);
    report.put("stage", stage);
    report.put("joined", game.player != null && game.level != null && game.getConnection() != null);
    report.put("player", game.player == null ? "" : game.player.getName().getString());
    report.put("map_identity_payload", identity);
    report.put("addon_catalog_payload", catalog);
    report.put("server_rules_payload", rules);
    report.put("connection_started", connectionStarted);
    report.put("game_load_finished", game.isGameLoadFinished());
    report.put("screen", game.gui.screen() == null ? "" : game.gui.screen().getClass().getName());
    report.put("map_opened", mapOpened);
    report.put("claim_snapshot_payload", snapshot);
    report.put("claim_snapshot_count", snapshotCount);
    report.put("manual_map_requests", manualRequests);
    report.put("claim_x", x);
    report.put("claim_z", z);
    report.put("claim_status", claimStatus);
    report.put("right_status", rightStatus);
    // Evaluated at finish time against the latest snapshot.
    report.put("visitor_break_allowed", visitorBreakAllowed());
    report.put("denied_break_unchanged", deniedBreakUnchanged);
    report.put("allowed_break_removed", allowedBreakRemoved);
    report.put("action_block", actionBlock == null ? "" : actionBlock.toShortString());
    if (MODE.startsWith("interaction")) {
      report.put("interactions", ClaimTcpInteractions.summary());
    }
    try {
      // Relative paths resolve against the working directory.
      Files.writeString(
          Path.of(System.getProperty("telreren.tcpSmokeReport", "tcp-smoke-result.json")),
          new GsonBuilder().setPrettyPrinting().create().toJson(report));
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    } finally {
      // Stops the client even when writing the report fails; the exception is still rethrown.
      game.stop();
    }
  }
}
