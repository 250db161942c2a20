/*
 * Dispatches a test event: damage probes run in place, Forge events go to the main bus, other
 * types throw; the same object returns for reading results.
 */
package dev.telreren.testing;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

final class ReferenceForgeEvents {
    static <T> T post(T event) {
        if (event instanceof ReferenceDamageProbe damage) damage.apply();
        else if (event instanceof Event nativeEvent) MinecraftForge.EVENT_BUS.post(nativeEvent);
        else throw new IllegalArgumentException("Unsupported native test event: " + event.getClass());
        return event;
    }
}
