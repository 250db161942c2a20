// Stand-in for Fabric API's HudElementRegistry: keeps the HUD elements in order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    public static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    /**
     * Ignores after and appends at the end; Fabric API places the element after it.
     */
    public static void attachElementAfter(Identifier after, Identifier id, HudElement element) { ELEMENTS.put(id, element); }
}
