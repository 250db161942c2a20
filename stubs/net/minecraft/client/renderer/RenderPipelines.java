// Stand-in for Minecraft's net.minecraft.client.renderer.RenderPipelines: only the pipeline better_claim names.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline();
}
