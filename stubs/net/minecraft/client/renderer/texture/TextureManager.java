// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: keeps the registered textures.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) { textures.put(id, texture); }

    /**
     * Unlike Minecraft's, this does not close the texture.
     */
    public void release(Identifier id) { textures.remove(id); }
}
