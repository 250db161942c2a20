/*
 * Static entry point for addons. Queries turn a block position into chunk coordinates and delegate
 * to the server's ClaimManager. Three static lists hold permission providers, claim-change
 * listeners and area-transition listeners in registration order. providerDecision folds the
 * providers into one Decision. The publish methods fan events out to the listeners and swallow
 * RuntimeExceptions so one failing addon does not stop the rest.
 */
package dev.telreren.api.v1;

import dev.telreren.claim.ClaimChunkLoading;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimPolicy;
import dev.telreren.claim.ClaimRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/** Addon permission and claim-state API. */
public final class ClaimAccessApi {
    private ClaimAccessApi() {
    }

    /**
     * PASS means the provider has no opinion; providerDecision also returns it when nobody allowed
     * or denied.
     */
    public enum Decision {
        PASS,
        ALLOW,
        DENY
    }

    public enum Change {
        CREATED,
        REMOVED,
        UPDATED
    }

    @FunctionalInterface
    public interface PermissionProvider {
        /** Providers run in registration order; first DENY wins, else any ALLOW wins, else PASS. */
        Decision decide(ServerPlayer actor, ClaimView claim, ClaimPermission permission);
    }

    @FunctionalInterface
    public interface ChangeListener {
        /** Receives an immutable snapshot of the changed claims. */
        void onChange(Change change, List<ClaimView> entries);
    }

    @FunctionalInterface
    public interface AreaTransitionListener {
        /**
         * Either side is empty when the player moves between unclaimed land and a claim, since
         * publishAreaTransition turns null views into Optional.empty().
         */
        void onTransition(ServerPlayer player, Optional<ClaimView> from, Optional<ClaimView> to);
    }

    /**
     * providerDecision iterates PROVIDERS directly, while the publish methods iterate copies of
     * the listener lists.
     */
    private static final List<PermissionProvider> PROVIDERS = new ArrayList<>();
    private static final List<ChangeListener> LISTENERS = new ArrayList<>();
    private static final List<AreaTransitionListener> AREA_LISTENERS = new ArrayList<>();

    public static void register(PermissionProvider provider) { PROVIDERS.add(provider); }

    public static void registerChangeListener(ChangeListener listener) { LISTENERS.add(listener); }

    public static void registerAreaTransitionListener(AreaTransitionListener listener) {
        AREA_LISTENERS.add(listener);
    }

    public static boolean hasProviders() { return !PROVIDERS.isEmpty(); }

    public static boolean hasChangeListeners() { return !LISTENERS.isEmpty(); }

