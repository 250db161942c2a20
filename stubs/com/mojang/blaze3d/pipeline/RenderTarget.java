// Stand-in for Blaze3D's RenderTarget: there is no renderer here.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
