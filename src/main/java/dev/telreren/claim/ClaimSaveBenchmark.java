/*
 * Builds a fixed set of claim save data, then encodes it once per game tick with both the
 * reference codec and the optimized codec, timing each encoding. Every round asserts that the two
 * NBT trees are equal and that the first tree parses back through the optimized codec with its
 * claims, map id and server rules intact. After the last of 24 rounds, the collected timings are
 * written as pretty-printed JSON and the test succeeds.
 */
package dev.telreren.claim;

import com.google.gson.GsonBuilder;
import com.mojang.serialization.Codec;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;

public final class ClaimSaveBenchmark {
    private ClaimSaveBenchmark() {
    }

    public static void run(GameTestHelper helper) {
        ClaimSavedData data = new ClaimSavedData();
        // There are 20 areas of 66 claims each, giving 1320 claims. The second coordinate is area
        // * 100 + n, so it stays distinct across areas: area 1 spans 100 to 165.
        for (int area = 0; area < 20; area++) {
            ClaimPolicy policy = new ClaimPolicy(
                Map.of("place", false, "addon:revive", true),
                Map.of("break", true),
                Map.of("explosion_blocks", false),
                List.of(new ClaimPolicy.Group("group", "Builders", Map.of("doors", true))),
                List.of(new ClaimPolicy.Person(
                    "person-" + area, "Alex", List.of("group"), Map.of("containers", false)
                ))
            );
            for (int n = 0; n < 66; n++) {
                ClaimEntry c = new ClaimEntry(
                    "minecraft:overworld", area * 100 + n, 2, "owner-" + area,
                    "Alex", "Base " + area, 0, 31, "area-" + area, List.of(),
                    Map.of(), false, "", ""
                );
                // All 66 claims in an area share this one policy instance, which is assigned after
                // construction.
                c.policy = policy;
                data.addClaim(c);
            }
        }

        // Both codecs get the same registry-aware NBT ops, so the timings compare equal work.
        RegistryOps<Tag> ops = helper.getLevel().registryAccess()
            .createSerializationContext(NbtOps.INSTANCE);
        ArrayList<Double> reference = new ArrayList<>();
        ArrayList<Double> optimized = new ArrayList<>();
        for (int round = 0; round < 24; round++) {
            int index = round;
            // Round r runs r + 1 ticks from now, so rounds 0 to 23 run on ticks 1 to 24, one per
            // tick, and their lambdas see the shared timing lists in order.
            helper.runAfterDelay(round + 1, () -> {
                // Even rounds encode with the reference codec first and odd rounds with the
                // optimized codec first, so warm-up cost is not always charged to one codec.
                List<Codec<ClaimSavedData>> codecs = index % 2 == 0
                    ? List.of(ClaimSavedData.REFERENCE_CODEC, ClaimSavedData.CODEC)
                    : List.of(ClaimSavedData.CODEC, ClaimSavedData.REFERENCE_CODEC);
                ArrayList<Tag> snapshots = new ArrayList<>();
                for (Codec<ClaimSavedData> codec : codecs) {
                    long started = System.nanoTime();
                    Tag snapshot = codec.encodeStart(ops, data).getOrThrow();
                    // Nanoseconds become milliseconds here; for example, 2,500,000 ns gives 2.5.
                    double ms = (System.nanoTime() - started) / 1_000_000.0;
                    (codec == ClaimSavedData.CODEC ? optimized : reference).add(ms);
                    snapshots.add(snapshot);
                }
                helper.assertTrue(snapshots.get(0).equals(snapshots.get(1)), Component.literal("Identical NBT save trees"));
                // Snapshot 0 comes from whichever codec ran first, yet the optimized codec always
                // parses it.
                ClaimSavedData reloaded = ClaimSavedData.CODEC.parse(ops, snapshots.get(0)).getOrThrow();
                helper.assertTrue(reloaded.claims().size() == 1320
                    && reloaded.mapId().equals(data.mapId())
                    && reloaded.serverRules().equals(data.serverRules()),
                    Component.literal("Save data reloads completely"));
                // By the last round, each timing list holds 24 entries.
                if (index == 23) {
                    Map<String, Serializable> result = Map.of(
                        "success", true,
                        "claims", 1320,
                        "comparisons", 24,
                        "reference_ms", reference,
                        "optimized_ms", optimized,
                        "scope", "Alternating order, same native registry NBT operations and equal trees; first timings include cold encoding."
                    );
                    try {
                        // The relative path resolves against the server's working directory.
                        Files.writeString(Path.of("claim-save-benchmark.json"), new GsonBuilder().setPrettyPrinting().create().toJson(result));
                    } catch (IOException error) {
                        throw new UncheckedIOException(error);
                    }
                    helper.succeed();
                }
            });
        }
    }
}
