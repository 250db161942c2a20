/*
 * Checks that running the inventory-changed and recipe-unlocked criteria with
 * TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA on gives the same observable results as with it off,
 * then times both modes. run() calls differential, recipeDifferential, livePredicates and
 * benchmark in that order. Each phase builds players with player() and flips the shared flag
 * before every trigger so paired players run the same path in their own mode. ObservedAdvancements
 * feeds every grant and revoke into the events map, which compare() checks for equal order.
 * Results go into the result map, are written as JSON, and every created player is torn down in
 * run()'s finally block.
 */
package dev.telreren.testing;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.InventoryCriterionContext;
import dev.telreren.performance.LegacyInventoryCriterionSet;
import dev.telreren.performance.LegacyRecipeCriterionSet;
import dev.telreren.performance.RecipeCriterionContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_161;
import net.minecraft.class_170;
import net.minecraft.class_174;
import net.minecraft.class_179;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_184;
import net.minecraft.class_2066;
import net.minecraft.class_2073;
import net.minecraft.class_2096;
import net.minecraft.class_2119;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_2985;
import net.minecraft.class_3222;
import net.minecraft.class_3489;
import net.minecraft.class_3965;
import net.minecraft.class_4516;
import net.minecraft.class_4558;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_7923;
import net.minecraft.class_8779;
import net.minecraft.class_8786;
import net.minecraft.class_8791;
import net.minecraft.class_9329;
import net.minecraft.class_9334;

import org.slf4j.LoggerFactory;

public final class ClaimInventoryCriteriaTest {
    private final class_4516 h;
    /**
     * Every player made by player() is added here so run() can tear it down, even when a phase
     * throws.
     */
    private final List<class_3222> players = new ArrayList<>();
    /**
     * Advancement holders built by add(). They are registered on both differential players and
     * also checked in compare(), because they are absent from the server's own list that compare()
     * starts from.
     */
    private final List<class_8779> custom = new ArrayList<>();
    /**
     * Per-player event log keyed by UUID, holding entries such as
     * "GRANT:better_claim:criteria_reward:condition". Only players created by player() get a list.
     */
    private final Map<UUID, List<String>> events = new HashMap<>();
    /**
     * Insertion-ordered, so the JSON file lists keys in the order the phases add them.
     */
    private final Map<String, Object> result = new LinkedHashMap<>();
    /**
     * Counts each check() call; the total is stored in the result map.
     */
    private int assertions;
    /**
     * One-shot failure: observed() throws it on the next logged grant and clears it first, so only
     * one grant fails.
     */
    private RuntimeException nextGrantFailure;

    private ClaimInventoryCriteriaTest(class_4516 h) {
        this.h = h;
    }

    /**
     * Saves the flag before any phase so the finally block can restore it whatever a phase left
     * set. The JSON file and log line are produced only if all four phases return; any exception,
     * checked ones included, is rethrown wrapped in IllegalStateException.
     */
    public static void run(class_4516 h) {
        ClaimInventoryCriteriaTest t = new ClaimInventoryCriteriaTest(h);
        boolean initial = TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.get();
        try {
            t.differential();
            t.recipeDifferential();
            t.livePredicates();
            t.benchmark();
            t.result.put("success", true);
            t.result.put("assertions", t.assertions);
            t.result.put("native_legacy_listener_index", true);
            t.result.put("original_source_sha256", "C7AF3A46252D9611BA0F041AA852E025941C36F9FBFDBD6E8CB5272B450EF49C");
            t.result.put("observer_scope", "Native PlayerAdvancements award/revoke through a fixture subclass; failure and nested reward observers are test-only, not loader event bus emulation.");
            // Written to the working directory; a later successful run overwrites it.
            Files.writeString(Path.of("inventory-criteria-result.json"), new GsonBuilder().setPrettyPrinting().create().toJson(t.result));
            LoggerFactory.getLogger(ClaimInventoryCriteriaTest.class).info("BETTER_CLAIM_INVENTORY_CRITERIA_PASSED: {}", t.result);
            h.method_36036();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(initial);
            // Teardown runs on success or failure, for every player made so far.
            for (class_3222 player : t.players) {
                player.method_7346();
                player.method_14236().method_12881();
                ((ClaimMultiplayerStressTest.RecordingConnection) player.field_13987).closeRecording();
                player.method_31472();
            }
        }
    }

