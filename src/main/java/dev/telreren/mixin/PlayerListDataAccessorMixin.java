/*
 * Exposes the player list's private player-data storage through the PlayerListDataAccessor
 * interface by shadowing the field and returning it from the interface method.
 */
package dev.telreren.mixin;

import dev.telreren.performance.PlayerListDataAccessor;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(PlayerList.class)
abstract class PlayerListDataAccessorMixin implements PlayerListDataAccessor {
    @Shadow @Final private PlayerDataStorage playerIo;

    @Override
    public PlayerDataStorage telreRen$getPlayerIo() {
        return playerIo;
    }
}
