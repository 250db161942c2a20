/*
 * Game test that compares enchantment lookup with `DIRECT_SERVER_ENCHANTMENT_LOOKUP` off and on
 * for one diamond pickaxe. The test instance is registered as an event listener whose handler adds
 * unbreaking at a chosen level through `GetEnchantmentLevelEvent`, so each read sees stored plus
 * event-added enchantments. `run` compares both modes' enchantment maps and seeded durability
 * results, checks that the stored data is unchanged, and in `finally` restores the config and
 * unregisters the listener.
 */
package dev.telreren.testing;

import dev.telreren.TelreRenConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;

import org.slf4j.LoggerFactory;

/** Compares original runtime lookup with the optional live-registry path. */
public final class ClaimEnchantmentLookupTest {
    public static void run(GameTestHelper helper) {
        ClaimEnchantmentLookupTest test = new ClaimEnchantmentLookupTest(helper);
        boolean previous = TelreRenConfig.DIRECT_SERVER_ENCHANTMENT_LOOKUP.get();
        NeoForge.EVENT_BUS.register(test);
        try {
            Holder.Reference<Enchantment> fortune = helper.getLevel().registryAccess()
                .lookup(Registries.ENCHANTMENT).orElseThrow()
                .getOrThrow(Enchantments.FORTUNE);

            // With level 3 the event handler adds unbreaking 3 to the unenchanted pickaxe, so both
            // modes must report it even when no enchantment is stored.
            test.eventLevel = 3;
            test.check(test.read(false).equals(test.read(true)),
                "Unenchanted item receives the same gameplay-only enchantment");
            test.check(test.read(true).get("minecraft:unbreaking") == 3,
                "Addon enchantments are not skipped on empty stored data");

            // Stores fortune 2 on the item; the loop then varies the event-added unbreaking level
            // from 0 to 3.
            test.tool.enchant(fortune, 2);
            for (int added = 0; added <= 3; added++) {
                test.eventLevel = added;
                test.check(test.read(false).equals(test.read(true)),
                    "Stored and live event enchantments are identical in both modes");
                test.check(test.read(true).get("minecraft:fortune") == 2,
                    "Stored enchantment still applies");
                for (int seed = 0; seed < 32; seed++) {
                    TelreRenConfig.DIRECT_SERVER_ENCHANTMENT_LOOKUP.set(false);
                    // Both modes start from the same seed, so with equal behaviour they consume
                    // the same random values and return the same damage from an input of 12.
                    helper.getLevel().getRandom().setSeed(seed);
                    int nativeDamage = EnchantmentHelper.processDurabilityChange(
                        helper.getLevel(), test.tool, 12);
                    TelreRenConfig.DIRECT_SERVER_ENCHANTMENT_LOOKUP.set(true);
                    helper.getLevel().getRandom().setSeed(seed);
                    test.check(EnchantmentHelper.processDurabilityChange(
                        helper.getLevel(), test.tool, 12) == nativeDamage,
                        "Durability effects match the original for the same random input");
                }
            }
            // Only fortune 2 may be stored; the unbreaking added by the event must never be
            // written to the item.
            test.check(test.tool.getTagEnchantments().getLevel(fortune) == 2
                && test.tool.getTagEnchantments().size() == 1,
                "Runtime enchantments never change stored item data");
            LoggerFactory.getLogger(ClaimEnchantmentLookupTest.class).info(
                "BETTER_CLAIM_ENCHANTMENT_LOOKUP_PASSED: {} assertions; live registry, stored/virtual enchantments, mod events, durability and opt-out",
                test.checks);
            try {
                Files.writeString(Path.of("reference-enchantment-result.json"),
                    "{\"success\":true,\"checks\":" + test.checks
                    + ",\"virtual_enchantment_event\":true,\"native_durability_comparison\":true"
                    + ",\"stored_item_unchanged\":true}");
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
            helper.succeed();
        } finally {
            TelreRenConfig.DIRECT_SERVER_ENCHANTMENT_LOOKUP.set(previous);
            NeoForge.EVENT_BUS.unregister(test);
        }
    }

    private final GameTestHelper h;
    private final ItemStack tool = new ItemStack(Items.DIAMOND_PICKAXE);
    private int eventLevel;
    private int events;
    private int checks;

    private ClaimEnchantmentLookupTest(GameTestHelper helper) {
        h = helper;
    }

    private void check(boolean ok, String message) {
        checks++;
        h.assertTrue(ok, message);
    }

    @SubscribeEvent
    public void enchantments(GetEnchantmentLevelEvent event) {
        if (event.getStack() != tool) return;
        events++;
        check(event.getLookup() == h.getLevel().getServer().registryAccess()
            .lookup(Registries.ENCHANTMENT).orElseThrow(), "Live server registry reaches the mod event");
        event.getEnchantments().set(
            event.getHolder(Enchantments.UNBREAKING).orElseThrow(), eventLevel);
    }

    /**
     * Sets the lookup mode, collects every enchantment the item reports into a map from registry
     * id to level, and checks that exactly one event fired during the iteration.
     */
    private Map<String, Integer> read(boolean direct) {
        TelreRenConfig.DIRECT_SERVER_ENCHANTMENT_LOOKUP.set(direct);
        int before = events;
        TreeMap<String, Integer> result = new TreeMap<>();
        EnchantmentHelper.runIterationOnItem(tool, (enchantment, level) ->
            result.put(enchantment.unwrapKey().orElseThrow().location().toString(), level));
        check(events == before + 1, "Exactly one enchantment event per iteration");
        return result;
    }
}
