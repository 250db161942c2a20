/*
 * Reaches the PlayerDataStorage of a PlayerList by casting it to this interface, which fails
 * unless its runtime class implements it.
 */
package dev.telreren.performance;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.PlayerDataStorage;

/** Typed access to the PlayerList's PlayerDataStorage. */
public interface PlayerListDataAccessor {
    PlayerDataStorage telreRen$getPlayerIo();

    static PlayerDataStorage get(PlayerList list) {
        return ((PlayerListDataAccessor) list).telreRen$getPlayerIo();
    }
}
