// Stand-in for Blaze3D's RenderPipeline: there is no renderer here.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
}
