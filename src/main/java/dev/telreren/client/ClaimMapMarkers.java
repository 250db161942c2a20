/*
 * Paints the overlays for one square map cell: a hover frame, a claimed tint coloured by role or
 * admin zone, a selection tint coloured by action with corner brackets, and a striped loader
 * pattern. Every method takes the cell's top-left corner and side length in pixels. `stroke` draws
 * the square frames for all of them. The loader's stripe texture is built and registered with the
 * texture manager on the first `loader` call, and a static flag stops it from being registered
 * again.
 */
package dev.telreren.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.telreren.claim.ClaimRole;
import dev.telreren.network.ClaimActionPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

final class ClaimMapMarkers {
    private static final int DARK = 0xf008111c;
    private static final Identifier STRIPES = Identifier.fromNamespaceAndPath(
            "better_claim", "dynamic/loader_stripes");
    private static boolean stripesReady;
    private ClaimMapMarkers() {}

    static void hovered(GuiGraphicsExtractor g, int x, int y, int size) {
        // The frame sits around the cell rather than inside it. Example: size 16 gives width 2 and
        // outset 1, so the dark frame spans x-2 over 20 pixels at width 4. The yellow one then
        // covers x-1 over 18 at width 2, leaving one dark pixel on each side of the yellow.
        int width = size >= 12 ? 2 : 1;
        int outset = width - 1;
        stroke(g, x - outset - 1, y - outset - 1, size + outset * 2 + 2, width + 2, 0xff08111c);
        stroke(g, x - outset, y - outset, size + outset * 2, width, 0xffffc95b);
    }

    static void claimed(GuiGraphicsExtractor g, int x, int y, int size, ClaimRole role) {
        claimed(g, x, y, size, role, false);
    }

    static void claimed(GuiGraphicsExtractor g, int x, int y, int size, ClaimRole role, boolean adminZone) {
        int color = adminZone ? 0xff80bfff
                : role == ClaimRole.OWNER ? 0xffffd05c
                : role == ClaimRole.VISITOR ? 0xffff9caa : 0xff72dcea;
        // Keeps the role colour's RGB but replaces its alpha with 0x60 for a translucent fill.
        // Selections use 0xa0 and are more opaque.
        g.fill(x, y, x + size, y + size, color & 0xffffff | 0x60000000);
        stroke(g, x, y, size, 1, DARK);
        // Cells under 6 pixels get only the dark outline. The inner coloured frame thickens to 2
        // pixels from size 24.
        if (size >= 6) stroke(g, x + 1, y + 1, size - 2, size >= 24 ? 2 : 1, color);
    }

    static void selection(GuiGraphicsExtractor g, int x, int y, int size, ClaimActionPayload.Action mode) {
        int color = mode == ClaimActionPayload.Action.CLAIM ? 0xffffdb43
                : mode == ClaimActionPayload.Action.LOAD ? 0xffceaaff : 0xffff646a;
        g.fill(x, y, x + size, y + size, color & 0xffffff | 0xa0000000);
        stroke(g, x, y, size, 1, DARK);
        if (size >= 6) stroke(g, x + 1, y + 1, size - 2, size >= 12 ? 2 : 1, color);
        if (size >= 12) {
            // The bracket arm is a third of the cell, held between 3 and 8 pixels. Example: size
            // 12 gives 4, and size 30 gives 10, clamped to 8.
            int arm = Math.clamp(size / 3, 3, 8);
            // These loops draw white 2-pixel bars along the top and bottom near both corners, then
            // along the left and right sides. Together the bars form an L-shaped bracket in each
            // corner.
            for (int cornerX : new int[]{x + 1, x + size - 1 - arm}) {
                g.fill(cornerX, y + 1, cornerX + arm, y + 3, 0xffffffff);
                g.fill(cornerX, y + size - 3, cornerX + arm, y + size - 1, 0xffffffff);
            }
            for (int cornerY : new int[]{y + 1, y + size - 1 - arm}) {
                g.fill(x + 1, cornerY, x + 3, cornerY + arm, 0xffffffff);
                g.fill(x + size - 3, cornerY, x + size - 1, cornerY + arm, 0xffffffff);
            }
        }
    }

    static void loader(GuiGraphicsExtractor g, int x, int y, int size) {
        if (!stripesReady) {
            NativeImage pixels = new NativeImage(16, 16, true);
            for (int py = 0; py < 16; py++) {
                for (int px = 0; px < 16; px++) {
                    // Stripes run diagonally with a period of 8 along `px + py`. Each period has
                    // two lines of the first colour, one of the second and five transparent.
                    int stripe = (py + px) % 8;
                    pixels.setPixel(px, py,
                            stripe < 2 ? 0xe8cfabff : stripe == 2 ? 0xb0201338 : 0x00000000);
                }
            }
            Minecraft.getInstance().getTextureManager().register(STRIPES,
                    new DynamicTexture(() -> "Better Claim loader stripes", pixels));
            stripesReady = true;
        }
        // The inset shrinks with the cell so small cells still show some pattern. Example: size 20
        // gives inset 2 and a 16-by-16 area.
        int inset = size >= 24 ? 3 : size >= 6 ? 2 : 1;
        g.blit(RenderPipelines.GUI_TEXTURED, STRIPES,
                x + inset, y + inset, 0.0F, 0.0F, size - inset * 2, size - inset * 2, 16, 16, 16, 16);
    }

    /**
     * The side bars run only between the top and bottom bars, so no pixel is painted twice. This
     * keeps translucent colours such as `DARK` even at the corners.
     */
    private static void stroke(GuiGraphicsExtractor g, int x, int y, int size, int width, int color) {
        g.fill(x, y, x + size, y + width, color);
        g.fill(x, y + size - width, x + size, y + size, color);
        g.fill(x, y + width, x + width, y + size - width, color);
        g.fill(x + size - width, y + width, x + size, y + size - width, color);
    }
}
