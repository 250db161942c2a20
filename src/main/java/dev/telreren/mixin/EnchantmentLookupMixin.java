/*
 * Redirects the registry lookup inside EnchantmentHelper.runIterationOnItem: the wrapped NeoForge
 * resolveLookup call is replaced by the server's own registry access when a server exists, the
 * caller is on its thread, and the config flag is set; otherwise the original hook runs unchanged.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.TelreRenConfig;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EnchantmentHelper.class)
abstract class EnchantmentLookupMixin {
	@WrapOperation(
			method = "runIterationOnItem(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/enchantment/EnchantmentHelper$EnchantmentVisitor;)V",
			at = @At(value = "INVOKE", target = "Lnet/neoforged/neoforge/common/CommonHooks;resolveLookup(Lnet/minecraft/resources/ResourceKey;)Lnet/minecraft/core/HolderLookup$RegistryLookup;")
	)
	private static <T> HolderLookup.RegistryLookup<T> telreRen$serverLookup(ResourceKey<? extends Registry<T>> key, Operation<HolderLookup.RegistryLookup<T>> original) {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		// On the server thread, resolve the registry straight from the server when enabled in the config
		if (server != null && server.isSameThread() && TelreRenConfig.DIRECT_SERVER_ENCHANTMENT_LOOKUP.get()) {
			// An absent registry yields null here rather than falling back to the original hook.
			return server.registryAccess().lookup(key).orElse(null);
		}

		// Covers a missing server, any other thread, or the flag turned off.
		return original.call(key);
	}
}
