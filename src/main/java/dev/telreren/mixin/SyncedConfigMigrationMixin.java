/*
 * Runs the claim config copy at the head of NeoForge's about-to-start hook, before that hook's own
 * body, for the world being started.
 */
package dev.telreren.mixin;

import dev.telreren.server.ClaimConfigMigration;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerLifecycleHooks.class, remap = false)
public abstract class SyncedConfigMigrationMixin {
    @Inject(method = "handleServerAboutToStart", at = @At("HEAD"))
    private static void telreRen$preserveWorldConfig(MinecraftServer server, CallbackInfo callback) {
        // An I/O failure in migrate escapes as UncheckedIOException and aborts the hook.
        ClaimConfigMigration.migrate(server.getWorldPath(LevelResource.ROOT));
    }
}
