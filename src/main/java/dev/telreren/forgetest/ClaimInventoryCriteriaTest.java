/*
 * Runs a game test that compares real advancement behaviour with the inventory-criteria
 * optimization off and on, using genuine PlayerAdvancements objects wrapped by a recording
 * subclass. run drives four phases in a fixed order: randomized and scripted inventory parity,
 * recipe-unlock parity, live-predicate checks against a standalone InventoryCriterionMap, and a
 * chest-use timing comparison. Each player made by player() gets an ObservedAdvancements whose
 * grants and revokes are appended to a per-player event list, and compare checks those lists along
 * with XP, recipes, inventories and completed criteria. The shared config flag is set just before
 * each player is created and before each trigger, because the tests expect both the trigger-map
 * type and the evaluation path to follow it. Results collect in an ordered map that is written as
 * JSON, and the flag's prior value is restored at the end.
 */
package dev.telreren.forgetest;

import com.google.gson.GsonBuilder;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.InventoryCriterionContext;
import dev.telreren.performance.InventoryCriterionMap;
import dev.telreren.performance.RecipeCriterionContext;
import dev.telreren.performance.RecipeCriterionMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRewards;
import net.minecraft.advancements.predicates.DataComponentMatchers;
import net.minecraft.advancements.predicates.ItemPredicate;
import net.minecraft.advancements.predicates.MinMaxBounds;
import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.advancements.triggers.InventoryChangeTrigger;
import net.minecraft.advancements.triggers.RecipeUnlockedTrigger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentExactPredicate;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/** Parity and live-work checks against genuine PlayerAdvancements objects. */
public final class ClaimInventoryCriteriaTest {
    /**
     * Game test helper that supplies the level and server and receives every assertion.
     */
    private final GameTestHelper h;
    /**
     * Every player created through player(), kept so that run's finally block can tear them all
     * down even after a failed phase.
     */
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Advancements built by add. They are registered on both players in differential and are
     * included in the criteria sets that compare checks.
     */
    private final List<AdvancementHolder> custom = new ArrayList<>();
    /**
     * Per-player event strings of the form "GRANT:id:criterion". Only players made by player()
     * have an entry, so observed ignores anyone else.
     */
    private final Map<UUID, List<String>> events = new HashMap<>();
    /**
     * Insertion-ordered, so the JSON keys appear in the order the phases wrote them.
     */
    private final Map<String, Object> result = new LinkedHashMap<>();
    /**
     * Number of check calls so far, reported as "assertions" in the result.
     */
    private int assertions;
    /**
     * One-shot failure. When it is set, the next recorded grant throws it and clears the field.
     * livePredicates uses it to test error propagation.
     */
    private RuntimeException nextGrantFailure;

    private ClaimInventoryCriteriaTest(final GameTestHelper h) {
        this.h = h;
    }

