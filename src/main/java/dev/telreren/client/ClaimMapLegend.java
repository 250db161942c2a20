/*
 * Draws a single-row legend of mouse icons with labels for select, pan and zoom. The legend is
 * shrunk uniformly so it fits the given width. `draw` works out the legend's natural width and a
 * scale from it, gets the vertical position from `ClaimUi.footerContentY`, and then paints
 * everything in local coordinates inside a pushed pose, so one translate and scale moves it all.
 * `mouse` paints one mouse icon with a single button area highlighted.
 */
package dev.telreren.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Compact localized mouse-control legend for map workflows. */
final class ClaimMapLegend {
    private ClaimMapLegend() {}

    static void draw(GuiGraphicsExtractor g, Font font, int x, int canvasHeight, int availableWidth) {
        Component select = Component.translatable("better_claim.map.mouse_select");
        Component pan = Component.translatable("better_claim.map.mouse_pan");
        Component zoom = Component.translatable("better_claim.map.mouse_zoom");
        int selectWidth = 18 + font.width(select);
        int panWidth = 38 + font.width(pan);
        // The terms are the select group (18 plus label), the pan group (two icons, a slash and
        // the label at 38), the zoom label offset 22, and 40 for the two 20-pixel gaps between
        // groups. Each matches an offset used below.
        int width = selectWidth + panWidth + 22 + font.width(zoom) + 40;
        // Shrink the whole legend when the labels are wider than the available space.
        float scale = Math.min(1f, availableWidth / (float) width);
        // The icons are 15 pixels tall, so the scaled height is what the footer has to fit.
        int y = ClaimUi.footerContentY(canvasHeight, 15f * scale);
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        // Button 0 lights the left half, 1 the right half and 2 a centre block, so pan shows right
        // "/" middle.
        mouse(g, 0, 0, 0);
        g.text(font, select, 18, 4, 0xff9fafc3, true);
        int next = selectWidth + 20;
        mouse(g, next, 0, 1);
        g.text(font, Component.literal("/"), next + 15, 4, 0xff68798b, true);
        mouse(g, next + 22, 0, 2);
        g.text(font, pan, next + 38, 4, 0xff9fafc3, true);
        next += panWidth + 20;
        mouse(g, next, 0, 2);
        // These four fills add two small highlighted cross marks beside the zoom icon.
        g.fill(next + 14, 3, next + 17, 4, 0xffffc95b);
        g.fill(next + 15, 2, next + 16, 6, 0xffffc95b);
        g.fill(next + 14, 11, next + 17, 12, 0xffffc95b);
        g.fill(next + 15, 9, next + 16, 13, 0xffffc95b);
        g.text(font, zoom, next + 22, 4, 0xff9fafc3, true);
        g.pose().popMatrix();
    }

    /**
     * Draws a rounded light silhouette 11 by 15 pixels and then a dark body over it, leaving a
     * one-pixel rim. Light lines at row 7 and column 5 split off the buttons. The highlight is
     * painted last so it lies on top.
     */
    private static void mouse(GuiGraphicsExtractor g, int x, int y, int button) {
        g.fill(x + 2, y, x + 9, y + 1, 0xff9fafc3);
        g.fill(x + 1, y + 1, x + 10, y + 2, 0xff9fafc3);
        g.fill(x, y + 2, x + 11, y + 13, 0xff9fafc3);
        g.fill(x + 1, y + 13, x + 10, y + 14, 0xff9fafc3);
        g.fill(x + 3, y + 14, x + 8, y + 15, 0xff9fafc3);
        g.fill(x + 1, y + 2, x + 10, y + 12, 0xff283747);
        g.fill(x + 2, y + 12, x + 9, y + 13, 0xff283747);
        g.fill(x + 1, y + 7, x + 10, y + 8, 0xff9fafc3);
        g.fill(x + 5, y + 1, x + 6, y + 8, 0xff9fafc3);
        if (button == 0) g.fill(x + 1, y + 2, x + 5, y + 7, 0xffffc95b);
        if (button == 1) g.fill(x + 6, y + 2, x + 10, y + 7, 0xffffc95b);
        if (button == 2) g.fill(x + 4, y + 3, x + 7, y + 6, 0xffffc95b);
    }
}
