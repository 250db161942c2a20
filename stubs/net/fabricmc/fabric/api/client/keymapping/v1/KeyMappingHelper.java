// Stand-in for Fabric API's KeyMappingHelper: registers a mod key mapping with the client's options.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class KeyMappingHelper {
    /**
     * No duplicate check here; Fabric API throws when a key mapping is registered twice.
     */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        Minecraft.getInstance().options.keyMappings.add(mapping);
        return mapping;
    }
}
