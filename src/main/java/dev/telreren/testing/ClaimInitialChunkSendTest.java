/*
 * Checks how a fake player's connection sends initial terrain with
 * TelreRenConfig.SMOOTH_PLAYER_JOINS on and off, using a handler subclass that records packets
 * instead of sending them. A per-tick callback waits until the chunk at the player's position is
 * loaded, then works in phases held in a one-element array. Phase 0 checks that same-tick calls
 * send nothing and that dropping a pending chunk emits no packet. Phase 1, on a later server tick,
 * checks a full batch, the wait for acknowledgement and the opt-out. Phase 2 makes every later
 * callback return at once.
 */
package dev.telreren.testing;

import com.mojang.authlib.GameProfile;

import dev.telreren.TelreRenConfig;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_2598;
import net.minecraft.class_2672;
import net.minecraft.class_2818;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_4516;
import net.minecraft.class_7648;
import net.minecraft.class_8042;
import net.minecraft.class_8608;
import net.minecraft.class_8738;
import net.minecraft.class_8739;
import net.minecraft.class_8791;
import net.minecraft.class_8792;

import org.slf4j.LoggerFactory;

public final class ClaimInitialChunkSendTest {
  /**
   * Every packet given to method_14364 is kept in sent. method_52391 routes through the same
   * method, so packets passed with a listener are recorded too and the listener is ignored.
   */
  private static final class Recording extends class_3244 {
    final List<class_2596<?>> sent = new ArrayList<>();
    // Carries the channel built in channel() over to the field initializer, which runs after super().
    private static final ThreadLocal<EmbeddedChannel> PENDING = new ThreadLocal<>();
    private final EmbeddedChannel embedded = PENDING.get();

    Recording(class_3222 player) {
      super(
          player.method_37908().method_8503(),
          channel(),
          player,
          new class_8792(player.method_7334(), 0, class_8791.method_53821(), false));
      // Cleared after the field initializer has read it, so a later Recording on this thread
      // cannot pick up a stale channel.
      PENDING.remove();
    }

    private static class_2535 channel() {
      class_2535 connection = new class_2535(class_2598.field_11941);
      // The connection is installed as the channel's handler. close() later calls
      // finishAndReleaseAll on this channel.
      PENDING.set(new EmbeddedChannel(new ChannelHandler[] {connection}));
      return connection;
    }

    @Override
    public void method_14364(class_2596<?> packet) {
      sent.add(packet);
    }

    public void method_52391(class_2596<?> packet, class_7648 listener) {
      method_14364(packet);
    }

    void close() {
      embedded.finishAndReleaseAll();
    }
  }

