/*
 * Compares enchantment lookup and durability handling with DIRECT_SERVER_ENCHANTMENT_LOOKUP off
 * and on for one pickaxe. The test instance is registered on the event bus, and its handler adds
 * Unbreaking at eventLevel only for that stack. read switches the mode, runs an enchantment
 * iteration and collects the results by identifier, so the two modes can be compared with equals.
 * Durability changes are compared under the same random seeds. A final check confirms that the
 * injected enchantment never reached stored item data. The previous config value and the bus
 * registration are undone in finally.
 */
package dev.telreren.gametest;

import dev.telreren.TelreRenConfig;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;

import org.slf4j.LoggerFactory;

final class ClaimEnchantmentLookupTest {
    private final GameTestHelper h;
    /**
     * The handler matches this stack by reference, so enchantment events for other stacks are
     * ignored.
     */
    private final ItemStack tool = new ItemStack(Items.DIAMOND_PICKAXE);
    /**
     * eventLevel is the Unbreaking level the handler injects, events counts handler calls, and
     * checks counts assertions.
     */
    private int eventLevel, events, checks;
    private ClaimEnchantmentLookupTest(GameTestHelper h) { this.h = h; }
    private void check(boolean ok, String message) { checks++; h.assertTrue(ok, Component.literal(message)); }

    @SubscribeEvent
    public void enchantments(GetEnchantmentLevelEvent event) {
        if (event.getStack() != tool) return;
        events++;
        // Compared by reference: the event must carry the server's own enchantment registry
        // lookup.
        check(event.getLookup() == h.getLevel().getServer().registryAccess().lookupOrThrow(Registries.ENCHANTMENT),
                "Live server registry reaches the mod event");
        event.getEnchantments().set(event.getHolder(Enchantments.UNBREAKING).orElseThrow(), eventLevel);
    }

    private Map<String, Integer> read(boolean direct) {
        // The mode stays set after read returns, and later code relies on that only through
        // explicit sets.
        TelreRenConfig.DIRECT_SERVER_ENCHANTMENT_LOOKUP.set(direct);
        int before = events;
        var result = new TreeMap<String, Integer>();
        EnchantmentHelper.runIterationOnItem(tool,
                (enchantment, level) -> result.put(enchantment.unwrapKey().orElseThrow().identifier().toString(), level));
        // Exactly one event per iteration; a second event per iteration in either mode would fail
        // here.
        check(events == before + 1, "Exactly one enchantment event per iteration");
        return result;
    }

    static void run(GameTestHelper h) {
        ClaimEnchantmentLookupTest test = new ClaimEnchantmentLookupTest(h);
        // Saved so the finally block can restore the operator's setting.
        boolean previous = TelreRenConfig.DIRECT_SERVER_ENCHANTMENT_LOOKUP.get();
        NeoForge.EVENT_BUS.register(test);
        try {
            Holder.Reference<Enchantment> fortune = h.getLevel().registryAccess()
                    .lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.FORTUNE);
            test.eventLevel = 3;
            // At this point the tool has no stored enchantments, so any result comes from the
            // event handler alone.
            test.check(test.read(false).equals(test.read(true)),
                    "Unenchanted item receives the same gameplay-only enchantment");
            test.check(test.read(true).get("minecraft:unbreaking") == 3,
                    "Addon enchantments are not skipped on empty stored data");

            // Stores Fortune 2 on the tool, so each later comparison mixes stored and injected
            // enchantments.
            test.tool.enchant(fortune, 2);
            // Injected Unbreaking levels from 0 to 3 are checked against stored Fortune 2.
            for (int added = 0; added <= 3; ++added) {
                test.eventLevel = added;
                test.check(test.read(false).equals(test.read(true)),
                        "Stored and live event enchantments are identical in both modes");
                test.check(test.read(true).get("minecraft:fortune") == 2, "Stored enchantment still applies");
                // Seed the level RNG identically so both modes take the same
                // random branch.
                for (int seed = 0; seed < 32; ++seed) {
                    TelreRenConfig.DIRECT_SERVER_ENCHANTMENT_LOOKUP.set(false);
                    h.getLevel().getRandom().setSeed(seed);
                    // Reference result for 12 points of damage, computed with the option off under
                    // this seed.
                    int nativeDamage = EnchantmentHelper.processDurabilityChange(h.getLevel(), test.tool, 12);
                    TelreRenConfig.DIRECT_SERVER_ENCHANTMENT_LOOKUP.set(true);
                    h.getLevel().getRandom().setSeed(seed);
                    test.check(EnchantmentHelper.processDurabilityChange(h.getLevel(), test.tool, 12) == nativeDamage,
                            "Durability effects match the original for the same random input");
                }
            }
            // Only the stored Fortune 2 may remain on the item; the Unbreaking added by the event
            // must not have been written into its data.
            test.check(test.tool.getTagEnchantments().getLevel(fortune) == 2
                    && test.tool.getTagEnchantments().size() == 1, "Runtime enchantments never change stored item data");
            LoggerFactory.getLogger(ClaimEnchantmentLookupTest.class).info(
                    "BETTER_CLAIM_ENCHANTMENT_LOOKUP_PASSED: {} assertions; live registry, stored/virtual enchantments, mod events, durability and opt-out",
                    test.checks);
            h.succeed();
        } finally {
            // Runs even if an assertion throws, so later tests see the original setting and no
            // leftover listener.
            TelreRenConfig.DIRECT_SERVER_ENCHANTMENT_LOOKUP.set(previous);
            NeoForge.EVENT_BUS.unregister(test);
        }
    }
}
