// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: the client's resources, the assets on
// the classpath.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

public class ResourceManager {
    /** The asset at assets/NAMESPACE/PATH, if the classpath has it. */
    public Optional<Object> getResource(Identifier id) {
        return Optional.ofNullable(ResourceManager.class.getClassLoader().getResource("assets/" + id.getNamespace() + "/" + id.getPath()));
    }

    public Map<Identifier, Object> listResources(String folder, Predicate<Identifier> filter) { return Map.of(); }
}