  public static void run(class_4516 helper) {
    class_3222 player =
        new class_3222(
            helper.method_35943().method_8503(),
            helper.method_35943(),
            new GameProfile(UUID.randomUUID(), "ChunkSendTest"),
            class_8791.method_53821());
    class_2338 pos = helper.method_36052(class_2338.field_10980);
    player.method_5814(pos.method_10263(), pos.method_10264() + 2, pos.method_10260());
    Recording connection = new Recording(player);
    class_8608 sender = connection.field_45026;
    // One-element arrays let the callback lambda keep the phase and the starting tick across
    // invocations.
    int[] phase = {0};
    int[] firstTick = {0};
    helper.method_36040(
        () -> {
          if (phase[0] == 2) return;
          class_2818 chunk =
              helper
                  .method_35943()
                  .method_14178()
                  .field_17254
                  .method_53688(player.method_31476().method_8324());
          // Until the player's chunk is loaded, each callback returns without changing any state.
          if (chunk == null) return;
          // The prior value is saved and restored in finally, so every callback leaves the setting
          // as it found it, even when a check throws.
          boolean previous = TelreRenConfig.SMOOTH_PLAYER_JOINS.get();
          try {
            TelreRenConfig.SMOOTH_PLAYER_JOINS.set(true);
            long key = chunk.method_12004().method_8324();
            if (phase[0] == 0) {
              // Two calls in the same tick must both leave the chunk pending, with nothing sent.
              sender.method_52390(chunk);
              sender.method_52386(player);
              sender.method_52386(player);
              check(
                  helper,
                  connection.sent.isEmpty() && sender.method_52384(key),
                  "Repeated initial-tick calls send nothing and retain the terrain");
              // Dropping the pending chunk must take it out of the method_52384 set without a
              // packet. It is then queued again for phase 1.
              sender.method_52387(player, chunk.method_12004());
              check(
                  helper,
                  !sender.method_52384(key) && connection.sent.isEmpty(),
                  "Chunk dropped while deferred is removed without a stray packet");
              sender.method_52390(chunk);
              // The current server tick is stored so that phase 1 can prove it runs on a different
              // tick.
              firstTick[0] = helper.method_35943().method_8503().method_3780();
              phase[0] = 1;
              return;
            }
            check(
                helper,
                helper.method_35943().method_8503().method_3780() != firstTick[0],
                "Test progressed to the next native tick");
            sender.method_52386(player);
            checkBatch(helper, connection);
            check(helper, !sender.method_52384(key), "Next tick sends all pending terrain");
            connection.sent.clear();
            // The chunk is queued again while the previous batch is unacknowledged, so the next
            // call must send nothing.
            sender.method_52390(chunk);
            sender.method_52386(player);
            check(
                helper,
                connection.sent.isEmpty() && sender.method_52384(key),
                "Native unacknowledged batch limit is preserved");
            // After method_52383 with 9.0F, the following call must send the next full batch.
            sender.method_52383(9.0F);
            sender.method_52386(player);
            checkBatch(helper, connection);
            check(
                helper, !sender.method_52384(key), "Acknowledgement releases the next full batch");
            // A separate Recording with the setting off must get the batch on its first call. Its
            // channel is released in finally.
            TelreRenConfig.SMOOTH_PLAYER_JOINS.set(false);
            Recording immediate = new Recording(player);
            try {
              immediate.field_45026.method_52390(chunk);
              immediate.field_45026.method_52386(player);
              checkBatch(helper, immediate);
              check(
                  helper,
                  !immediate.field_45026.method_52384(key),
                  "Opt-out sends terrain immediately");
            } finally {
              immediate.close();
            }
            phase[0] = 2;
            connection.close();
            try {
              Files.writeString(
                  Path.of("reference-initial-chunks-result.json"),
                  """
                  {"success":true,"native_chunk_light_batch":true,"one_tick_delay":true,"pending_drop":true,"ack_backpressure":true,"opt_out":true}\
                  """);
            } catch (IOException error) {
              throw new UncheckedIOException(error);
            }
            helper.method_36036();
            LoggerFactory.getLogger(ClaimInitialChunkSendTest.class)
                .info(
                    "BETTER_CLAIM_INITIAL_CHUNKS_PASSED: exactly one tick, pending/drop, complete native batch/light data, ACK backpressure and opt-out");
          } catch (Throwable failure) {
            // A failure sets phase 2 so later callbacks return, and releases the channel before
            // rethrowing. The finally still restores the config.
            phase[0] = 2;
            connection.close();
            throw failure;
          } finally {
            TelreRenConfig.SMOOTH_PLAYER_JOINS.set(previous);
          }
        });
  }

  /**
   * Bundles are flattened into their parts first. The result must hold at least three packets: a
   * class_8739 first, then a class_2672 second as the only one of its type, then a class_8738 last
   * whose comp_1725 is 1.
   */
  private static void checkBatch(class_4516 helper, Recording connection) {
    var packets = new ArrayList<class_2596<?>>();
    for (class_2596<?> packet : connection.sent) {
      if (packet instanceof class_8042 bundle) {
        bundle.method_48324().forEach(packets::add);
      } else {
        packets.add(packet);
      }
    }
    check(
        helper,
        packets.size() >= 3
            && packets.getFirst() instanceof class_8739
            && packets.get(1) instanceof class_2672
            && packets.stream().filter(class_2672.class::isInstance).count() == 1
            && packets.getLast() instanceof class_8738 end
            && end.comp_1725() == 1,
        "Native batch start, complete chunk/light payload and matching batch count: "
            + connection.sent.stream().map(p -> p.getClass().getSimpleName()).toList());
  }

  private static void check(class_4516 helper, boolean value, String message) {
    helper.method_46226(value, message);
  }
}
