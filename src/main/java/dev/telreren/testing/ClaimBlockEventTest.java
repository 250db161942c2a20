/*
 * Queues a block event at a position whose chunk the first check expects to be absent. Two delayed
 * callbacks then check three things: the event stays queued, queuing it does not load terrain, and
 * once the chunk is forced and the block placed the event is gone from the queue. Queue membership
 * is read by reflection from the level's private "blockEvents" collection. A JSON result is
 * written after the checks, and the chunk is unforced in a finally block.
 */
package dev.telreren.testing;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import net.minecraft.class_1919;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_4516;

public final class ClaimBlockEventTest {
  public static void run(class_4516 helper) {
    class_3218 level = helper.method_35943();
    // Block coordinate 16,000 divided by 16 gives chunk 1000, so this position lies in chunk
    // (1000, 1000). That is the chunk queried, forced and unforced below.
    class_2338 pos = new class_2338(16_000, 100, 16_000);
    helper.method_46226(
        level.method_14178().method_21730(1000, 1000) == null,
        "Block event fixture starts unloaded");

    level.method_8427(pos, class_2246.field_10034, 1, 0);
    // The queue is inspected only after this delay. An immediate check could not show whether a
    // processing pass kept the event or dropped it.
    helper.method_36003(
        2L,
        () -> {
          helper.method_46226(contains(helper, pos), "An unloaded block event stays queued");
          helper.method_46226(
              level.method_14178().method_21730(1000, 1000) == null,
              "An event alone does not generate terrain");
          // The call with true here is paired with the call with false in the finally below, so a
          // thrown check does not leave the chunk forced.
          level.method_17988(1000, 1000, true);
          // Places the same block that was passed with the queued event, at the event's position.
          level.method_8501(pos, class_2246.field_10034.method_9564());
          helper.method_36003(
              4L,
              () -> {
                try {
                  helper.method_46226(
                      level.method_14178().method_21730(1000, 1000) != null, "Fixture terrain ready");
                  helper.method_46226(
                      !contains(helper, pos),
                      "A deferred block event is consumed once its chunk is ready");
                  try {
                    // The "checks" value of 5 matches the five method_46226 calls made in this
                    // class.
                    Files.writeString(
                        Path.of("reference-block-events-result.json"),
                        """
                        {"success":true,"initially_unloaded":true,"no_implicit_generation":true,"queued_until_ready":true,"consumed_once_ready":true,"checks":5}\
                        """);
                  } catch (IOException error) {
                    throw new IllegalStateException(error);
                  }
                  helper.method_36036();
                } finally {
                  level.method_17988(1000, 1000, false);
                }
              });
        });
  }

  @SuppressWarnings("unchecked")
  private static boolean contains(class_4516 helper, class_2338 pos) {
    try {
      // The field is looked up by name. A missing or inaccessible field becomes an
      // IllegalStateException instead of a false result.
      Field field = class_3218.class.getDeclaredField("blockEvents");
      field.setAccessible(true);
      var events = (Collection<class_1919>) field.get(helper.method_35943());
      // Matches on position alone by comparing comp_60 with pos. Any queued event at that position
      // counts, whatever its other values.
      return events.stream().anyMatch(event -> event.comp_60().equals(pos));
    } catch (ReflectiveOperationException error) {
      throw new IllegalStateException(error);
    }
  }
}