    /**
     * The arithmetic shift is floor division by 16, so x = 35 gives chunk 2 and x = -1 gives chunk
     * -1, not 0. A position counts as claimed when protectionAt returns a non-null claim.
     */
    public static boolean isClaimed(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos) {
        return ClaimManager.get(level.getServer()).protectionAt(level, pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    public record ChunkLoadingStatus(boolean featureEnabled, boolean requested, boolean active) {
    }

    public static ChunkLoadingStatus chunkLoadingAt(ServerLevel level, BlockPos pos) {
        ClaimManager manager = ClaimManager.get(level.getServer());
        ClaimEntry claim = manager.at(level, pos.getX() >> 4, pos.getZ() >> 4);
        // Without a claim, enabledFor receives false, and requested and active are both false.
        return new ChunkLoadingStatus(ClaimChunkLoading.enabledFor(claim != null && claim.isServerClaim()),
                claim != null && claim.forceLoaded(), claim != null && manager.chunkLoading().active(claim));
    }

    /**
     * List.copyOf snapshots the caller's list before the manager sees it, and a null element
     * throws NullPointerException. The returned String comes straight from setLoading.
     */
    public static String setChunkLoading(ServerPlayer actor, List<ChunkPos> chunks, boolean enabled) {
        return ClaimManager.get(actor.level().getServer()).setLoading(actor, List.copyOf(chunks), enabled);
    }

    /**
     * Same as setChunkLoading, but passes an extra true flag to setLoading.
     */
    public static String setServerChunkLoading(ServerPlayer actor, List<ChunkPos> chunks, boolean enabled) {
        return ClaimManager.get(actor.level().getServer()).setLoading(actor, List.copyOf(chunks), enabled, true);
    }

    /**
     * Empty when protectionAt finds no claim for the chunk; otherwise the entry is converted to a
     * ClaimView.
     */
    public static Optional<ClaimView> at(ServerLevel level, BlockPos pos) {
        return Optional.ofNullable(ClaimManager.get(level.getServer())
            .protectionAt(level, pos.getX() >> 4, pos.getZ() >> 4)).map(ClaimView::from);
    }

    /**
     * Built-in permission check through ClaimManager.may; this overload makes no server-thread
     * check.
     */
    public static boolean may(ServerPlayer actor, ServerLevel level, BlockPos pos, ClaimPermission permission) {
        return ClaimManager.get(level.getServer()).may(actor, level, pos.getX() >> 4, pos.getZ() >> 4, permission);
    }

    public static boolean may(ServerPlayer actor, ServerLevel level, BlockPos target, Identifier permission) {
        return check(actor, level, target, permission).allowed();
    }

    /**
     * Throws IllegalStateException off the server thread before touching the manager. The result
     * carries both the verdict and the Reason behind it.
     */
    public static ClaimAccessResult check(ServerPlayer actor, ServerLevel level, BlockPos target, Identifier permission) {
        requireServerThread(level);
        return ClaimManager.get(level.getServer())
            .addonAccess(actor, level, target, permission, ClaimAddonSetting.Kind.PERMISSION);
    }

    public static boolean allowsRule(ServerLevel level, BlockPos target, Identifier rule) {
        return checkRule(level, target, rule).allowed();
    }

    /**
     * Rules are evaluated without an actor, so null is passed, and Kind.RULE selects rule settings
     * instead of permissions.
     */
    public static ClaimAccessResult checkRule(ServerLevel level, BlockPos target, Identifier rule) {
        requireServerThread(level);
        return ClaimManager.get(level.getServer()).addonAccess(null, level, target, rule, ClaimAddonSetting.Kind.RULE);
    }

    private static void requireServerThread(ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Claim addon queries require the server thread");
        }
    }

    public static boolean allowsRule(ServerLevel level, BlockPos pos, ClaimRule rule) {
        return ClaimManager.get(level.getServer()).rule(level, pos, rule);
    }

    public static Optional<ClaimPolicy> policyAt(ServerLevel level, BlockPos pos) {
        return Optional.ofNullable(ClaimManager.get(level.getServer())
            .protectionAt(level, pos.getX() >> 4, pos.getZ() >> 4)).map(claim -> claim.policy);
    }

    public static boolean setAreaSetting(ServerPlayer actor, BlockPos pos, Identifier key, String value) {
        return ClaimManager.get(actor.level().getServer())
            .setAddonSetting(actor, pos.getX() >> 4, pos.getZ() >> 4, key, value);
    }

    public static boolean setEntryTitle(ServerPlayer actor, BlockPos pos, boolean enabled, String title, String subtitle) {
        return ClaimManager.get(actor.level().getServer())
            .setEntryTitle(actor, pos.getX() >> 4, pos.getZ() >> 4, enabled, title, subtitle);
    }

    /**
     * Stops at the first DENY, so later providers are not called, while ALLOW only sets a flag.
     * For example, ALLOW then DENY gives DENY, and ALLOW then PASS gives ALLOW. A provider that
     * throws or returns null counts as PASS, and with no providers the result is PASS.
     */
    public static Decision providerDecision(ServerPlayer actor, ClaimView claim, ClaimPermission permission) {
        boolean allowed = false;
        for (PermissionProvider provider : PROVIDERS) {
            try {
                Decision decision = provider.decide(actor, claim, permission);
                if (decision == Decision.DENY) return Decision.DENY;
                if (decision == Decision.ALLOW) allowed = true;
            } catch (RuntimeException ignored) {
                // A failing provider is skipped.
            }
        }
        return allowed ? Decision.ALLOW : Decision.PASS;
    }

    public static void publishChange(Change change, List<ClaimView> snapshots) {
        // One immutable copy is shared by every listener, so no listener can alter what the next
        // one receives.
        List<ClaimView> safe = List.copyOf(snapshots);
        // Iterating a copy means a listener that registers another one during dispatch causes no
        // ConcurrentModificationException; the new listener first hears the next event.
        for (ChangeListener listener : List.copyOf(LISTENERS)) {
            try { listener.onChange(change, safe); } catch (RuntimeException ignored) {
                // Listener failures are ignored.
            }
        }
    }

    public static void publishAreaTransition(ServerPlayer player, ClaimView from, ClaimView to) {
        Optional<ClaimView> previous = Optional.ofNullable(from);
        Optional<ClaimView> current = Optional.ofNullable(to);
        for (AreaTransitionListener listener : List.copyOf(AREA_LISTENERS)) {
            try {
                listener.onTransition(player, previous, current);
            } catch (RuntimeException ignored) {
                // Listener failures are ignored.
            }
        }
    }
}
