/*
 * Hooks the vanilla test function loading so that the game test methods gathered from
 * ForgeClaimGameTests become entries in the same registry the vanilla loaders fill.
 */
package dev.telreren.mixin;

import dev.telreren.forgetest.ForgeClaimGameTests;

import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunctionLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Registers TelreRen's annotated game tests into the test function registry at the
 * start of the test function loaders, when game tests are enabled.
 */
@Mixin(TestFunctionLoader.class)
interface ForgeGameTestRegistrationMixin {
    @Inject(method = "runLoaders", at = @At("HEAD"))
    private static void telreRen$registerTests(Registry<Consumer<GameTestHelper>> writable, CallbackInfo callback) {
        // Returning early leaves the registry untouched, so the remaining loaders run exactly as
        // they would without this hook.
        if (!ForgeGameTestHooks.isGametestEnabled()) return;
        // Each gathered entry's name becomes a key in the test function registry and its consumer
        // becomes the registered value; gatherTests is given null as its second argument.
        ForgeGameTestHooks.gatherTests(ForgeClaimGameTests.class, null).forEach((name, method) -> Registry.register(
                writable,
                ResourceKey.create(Registries.TEST_FUNCTION, name),
                method.consumer()));
    }
}
