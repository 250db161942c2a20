/*
 * Uses reflection to reach the private unloadQueue field and the processUnloads and tick methods
 * of class_3898, and drives them with test callbacks. Each pass runs once with smooth chunk
 * unloads enabled and once with them disabled. The first pass checks that a callback which re-adds
 * itself runs once per processUnloads call and does not hold back another queued task. The second
 * queues 10,000 callbacks and checks how much one tick drains. Each check bumps a counter that is
 * written to reference-unload-requeue-result.json, and the config value is restored however the
 * method ends.
 */
package dev.telreren.testing;

import dev.telreren.TelreRenConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import net.minecraft.class_3898;
import net.minecraft.class_4516;

/**
 * Proves that repeatedly scheduled native ChunkMap unloads cannot monopolize
 * the world-thread scheduler, with smooth chunk unloads enabled and disabled.
 */
public final class ClaimUnloadRequeueTest {
    public static void run(class_4516 helper) {
        var map = helper.method_35943().method_14178().field_17254;
        // Saved so the outer finally can put the setting back.
        boolean original = TelreRenConfig.SMOOTH_CHUNK_UNLOADS.get();
        int checks = 0;
        try {
            var field = class_3898.class.getDeclaredField("unloadQueue");
            field.setAccessible(true);
            // The cast is unchecked. This is the live queue, so every test task added to it is
            // removed again in the finally blocks.
            Queue<Runnable> queue = (Queue<Runnable>) field.get(map);
            var process = class_3898.class.getDeclaredMethod(
                    "processUnloads", BooleanSupplier.class);
            process.setAccessible(true);
            var tick = class_3898.class.getDeclaredMethod(
                    "tick", BooleanSupplier.class);
            tick.setAccessible(true);
            // A deterministically self-rescheduling callback is sufficient: a
            // careless loop would spin forever in this one invocation.
            for (boolean smooth : new boolean[] {true, false}) {
                TelreRenConfig.SMOOTH_CHUNK_UNLOADS.set(smooth);
                // One-element arrays let the anonymous class and the lambdas update the counts,
                // since captured locals must be effectively final.
                int[] calls = {0};
                int[] independentCalls = {0};
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        // If processUnloads kept running tasks re-added during the same call, this
                        // would reach 1,001 and throw instead of looping forever.
                        if (++calls[0] > 1_000) {
                            throw new IllegalStateException(
                                    "Deferred unload spins in one pass");
                        }
                        queue.add(this);
                    }
                };
                Runnable independent = () -> independentCalls[0]++;
                try {
                    queue.add(task);
                    // With a supplier that always returns true, one pass must run the task exactly
                    // once and leave its requeued copy pending.
                    process.invoke(map, (BooleanSupplier) () -> true);
                    helper.method_46226(calls[0] == 1 && queue.contains(task),
                            "Requeued unload remains pending for the next pass");
                    checks++;
                    queue.add(independent);
                    // On the second pass the task runs again, bringing calls to 2, and the
                    // independent task queued behind it runs once.
                    process.invoke(map, (BooleanSupplier) () -> true);
                    helper.method_46226(calls[0] == 2 && independentCalls[0] == 1
                                    && queue.contains(task),
                            "Deferred callback cannot starve independent native unload tasks");
                    checks++;
                } finally {
                    // Removes by identity so the world's own queued unloads stay untouched.
                    queue.removeIf(value -> value == task || value == independent);
                }
            }
            for (boolean smooth : new boolean[] {true, false}) {
                TelreRenConfig.SMOOTH_CHUNK_UNLOADS.set(smooth);
                int[] calls = {0};
                Runnable task = () -> calls[0]++;
                try {
                    for (int i = 0; i < 10_000; i++) {
                        queue.add(task);
                    }
                    // The supplier returns false when smoothing is on, meaning no spare time, and
                    // true when it is off.
                    tick.invoke(map, (BooleanSupplier) () -> !smooth);
                    if (smooth) {
                        // Example: of 10,000 queued copies, one tick may run between 1 and 2,048,
                        // leaving the rest queued.
                        helper.method_46226(calls[0] > 0 && calls[0] <= 2_048
                                        && queue.contains(task),
                                "Large unload backlogs receive a bounded slice even without spare time");
                        checks++;
                        int afterSlice = calls[0];
                        tick.invoke(map, (BooleanSupplier) () -> false);
                        helper.method_46226(calls[0] > afterSlice
                                        && calls[0] - afterSlice <= 2_048,
                                "Next tick advances a large pending backlog without draining it at once");
                        checks++;
                        // processUnloads with a true supplier must then run every remaining copy,
                        // bringing calls to exactly 10,000 with none left.
                        process.invoke(map, (BooleanSupplier) () -> true);
                        helper.method_46226(calls[0] == 10_000 && !queue.contains(task),
                                "Explicit unload completion preserves all queued callbacks");
                        checks++;
                    } else {
                        // With smoothing off, the single tick with a true supplier must already
                        // have run all 10,000.
                        helper.method_46226(calls[0] == 10_000 && !queue.contains(task),
                                "Opt-out retains native emergency draining for a finite backlog");
                        checks++;
                    }
                } finally {
                    queue.removeIf(value -> value == task);
                }
            }
            // checks is 8 when every check runs: two per setting in the first loop, then three
            // with smoothing and one without in the second.
            Files.writeString(Path.of("reference-unload-requeue-result.json"),
                    "{\"success\":true,\"checks\":" + checks
                            + ",\"native_process_unloads\":true"
                            + ",\"opt_out_checked\":true"
                            + ",\"deferred_once_per_pass\":true"
                            + ",\"independent_progress\":true"
                            + ",\"bounded_pressure_backlog\":true"
                            + ",\"pressure_callbacks\":10000"
                            + ",\"explicit_completion\":true}");
            helper.method_36036();
        } catch (ReflectiveOperationException | IOException error) {
            throw new IllegalStateException(error);
        } finally {
            // Restored even after a failure, so later tests see the original setting.
            TelreRenConfig.SMOOTH_CHUNK_UNLOADS.set(original);
        }
    }
}