    /**
     * The flag in force when this runs matters: differential and recipeDifferential set it just
     * before each call and then check which listener set type the player ended up with.
     */
    private class_3222 player() {
        class_3222 p = new class_3222(h.method_35943().method_8503(), h.method_35943(), new GameProfile(UUID.randomUUID(), "CriteriaTest"), class_8791.method_53821());
        new ClaimMultiplayerStressTest.RecordingConnection(p);
        try {
            // Replace the player's advancement tracker with one that records award/revoke events
            Field f = class_3222.class.getDeclaredField("advancements");
            f.setAccessible(true);
            // The stock tracker gets the same method_12881 call that run() makes at teardown
            // before it is overwritten.
            p.method_14236().method_12881();
            f.set(p, new ObservedAdvancements(p));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        players.add(p);
        // observed() ignores players without a list, so the tracker's calls made during
        // construction, before this line, are not logged.
        events.put(p.method_5667(), new ArrayList<>());
        return p;
    }

    /**
     * Every assertion goes through here so the "assertions" total counts each one.
     */
    private void check(boolean value, String text) {
        assertions++;
        h.method_46226(value, text);
    }

    /**
     * Sets the flag first so one call path serves both modes. The context check runs only when the
     * trigger returns; livePredicates checks it separately after a forced throw.
     */
    private void trigger(class_3222 p, boolean enabled, class_1799 stack) {
        TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(enabled);
        class_174.field_1195.method_8950(p, p.method_31548(), stack);
        check(((InventoryCriterionContext) class_174.field_1195).telreRen$changedStack() == null, "Trigger context is cleared after evaluation");
    }

    /**
     * Logs a grant or revoke only when super reports a change, so repeated calls that change
     * nothing add no entry. Logging happens after super returns, so any nested trigger started
     * from observed() sees the grant already applied.
     */
    private final class ObservedAdvancements extends class_2985 {
        private final class_3222 player;

        ObservedAdvancements(class_3222 player) {
            super(h.method_35943().method_8503().method_3855(), h.method_35943().method_8503().method_3760(), h.method_35943().method_8503().method_3851(),
                    Path.of("reference-inventory", player.method_5667() + ".json"), player);
            this.player = player;
        }

        @Override
        public boolean method_12878(class_8779 advancement, String criterion) {
            boolean added = super.method_12878(advancement, criterion);
            if (added) {
                observed(player, advancement, criterion, "GRANT");
            }
            return added;
        }

        @Override
        public boolean method_12883(class_8779 advancement, String criterion) {
            boolean removed = super.method_12883(advancement, criterion);
            if (removed) {
                observed(player, advancement, criterion, "REVOKE");
            }
            return removed;
        }
    }

    /**
     * The entry is appended before the one-shot failure is thrown, so the log still records the
     * grant that failed.
     */
    private void observed(class_3222 player, class_8779 advancement, String criterion, String action) {
        List<String> list = events.get(player.method_5667());
        if (list == null) {
            return;
        }
        list.add(action + ":" + advancement.comp_1919() + ":" + criterion);
        // Cleared before throwing so a nested grant on the way out cannot fire it again.
        if (nextGrantFailure != null && action.equals("GRANT")) {
            RuntimeException f = nextGrantFailure;
            nextGrantFailure = null;
            throw f;
        }
        // Re-entrancy case: "nested" needs field_8477 with the bound built from 2, "reward" needs
        // field_8687 with the bound built from 3. Granting "nested" puts three field_8687 into
        // slot 20 and fires the trigger again, which can grant "reward" while the outer grant is
        // still on the stack. Both players must log the same interleaving.
        if (action.equals("GRANT") && advancement.comp_1919().equals(class_2960.method_60654("better_claim:criteria_nested"))) {
            class_1799 nested = new class_1799(class_1802.field_8687, 3);
            player.method_31548().method_5447(20, nested);
            class_174.field_1195.method_8950(player, player.method_31548(), nested);
        }
    }

    /**
     * Calls the private registerListeners reflectively so custom holders, which the server never
     * loaded, get their criterion listeners attached to this player's tracker.
     */
    private void register(class_3222 p, class_8779 holder) throws ReflectiveOperationException {
        Method method = class_2985.class.getDeclaredMethod("registerListeners", class_8779.class);
        method.setAccessible(true);
        method.invoke(p.method_14236(), holder);
    }

    /**
     * Each custom advancement has one criterion named "condition", the reward built from 7, and
     * the id better_claim:criteria_<suffix>; compare() looks them up by these names.
     */
    private void add(String suffix, class_2066.class_2068 trigger) {
        custom.add(class_161.class_162.method_707().method_705("condition", class_174.field_1195.method_53699(trigger))
                .method_703(class_170.class_171.method_750(7))
                .method_695(class_2960.method_60654("better_claim:criteria_" + suffix)));
    }

    /**
     * The list is passed as given; the "mutable" checks later replace an element of it and expect
     * the condition to see the change.
     */
    private class_2066.class_2068 condition(List<class_2073> items) {
        return new class_2066.class_2068(Optional.empty(), class_2066.class_2068.class_8948.field_47265, items);
    }

    /**
     * One-item predicate whose count range comes from method_9053(amount), with empty components
     * and an empty map.
     */
    private class_2073 item(class_1792 item, int amount) {
        return new class_2073(Optional.of(class_6885.method_40246(item.method_40131())), class_2096.class_2100.method_9053(amount), class_9329.field_49597, Map.of());
    }

    /**
     * Builds a flag-off baseline and a flag-on indexed player with identical custom advancements.
     * It checks the index never drops a listener that native matching accepts, then triggers both
     * players and compares the results.
     */
    private void differential() throws ReflectiveOperationException {
        TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(false);
        class_3222 baseline = player();
        TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(true);
        class_3222 indexed = player();
        // The baseline must hold exactly HashSet, not a subclass, so its side is the unindexed
        // path.
        check(listeners(baseline, (class_4558) class_174.field_1195).getClass() == HashSet.class, "Baseline uses Minecraft's actual HashSet without indexed listener filtering");
        add("nested", condition(List.of(item(class_1802.field_8477, 2))));
        add("reward", condition(List.of(item(class_1802.field_8687, 3))));
        add("multiple", condition(List.of(item(class_1802.field_8477, 2), item(class_1802.field_8687, 3))));
        // No item predicates, so the index must not exclude it for any changed item, including the
        // empty stack.
        add("empty", condition(List.of()));
        List<class_2073> live = new ArrayList<>();
        live.add(item(class_1802.field_8695, 1));
        add("mutable", condition(live));
        for (class_8779 holder : custom) {
            register(baseline, holder);
            register(indexed, holder);
        }
        // inventory() throws unless the indexed player's real listener set is the
        // LegacyInventoryCriterionSet, so the phase stops here if the index was not installed.
        InventoryCriterionMap map = inventory(indexed);
        check(map instanceof InventoryCriterionMap, "The real SimpleCriterionTrigger listener set uses the index");
        result.put("initial_inventory_criteria", map.size());
        result.put("stone_candidates", map.forItem(class_1802.field_20391).size());
        // Fixed seed, so the 150 random inventories are the same on every run as long as the draw
        // order below is unchanged.
        Random random = new Random(160926L);
        class_1792[] items = {class_1802.field_20391, class_1802.field_8477, class_1802.field_8687, class_1802.field_8583, class_1802.field_8695, class_1802.field_8279};
        for (int i = 0; i < 150; i++) {
            baseline.method_31548().method_5448();
            indexed.method_31548().method_5448();
            // Each of the 36 slots is left empty with probability 1/4 (nextInt(4) == 0) or gets a
            // random item with count 1 to 64. Copies keep both players' stacks separate but equal.
            for (int slot = 0; slot < 36; slot++) {
                if (random.nextInt(4) == 0) {
                    continue;
                }
                class_1799 stack = new class_1799(items[random.nextInt(items.length)], random.nextInt(64) + 1);
                baseline.method_31548().method_5447(slot, stack.method_7972());
                indexed.method_31548().method_5447(slot, stack.method_7972());
            }
            // Rounds 0, 7, 14 and so on use the empty stack, which reaches forItem(null) below.
            class_1799 changed = (i % 7 == 0) ? class_1799.field_8037 : new class_1799(items[random.nextInt(items.length)], random.nextInt(64) + 1);
            int full = 0;
            int empty = 0;
            int occupied = 0;
            // Recounts over the whole container size, not just 36 slots. A slot counts as full
            // when its count reaches its max, for example 64 of an item whose max is 64.
            for (int slot = 0; slot < indexed.method_31548().method_5439(); slot++) {
                class_1799 actual = indexed.method_31548().method_5438(slot);
                if (actual.method_7960()) {
                    empty++;
                } else {
                    occupied++;
                    if (actual.method_7947() >= actual.method_7914()) {
                        full++;
                    }
                }
            }
            // Candidate keys for the changed item; for an empty stack null is passed.
            Set<class_179.class_180<class_2066.class_2068>> candidates = map.forItem(changed.method_7960() ? null : changed.method_7909()).keySet();
            // Superset check: every listener whose native condition accepts this inventory must be
            // among the candidates. Candidates that do not match are allowed.
            for (var entry : map.entrySet()) {
                boolean matches = entry.getValue().method_8958(indexed.method_31548(), changed, full, empty, occupied);
                if (matches) {
                    check(candidates.contains(entry.getKey()), "No matching vanilla or custom criterion is discarded");
                }
            }
        }
        // For each of the six items, slot 0 holds eight of it, logs are cleared, and both players
        // fire the trigger with the stack object actually in slot 0, so rewards that change it
        // stay visible to compare().
        for (class_1792 item : items) {
            baseline.method_31548().method_5448();
            indexed.method_31548().method_5448();
            class_1799 stack = new class_1799(item, 8);
            baseline.method_31548().method_5447(0, stack.method_7972());
            indexed.method_31548().method_5447(0, stack.method_7972());
            events.get(baseline.method_5667()).clear();
            events.get(indexed.method_5667()).clear();
            trigger(baseline, false, baseline.method_31548().method_5438(0));
            trigger(indexed, true, indexed.method_31548().method_5438(0));
            compare(baseline, indexed);
        }
        // Edits the "mutable" list after registration. Logs are not cleared here, so compare()
        // checks the previous round's entries plus this one.
        live.set(0, item(class_1802.field_20391, 1));
        baseline.method_31548().method_5447(0, new class_1799(class_1802.field_20391));
        indexed.method_31548().method_5447(0, new class_1799(class_1802.field_20391));
        trigger(baseline, false, baseline.method_31548().method_5438(0));
        trigger(indexed, true, indexed.method_31548().method_5438(0));
        compare(baseline, indexed);
        // Revoking "condition" on every custom holder logs REVOKE entries, which compare() then
        // checks alongside the re-grants from the next trigger.
        for (class_8779 holder : custom) {
            baseline.method_14236().method_12883(holder, "condition");
            indexed.method_14236().method_12883(holder, "condition");
        }
        baseline.method_31548().method_5447(0, new class_1799(class_1802.field_8477, 8));
        indexed.method_31548().method_5447(0, new class_1799(class_1802.field_8477, 8));
        trigger(baseline, false, baseline.method_31548().method_5438(0));
        trigger(indexed, true, indexed.method_31548().method_5438(0));
        compare(baseline, indexed);
        // The flag is set to each player's own mode before method_12886 runs, so each tracker goes
        // through that call in the mode it was created with.
        TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(false);
        baseline.method_14236().method_12886(h.method_35943().method_8503().method_3851());
        TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(true);
        indexed.method_14236().method_12886(h.method_35943().method_8503().method_3851());
        events.get(baseline.method_5667()).clear();
        events.get(indexed.method_5667()).clear();
        trigger(baseline, false, baseline.method_31548().method_5438(0));
        trigger(indexed, true, indexed.method_31548().method_5438(0));
        compare(baseline, indexed);
    }

    /**
     * Event logs are compared as ordered lists, so award order matters. Granted criteria are
     * loaded into TreeSets, so only their contents matter. The recipe lists are read with type 8,
     * the NBT string tag id.
     */
    private void compare(class_3222 a, class_3222 b) {
        check(events.get(a.method_5667()).equals(events.get(b.method_5667())), "Award/revoke order, including nested inventory-changing rewards, is unchanged");
        check(a.field_7495 == b.field_7495, "Same advancement XP rewards");
        check(a.method_14253().method_14902().method_10554("recipes", 8).equals(b.method_14253().method_14902().method_10554("recipes", 8)), "Same unlocked recipes");
        check(a.method_14253().method_14902().method_10554("toBeDisplayed", 8).equals(b.method_14253().method_14902().method_10554("toBeDisplayed", 8)), "Same recipe highlights");
        for (int i = 0; i < a.method_31548().method_5439(); i++) {
            check(class_1799.method_7973(a.method_31548().method_5438(i), b.method_31548().method_5438(i)), "Same inventory after rewards");
        }
        List<class_8779> holders = new ArrayList<>(h.method_35943().method_8503().method_3851().method_12893());
        holders.addAll(custom);
        for (class_8779 holder : holders) {
            TreeSet<String> left = new TreeSet<>();
            a.method_14236().method_12882(holder).method_734().forEach(left::add);
            TreeSet<String> right = new TreeSet<>();
            b.method_14236().method_12882(holder).method_734().forEach(right::add);
            check(left.equals(right), "Same granted criteria for " + holder.comp_1919());
        }
    }

    /**
     * For the first 64 recipes by id string, checks that the recipe index keeps every natively
     * matching listener, then unlocks the recipe on both players in their own modes and compares.
     */
    private void recipeDifferential() {
        TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(false);
        class_3222 baseline = player();
        TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(true);
        class_3222 indexed = player();
        check(listeners(baseline, (class_4558) class_174.field_1207).getClass() == HashSet.class, "Baseline recipe map is native");
        // Sorting by id string makes the chosen 64 the same on every run; fewer are used if the
        // server has fewer.
        List<class_8786<?>> recipes = h.method_35943().method_8503().method_3772().method_8126().stream()
                .sorted(Comparator.comparing(recipe -> recipe.comp_1932().toString())).limit(64).toList();
        for (class_8786<?> recipe : recipes) {
            // Re-read on each iteration so the superset check sees the listener set as earlier
            // unlocks left it.
            RecipeCriterionMap map = recipes(indexed);
            check(map instanceof RecipeCriterionMap, "Real recipe criteria use the candidate map");
            Map<class_179.class_180<class_2119.class_2121>, class_2119.class_2121> candidates = map.candidates(recipe.comp_1932());
            for (var entry : map.entrySet()) {
                if (entry.getValue().method_9112(recipe)) {
                    check(candidates.containsKey(entry.getKey()), "Native matching recipe is never discarded");
                }
            }
            events.get(baseline.method_5667()).clear();
            events.get(indexed.method_5667()).clear();
            TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(false);
            // Each unlock runs under its player's own mode, because the flag is shared.
            baseline.method_7254(List.of(recipe));
            TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(true);
            indexed.method_7254(List.of(recipe));
            compare(baseline, indexed);
            check(((RecipeCriterionContext) class_174.field_1207).telreRen$recipe() == null, "Nested recipe trigger context is cleared");
        }
        // Records how many recipes were actually used, at most 64.
        result.put("recipe_unlock_pairs", recipes.size());
    }

    /**
     * Uses a standalone index, not attached to any player, to check that candidate lookups
     * evaluate live state. It then forces a grant failure on a real player to check that the
     * exception propagates and the trigger context is cleared.
     */
    private void livePredicates() throws ReflectiveOperationException {
        class_3222 p = player();
        InventoryCriterionMap map = new InventoryCriterionMap();
        class_8779 holder = class_161.class_162.method_707()
                .method_705("test", class_174.field_1195.method_53699(condition(List.of())))
                .method_695(class_2960.method_60654("better_claim:criteria_live"));
        // Requires the item to be in tag field_15539; orElseThrow stops the phase if the registry
        // has no such tag.
        class_2066.class_2068 tag = condition(List.of(new class_2073(Optional.of(class_7923.field_41178.method_40266(class_3489.field_15539).orElseThrow()),
                class_2096.class_2100.field_9708, class_9329.field_49597, Map.of())));
        // Stone with the count bound built from 2 and a custom name component "Criteria marker",
        // so both count and components affect the match.
        class_2066.class_2068 components = condition(List.of(new class_2073(Optional.of(class_6885.method_40246(class_1802.field_20391.method_40131())),
                class_2096.class_2100.method_9053(2), class_9329.method_57862().method_57872(class_9334.field_49631, class_2561.method_43470("Criteria marker")).method_57871(), Map.of())));
        List<class_2073> predicates = new ArrayList<>(List.of(item(class_1802.field_8477, 1)));
        class_179.class_180<class_2066.class_2068> tagKey = new class_179.class_180<>(tag, holder, "tag");
        class_179.class_180<class_2066.class_2068> componentKey = new class_179.class_180<>(components, holder, "component");
        class_2066.class_2068 mutable = condition(predicates);
        class_179.class_180<class_2066.class_2068> mutableKey = new class_179.class_180<>(mutable, holder, "mutable");
        // ListenerView.put accepts only the condition object held by the key itself.
        map.put(tagKey, tag);
        map.put(componentKey, components);
        map.put(mutableKey, mutable);
        // Taken once and reused below to show that cached candidates still evaluate against the
        // stack's current state.
        Map<class_179.class_180<class_2066.class_2068>, class_2066.class_2068> cached = map.forItem(class_1802.field_20391);
        // The tag condition is excluded because stone lacks the tag. The mutable one stays, even
        // though its list currently names field_8477.
        check(!cached.containsKey(tagKey) && cached.containsKey(componentKey) && cached.containsKey(mutableKey),
                "Impossible native tag condition is excluded; component and mutable conditions remain native candidates");
        class_1799 stone = new class_1799(class_1802.field_20391, 2);
        // The fixed counts 0 full, 35 empty and 1 occupied stand for an inventory holding only
        // this stack.
        check(!components.method_8958(p.method_31548(), stone, 0, 35, 1), "Unnamed item does not satisfy component condition");
        stone.method_57379(class_9334.field_49631, class_2561.method_43470("Criteria marker"));
        check(cached.get(componentKey).method_8958(p.method_31548(), stone, 0, 35, 1), "Changed components are evaluated even with a reused item cache");
        // Dropping the count from 2 to 1 must fail the bound built from 2, through the same cached
        // view.
        stone.method_7939(1);
        check(!cached.get(componentKey).method_8958(p.method_31548(), stone, 0, 35, 1), "Changed counts are evaluated even with a reused item cache");
        // Replacing the list element makes the mutable condition accept one stone.
        predicates.set(0, item(class_1802.field_20391, 1));
        check(cached.get(mutableKey).method_8958(p.method_31548(), stone, 0, 35, 1), "Mutable mod predicate list is evaluated live");
        class_6880.class_6883<class_1792> stoneHolder = class_1802.field_20391.method_40131();
        List<class_6862<class_1792>> originalTags = stoneHolder.method_40228().toList();
        // Calls the private bindTags method to give stone the log tag, then checks a fresh lookup
        // returns the tag condition and that it matches.
        Method bind = class_6880.class_6883.class.getDeclaredMethod("bindTags", Collection.class);
        bind.setAccessible(true);
        try {
            List<class_6862<class_1792>> changedTags = new ArrayList<>(originalTags);
            changedTags.add(class_3489.field_15539);
            check(!tag.method_8958(p.method_31548(), stone, 0, 35, 1), "Stone does not initially match the log tag");
            bind.invoke(stoneHolder, changedTags);
            check(map.forItem(class_1802.field_20391).get(tagKey).method_8958(p.method_31548(), stone, 0, 35, 1),
                    "Rebound item tags are evaluated without stale exclusions");
        } finally {
            bind.invoke(stoneHolder, originalTags);
        }
        // After restoring, a new lookup must exclude the tag condition again, so no earlier result
        // is reused.
        check(!map.forItem(class_1802.field_20391).containsKey(tagKey), "Removing the tag immediately changes the indexed result");
        result.put("live_predicates", "component, count, mutable list and tag rebinding checked against native matching with a reused candidate cache");
        // The holder's "test" criterion has no item predicates, so triggering with stone reaches a
        // grant and fires the armed failure.
        register(p, holder);
        RuntimeException expected = new IllegalStateException("Intentional criterion event failure");
        nextGrantFailure = expected;
        boolean propagated = false;
        try {
            trigger(p, true, stone);
        } catch (RuntimeException e) {
            // Walks the cause chain because the failure may arrive wrapped; any exception without
            // it there is rethrown.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t == expected) {
                    propagated = true;
                }
            }
            if (!propagated) {
                throw e;
            }
        }
        // The cleared field shows the throw actually happened during the grant.
        check(propagated && nextGrantFailure == null, "Mod event failures still propagate to their caller");
        check(((InventoryCriterionContext) class_174.field_1195).telreRen$changedStack() == null, "Even a failed reward event cannot leave stale trigger context behind");
        result.put("context_failure_cleanup", true);
    }

    /**
     * Reads the private "players" map of the trigger, keyed by tracker, and returns this player's
     * listener set; Map.get gives null if the player has none.
     */
    private static <T extends class_4558.class_8788> Set<class_179.class_180<T>> listeners(class_3222 player, class_4558<T> trigger) {
        try {
            Field f = class_4558.class.getDeclaredField("players");
            f.setAccessible(true);
            Map<?, ?> all = (Map<?, ?>) f.get(trigger);
            return (Set<class_179.class_180<T>>) all.get(player.method_14236());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns a view over the live set, not a copy, so later registrations show through it.
     */
    private static InventoryCriterionMap inventory(class_3222 player) {
        Set<class_179.class_180<class_2066.class_2068>> set = listeners(player, (class_4558) class_174.field_1195);
        if (set instanceof LegacyInventoryCriterionSet indexed) {
            return new InventoryCriterionMap(indexed);
        }
        throw new IllegalStateException("Native inventory listener index not installed");
    }

    private static RecipeCriterionMap recipes(class_3222 player) {
        Set<class_179.class_180<class_2119.class_2121>> set = listeners(player, (class_4558) class_174.field_1207);
        if (set instanceof LegacyRecipeCriterionSet indexed) {
            return new RecipeCriterionMap(indexed);
        }
        throw new IllegalStateException("Native recipe listener index not installed");
    }

    /**
     * Presents a set of listener keys as a map from each key to its own condition, with values
     * taken from the key as entries are iterated. AbstractMap's get and containsKey scan entrySet,
     * so lookups are linear. The iterator inherits Iterator's default remove, which throws
     * UnsupportedOperationException.
     */
    private static class ListenerView<T extends class_184> extends AbstractMap<class_179.class_180<T>, T> {
        final Set<class_179.class_180<T>> set;

        ListenerView(Set<class_179.class_180<T>> set) {
            this.set = set;
        }

        @Override
        public T put(class_179.class_180<T> key, T value) {
            // Identity comparison: the value must be the same object stored in the key, so the map
            // never pairs a key with a different condition.
            if (key.comp_1925() != value) {
                throw new IllegalArgumentException("Native listener trigger mismatch");
            }
            set.add(key);
            return null;
        }

        @Override
        public Set<Entry<class_179.class_180<T>, T>> entrySet() {
            return new AbstractSet<>() {
                @Override
                public int size() {
                    return set.size();
                }

                @Override
                public Iterator<Entry<class_179.class_180<T>, T>> iterator() {
                    Iterator<class_179.class_180<T>> source = set.iterator();
                    return new Iterator<>() {
                        @Override
                        public boolean hasNext() {
                            return source.hasNext();
                        }

                        @Override
                        public Entry<class_179.class_180<T>, T> next() {
                            class_179.class_180<T> listener = source.next();
                            return new SimpleImmutableEntry<>(listener, listener.comp_1925());
                        }
                    };
                }
            };
        }
    }

    /**
     * The no-argument form creates an empty LegacyInventoryCriterionSet for livePredicates,
     * detached from any trigger or player.
     */
    private static final class InventoryCriterionMap extends ListenerView<class_2066.class_2068> {
        InventoryCriterionMap() {
            this(new LegacyInventoryCriterionSet());
        }

        InventoryCriterionMap(LegacyInventoryCriterionSet set) {
            super(set);
        }

        /**
         * Each call wraps a new result of the set's forItem, so repeated calls reflect changes
         * such as tag rebinding.
         */
        Map<class_179.class_180<class_2066.class_2068>, class_2066.class_2068> forItem(class_1792 item) {
            return new ListenerView<>(((LegacyInventoryCriterionSet) set).forItem(item));
        }
    }

    private static final class RecipeCriterionMap extends ListenerView<class_2119.class_2121> {
        RecipeCriterionMap(LegacyRecipeCriterionSet set) {
            super(set);
        }

        /**
         * Candidate listeners for one recipe id, wrapped the same way as inventory lookups.
         */
        Map<class_179.class_180<class_2119.class_2121>, class_2119.class_2121> candidates(class_2960 recipe) {
            return new ListenerView<>(((LegacyRecipeCriterionSet) set).candidates(recipe));
        }
    }

    /**
     * Times 24 bursts of real chest use for 40 players: 20 created with the flag off and 20 with
     * it on. Even bursts run the baseline cohort and odd bursts the indexed one. For example,
     * bursts 0 to 3 are warm-up (two per cohort), and burst 4 is the first timed baseline burst,
     * leaving 10 timed bursts each.
     */
    private void benchmark() {
        List<class_3222> baseline = new ArrayList<>();
        List<class_3222> indexed = new ArrayList<>();
        class_2338 chest = h.method_36052(new class_2338(0, 2, 0));
        h.method_35943().method_8501(chest, class_2246.field_10034.method_9564());
        // The block above chest is set to field_10124 before any player uses it.
        h.method_35943().method_8501(chest.method_10084(), class_2246.field_10124.method_9564());
        for (boolean enabled : new boolean[]{false, true}) {
            for (int i = 0; i < 20; i++) {
                TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(enabled);
                class_3222 actor = player();
                // Each actor stands half a block past chest's x, at its y, and a block and a half
                // past its z.
                actor.method_5814(chest.method_10263() + 0.5D, chest.method_10264(), chest.method_10260() + 1.5D);
                // Slots 1 to 35 hold 64 of field_20391 each; slot 0 stays empty, matching the
                // empty stack passed when using the chest.
                for (int slot = 1; slot < 36; slot++) {
                    actor.method_31548().method_5447(slot, new class_1799(class_1802.field_20391, 64));
                }
                (enabled ? indexed : baseline).add(actor);
            }
        }
        List<Double> disabled = new ArrayList<>();
        List<Double> enabled = new ArrayList<>();
        List<Double> warmup = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            boolean useIndex = (i % 2) != 0;
            TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.set(useIndex);
            long start = System.nanoTime();
            for (class_3222 actor : useIndex ? indexed : baseline) {
                // The same method_7346 call run() makes at teardown runs before each use. The
                // measured time includes the check call.
                actor.method_7346();
                actor.field_13974.method_14262(actor, h.method_35943(), class_1799.field_8037, class_1268.field_5808,
                        new class_3965(class_243.method_24953(chest), class_2350.field_11036, chest, false));
                check(actor.field_7512 != actor.field_7498, "Real chest use opens the menu");
            }
            // Nanoseconds divided by 1,000,000 gives milliseconds as a double.
            double ms = (System.nanoTime() - start) / 1_000_000D;
            if (i < 4) {
                warmup.add(ms);
            } else {
                (useIndex ? enabled : disabled).add(ms);
            }
        }
        result.put("warmup_20_chest_burst_ms", warmup);
        result.put("unindexed_20_chest_burst_ms", disabled);
        result.put("indexed_20_chest_burst_ms", enabled);
        result.put("scope", "Direct real chest-use calls for two identical cohorts of 20 server test players with full stone inventories; isolated CPU bursts, no TCP or whole-tick timing. Disabled cohort uses vanilla HashSets. Warm-up retained separately; both paths alternate. Each cohort completes the same two warm-up bursts before measurement.");
    }
}
