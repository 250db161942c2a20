/*
 * Loads and initializes a fixed list of classes by name, times each attempt and warns about each
 * class that fails. It then logs one summary line with the count prepared, the total time and the
 * slowest class.
 */
package dev.telreren.performance;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerClassPreparation {
    private static final Logger LOG = LoggerFactory.getLogger(ServerClassPreparation.class);
    /**
     * Nested classes use the binary name with $, which Class.forName requires.
     */
    private static final List<String> CLASSES = List.of(
            "net.minecraft.server.level.ServerEntity",
            "net.minecraft.network.PacketSendListener",
            "net.minecraft.world.InteractionResult",
            "net.minecraft.world.level.storage.loot.LootParams$Builder",
            "net.minecraft.world.level.storage.loot.LootContext$Builder",
            "net.minecraft.server.advancements.AdvancementVisibilityEvaluator",
            "net.minecraft.world.item.enchantment.EnchantmentHelper",
            "net.minecraft.world.item.enchantment.EnchantmentHelper$EnchantmentVisitor",
            "net.minecraft.world.item.enchantment.ItemEnchantments$Mutable",
            "net.minecraft.world.item.enchantment.EnchantedItemInUse",
            "org.apache.commons.lang3.mutable.MutableFloat",
            "net.minecraft.core.component.Removed",
            "net.minecraft.world.level.gameevent.GameEvent$Context",
            "dev.telreren.network.ClaimPacketStrings",
            "net.minecraft.world.RandomSequences$DirtyMarkingRandomSource");

    private ServerClassPreparation() { }

    public static void prepare() {
        long started = System.nanoTime();
        long worstNanos = 0L;
        int loaded = 0;
        String worstClass = "";
        for (String name : CLASSES) {
            long begin = System.nanoTime();
            try {
                // Passing true runs static initializers.
                Class.forName(name, true, ServerClassPreparation.class.getClassLoader());
                ++loaded;
            } catch (ClassNotFoundException | LinkageError failure) {
                LOG.warn("Could not prepare server class {}: {}", name, failure.toString());
            }
            // Failed attempts are timed as well and may be reported as the slowest.
            long elapsed = System.nanoTime() - begin;
            if (elapsed > worstNanos) {
                worstNanos = elapsed;
                worstClass = name;
            }
        }
        // Nanoseconds become fractional milliseconds, so 2,500,000 ns logs as 2.5. largest_class
        // stays empty if no attempt measured above zero.
        LOG.info("BETTER_CLAIM_CLASS_PREPARATION: prepared={}/{}, total_ms={}, largest_ms={}, largest_class={}",
                loaded, CLASSES.size(), (System.nanoTime() - started) / 1_000_000.0D,
                worstNanos / 1_000_000.0D, worstClass);
    }
}
