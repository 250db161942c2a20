/*
 * Player join smoothing applies only when its config option is on and the server is not
 * singleplayer; a singleplayer server always reports false.
 */
package dev.telreren.performance;

import dev.telreren.TelreRenConfig;

import net.minecraft.server.MinecraftServer;

public final class PlayerJoinSmoothing {
    private PlayerJoinSmoothing() { }

    public static boolean enabled(MinecraftServer server) {
        return enabled(TelreRenConfig.SMOOTH_PLAYER_JOINS.get(), server.isSingleplayer());
    }

    /**
     * Takes plain flags, so code in this package can check the rule without a server or loaded
     * config.
     */
    static boolean enabled(boolean configured, boolean singleplayer) {
        return configured && !singleplayer;
    }
}