    /**
     * Any exception from the phases or the file write is rethrown wrapped in
     * IllegalStateException. The finally block still restores the flag and closes, unhooks and
     * discards every created player.
     */
    static void run(final GameTestHelper helper) {
        final ClaimInventoryCriteriaTest t = new ClaimInventoryCriteriaTest(helper);
        // Saved so that the shared config is left as it was found, whatever the phases set it to.
        final boolean previous = TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.get();
        try {
            t.differential();
            t.recipeDifferential();
            t.livePredicates();
            t.benchmark();
            t.result.put("success", true);
            t.result.put("assertions", t.assertions);
            t.result.put("observer_scope",
                    "Native PlayerAdvancements award/revoke through a fixture subclass; failure and nested reward observers are test-only, not loader event bus emulation.");
            // Written to a relative path, so the file lands in the server's working directory.
            Files.writeString(Path.of("inventory-criteria-result.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(t.result));
            LoggerFactory.getLogger(ClaimInventoryCriteriaTest.class)
                    .info("BETTER_CLAIM_INVENTORY_CRITERIA_PASSED: {}", t.result);
            helper.succeed();
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        } finally {
            TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(previous);
            for (final ServerPlayer p : t.players) {
                p.closeContainer();
                // Removes this player's criterion listeners, so a discarded player no longer
                // reacts to triggers fired for others later in the run.
                p.getAdvancements().clearTriggers();
                p.discard();
            }
        }
    }

    /**
     * Builds a survival player and swaps its private advancements field for an
     * ObservedAdvancements via reflection. The replacement is constructed while the current flag
     * is in effect, which is why callers set the flag before calling this.
     */
    private ServerPlayer player() {
        final ServerPlayer p = ReferenceCommonTests.player(h, GameType.SURVIVAL);
        try {
            final Field field = ServerPlayer.class.getDeclaredField("advancements");
            field.setAccessible(true);
            // The original instance's listeners are cleared first, so that it does not keep
            // receiving triggers alongside the replacement.
            p.getAdvancements().clearTriggers();
            field.set(p, new ObservedAdvancements(p));
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        players.add(p);
        // Registered only after the swap, so any events from construction are not recorded.
        events.put(p.getUUID(), new ArrayList<>());
        return p;
    }

    /**
     * Counts the assertion before delegating, so the total includes the check that fails.
     */
    private void check(final boolean value, final String message) {
        ++assertions;
        h.assertTrue(value, Component.literal(message));
    }

    /**
     * Sets the flag for this call only and fires the real inventory-changed trigger. It then
     * asserts that the trigger's changed-stack context is back to null once evaluation returns.
     */
    private void trigger(final ServerPlayer p, final boolean indexed, final ItemStack changed) {
        TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(indexed);
        CriteriaTriggers.INVENTORY_CHANGED.trigger(p, p.getInventory(), changed);
        check(((InventoryCriterionContext) CriteriaTriggers.INVENTORY_CHANGED).telreRen$changedStack() == null,
                "Trigger context is cleared after evaluation");
    }

    /**
     * Records a change only when super reports one. Re-awarding a completed criterion or revoking
     * an ungranted one therefore leaves no event.
     */
    private final class ObservedAdvancements extends PlayerAdvancements {
        private final ServerPlayer player;

        ObservedAdvancements(final ServerPlayer player) {
            // Progress is stored per player UUID under a "reference-inventory" directory.
            super(h.getLevel().getServer().getFixerUpper(), h.getLevel().getServer().getPlayerList(),
                    h.getLevel().getServer().getAdvancements(),
                    Path.of("reference-inventory", player.getUUID() + ".json"), player);
            this.player = player;
        }

        @Override
        public boolean award(final AdvancementHolder advancement, final String criterion) {
            // Super runs first, so an event is logged only after the real state change, and it is
            // logged in the exact order the real code awards.
            final boolean changed = super.award(advancement, criterion);
            if (changed) observed(player, advancement, criterion, "GRANT");
            return changed;
        }

        @Override
        public boolean revoke(final AdvancementHolder advancement, final String criterion) {
            final boolean changed = super.revoke(advancement, criterion);
            if (changed) observed(player, advancement, criterion, "REVOKE");
            return changed;
        }
    }

    /**
     * Logs the event, then optionally injects a failure or a nested trigger from inside award. A
     * player without an event list is ignored entirely.
     */
    private void observed(final ServerPlayer p, final AdvancementHolder advancement,
            final String criterion, final String type) {
        final List<String> list = events.get(p.getUUID());
        if (list == null) return;
        list.add(type + ":" + advancement.id() + ":" + criterion);
        // This check follows the logging, so the failing grant is still recorded. Because it
        // throws, the nested-reward branch below is skipped for that grant.
        if (nextGrantFailure != null && type.equals("GRANT")) {
            final RuntimeException failure = nextGrantFailure;
            nextGrantFailure = null;
            throw failure;
        }
        // Granting criteria_nested (diamonds of at least 2) puts 3 emeralds in slot 20 and
        // re-fires the trigger while the outer evaluation is still running. That can grant
        // criteria_reward, which needs emeralds of at least 3, and criteria_multiple when diamonds
        // are also present.
        if (type.equals("GRANT") && advancement.id().equals(Identifier.parse("better_claim:criteria_nested"))) {
            final ItemStack stack = new ItemStack(Items.EMERALD, 3);
            p.getInventory().setItem(20, stack);
            CriteriaTriggers.INVENTORY_CHANGED.trigger(p, p.getInventory(), stack);
        }
    }

    /**
     * Calls the private registerListeners so the player's trigger maps receive criteria for
     * advancements that are absent from the server's advancement manager.
     */
    private void register(final ServerPlayer p, final AdvancementHolder holder) throws ReflectiveOperationException {
        final Method method = PlayerAdvancements.class.getDeclaredMethod("registerListeners", AdvancementHolder.class);
        method.setAccessible(true);
        method.invoke(p.getAdvancements(), holder);
    }

    /**
     * Every custom advancement has a single criterion named "condition" and a reward of 7 XP, so
     * compare can detect reward parity through totalExperience.
     */
    private void add(final String name, final InventoryChangeTrigger.TriggerInstance instance) {
        custom.add(Advancement.Builder.advancement()
                .addCriterion("condition", CriteriaTriggers.INVENTORY_CHANGED.createCriterion(instance))
                .rewards(AdvancementRewards.Builder.experience(7))
                .build(Identifier.parse("better_claim:criteria_" + name)));
    }

    /**
     * Uses no player predicate and any slot counts. differential and livePredicates later change
     * the list they passed in here and expect matching to follow those changes.
     */
    private InventoryChangeTrigger.TriggerInstance condition(final List<ItemPredicate> items) {
        return new InventoryChangeTrigger.TriggerInstance(Optional.empty(),
                InventoryChangeTrigger.TriggerInstance.Slots.ANY, items);
    }

    /**
     * Exact item, count at least count, any data components.
     */
    private ItemPredicate item(final Item value, final int count) {
        return new ItemPredicate(Optional.of(HolderSet.direct(value.builtInRegistryHolder())),
                MinMaxBounds.Ints.atLeast(count), DataComponentMatchers.ANY);
    }

    /**
     * Player a is the unindexed baseline and player b the indexed one. Both receive the same five
     * custom advancements. The "empty" condition has no item predicates, and "mutable" keeps a
     * reference to a list that is changed later.
     */
    private void differential() throws ReflectiveOperationException {
        TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(false);
        final ServerPlayer a = player();
        TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(true);
        final ServerPlayer b = player();
        check(a.getAdvancements().getTriggerMapForType(CriteriaTriggers.INVENTORY_CHANGED).getClass() == HashMap.class,
                "Baseline uses Minecraft's actual HashMap without candidate-map entry wrappers");

        add("nested", condition(List.of(item(Items.DIAMOND, 2))));
        add("reward", condition(List.of(item(Items.EMERALD, 3))));
        add("multiple", condition(List.of(item(Items.DIAMOND, 2), item(Items.EMERALD, 3))));
        add("empty", condition(List.of()));
        final ArrayList<ItemPredicate> mutable = new ArrayList<>();
        mutable.add(item(Items.GOLD_INGOT, 1));
        add("mutable", condition(mutable));
        for (final AdvancementHolder holder : custom) {
            register(a, holder);
            register(b, holder);
        }
        final Map<PlayerAdvancements.TriggerInstanceKey, InventoryChangeTrigger.TriggerInstance> map =
                b.getAdvancements().getTriggerMapForType(CriteriaTriggers.INVENTORY_CHANGED);
        check(map instanceof InventoryCriterionMap, "The real PlayerAdvancements map uses the index");
        // Sizes reported for context, including how many criteria remain candidates for plain
        // stone.
        result.put("initial_inventory_criteria", map.size());
        result.put("stone_candidates", ((InventoryCriterionMap) map).forItem(Items.STONE).size());

        // Fixed seed, so every run produces the same 150 inventories.
        final Random random = new Random(160926L);
        final Item[] choices = {Items.STONE, Items.DIAMOND, Items.EMERALD, Items.OAK_LOG,
                Items.GOLD_INGOT, Items.APPLE};
        // Each round fills both inventories identically: each of slots 0 to 35 is skipped with a
        // 1-in-4 chance, otherwise it gets a random choice in a count from 1 to 64. The changed
        // stack is empty on every seventh round, which is 22 of the 150.
        for (int round = 0; round < 150; ++round) {
            a.getInventory().clearContent();
            b.getInventory().clearContent();
            for (int slot = 0; slot < 36; ++slot) {
                if (random.nextInt(4) == 0) continue;
                final ItemStack stack = new ItemStack(choices[random.nextInt(choices.length)],
                        random.nextInt(64) + 1);
                a.getInventory().setItem(slot, stack.copy());
                b.getInventory().setItem(slot, stack.copy());
            }
            final ItemStack changed = round % 7 == 0 ? ItemStack.EMPTY :
                    new ItemStack(choices[random.nextInt(choices.length)], random.nextInt(64) + 1);
            // These are the three counters passed to matches: slots at or above their max stack
            // size, empty slots, and occupied slots.
            int full = 0;
            int empty = 0;
            int occupied = 0;
            for (int slot = 0; slot < b.getInventory().getContainerSize(); ++slot) {
                final ItemStack stack = b.getInventory().getItem(slot);
                if (stack.isEmpty()) empty++;
                else {
                    occupied++;
                    if (stack.getCount() >= stack.getMaxStackSize()) full++;
                }
            }
            // Soundness check. Every entry of the full map that matches natively must appear among
            // the candidates. Extra non-matching candidates are allowed. An empty changed stack is
            // looked up with a null item.
            final Set<PlayerAdvancements.TriggerInstanceKey> candidateKeys =
                    ((InventoryCriterionMap) map).forItem(changed.isEmpty() ? null : changed.getItem()).keySet();
            for (final Map.Entry<PlayerAdvancements.TriggerInstanceKey, InventoryChangeTrigger.TriggerInstance> entry :
                    map.entrySet()) {
                if (entry.getValue().matches(b.getInventory(), changed, full, empty, occupied)) {
                    check(candidateKeys.contains(entry.getKey()),
                            "No matching vanilla or custom criterion is discarded");
                }
            }
        }

        // For each item, both players start with 8 in slot 0 and fire once each. Event logs are
        // cleared first, so compare sees only this item's awards, including any nested emerald
        // rewards triggered by diamonds.
        for (final Item item : choices) {
            a.getInventory().clearContent();
            b.getInventory().clearContent();
            final ItemStack stack = new ItemStack(item, 8);
            a.getInventory().setItem(0, stack.copy());
            b.getInventory().setItem(0, stack.copy());
            events.get(a.getUUID()).clear();
            events.get(b.getUUID()).clear();
            trigger(a, false, a.getInventory().getItem(0));
            trigger(b, true, b.getInventory().getItem(0));
            compare(a, b);
        }

        // The shared predicate list now asks for stone instead of gold. Both players hold the same
        // instance, so the indexed lookup must not keep excluding it on the basis of the old gold
        // predicate.
        mutable.set(0, item(Items.STONE, 1));
        a.getInventory().setItem(0, new ItemStack(Items.STONE));
        b.getInventory().setItem(0, new ItemStack(Items.STONE));
        trigger(a, false, a.getInventory().getItem(0));
        trigger(b, true, b.getInventory().getItem(0));
        compare(a, b);

        // Revoking lets the custom criteria be granted again. The resulting REVOKE events stay in
        // the logs, and compare checks their order too.
        for (final AdvancementHolder holder : custom) {
            a.getAdvancements().revoke(holder, "condition");
            b.getAdvancements().revoke(holder, "condition");
        }
        a.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 8));
        b.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 8));
        trigger(a, false, a.getInventory().getItem(0));
        trigger(b, true, b.getInventory().getItem(0));
        compare(a, b);

