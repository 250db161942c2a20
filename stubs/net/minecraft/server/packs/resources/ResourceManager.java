// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: the client's resources (there are none here).
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

public class ResourceManager {
    public Optional<Object> getResource(Identifier id) { return Optional.empty(); }

    public Map<Identifier, Object> listResources(String folder, Predicate<Identifier> filter) { return Map.of(); }
}
