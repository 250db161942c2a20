/*
 * Fabric client entry point that passes all client setup to TelreRenClient.init.
 */
package dev.telreren.client;

import net.fabricmc.api.ClientModInitializer;

public final class TelreRenFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() { TelreRenClient.init(); }
}