        // Each reload runs with its player's flag value, so each player rebuilds maps of its own
        // kind before the logs are cleared and one last trigger is compared.
        TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(false);
        a.getAdvancements().reload(h.getLevel().getServer().getAdvancements());
        TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(true);
        b.getAdvancements().reload(h.getLevel().getServer().getAdvancements());
        events.get(a.getUUID()).clear();
        events.get(b.getUUID()).clear();
        trigger(a, false, a.getInventory().getItem(0));
        trigger(b, true, b.getInventory().getItem(0));
        compare(a, b);
    }

    /**
     * Checks, in order: identical event sequences, identical XP, identical known and highlighted
     * recipe sets, equal stacks in every slot (nested rewards write slot 20), and identical
     * completed criteria for every server and custom advancement.
     */
    private void compare(final ServerPlayer a, final ServerPlayer b) {
        check(events.get(a.getUUID()).equals(events.get(b.getUUID())),
                "Award/revoke order, including nested inventory-changing rewards, is unchanged");
        check(a.totalExperience == b.totalExperience, "Same advancement XP rewards");
        check(new HashSet<>(a.getRecipeBook().pack().known()).equals(
                new HashSet<>(b.getRecipeBook().pack().known())), "Same unlocked recipes");
        check(new HashSet<>(a.getRecipeBook().pack().highlight()).equals(
                new HashSet<>(b.getRecipeBook().pack().highlight())), "Same recipe highlights");
        for (int i = 0; i < a.getInventory().getContainerSize(); ++i) {
            check(ItemStack.matches(a.getInventory().getItem(i), b.getInventory().getItem(i)),
                    "Same inventory after rewards");
        }
        final ArrayList<AdvancementHolder> holders = new ArrayList<>(h.getLevel().getServer().getAdvancements().getAllAdvancements());
        holders.addAll(custom);
        for (final AdvancementHolder holder : holders) {
            final TreeSet<String> left = new TreeSet<>();
            // getOrStartProgress is called for both players alike, so creating progress entries
            // for untouched advancements cannot by itself cause a mismatch.
            a.getAdvancements().getOrStartProgress(holder).getCompletedCriteria().forEach(left::add);
            final TreeSet<String> right = new TreeSet<>();
            b.getAdvancements().getOrStartProgress(holder).getCompletedCriteria().forEach(right::add);
            check(left.equals(right), "Same granted criteria for " + holder.id());
        }
    }

    /**
     * Takes up to 64 recipes sorted by id string, so the sample is deterministic. For each recipe
     * it runs a candidate-map soundness check, awards the recipe to both players and compares the
     * results.
     */
    private void recipeDifferential() {
        TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(false);
        final ServerPlayer a = player();
        TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(true);
        final ServerPlayer b = player();
        check(a.getAdvancements().getTriggerMapForType(CriteriaTriggers.RECIPE_UNLOCKED).getClass() == HashMap.class,
                "Baseline recipe map is native");
        final List<RecipeHolder<?>> recipes = h.getLevel().getServer().getRecipeManager().getRecipes()
                .stream().sorted(Comparator.comparing(r -> r.id().toString())).limit(64).toList();
        for (final RecipeHolder<?> recipe : recipes) {
            final Map<PlayerAdvancements.TriggerInstanceKey, RecipeUnlockedTrigger.TriggerInstance> raw =
                    b.getAdvancements().getTriggerMapForType(CriteriaTriggers.RECIPE_UNLOCKED);
            check(raw instanceof RecipeCriterionMap, "Real recipe criteria use the candidate map");
            final Map<PlayerAdvancements.TriggerInstanceKey, RecipeUnlockedTrigger.TriggerInstance> candidates =
                    ((RecipeCriterionMap) raw).candidates(recipe.id());
            for (final Map.Entry<PlayerAdvancements.TriggerInstanceKey, RecipeUnlockedTrigger.TriggerInstance> entry :
                    raw.entrySet()) {
                if (entry.getValue().matches(recipe)) {
                    check(candidates.containsKey(entry.getKey()), "Native matching recipe is never discarded");
                }
            }
            // Logs are cleared per recipe, so each compare covers only the awards caused by that
            // one unlock.
            events.get(a.getUUID()).clear();
            events.get(b.getUUID()).clear();
            TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(false);
            a.awardRecipes(List.of(recipe));
            TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(true);
            b.awardRecipes(List.of(recipe));
            compare(a, b);
            // Checked after compare, so any recipe unlocks triggered by rewards have also finished
            // before the context is expected to be null.
            check(((RecipeCriterionContext) CriteriaTriggers.RECIPE_UNLOCKED).telreRen$recipe() == null,
                    "Nested recipe trigger context is cleared");
        }
        result.put("recipe_unlock_pairs", recipes.size());
    }

    /**
     * Uses a standalone map that no player owns, so these entries are tested directly. Three keys
     * share one marker advancement and differ only by criterion name.
     */
    private void livePredicates() throws ReflectiveOperationException {
        final ServerPlayer p = player();
        final InventoryCriterionMap map = new InventoryCriterionMap();
        final AdvancementHolder marker = Advancement.Builder.advancement()
                .addCriterion("test", CriteriaTriggers.INVENTORY_CHANGED.createCriterion(condition(List.of())))
                .build(Identifier.parse("better_claim:criteria_live"));
        final PlayerAdvancements.TriggerInstanceKey taggedKey = new PlayerAdvancements.TriggerInstanceKey(marker, "tag");
        final PlayerAdvancements.TriggerInstanceKey componentKey = new PlayerAdvancements.TriggerInstanceKey(marker, "component");
        final PlayerAdvancements.TriggerInstanceKey mutableKey = new PlayerAdvancements.TriggerInstanceKey(marker, "mutable");
        final InventoryChangeTrigger.TriggerInstance tagged = condition(List.of(new ItemPredicate(
                Optional.of(BuiltInRegistries.ITEM.getOrThrow(ItemTags.LOGS)), MinMaxBounds.Ints.ANY,
                DataComponentMatchers.ANY)));
        final InventoryChangeTrigger.TriggerInstance named = condition(List.of(new ItemPredicate(
                Optional.of(HolderSet.direct(Items.STONE.builtInRegistryHolder())), MinMaxBounds.Ints.atLeast(2),
                new DataComponentMatchers(DataComponentExactPredicate.expect(DataComponents.CUSTOM_NAME,
                        Component.literal("Criteria marker")), Map.of()))));
        final ArrayList<ItemPredicate> mutableItems = new ArrayList<>(List.of(item(Items.DIAMOND, 1)));
        map.put(taggedKey, tagged);
        map.put(componentKey, named);
        map.put(mutableKey, condition(mutableItems));
        // Stone is not in the logs tag, so the tagged entry may be dropped. The component and
        // mutable-list conditions must stay as candidates so that they are evaluated natively.
        final Map<PlayerAdvancements.TriggerInstanceKey, InventoryChangeTrigger.TriggerInstance> cached = map.forItem(Items.STONE);
        check(!cached.containsKey(taggedKey) && cached.containsKey(componentKey) && cached.containsKey(mutableKey),
                "Impossible native tag condition is excluded; component and mutable conditions remain native candidates");

        final ItemStack stone = new ItemStack(Items.STONE, 2);
        // The arguments 0, 35 and 1 stand for a single occupied slot. Two unnamed stone fail only
        // because of the missing custom name.
        check(!named.matches(p.getInventory(), stone, 0, 35, 1), "Unnamed item does not satisfy component condition");
        stone.set(DataComponents.CUSTOM_NAME, Component.literal("Criteria marker"));
        check(cached.get(componentKey).matches(p.getInventory(), stone, 0, 35, 1),
                "Changed components are evaluated even with a reused item cache");
        // Now named but with a count of 1, which fails the at-least-2 bound even though the
        // predicate comes from the cached candidate map.
        stone.setCount(1);
        check(!cached.get(componentKey).matches(p.getInventory(), stone, 0, 35, 1),
                "Changed counts are evaluated even with a reused item cache");
        // Once the list asks for stone of at least 1, the same cached entry must match the named
        // stone with a count of 1.
        mutableItems.set(0, item(Items.STONE, 1));
        check(cached.get(mutableKey).matches(p.getInventory(), stone, 0, 35, 1),
                "Mutable mod predicate list is evaluated live");

        final Holder.Reference<Item> holder = Items.STONE.builtInRegistryHolder();
        // Captured before any change, so the finally block can rebind exactly the original tags.
        final List<TagKey<Item>> originalTags = holder.tags().toList();
        final Method bind = Holder.Reference.class.getDeclaredMethod("bindTags", Collection.class);
        bind.setAccessible(true);
        try {
            final ArrayList<TagKey<Item>> changedTags = new ArrayList<>(originalTags);
            changedTags.add(ItemTags.LOGS);
            check(!tagged.matches(p.getInventory(), stone, 0, 35, 1), "Stone does not initially match the log tag");
            // Stone's holder now temporarily carries the logs tag. A fresh forItem lookup must
            // include the tagged entry again, and it must match.
            bind.invoke(holder, changedTags);
            check(map.forItem(Items.STONE).get(taggedKey).matches(p.getInventory(), stone, 0, 35, 1),
                    "Rebound item tags are evaluated without stale exclusions");
        } finally {
            // Restored even if a check fails, so later tests and other players see vanilla tags.
            bind.invoke(holder, originalTags);
        }
        check(!map.forItem(Items.STONE).containsKey(taggedKey), "Removing the tag immediately changes the indexed result");
        result.put("live_predicates", "component, count, mutable list and tag rebinding checked against native matching with a reused candidate cache");

        // The marker's "test" criterion has no item predicates, so firing the trigger grants it,
        // and observed then throws the armed exception from inside award.
        register(p, marker);
        final IllegalStateException expected = new IllegalStateException("Intentional criterion event failure");
        nextGrantFailure = expected;
        boolean propagated = false;
        try {
            trigger(p, true, stone);
        } catch (final RuntimeException actual) {
            // Walks the whole cause chain because the exception may come back wrapped. Any other
            // exception is rethrown unchanged.
            for (Throwable cause = actual; cause != null; cause = cause.getCause()) {
                if (cause == expected) propagated = true;
            }
            if (!propagated) throw actual;
        }
        check(propagated && nextGrantFailure == null, "Mod event failures still propagate to their caller");
        check(((InventoryCriterionContext) CriteriaTriggers.INVENTORY_CHANGED).telreRen$changedStack() == null,
                "Even a failed reward event cannot leave stale trigger context behind");
        result.put("context_failure_cleanup", true);
    }

    /**
     * Builds two cohorts of 20 players with identical setups that differ only in the flag set at
     * creation. It then times bursts in which every player in a cohort opens the same chest.
     */
    private void benchmark() {
        final ArrayList<ServerPlayer> vanillaPlayers = new ArrayList<>();
        final ArrayList<ServerPlayer> indexedPlayers = new ArrayList<>();
        final BlockPos pos = h.absolutePos(new BlockPos(0, 2, 0));
        // A chest sits at relative (0, 2, 0) with air forced above it, so nothing above the chest
        // stands in the way of opening it.
        h.getLevel().setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        h.getLevel().setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
        for (final boolean on : new boolean[] {false, true}) {
            for (int n = 0; n < 20; ++n) {
                TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(on);
                final ServerPlayer p = player();
                p.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 1.5);
                // Slots 1 to 35 hold 64 stone each and slot 0 stays empty, so opening the chest
                // involves full inventories.
                for (int slot = 1; slot < 36; ++slot) p.getInventory().setItem(slot,
                        new ItemStack(Items.STONE, 64));
                (on ? indexedPlayers : vanillaPlayers).add(p);
            }
        }
        final ArrayList<Double> baseline = new ArrayList<>();
        final ArrayList<Double> indexed = new ArrayList<>();
        final ArrayList<Double> warmup = new ArrayList<>();
        // Runs 24 bursts that alternate cohorts, baseline on even n and indexed on odd n. n from 0
        // to 3 are warm-up, two per cohort, which leaves 10 measured bursts for each cohort.
        for (int n = 0; n < 24; ++n) {
            final boolean on = n % 2 != 0;
            TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(on);
            final long start = System.nanoTime();
            for (final ServerPlayer p : on ? indexedPlayers : vanillaPlayers) {
                // Closing first ensures that each use opens a new chest menu, which the check
                // below confirms by comparing against the inventory menu.
                p.closeContainer();
                p.gameMode.useItemOn(p, h.getLevel(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
                check(p.containerMenu != p.inventoryMenu, "Real chest use opens the menu");
            }
            // Nanoseconds converted to milliseconds. For example, 3,500,000 ns becomes 3.5 ms.
            final double ms = (System.nanoTime() - start) / 1_000_000.0D;
            if (n < 4) warmup.add(ms);
            else (on ? indexed : baseline).add(ms);
        }
        result.put("warmup_20_chest_burst_ms", warmup);
        result.put("unindexed_20_chest_burst_ms", baseline);
        result.put("indexed_20_chest_burst_ms", indexed);
        result.put("scope", "Direct real chest-use calls for two identical cohorts of 20 server test players with full stone inventories; isolated CPU bursts, no TCP or whole-tick timing. Disabled cohort uses vanilla HashMaps. Warm-up retained separately; both paths alternate. Each cohort completes the same two warm-up bursts before measurement.");
    }

}
