// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: only the members better_claim calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class GameRenderer {
    private final RenderTarget mainTarget = new RenderTarget();

    public RenderTarget mainRenderTarget() { return mainTarget; }
}
