/*
 * Holds one pair of pre-tick and post-tick callbacks bound to a single server, and the tick mixin
 * calls them around every server tick. install must run before the callbacks can fire, and clear
 * must run before another install; the state is static and shared.
 */
package dev.telreren.testing;

import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

public final class ClaimTestTickHooks {
    private static MinecraftServer server;
    private static Consumer<MinecraftServer> before;
    private static Consumer<MinecraftServer> after;

    private ClaimTestTickHooks() {}

    public static void install(
            MinecraftServer target,
            Consumer<MinecraftServer> preTick,
            Consumer<MinecraftServer> postTick
    ) {
        if (server != null) throw new IllegalStateException("A complete-tick test is already active");
        server = target; before = preTick; after = postTick;
    }

    public static void clear() { before = null; after = null; server = null; }

    public static void before(MinecraftServer target) {
        // Copying the field to a local keeps a concurrent clear from turning it null between the
        // check and the call.
        Consumer<MinecraftServer> hook = before;
        if (target == server && hook != null) hook.accept(target);
    }

    public static void after(MinecraftServer target) {
        Consumer<MinecraftServer> hook = after;
        if (target == server && hook != null) hook.accept(target);
    }
}
